/*
 * Plays a short intro on the title screen while game assets load, then swaps a loading indicator
 * for the menu buttons. show() builds one viewport shared by two stages, routes input through a
 * multiplexer, and then calls createButtons() and createEffects() in that order. Each render()
 * call draws the background, advances drawAnimation() through intro steps 0 to 8, and steps the
 * particle effects. Once the intro leaves step 0, render() also polls the asset manager until
 * loading finishes. The fields state and startLoad are shared by render(), the actor actions and
 * the click listeners, and both listeners call dispose() before changing screens.
 */
package com.obvadex.circuit;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.obvadex.utils.NImageTextButton;
import com.obvadex.utils.ResourceLoader;

public class HomeScreen extends InputAdapter implements Screen
{
	public static final String TAG = HomeScreen.class.getName();

	private SimplePuzzle game;
	private ResourceLoader loader;
	private Texture backgroundTexture, gameNameTexture, selectTexture, selectDownTexture, soundButtonTexture,
		soundButtonDownTexture;
	private Texture redSmileTexture, redAngryTexture, redHurtTexture, redBlink1Texture, redBlink2Texture,
		greenHappyTexture, greenAngryTexture;
	/**
	 * Four frames that the loading indicator's action cycles through, one every 0.25 s.
	 */
	private Texture[] loadingButtonTextures = new Texture[4];
	/**
	 * 0 while assets are still loading and 1 once render() has fetched them;
	 * loader.backgroundMusic is only touched when this is 1.
	 */
	private int startLoad = 0;
	/**
	 * Current intro step, from 0 to 8; 8 is the final resting pose, which the blink action and the
	 * sound toggle both test for.
	 */
	private volatile int state = 0;
	/**
	 * Time in milliseconds at which the green block stopped; step 3 waits 1000 ms from it.
	 */
	private long timeStamp = 0;

	private NImageTextButton backgroundButton;
	private NImageTextButton redBlockLow, redBlockHigh, greenBlock;
	/**
	 * Sizes and positions are world units in a 300-wide world; speedY is the vertical speed in
	 * units per second shared by the falling red block and the title, and it is negative while
	 * they fall.
	 */
	private float blockSize = 0, blockStopX = 0, nameY0 = 0, floorY = 0, speedY = 0;
	private NImageTextButton gameName;
	private boolean hasSoundEffect;
	private NImageTextButton soundButton;
	private float buttonSize;
	private NImageTextButton[] buttons = new NImageTextButton[2];
	private NImageTextButton loadingButton;
	private boolean runSoundPlaying = false;
	private ExtendViewport puzzleViewport;
	private Stage backgroundStage, stage;
	private SpriteBatch backgroundBatch;
	private ParticleEffect redFaceEffect, greenFaceEffect;
	private float worldHeight;

	public HomeScreen(SimplePuzzle game)
	{
		this.game = game;
		loader = game.resourceLoader;
	}

	/**
	 * Each touch override defers to InputAdapter, which returns false, so this screen consumes no
	 * touches itself; the stage is added to the multiplexer first and sees every touch before this
	 * screen does.
	 */
	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button)
	{
		return super.touchDown(screenX, screenY, pointer, button);
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button)
	{
		return super.touchUp(screenX, screenY, pointer, button);
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer)
	{
		return super.touchDragged(screenX, screenY, pointer);
	}

	@Override
	public void show()
	{
		// World height keeps the screen's aspect at a width of 300. For example, 1080x1920 gives
		// 300*1920/1080 = 533.33, so nameY0 = 533.33*1070/1920 = 297.22 and floorY =
		// 533.33*636/1920 = 176.67.
		worldHeight = Gdx.graphics.getHeight() * 300f / Gdx.graphics.getWidth();
		blockSize = 40.27778f;
		blockStopX = 137.77777f;
		nameY0 = worldHeight - 850f * worldHeight / 1920f;
		floorY = worldHeight - 1284f * worldHeight / 1920f;

		// With a 300x300 minimum on a portrait screen, the viewport extends the height to 533.33
		// for 1080x1920, matching worldHeight; both stages and the particle batch draw through
		// this one camera.
		puzzleViewport = new ExtendViewport(300f, 300f);
		backgroundStage = new Stage(puzzleViewport);
		stage = new Stage(puzzleViewport);
		backgroundBatch = new SpriteBatch();

		// The stage is registered before this screen, so the buttons receive touches first.
		Gdx.input.setInputProcessor(new InputMultiplexer());
		InputMultiplexer im = (InputMultiplexer) Gdx.input.getInputProcessor();
		im.addProcessor(stage);
		im.addProcessor(this);

		// Every show restarts the intro from step 0, at rest, and the load.
		state = 0;
		speedY = 0;
		startLoad = 0;
		runSoundPlaying = false;
		// createEffects() reads greenBlock's width, so it must run after createButtons().
		createButtons();
		createEffects();
	}

	private void createButtons()
	{
		backgroundTexture = new Texture(Gdx.files.internal("home_background.png"));
		gameNameTexture = new Texture(Gdx.files.internal("game_name_texture.png"));
		selectTexture = new Texture(Gdx.files.internal("button_2X1_blue_new.png"));
		selectDownTexture = new Texture(Gdx.files.internal("button_2X1_blue_dark_new.png"));
		soundButtonTexture = new Texture(Gdx.files.internal("round_button_light_sound.png"));
		soundButtonDownTexture = new Texture(Gdx.files.internal("round_button_dark_sound.png"));

		redSmileTexture = new Texture(Gdx.files.internal("red_smile_home.png"));
		redAngryTexture = new Texture(Gdx.files.internal("red_angry_home.png"));
		redHurtTexture = new Texture(Gdx.files.internal("red_hurt_home.png"));
		redBlink1Texture = new Texture(Gdx.files.internal("red_face_blink1_home.png"));
		redBlink2Texture = new Texture(Gdx.files.internal("red_face_blink2_home.png"));
		greenHappyTexture = new Texture(Gdx.files.internal("happy_face_green_home.png"));
		greenAngryTexture = new Texture(Gdx.files.internal("green_angry_home.png"));

		loadingButtonTextures[0] = new Texture(Gdx.files.internal("loading_1.png"));
		loadingButtonTextures[1] = new Texture(Gdx.files.internal("loading_2.png"));
		loadingButtonTextures[2] = new Texture(Gdx.files.internal("loading_3.png"));
		loadingButtonTextures[3] = new Texture(Gdx.files.internal("loading_4.png"));

		// The background sits on its own stage, which is drawn before the particles, while the
		// blocks and buttons on the main stage are drawn after them.
		backgroundButton = new NImageTextButton(backgroundTexture, backgroundTexture);
		backgroundButton.setSize(300f, worldHeight);
		backgroundButton.setPosition(0, 0);
		backgroundStage.addActor(backgroundButton);

		gameName = new NImageTextButton(gameNameTexture, gameNameTexture);
		gameName.setSize(300f, 150f);
		gameName.setPosition(0, nameY0);
		stage.addActor(gameName);

		// The upper red block starts level with the title at nameY0, and the two fall together
		// from step 4 onward.
		redBlockHigh = new NImageTextButton(redAngryTexture, redAngryTexture);
		redBlockHigh.setSize(blockSize, blockSize);
		redBlockHigh.setPosition(blockStopX, nameY0);
		stage.addActor(redBlockHigh);

		redBlockLow = new NImageTextButton(redHurtTexture, redHurtTexture);
		redBlockLow.setSize(blockSize, blockSize);
		// Both floor blocks start off screen at x = -2*blockSize, about -80.56, at floor height.
		redBlockLow.setPosition(-2 * blockSize, floorY);
		stage.addActor(redBlockLow);

		greenBlock = new NImageTextButton(greenAngryTexture, greenAngryTexture);
		greenBlock.setSize(blockSize, blockSize);
		greenBlock.setPosition(-2 * blockSize, floorY);
		stage.addActor(greenBlock);

		// Buttons scale with the floor height: floorY 176.67 gives buttonSize 44.17, so each
		// button is 132.5 by 44.17 and is centred at x = (300 - 132.5)/2 = 83.75.
		buttonSize = 0.25f * floorY;
		buttons[0] = new NImageTextButton("Menu", selectTexture, selectDownTexture, selectDownTexture, Constants.font);
		buttons[1] = new NImageTextButton("Quick Start", selectTexture, selectDownTexture, selectDownTexture,
			Constants.font);
		buttons[0].setSize(3 * buttonSize, buttonSize);
		buttons[1].setSize(3 * buttonSize, buttonSize);
		float x = 0.5f * (300f - buttons[0].getWidth());
		// A saved stage index of -1 means no stage has been saved, so only Menu is laid out,
		// centred at 0.375*floorY. The buttons are added to the stage later, in render(), once
		// loading is done.
		if (PersistenceUtils.getCurrentStageIndex() != -1) {
			buttons[0].setPosition(x, 0.525f * floorY);
			buttons[1].setPosition(x, 0.225f * floorY);
		}
		else {
			buttons[0].setPosition(x, 0.375f * floorY);
		}

		loadingButton = new NImageTextButton(loadingButtonTextures[0], loadingButtonTextures[0]);
		// The loading indicator is 80% of a button's size and sits where the lone Menu button will
		// appear.
		loadingButton.setSize(0.8f * buttons[0].getWidth(), 0.8f * buttons[0].getHeight());
		loadingButton.setPosition((300f - loadingButton.getWidth()) * 0.5f, 0.375f * floorY);
		stage.addActor(loadingButton);

		soundButton = new NImageTextButton(soundButtonTexture, soundButtonDownTexture);
		soundButton.setSize(buttonSize, buttonSize);
		soundButton.setPosition(300f - 1.2f * buttonSize, 0.2f * buttonSize);
		stage.addActor(soundButton);

		// A checked sound button shows sound as off.
		hasSoundEffect = PersistenceUtils.isSoundEffectOn();
		if (hasSoundEffect) {
			soundButton.setChecked(false);
		}
		else {
			soundButton.setChecked(true);
		}

		// Loading is queued here, but render() only starts polling the asset manager once the
		// intro has moved past step 0.
		game.resourceLoader.load();

		Gdx.app.log(TAG, "start load");

		// dispose() frees this screen's textures, stages, batch and effects before the switch, so
		// this screen must not render again afterwards.
		buttons[0].addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				buttons[0].setChecked(false);
				Constants.playSound(Constants.buttonPushSound);
				dispose();
				game.showStageSelectionScreen();
			}
		});

		// Picks the stage to resume. With a current index of 3: if 3 is solved and 4 exists, is
		// unsolved and is unlocked, the result is 4; if 4 is solved or locked, or 3 is the last
		// level, the result is 3; if 3 is unsolved, the result is 3.
		buttons[1].addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				buttons[0].setChecked(false);
				Constants.playSound(Constants.buttonPushSound);

				int stageIndex = 0;
				int selectedIndex = PersistenceUtils.getCurrentStageIndex();
				if (PersistenceUtils.isStageSolved(selectedIndex)) {
					int nextIndex = selectedIndex + 1;
					if (nextIndex < Constants.levels.length && !PersistenceUtils.isStageSolved(nextIndex) &&
						!PersistenceUtils.isStageLocked(nextIndex)) {
						stageIndex = selectedIndex + 1;
					}
					else {
						stageIndex = selectedIndex;
					}
				}
				else {
					stageIndex = selectedIndex;
				}

				dispose();
				game.showPuzzleScreen(stageIndex);
			}
		});

		// The new setting is saved before the flag is flipped. Music is only touched after loading
		// finishes. Turning sound on restarts music only at step 8, because before that step 7
		// starts it.
		soundButton.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				if (hasSoundEffect) {
					PersistenceUtils.setSoundEffect(false);
					if (startLoad == 1) {
						if (loader.backgroundMusic.isPlaying()) {
							loader.backgroundMusic.stop();
						}
					}
				}
				else {
					PersistenceUtils.setSoundEffect(true);
					soundButton.setChecked(false);
					if (startLoad == 1) {
						if (state == 8 && !loader.backgroundMusic.isPlaying()) {
							loader.backgroundMusic.play();
						}
					}
				}
				hasSoundEffect = !hasSoundEffect;
			}
		});

		// Eleven footstep sounds with shrinking gaps, in a 13.2 s cycle, heard only during steps 0
		// and 1. The action belongs to redBlockLow, so it stops when that block is removed at the
		// first collision.
		redBlockLow.addAction(forever(sequence(delay(1), run(new Runnable()
		{
			@Override
			public void run()
			{
				if (state == 0 || state == 1) {
					if (hasSoundEffect) {
						Constants.runSound.play();
					}
				}
			}
		}), delay(0.7f), run(new Runnable()
		{
			@Override
			public void run()
			{
				if (state == 0 || state == 1) {
					if (hasSoundEffect) {
						Constants.runSound.play();
					}
				}
			}
		}), delay(0.6f), run(new Runnable()
		{
			@Override
			public void run()
			{
				if (state == 0 || state == 1) {
					if (hasSoundEffect) {
						Constants.runSound.play();
					}
				}
			}
		}), delay(0.5f), run(new Runnable()
		{
			@Override
			public void run()
			{
				if (state == 0 || state == 1) {
					if (hasSoundEffect) {
						Constants.runSound.play();
					}
				}
			}
		}), delay(0.4f), run(new Runnable()
		{
			@Override
			public void run()
			{
				if (state == 0 || state == 1) {
					if (hasSoundEffect) {
						Constants.runSound.play();
					}
				}
			}
		}), delay(0.4f), run(new Runnable()
		{
			@Override
			public void run()
			{
				if (state == 0 || state == 1) {
					if (hasSoundEffect) {
						Constants.runSound.play();
					}
				}
			}
		}), delay(0.4f), run(new Runnable()
		{
			@Override
			public void run()
			{
				if (state == 0 || state == 1) {
					if (hasSoundEffect) {
						Constants.runSound.play();
					}
				}
			}
		}), delay(0.4f), run(new Runnable()
		{
			@Override
			public void run()
			{
				if (state == 0 || state == 1) {
					if (hasSoundEffect) {
						Constants.runSound.play();
					}
				}
			}
		}), delay(0.4f), run(new Runnable()
		{
			@Override
			public void run()
			{
				if (state == 0 || state == 1) {
					if (hasSoundEffect) {
						Constants.runSound.play();
					}
				}
			}
		}), delay(0.4f), run(new Runnable()
		{
			@Override
			public void run()
			{
				if (state == 0 || state == 1) {
					if (hasSoundEffect) {
						Constants.runSound.play();
					}
				}
			}
		}), delay(3), run(new Runnable()
		{
			@Override
			public void run()
			{
				if (state == 0 || state == 1) {
					if (hasSoundEffect) {
						Constants.runSound.play();
					}
				}
			}
		}), delay(5)
			)));

		// A 3.0 s blink loop: smile for 2.8 s, then two 0.1 s blink frames. It only changes the
		// face once the intro has reached step 8.
		redBlockHigh.addAction(forever(sequence(run(new Runnable()
		{
			@Override
			public void run()
			{
				if (state == 8) {
					redBlockHigh.setStyle(redSmileTexture);
				}
			}
		}), delay(2.8f), run(new Runnable()
		{
			@Override
			public void run()
			{
				if (state == 8) {
					redBlockHigh.setStyle(redBlink1Texture);
				}
			}
		}), delay(0.1f), run(new Runnable()
		{
			@Override
			public void run()
			{
				if (state == 8) {
					redBlockHigh.setStyle(redBlink2Texture);
				}
			}
		}), delay(0.1f)
			)));

		// A 1 s loop over the four frames; it runs until render() removes the indicator.
		loadingButton.addAction(forever(sequence(run(new Runnable()
		{
			@Override
			public void run()
			{
				loadingButton.setStyle(loadingButtonTextures[0]);
			}
		}), delay(0.25f), run(new Runnable()
		{
			@Override
			public void run()
			{
				loadingButton.setStyle(loadingButtonTextures[1]);
			}
		}), delay(0.25f), run(new Runnable()
		{
			@Override
			public void run()
			{
				loadingButton.setStyle(loadingButtonTextures[2]);
			}
		}), delay(0.25f), run(new Runnable()
		{
			@Override
			public void run()
			{
				loadingButton.setStyle(loadingButtonTextures[3]);
			}
		}), delay(0.25f)
			)));
	}

	/**
	 * Any effects from an earlier show() are disposed first. Each emitter spawns over a square the
	 * size of a block, centred on the block's resting spot on the floor at blockStopX.
	 */
	private void createEffects()
	{
		if (redFaceEffect != null) {
			redFaceEffect.dispose();
		}
		if (greenFaceEffect != null) {
			greenFaceEffect.dispose();
		}

		float effectWidth = greenBlock.getWidth();

		redFaceEffect = new ParticleEffect();
		// The empty internal handle is the images directory that the effect's image files are
		// resolved against.
		redFaceEffect.load(Gdx.files.internal("red_face_particle_home.effect"), Gdx.files.internal(""));
		ParticleEmitter redFaceEmitter = redFaceEffect.getEmitters().first();
		redFaceEmitter.getSpawnWidth().setHigh(effectWidth);
		redFaceEmitter.getSpawnHeight().setHigh(effectWidth);
		redFaceEmitter.getSpawnWidth().setLow(effectWidth);
		redFaceEmitter.getSpawnHeight().setLow(effectWidth);
		redFaceEmitter.setPosition(blockStopX + 0.5f * effectWidth, floorY + 0.5f * effectWidth);

		greenFaceEffect = new ParticleEffect();
		greenFaceEffect.load(Gdx.files.internal("green_face_particle_home.effect"), Gdx.files.internal(""));
		ParticleEmitter greenFaceEmitter = greenFaceEffect.getEmitters().first();
		greenFaceEmitter.getSpawnWidth().setHigh(effectWidth);
		greenFaceEmitter.getSpawnHeight().setHigh(effectWidth);
		greenFaceEmitter.getSpawnWidth().setLow(effectWidth);
		greenFaceEmitter.getSpawnHeight().setLow(effectWidth);
		greenFaceEmitter.setPosition(blockStopX + 0.5f * effectWidth, floorY + 0.5f * effectWidth);
	}

	/**
	 * One step per frame of the intro state machine. For worldHeight 533.33: stopLeft = 137.78 +
	 * 80.56 = 218.33, the horizontal speed is stopLeft/6 = 36.39 units per second, and gravity =
	 * 2*(297.22 - 176.67) = 241.1 units per second squared. Step 8 has no case, so the intro then
	 * stays at rest.
	 */
	private void drawAnimation()
	{
		float stopLeft = blockStopX + 2 * blockSize;
		float gravity = 2 * (nameY0 - floorY);
		float deltaTime = Gdx.graphics.getDeltaTime();
		float collisionVelocity = deltaTime * stopLeft / 6f;

		switch (state) {
		case 0:
			// The first red block walks in until its x passes 0.5*218.33 - 1.5*40.28 = 48.75. From
			// -80.56 that takes about 3.55 s.
			if (redBlockLow.getX() > 0.5f * stopLeft - 1.5f * blockSize) {
				state = 1;
			}
			else if (redBlockLow.getX() < blockStopX) {
				redBlockLow.setX(redBlockLow.getX() + collisionVelocity);
			}
			break;
		case 1:
			// The green block moves at twice the red block's speed, so the gap closes at 36.39
			// units per second. A collision is its right edge reaching the red block's left edge.
			if (greenBlock.getX() + greenBlock.getWidth() >= redBlockLow.getX()) {
				redBlockLow.remove();
				Constants.playSound(Constants.explosionSound);
				state = 2;
				redFaceEffect.start();
			}
			else {
				if (redBlockLow.getX() < blockStopX) {
					redBlockLow.setX(redBlockLow.getX() + collisionVelocity);
				}
				if (greenBlock.getX() < blockStopX) {
					greenBlock.setX(greenBlock.getX() + 2 * collisionVelocity);
				}
			}
			break;
		case 2:
			// The green block is snapped to blockStopX so that the next test, against its top,
			// uses an exact position.
			if (greenBlock.getX() >= blockStopX) {
				greenBlock.setX(blockStopX);
				greenBlock.setStyle(greenHappyTexture);
				timeStamp = System.currentTimeMillis();
				state = 3;
			}
			else {
				greenBlock.setX(greenBlock.getX() + 2 * collisionVelocity);
			}
			break;
		case 3:
			// Waits one second after the green block stops before the drop begins.
			if (System.currentTimeMillis() - timeStamp >= 1000) {
				Constants.playSound(Constants.flyBySound);
				state = 4;
			}
			break;
		case 4:
			// The fall ends when the red block's bottom meets the green block's top. Starting from
			// rest, the drop of 120.55 - 40.28 = 80.27 units takes about sqrt(2*80.27/241.1) =
			// 0.82 s.
			if (redBlockHigh.getY() <= greenBlock.getY() + greenBlock.getHeight()) {
				greenBlock.remove();
				Constants.playSound(Constants.explosionSound);
				state = 5;
				greenFaceEffect.start();
			}
			else {
				speedY -= gravity * deltaTime;
				redBlockHigh.setY(redBlockHigh.getY() + speedY * deltaTime);
				gameName.setY(gameName.getY() + speedY * deltaTime);
			}
			break;
		case 5:
			if (redBlockHigh.getY() <= floorY) {
				Constants.playSound(Constants.bounceSound);
				// Each floor contact reverses the speed and halves it, and sets the position one
				// step above the floor so the next frame does not detect contact again. Steps 5
				// and 6 give two bounces.
				speedY = -0.5f * speedY;
				redBlockHigh.setY(floorY + speedY * deltaTime);
				gameName.setY(floorY + speedY * deltaTime);
				state = 6;
			}
			else {
				speedY -= gravity * deltaTime;
				redBlockHigh.setY(redBlockHigh.getY() + speedY * deltaTime);
				gameName.setY(gameName.getY() + speedY * deltaTime);
			}
			break;
		case 6:
			if (redBlockHigh.getY() <= floorY) {
				Constants.playSound(Constants.bounceSound);
				speedY = -0.5f * speedY;
				redBlockHigh.setY(floorY + speedY * deltaTime);
				gameName.setY(floorY + speedY * deltaTime);
				state = 7;
			}
			else {
				speedY -= gravity * deltaTime;
				redBlockHigh.setY(redBlockHigh.getY() + speedY * deltaTime);
				gameName.setY(gameName.getY() + speedY * deltaTime);
			}
			break;
		case 7:
			// The third contact snaps the block and title to the floor. Music starts here only if
			// loading has already finished; otherwise render() starts it when loading completes.
			if (redBlockHigh.getY() <= floorY) {
				redBlockHigh.setY(floorY);
				gameName.setY(floorY);
				if (startLoad == 1 && hasSoundEffect) {
					if (!loader.backgroundMusic.isPlaying()) {
						loader.backgroundMusic.play();
					}
				}
				redBlockHigh.setStyle(redSmileTexture);
				state = 8;
			}
			else {
				speedY -= gravity * deltaTime;
				redBlockHigh.setY(redBlockHigh.getY() + speedY * deltaTime);
				gameName.setY(gameName.getY() + speedY * deltaTime);
			}
			break;
		}
	}

	@Override
	public void render(float delta)
	{
		// Passing true centres the camera on the world before anything is drawn.
		puzzleViewport.apply(true);

		Gdx.gl.glClearColor(Constants.HOME_BACKGROUND_COLOR.r, Constants.HOME_BACKGROUND_COLOR.g,
			Constants.HOME_BACKGROUND_COLOR.b, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

		backgroundStage.act();
		backgroundStage.draw();

		drawAnimation();

		// Particles advance only in these steps, but both effects are drawn on every frame.
		if (state == 1 || state == 2) {
			redFaceEffect.update(Gdx.graphics.getDeltaTime());
		}
		else if (state == 5 || state == 6) {
			greenFaceEffect.update(Gdx.graphics.getDeltaTime());
		}

		// The batch uses the viewport camera, so the emitter positions are in world units.
		backgroundBatch.setProjectionMatrix(puzzleViewport.getCamera().combined);
		backgroundBatch.begin();
		redFaceEffect.draw(backgroundBatch);
		greenFaceEffect.draw(backgroundBatch);
		backgroundBatch.end();

		// Loading is polled only after the intro leaves step 0 and stops once startLoad becomes 1,
		// so this block's work runs only once. Music starts here only if the intro is already at
		// step 8.
		if (state > 0 && startLoad == 0) {
			game.resourceLoader.am.update();
			if (game.resourceLoader.am.isFinished()) {
				game.resourceLoader.getAllResources();
				Gdx.app.log(TAG, "resource load completes");
				loadingButton.remove();
				stage.addActor(buttons[0]);
				if (PersistenceUtils.getCurrentStageIndex() != -1) {
					stage.addActor(buttons[1]);
				}

				// start home screen music
				loader.backgroundMusic.setLooping(true);
				if (state == 8) {
					if (hasSoundEffect) {
						if (!loader.backgroundMusic.isPlaying()) {
							loader.backgroundMusic.play();
						}
					}
				}

				startLoad = 1;
			}
		}

		stage.act();
		stage.draw();

		// Blending is switched off again after all drawing is done.
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	@Override
	public void resize(int width, int height)
	{
		// Passing true re-centres the camera. The batch is then rebuilt.
		puzzleViewport.update(width, height, true);
		backgroundBatch.dispose();
		backgroundBatch = new SpriteBatch();
	}

	@Override
	public void pause()
	{
	}

	@Override
	public void resume()
	{
	}

	@Override
	public void hide()
	{
	}

	@Override
	public void dispose()
	{
		// Frees everything created in show(). The click listeners call this directly, and hide()
		// does not call it.
		backgroundTexture.dispose();
		gameNameTexture.dispose();
		selectTexture.dispose();
		selectDownTexture.dispose();
		soundButtonTexture.dispose();
		soundButtonDownTexture.dispose();
		redSmileTexture.dispose();
		redAngryTexture.dispose();
		redHurtTexture.dispose();
		redBlink1Texture.dispose();
		redBlink2Texture.dispose();
		greenHappyTexture.dispose();
		greenAngryTexture.dispose();

		for (int i = 0; i < loadingButtonTextures.length; i++) {
			loadingButtonTextures[i].dispose();
		}

		backgroundBatch.dispose();
		backgroundStage.dispose();
		stage.dispose();
		redFaceEffect.dispose();
		greenFaceEffect.dispose();
	}
}
