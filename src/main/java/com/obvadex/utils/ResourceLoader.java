/*
 * Queues every texture, sound, font and music file of the game on one AssetManager, then copies
 * the loaded assets into public fields that the rest of the program reads. load() only queues the
 * files, and getAllResources() can run only after the manager has finished loading them, because
 * AssetManager.get throws for an asset that is not yet loaded. Textures, sounds and fonts are
 * found by their position in the name arrays. Each field is therefore bound to a fixed index, and
 * the length of a target array decides how many consecutive names it takes.
 */
package com.obvadex.utils;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

public class ResourceLoader
{
	
	/**
	 * Shared by load and every getter, with the same file name used as the key both when queuing
	 * and when fetching.
	 */
	public AssetManager am = new AssetManager();
	
	/**
	 * Order matters: getAllResources addresses these names by position, so inserting or removing
	 * one shifts every later index and binds fields to the wrong images. The list holds 113 names,
	 * at indices 0 to 112.
	 */
	private String[] textureFiles = { "round_button_light_sound.png", "round_button_light_buy.png", "round_button_light_home.png", "round_button_light_bulb.png", "round_button_light_reset.png", "round_button_dark_sound.png", "round_button_dark_buy.png",
			"round_button_dark_home.png", "round_button_dark_bulb.png", "round_button_dark_reset.png", "hand.png", "button_2X1_blue_new.png", "button_2X1_blue_dark_new.png", "red_angry_down_arrow.png", "green_angry_down_arrow.png", "grey_angry_down_arrow.png",
			"red_green_switch.png", "red_green_switch_grey.png", "left_arrow_blue.png", "left_arrow_grey.png", "right_arrow_blue.png", "right_arrow_grey.png", "demo_play_transparent_button.png", "hand_down.png", "frame_top.png", "bar_blue_vertical.png",
			"bar_blue.png", "demo_play_button.png", "demo_play_button_grey.png", "demo_stop_button.png", "demo_stop_button_grey.png", "going_down_0.png", "going_down_1.png", "going_down_2.png", "going_down_3.png", "heart_red.png", "heart_grey.png",
			"0_grey.png", "1_red.png", "2_red.png", "3_red.png", "4_red.png", "5_red.png", "diamond.png", "0_blue.png", "1_blue.png", "2_blue.png", "3_blue.png", "4_blue.png", "5_blue.png", "6_blue.png", "7_blue.png", "8_blue.png", "9_blue.png",
			"red_bottom_light.png", "green_bottom_light.png", "red_smile.png", "red_angry.png", "red_hurt.png", "green_smile.png", "green_angry.png", "green_hurt.png", "puzzle_background.png", "button_4X1_blue_new.png", "button_4X1_green.png", "button_4X1_red_new.png",
			"button_4X1_blue_dark_new.png", "button_4X1_green_dark.png", "button_4X1_red_dark_new.png", "left_arrow_yellow.png", "right_arrow_yellow.png", "left_arrow_yellow_dark.png", "right_arrow_yellow_dark.png", "red_bottom_dark.png",
			"green_bottom_dark.png", "green_smile_mid.png", "green_smile_narrow.png", "red_smile_narrow.png", "red_smile_mid.png", "6_red.png", "7_red.png", "8_red.png", "9_red.png", "loading.png", "heart_cost.png", "score_cost.png", "demo_stamp.png",
			"solved_stamp.png", "sigh_face.png", "complete_2.png", "complete_without_reward.png", "happy_face_red.png", "happy_face_green.png", "red_face_blink1.png", "red_face_blink2.png", "green_face_blink1.png", "green_face_blink2.png",
			"button_2X1_transparent_blue.png", "frame_bottom.png", "frame_left.png", "frame_right.png", "sun.png", "cloud1.png", "cloud2.png", "cloud3.png", "stage_select_background.png", "demoControlFrame.png", "complete_default.png", "complete_3.png",
			"complete_4.png", "complete_5.png", "complete_6.png", "complete_7.png"

	};

	/**
	 * Filled from indices 0 to 4, while the down counterpart below takes 5 to 9.
	 */
	public Texture[] circleFunctionButtonUpTexture = new Texture[5];
	public Texture[] circleFunctionButtonDownTexture = new Texture[5];
	public Texture handTexture, dialogButtonTexture, dialogButtonDownTexture, rushDownRedTexture, rushDownGreenTexture, rushDownGreyTexture, invertButtonTexture, invertButtonGreyTexture, leftShiftTexture, leftShiftGreyTexture,
			rightShiftTexture, rightShiftGreyTexture, playButtonTransparentTexture, handDownTexture, topBarTexture, verticalBarTexture, horizontalBarTexture, playButtonTexture, playButtonGreyTexture, stopButtonTexture, stopButtonGreyTexture;
	public Texture[] inDroppingButtonTextures = new Texture[4];
	public Texture heartTexture, heartGreyTexture;
	/**
	 * Ten digit textures, gathered from two separate runs of textureFiles.
	 */
	public Texture[] heartNumberTextures = new Texture[10];

	public Texture diamondTexture;
	public Texture[] diamondNumberTextures = new Texture[10];
	public Texture bottomFrameRedTexture, bottomFrameGreenTexture;
	public Texture[] blockRedTextures = new Texture[3];
	public Texture[] blockGreenTextures = new Texture[3];

	public Texture backgroundTexture;

	/**
	 * When filled with the two-argument getTexture, each fixed-size array takes as many
	 * consecutive names as its length, for example three from index 63 and three from 66.
	 */
	public Texture[] levelButtonUpTexture = new Texture[3];
	public Texture[] levelButtonDownTexture = new Texture[3];

	public Texture[] levelNavigateButtonUpTextures = new Texture[2];
	public Texture[] levelNavigateButtonDownTextures = new Texture[2];

	public Texture bottomFrameRedDarkTexture, bottomFrameGreenDarkTexture;

	public Texture[] invTransTextures = new Texture[4];
	public Texture loadingTexture, heartCostTexture, scoreCostTexture;

	public Texture demoStampTexture, solvedStampTexture;
	public Texture sighFaceTexture;

	public Texture completeButtonTexture, completeNoRewardButtonTexture;
	public Texture redHappyFace, greenHappyFace, redFaceBlink1, redFaceBlink2, greenFaceBlink1, greenFaceBlink2;

	public Texture dialogButtonTransparentTexture;

	public Texture bottomBarTexture, leftBarTexture, rightBarTexture;

	public Texture sunTexture;
	public Texture[] cloudTexture = new Texture[3];

	public Texture selectPageBackgroundTexture;
	public Texture demoControlFrameTexture;
	/**
	 * Six slots taken from indices 107 to 112, the last names in the list.
	 */
	public Texture[] completeDiamondNumberTextures = new Texture[6];

	/**
	 * Read by position in getAllResources, at indices 0 to 8 in this order.
	 */
	private String[] soundFiles = { "sounds/slide.mp3", "sounds/hooray_short.mp3", "sounds/hooha_short.wav", "sounds/movehand.ogg", "sounds/shift.mp3", "sounds/switch.mp3", "sounds/not_available.mp3", "sounds/startDemo.mp3",
			"sounds/stopDemo.mp3"

	};

	public Sound slideSound;
	public Sound hooraySound, hoohaSound, notAvailabeSound;
	public Sound moveHandSound, shiftSound, switchSound;
	public Sound startDemoSound, stopDemoSound;
	
	public Music backgroundMusic;

	/**
	 * Queued and fetched under this path as its key, apart from the indexed arrays.
	 */
	String musicFile = "sounds/backgroundMusic.ogg";

	/**
	 * Index 0 feeds levelButtonFont and index 1 feeds dialogButtonFont.
	 */
	private String[] fontFiles = { "data/fonts/middle_button_shadow_selectPage.fnt", "data/fonts/dialog_button.fnt", };

	public BitmapFont levelButtonFont, dialogButtonFont;

	/**
	 * Registers each file with the type that the later lookups expect, without reading anything
	 * yet.
	 */
	public void load()
	{
		for (String file : textureFiles)
			am.load(file, Texture.class);

		for (String file : soundFiles)
			am.load(file, Sound.class);

		for (String file : fontFiles)
			am.load(file, BitmapFont.class);

		// Music is queued under its own path, not through an array.
		am.load(musicFile, Music.class);
	}

	/**
	 * The numbers here must match the order of textureFiles, soundFiles and fontFiles. For
	 * example, getTexture(inDroppingButtonTextures, 31) takes indices 31 to 34 because that array
	 * has four slots.
	 */
	public void getAllResources()
	{
		/******************************** TEXTURES ********************************/

		getTexture(circleFunctionButtonUpTexture, 0);
		getTexture(circleFunctionButtonDownTexture, 5);

		handTexture = getTexture(10);
		dialogButtonTexture = getTexture(11);
		dialogButtonDownTexture = getTexture(12);

		rushDownRedTexture = getTexture(13);
		rushDownGreenTexture = getTexture(14);
		rushDownGreyTexture = getTexture(15);

		invertButtonTexture = getTexture(16);
		invertButtonGreyTexture = getTexture(17);

		leftShiftTexture = getTexture(18);
		leftShiftGreyTexture = getTexture(19);

		rightShiftTexture = getTexture(20);
		rightShiftGreyTexture = getTexture(21);

		playButtonTransparentTexture = getTexture(22);

		handDownTexture = getTexture(23);
		topBarTexture = getTexture(24);
		verticalBarTexture = getTexture(25);
		horizontalBarTexture = getTexture(26);

		playButtonTexture = getTexture(27);
		playButtonGreyTexture = getTexture(28);
		stopButtonTexture = getTexture(29);
		stopButtonGreyTexture = getTexture(30);

		getTexture(inDroppingButtonTextures, 31);

		heartTexture = getTexture(35);
		heartGreyTexture = getTexture(36);
		// Fills only slots 0 to 5, from indices 37 to 42. The remaining digit slots are filled
		// further down.
		getTexture(heartNumberTextures, 37, 0, 6);

		diamondTexture = getTexture(43);
		getTexture(diamondNumberTextures, 44);

		bottomFrameRedTexture = getTexture(54);
		bottomFrameGreenTexture = getTexture(55);

		getTexture(blockRedTextures, 56);
		getTexture(blockGreenTextures, 59);

		backgroundTexture = getTexture(62);

		getTexture(levelButtonUpTexture, 63);
		getTexture(levelButtonDownTexture, 66);

		getTexture(levelNavigateButtonUpTextures, 69);
		getTexture(levelNavigateButtonDownTextures, 71);

		bottomFrameRedDarkTexture = getTexture(73);
		bottomFrameGreenDarkTexture = getTexture(74);

		getTexture(invTransTextures, 75);

		// Fills slots 6 to 9 from indices 79 to 82, completing the array started above.
		getTexture(heartNumberTextures, 79, 6, 4);

		loadingTexture = getTexture(83);
		heartCostTexture = getTexture(84);
		scoreCostTexture = getTexture(85);
		demoStampTexture = getTexture(86);
		solvedStampTexture = getTexture(87);

		sighFaceTexture = getTexture(88);
		completeButtonTexture = getTexture(89);
		completeNoRewardButtonTexture = getTexture(90);

		redHappyFace = getTexture(91);
		greenHappyFace = getTexture(92);
		redFaceBlink1 = getTexture(93);
		redFaceBlink2 = getTexture(94);
		greenFaceBlink1 = getTexture(95);
		greenFaceBlink2 = getTexture(96);

		dialogButtonTransparentTexture = getTexture(97);

		bottomBarTexture = getTexture(98);
		leftBarTexture = getTexture(99);
		rightBarTexture = getTexture(100);

		sunTexture = getTexture(101);
		getTexture(cloudTexture, 102);

		selectPageBackgroundTexture = getTexture(105);

		demoControlFrameTexture = getTexture(106);

		getTexture(completeDiamondNumberTextures, 107);

		/******************************** SOUNDS ********************************/
		slideSound = getSound(0);
		hooraySound = getSound(1);
		hoohaSound = getSound(2);
		moveHandSound = getSound(3);
		shiftSound = getSound(4);
		switchSound = getSound(5);
		notAvailabeSound = getSound(6);
		startDemoSound = getSound(7);
		stopDemoSound = getSound(8);

		/******************************** MUSIC ********************************/
		backgroundMusic = am.get(musicFile);

		/******************************** FONTS ********************************/

		levelButtonFont = getFont(0);
		// Scales the glyphs to a quarter of their size, with linear filtering so the reduced text
		// is smoothed.
		setFontScale(levelButtonFont, 0.25f);

		dialogButtonFont = getFont(1);
		setFontScale(dialogButtonFont, 0.2f);
	}

	/**
	 * The filter is set on the texture behind the font's region, so it affects everything drawn
	 * from that texture. The scale then shrinks the glyph metrics used for both layout and
	 * drawing.
	 */
	private void setFontScale(BitmapFont font, float scale)
	{
		Texture.TextureFilter filter = Texture.TextureFilter.Linear;
		font.getRegion().getTexture().setFilter(filter, filter);
		font.getData().setScale(scale);
	}

	/**
	 * Fills the whole array with one name per slot, starting at textureFiles[start]. An empty
	 * array reads nothing.
	 */
	private void getTexture(Texture[] buttonTextures, int start)
	{
		getTexture(buttonTextures, start, 0, buttonTextures.length);
	}

	/**
	 * Copies length textures into the slots from bufferStart onward, while k walks textureFiles
	 * from start, so the target and source offsets can differ. For example, bufferStart 6, length
	 * 4 and start 79 write slots 6 to 9.
	 */
	private void getTexture(Texture[] textures, int start, int bufferStart, int length)
	{
		for (int i = bufferStart, k = 0; i < bufferStart + length; i++, k++)
			textures[i] = am.get(textureFiles[start + k]);
	}

	/**
	 * Returns the texture already loaded for that name, with the type inferred from the return
	 * type.
	 */
	private Texture getTexture(int i)
	{
		return am.get(textureFiles[i]);
	}

	private void getSounds(Sound[] sounds, int start)
	{
		for (int i = 0; i < sounds.length; i++)
			sounds[i] = am.get(soundFiles[start + i]);
	}

	/**
	 * Same lookup as for textures, keyed by the sound path at that index.
	 */
	private Sound getSound(int i)
	{
		return am.get(soundFiles[i]);
	}

	/**
	 * Returns the loaded font; the caller still applies scaling and filtering.
	 */
	private BitmapFont getFont(int i)
	{
		return am.get(fontFiles[i]);
	}

}
