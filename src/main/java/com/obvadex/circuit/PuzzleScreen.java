/*
 * Runs one level of a bit puzzle. Each row of blocks encodes a binary number, green for a 1 bit
 * and red for a 0, and the player inverts, rotates or drops rows until a single row matching the
 * target in the bottom frames remains. currentBlocks is the shared model, mapping each row index
 * to its blocks in bit order. Button listeners call onClick methods, which call a start method
 * that picks a State and greys the controls. Each render frame advances the animation for that
 * State; when the animation ends, it applies the data change, returns to READY and runs
 * checkComplete and checkFail. dialogIndex tells the shared OK and Cancel listeners which dialog
 * is open.
 */
package com.obvadex.circuit;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.obvadex.utils.DialogScreen;
import com.obvadex.utils.NDialog;
import com.obvadex.utils.NImageTextButton;
import com.obvadex.utils.ResourceLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The screen is also the last input processor, so it swallows leftover touches and handles the
 * back key. It is passed to dialogs and the shop as the DialogScreen and Payable callback target.
 */
public class PuzzleScreen extends InputAdapter implements Screen, Payable, DialogScreen {
    public static final String TAG = PuzzleScreen.class.getName();

    /**
     * Upper bounds for columns and rows. The block grid and control arrays are sized from them, so
     * a level's bitNumber and row count must not exceed 6. The rush-down arrays hold one fewer
     * entry because the bottom row never drops.
     */
    private final int MAX_COL_NUMBER = 6;
    private final int MAX_ROW_NUMBER = 6;

    /**
     * Only READY accepts moves. render advances DROPPING, WAIT_BLOCK_EXPLODED, INVERSING, the two
     * shifting states, MOVING_HAND and the two COMPLETE_MOVING phases frame by frame. Each returns
     * to READY, except the completion movie, which ends in COMPLETE.
     */
    enum State {
        READY, REMOVING_BAR, DROPPING, INVERSING, LEFTSHIFTING,RIGHTSHIFTING, WAIT_BLOCK_EXPLODED,
        WAIT_INVERSING, WAIT_SHIFTING,DEMO_PLAYING, MOVING_HAND, WAIT_USER_CONFIRM, COMPLETE, COMPLETE_MOVING1,COMPLETE_MOVING2
    }
    private State state;

    /**
     * Premium flag. When set, restarts cost no heart, resetLevel queues no interstitial, the buy
     * and demo-purchase buttons are hidden, and demo playback is offered on every level except the
     * tutorial.
     */
    boolean isSuperUser;

    // viewports and stages
    private ExtendViewport puzzleViewport;
    /**
     * All four stages share puzzleViewport. show registers only dialogStage and boardStage for
     * input, so background and hand actors never receive touches.
     */
    private Stage boardStage;
    private Stage dialogStage;
    private Stage handStage;

    /**
     * Holds only the background, sun and clouds, which stay on stage across restarts.
     */
    private Stage backgroundStage;

    // game info related fields
    private  int[] inputs;
    /**
     * Per-row rotation offset, kept between -1 and 1: a left shift subtracts one and a right shift
     * adds one. The bottom row's value also bounds the rotations checkFail still allows. A row
     * that receives a drop starts again at 0.
     */
    private int[] shiftValues;
    /**
     * Level data copied by setupLevel. result is the target value, and its bit j is shown by
     * bottomFrames[j].
     */
    private Level level;
    /**
     * rowNum is the number of input rows and bitNumber the number of columns; both are fixed for
     * the level.
     */
    private int rowNum, bitNumber, result;

    // the game stage index so far
    private  int stageIndex;
    /**
     * Demo script, read two characters per step by startDemoOneStep: a row character followed by
     * an operation letter.
     */
    private String solution;
    /**
     * Layout units computed in resetButtons: rowUnitWidth is one block's width and rowHeight the
     * vertical pitch between rows.
     */
    private float rowUnitWidth, rowHeight;

    // dropping speed
    private float droppingSpeed;

    // the play icon,
    private boolean isFlashPlayButton;

    // dialog
    private NDialog dialog;
    /**
     * Which dialog is open, or -1 for none. The OK and Cancel listeners branch on it: 0 premium
     * offer, 1 return to menu, 2 demo solution, 3 restart, 4 rewarded ad retry, 5 payment retry, 6
     * level failed, 7 level complete, 8 tutorial step, 9 interstitial load failure.
     */
    private int dialogIndex;

    //this is the grid position that the all moving rows stops at;
    private float storeBottomBlockY, storeDiamondButtonSize;

    // the UI
    private SpriteBatch backgroundBatch;
    private SpriteBatch clickEffectBatch;
    /**
     * Draws the loading image in screen pixels while an ad is pending; it is never given the world
     * camera.
     */
    private SpriteBatch frontBatch;
    /**
     * Top-bar buttons by index: 0 sound toggle, 1 premium offer, 2 home, 3 demo solution purchase,
     * 4 restart.
     */
    private NImageTextButton[] circleFunctionButtons = new NImageTextButton[5];
    /**
     * Shared OK and Cancel buttons, handed to the dialog once and reused by every show call.
     */
    private NImageTextButton[] dialogButtons = new NImageTextButton[2];
    /**
     * Per-row controls. The arrays hold MAX_COL_NUMBER entries, but only the first rowNum are laid
     * out.
     */
    private NImageTextButton[] invertButtons = new NImageTextButton[MAX_COL_NUMBER];
    private NImageTextButton[] leftShiftButtons = new NImageTextButton[MAX_COL_NUMBER];
    private NImageTextButton[] rightShiftButtons = new NImageTextButton[MAX_COL_NUMBER];
    /**
     * Left and right frame sides. horizontalBars holds one separator per row, shown below each row
     * that can still drop.
     */
    private NImageTextButton[] verticalBars = new NImageTextButton[2];
    private NImageTextButton[] horizontalBars = new NImageTextButton[MAX_COL_NUMBER];
    private NImageTextButton sunButton;
    private NImageTextButton[] cloudButtons = new NImageTextButton[3];
    private NImageTextButton diamond;
    // three digits of diamond
    private NImageTextButton[] diamondNumber = new NImageTextButton[3];
    // hearts
    private NImageTextButton heart;
    /**
     * Single digit image of the heart count, clamped to the last available number texture.
     */
    private NImageTextButton heartNumber;
    /**
     * Target display: frame j is green when bit j of result is set and red otherwise.
     */
    private NImageTextButton[] bottomFrames = new NImageTextButton[MAX_COL_NUMBER];
    // play demo video
    private NImageTextButton playButton, stopButton;
    /**
     * Spinning indicator between the rush-down columns, animated only while a row drops.
     */
    private NImageTextButton inDroppingButton;
    // just for background
    private NImageTextButton demoControlFrame;
    private NImageTextButton backgroundButton;
    private NImageTextButton topBar, bottomBar;
    /**
     * Every block actor is created up front. Row 0 is drawn at the top and row rowNum-1 at the
     * bottom, and only rows still in currentBlocks are on stage.
     */
    private NImageTextButton[][] blocks = new NImageTextButton[MAX_ROW_NUMBER][MAX_COL_NUMBER];

    private NImageTextButton completeButton;
    /**
     * Model of the board. Keys are the rows still present, ascending from top to bottom, and each
     * list holds that row's blocks with list index j being bit j. Shifts reorder the lists, so
     * list position, not the blocks array, defines the value. The bottom row is never removed, so
     * higherKey on any other present row finds the row below.
     */
    private NavigableMap<Integer,List<NImageTextButton>> currentBlocks = new TreeMap<Integer,List<NImageTextButton>>();
    // used for drop the top row
    private int droppingRowNumber = 0;
    /**
     * Row being inverted by the INVERSING animation. shiftingRowNumber plays the same role for the
     * two shifting states, and droppingRowNumber for the drop.
     */
    private int inversingRowNumber = 0;
    private int shiftingRowNumber = 0;
    /**
     * One rush-down button per row except the bottom one. A red drop combines rows as an AND of
     * green bits, a green drop as an OR.
     */
    private NImageTextButton[] rushDownRedButtons = new NImageTextButton[MAX_ROW_NUMBER - 1];
    private NImageTextButton[] rushDownGreenButtons = new NImageTextButton[MAX_ROW_NUMBER - 1];

    /**
     * Images shown inside dialogs: heartCost and scoreCost beside paid choices, and the two stamps
     * near the score.
     */
    private NImageTextButton heartCost, scoreCost, demoStamp, solvedStamp;
    // particle effects
    private ParticleEffect greenFaceEffect, redFaceEffect, barEffect, completeEffect, clickEffect;
    /**
     * Explosion centres for the current drop, filled by startDrop. Each face effect is updated and
     * drawn only when its list is non-empty.
     */
    private List<Vector2> redEffectPositions = new ArrayList<Vector2>();
    private List<Vector2> greenEffectPositions = new ArrayList<Vector2>();

    // true for the red rush down, false for the green one
    private boolean redAngry = true;

    // loader
    private ResourceLoader loader;
    /** the game instance */
    private SimplePuzzle game;

    /**
     * Wall-clock start of the current invert, read by invertBlockButtons to pick animation frames.
     */
    private long inverseStartTime;

    /**
     * A 256 by 128 region drawn at the screen centre while an ad is pending.
     */
    TextureRegion loadingRegion;

    /**
     * Launch time of the rewarded ad, used for the 20-second timeout in checkAds.
     */
    private long adStartTime;
    /**
     * Set while a rewarded ad is loading. checkAds clears it on failure, when play starts, or
     * after 20 seconds. The listeners ignore moves while it is set.
     */
    private volatile boolean startLoadAd = false;

    /**
     * World height for a 300-unit-wide world at the screen's aspect ratio; all layout is derived
     * from 300 and this value.
     */
    private float worldHeight;
    /**
     * Demo pointer, drawn on handStage above everything else.
     */
    private NImageTextButton hand;
    /**
     * Target position of the hand for the next demo step; moveHand walks the hand toward it.
     */
    private Vector2 handPos;
    /**
     * Centre of the button the demo is about to press. demoOneStep starts the click burst there.
     */
    private Vector2 clickEffectPos;

    /**
     * Per-row flags from the level saying which controls exist. A row without a flag gets no
     * button on stage and no listener for that control.
     */
    private boolean[] invEnable;
    private boolean[] shiftEnable, orEnable;
    /**
     * Read position in solution, advanced by two per step.
     */
    private int demoIndex;
    /**
     * True while the solution is played back. Listeners then undo user clicks, and each finished
     * move queues the next step.
     */
    private boolean isDemo;

    /**
     * Message, operation letter and row for the step the hand is pointing at. demoOneStep carries
     * out demoOp on demoRow.
     */
    private String demoMessage;
    private char demoOp;
    private int demoRow;

    //flag for play audio
    private boolean hasSoundEffect;

    //wether dirty step
    private boolean dirtyStep = false;

    /**
     * startInterAd starts true so listeners ignore clicks until resetLevel clears it. Its field
     * initializer runs before this body, so this assignment wins.
     */
    public PuzzleScreen(SimplePuzzle game) {
        inverseStartTime = System.currentTimeMillis();
        startInterAd = true;
        this.game = game;
        loader = game.resourceLoader;
        // Read once here; setSuperUser updates it after a purchase.
        isSuperUser = PersistenceUtils.isSuperUser();
    }


    /**
     * Convenience form. setupLevel must run before show, because show builds the board from the
     * level's data.
     */
    public PuzzleScreen(SimplePuzzle game, int stageIndex) {
        this (game);
        this.setupLevel(stageIndex);
    }

   /**
    * Copies one level's arrays and values. Stage 0 is the tutorial, which always plays its
    * solution as a demo.
    */
   public void setupLevel(int stageIndex){
        // get level and extract the fields
       this.stageIndex = stageIndex;
        // stageIndex indexes Constants.levels directly, so it must be within that array.
        level = Constants.levels[stageIndex];
        invEnable = level.getInvEnable();
        shiftEnable = level.getShiftEnable();
        orEnable = level.getOrEnable();
        bitNumber = level.getBitNumber();
        inputs = level.getInputs();
        result = level.getResult();
        solution = level.getSolution();
        // One row per input value.
        rowNum = inputs.length;
        isDemo = stageIndex == 0;
    }


    /**
     * Builds stages and batches, routes input, creates actors, then the dialog, then lays out the
     * level. The dialog must exist before resetLevel because on stage 0 resetLevel starts the
     * demo, which shows a dialog.
     */
    @Override
    public void show() {
        // calc world height
        worldHeight = calWorldHeight();
        // viewports and stages
        puzzleViewport = new ExtendViewport(300f, 300f);
        // Separate stages are drawn in order background, board, dialog, hand, all in one
        // 300-unit-wide world.
        backgroundStage = new Stage(puzzleViewport);
        boardStage = new Stage(puzzleViewport);
        dialogStage = new Stage(puzzleViewport);
        handStage = new Stage(puzzleViewport);
        backgroundBatch = new SpriteBatch();
        frontBatch = new SpriteBatch();
        clickEffectBatch = new SpriteBatch();
        // the dialog stage, the board stage and this screen receive the input
        Gdx.input.setInputProcessor(new InputMultiplexer());
        // Reads back the multiplexer just installed so processors can be added in priority order.
        final InputMultiplexer inputProcessor = (InputMultiplexer) Gdx.input.getInputProcessor();
        // The Android back key is caught and delivered to keyDown instead of getting the default
        // system handling.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        // Dialog buttons get the first chance at touches, then the board. This screen comes last
        // and absorbs anything left.
        inputProcessor.addProcessor(dialogStage);
        inputProcessor.addProcessor(boardStage);
        inputProcessor.addProcessor(this);
        // background objects and buttons
        createButtons();


        // Created once with the shared OK and Cancel buttons; later show calls supply the title,
        // text and button labels.
        dialog = new NDialog(true, this,
                "", loader.circleFunctionButtonUpTexture[1], "", dialogButtons, null, worldHeight*0.5f);

        // all the button components of the UI
        resetLevel(false);
    }

    /**
     * Example: a 1080 by 1920 screen gives 1920 * 300 / 1080, about 533.3 world units.
     */
    private float calWorldHeight(){
        return Gdx.graphics.getHeight()* 300f / Gdx.graphics.getWidth();
    }

    /**
     * Recreates the five particle effects, disposing any old ones first. Spawn areas are read from
     * horizontalBars[0], blocks[0][0] and hand, so this must run after resetButtons has sized
     * them.
     */
    private void createEffects() {
        if (barEffect != null)
            barEffect.dispose();
        if (redFaceEffect != null)
            redFaceEffect.dispose();
        if (greenFaceEffect != null)
            greenFaceEffect.dispose();
        if(completeEffect != null) {
            completeEffect.dispose();
        }
        if(clickEffect != null) {
            clickEffect.dispose();
        }

        barEffect = new ParticleEffect();
        // Particle images are looked up in the root of the internal assets.
        barEffect.load(Gdx.files.internal("bar_particle.effect"), Gdx.files.internal(""));
        ParticleEmitter emitter = barEffect.getEmitters().first();
        // The bar effect spawns over the whole bar, matching the separator that disappears when a
        // row drops.
        emitter.getSpawnWidth().setHigh(horizontalBars[0].getWidth());
        emitter.getSpawnHeight().setHigh(horizontalBars[0].getHeight());

        // All blocks share one size, so both face effects spawn over one block's area.
        float size = blocks[0][0].getWidth();
        redFaceEffect = new ParticleEffect();
        redFaceEffect.load(Gdx.files.internal("red_face_particle.effect"), Gdx.files.internal(""));
        emitter = redFaceEffect.getEmitters().first();
        emitter.getSpawnWidth().setHigh(size);
        emitter.getSpawnHeight().setHigh(size);

        greenFaceEffect = new ParticleEffect();
        greenFaceEffect.load(Gdx.files.internal("green_face_particle.effect"), Gdx.files.internal(""));
        emitter = greenFaceEffect.getEmitters().first();
        emitter.getSpawnWidth().setHigh(size);
        emitter.getSpawnHeight().setHigh(size);

        completeEffect = new ParticleEffect();
        completeEffect.load(Gdx.files.internal("complete_star.effect"), Gdx.files.internal(""));

         clickEffect = new ParticleEffect();
        clickEffect.load(Gdx.files.internal("click_particle.effect"), Gdx.files.internal(""));
        // The click burst spawns over a square one hand width on each side.
        emitter = clickEffect.getEmitters().first();
        emitter.getSpawnWidth().setHigh(hand.getWidth());
        emitter.getSpawnHeight().setHigh(hand.getWidth());
    }


    /**
     * Creates every actor once with its textures. Sizes and positions are left to resetButtons,
     * which runs on every reset.
     */
    private void createButtons() {

        backgroundButton = new NImageTextButton(loader.backgroundTexture, loader.backgroundTexture);
        sunButton = new NImageTextButton(loader.sunTexture, loader.sunTexture);
        playButton = new NImageTextButton(loader.playButtonTexture, loader.playButtonTexture);
        stopButton = new NImageTextButton(loader.stopButtonGreyTexture, loader.stopButtonGreyTexture);
        demoControlFrame = new NImageTextButton(loader.demoControlFrameTexture, loader.demoControlFrameTexture);
        inDroppingButton = new NImageTextButton(loader.inDroppingButtonTextures[0], loader.inDroppingButtonTextures[0]);
        heart = new NImageTextButton(loader.heartTexture, loader.heartGreyTexture);
        heartNumber = new NImageTextButton(loader.heartNumberTextures[4], loader.heartNumberTextures[4]);

        diamond = new NImageTextButton(loader.diamondTexture, loader.diamondTexture);
        diamondNumber = new NImageTextButton[3];
        hand = new NImageTextButton(loader.handTexture, loader.handTexture);
        loadingRegion= new TextureRegion(loader.loadingTexture, 0, 0, 256, 128);
     heartCost = new NImageTextButton(loader.heartCostTexture,loader.heartCostTexture);
        scoreCost = new NImageTextButton(loader.scoreCostTexture, loader.scoreCostTexture);
         demoStamp  = new NImageTextButton(loader.demoStampTexture,loader.demoStampTexture);
        solvedStamp = new NImageTextButton(loader.solvedStampTexture,loader.solvedStampTexture);
        completeButton = new NImageTextButton(loader.completeButtonTexture, loader.completeButtonTexture);

        instantiateImageButtonArray(circleFunctionButtons, loader.circleFunctionButtonUpTexture,
                loader.circleFunctionButtonDownTexture);
        instantiateImageButtonArray(rushDownRedButtons, loader.rushDownRedTexture, loader.rushDownGreyTexture);
        instantiateImageButtonArray(rushDownGreenButtons, loader.rushDownGreenTexture, loader.rushDownGreyTexture);
        instantiateImageButtonArray(invertButtons, loader.invertButtonTexture, loader.invertButtonGreyTexture);
        instantiateImageButtonArray(leftShiftButtons, loader.leftShiftTexture, loader.leftShiftGreyTexture);
        instantiateImageButtonArray(rightShiftButtons, loader.rightShiftTexture ,loader.rightShiftGreyTexture);
        instantiateImageButtonArray(cloudButtons, loader.cloudTexture, loader.cloudTexture);


          // Both side bars are created with the same texture and then restyled with the left and
          // right images.
          instantiateImageButtonArray(verticalBars, loader.verticalBarTexture, loader.verticalBarTexture);
        verticalBars[0].setStyle(loader.leftBarTexture);
        verticalBars[1].setStyle(loader.rightBarTexture);
        instantiateImageButtonArray(horizontalBars, loader.horizontalBarTexture, loader.horizontalBarTexture);
        topBar = new NImageTextButton(loader.topBarTexture, loader.topBarTexture);
        bottomBar = new NImageTextButton(loader.bottomBarTexture, loader.bottomBarTexture);

        instantiateImageButtonArray(diamondNumber, loader.diamondNumberTextures[0], loader.diamondNumberTextures[0]);

        // bottom frames
        instantiateImageButtonArray(bottomFrames, loader.bottomFrameRedTexture,   loader.bottomFrameRedTexture);
        // blocks
        for (int i = 0; i < blocks.length; i++) {
            // The full 6 by 6 grid is built whatever the level. resetData later colours the first
            // rowNum rows and bitNumber columns.
            instantiateImageButtonArray(blocks[i], loader.blockRedTextures[0], loader.blockRedTextures[0]);

        }

        dialogButtons[0] = new NImageTextButton("OK", loader.dialogButtonTexture, loader.dialogButtonDownTexture, loader.dialogButtonFont);
        dialogButtons[1] = new NImageTextButton("Cancel", loader.dialogButtonTexture, loader.dialogButtonDownTexture, loader.dialogButtonFont);

        // The background fills the whole world area.
        backgroundButton.setSize(300f, worldHeight);
        backgroundButton.setPosition(0,0);
        if(!backgroundStage.getActors().contains(backgroundButton, true))
            backgroundStage.addActor(backgroundButton);

        clickEffectPos = new Vector2();
    }


        /**
         * Shared reset for the first show (restart false) and every restart (true). It may queue
         * an interstitial ad, clears per-run flags, reloads data, then rebuilds the layout.
         * Listeners and looping actions are attached only when restart is false.
         */
        private void resetLevel(boolean restart) {

            // Cleared here so input is accepted again. It is set back to true below only when an
            // interstitial is launched.
            startInterAd = false;

            // we may need to show an interstitial ad here
            if ( !isSuperUser && PersistenceUtils.getTotalSolvedStages() >= 10 &&
                    PersistenceUtils.getTotalSolvedStages()%8 == 0 &&
                    AdHandler.app_category != AdHandler.TestCategory.DESKTOP && !PersistenceUtils.isStageAdsShown(stageIndex) &&
                    !restart) {


                // Interstitial rule: not premium, at least 10 stages solved and a multiple of 8,
                // not desktop, not yet shown for this stage, and only on first entry. The first
                // qualifying total is therefore 16, because 10 % 8 is 2. The stage is recorded
                // before the launch.
                PersistenceUtils.saveInterAdShownStage(stageIndex);
                this.startInterAdtime = System.currentTimeMillis();
                this.showAdForHeartRefill = false;
                startInterAd = true;
                game.getHandler().startLaunchAds(2);

            }
            // resetData sets dirtyStep back to true when it restores a saved game.
            dirtyStep = false;

            // reset flag for loading ads
            startLoadAd = false;
            adStartTime = 0;

            // reset dialog state
            dialogIndex = -1;

            // update data and reset all the buttons
            resetData(restart);
            resetButtons(restart);

            // start the demo
            if(stageIndex == 0) {
                demoIndex = 0;
                demoMessage = "";
                startDemoOneStep();
            }

    }

    /**
     * Fills currentBlocks and shiftValues from a saved game when one exists and this is not a
     * restart, otherwise from the level inputs. It then sets the controls to match and enters
     * READY.
     */
    private void resetData( boolean restart) {

        // receives the saved shift values
        List<Integer> tempList = new ArrayList<Integer>();

        // A fresh array, so offsets from a previous run never carry over.
        shiftValues = new int[rowNum];

        currentBlocks.clear();
        // restore the saved state if there is one, otherwise start from the inputs
       if (!restart && PersistenceUtils.restoreState(stageIndex, tempList) != null) {

           // A restored game counts as already having moves, so restarting it costs a heart and
           // leaving asks to save.
           dirtyStep = true;
            // The shift offsets come back through tempList and are read by position in the loop
            // below.
            Map<Integer, List<Boolean>> restoredBlocks = PersistenceUtils.restoreState(stageIndex, tempList);
            for (int i = 0; i < shiftValues.length; i++) {
                shiftValues[i] = tempList.get(i);
            }
            // restore the data
            for (Integer key : restoredBlocks.keySet()) {
                List<NImageTextButton> rowBlocks = new ArrayList<NImageTextButton>();
                for (int j = 0; j < bitNumber; j++) {
                    // Saved colours are written onto blocks[key][j], so after a restore list index
                    // j is again array column j.
                    blocks[key][j].isRed = restoredBlocks.get(key).get(j);
                    rowBlocks.add(blocks[key][j]);
                }
                currentBlocks.put(key, rowBlocks);

            }

        } else {
            // Fresh start: every input row is present and unshifted.
            for (int i = 0; i < rowNum; i++) {
                List<NImageTextButton> rowBlocks = new ArrayList<NImageTextButton>();

                int input = inputs[i];
                for (int j = 0; j < bitNumber; j++) {
                    // A set bit means green. Example: input 5 with 3 bits gives column 0 green,
                    // column 1 red and column 2 green.
                    blocks[i][j].isRed = ((1 << j) & input) == 0;
                    rowBlocks.add(blocks[i][j]);
                }

                currentBlocks.put(i, rowBlocks);
                shiftValues[i] = 0;
            }
        }

        // enable/disable proper buttons
        disableControlButtons();
        // Everything was greyed just above, and this re-enables only the controls of present rows.
        // It reads shiftValues, so the offsets must already be set.
        enableControlButtons();

        state = State.READY;
    }


    /**
     * Places buttons 1 to 4 left to right after button 0, one button width apart, leaving out
     * hidden buttons. Example: for a premium user on a solved stage, home lands one width right of
     * button 0 and restart two widths right. It reads button 0's position, so resetButtons must
     * have placed it first.
     */
    private void resetCircleFunctionButtons() {

        float buttonGap = circleFunctionButtons[0].getWidth();
        float xx0 = circleFunctionButtons[0].getX() + buttonGap;
        float yy0 = circleFunctionButtons[0].getY();

        // buy button visible or not
        if(isSuperUser || stageIndex == 0) {
            // The buy button is hidden for premium users and on the tutorial, and removed only if
            // it is on stage.
            if(boardStage.getActors().contains(circleFunctionButtons[1], true))
                circleFunctionButtons[1].remove();
        } else {
            circleFunctionButtons[1].setPosition(xx0, yy0);
            boardStage.addActor(circleFunctionButtons[1]);
            xx0 += buttonGap;
        }

        // Home is always shown.
        circleFunctionButtons[2].setPosition(xx0, yy0);
        boardStage.addActor(circleFunctionButtons[2]);
        xx0 += buttonGap;

        // demo solution button visible or not
        if( ! isSuperUser && ! PersistenceUtils.isStageSolved(stageIndex) &&
                ! PersistenceUtils.isStageDemoEnabled(stageIndex) && stageIndex != 0) {
            // The demo purchase is offered only while the stage is unsolved, its demo is not yet
            // unlocked, it is not the tutorial and the user is not premium.
            circleFunctionButtons[3].setPosition(xx0, yy0);
            boardStage.addActor(circleFunctionButtons[3]);
            xx0 += buttonGap;
        } else  if(boardStage.getActors().contains(circleFunctionButtons[3], true))
            circleFunctionButtons[3].remove();

        // Restart is always shown, last in the row.
        circleFunctionButtons[4].setPosition(xx0, yy0);
        boardStage.addActor(circleFunctionButtons[4]);
    }

    /**
     * Computes every size and position from worldHeight, bitNumber and rowNum, and adds the actors
     * for the present rows. On first setup it also attaches listeners, looping actions and
     * particle effects. It runs on every reset, so everything outside the listener block must be
     * safe to repeat.
     */
    private void resetButtons(boolean restart) {

        float tempSpaceFactor = 0.1f;
        // Top-bar button size is 80 percent of a tenth of the world height, capped so nine buttons
        // fit across 300 units. Example: a world height of 533.3 gives 42.7, capped to 300 / 9 =
        // 33.3.
        float imageTextWidth = (worldHeight * tempSpaceFactor)*(1 - 2*0.1f);
        float temp = 300f/(circleFunctionButtons.length + 4);
        if(imageTextWidth >= temp) {
            imageTextWidth = temp;
        }


        // The demo stamp marks the tutorial; for other stages the play button adds it when a demo
        // starts.
        if( stageIndex == 0 ) {
            boardStage.addActor(demoStamp);
        } else {
            demoStamp.remove();
        }

        // Restores the normal OK image, which the tutorial blink may have left transparent.
        dialogButtons[0].setStyle(loader.dialogButtonTexture);

        // new circle function buttons
        setSquareButtonSize(circleFunctionButtons, imageTextWidth);
        float buttonGap = imageTextWidth;
        // The top band starts at 90 percent of the height, lifted by a tenth of a button.
        float yy0 = worldHeight*(1 - tempSpaceFactor) +  buttonGap*tempSpaceFactor;
        // The sound toggle is fixed at the top-left; the other function buttons follow it.
        circleFunctionButtons[0].setPosition(0, yy0);
        boardStage.addActor(circleFunctionButtons[0]);
        resetCircleFunctionButtons();

        // set positions for diamond and hearts bars
        NImageTextButton[] tmpButtons = new NImageTextButton[]{heart, heartNumber, diamond,
                diamondNumber[0], diamondNumber[1], diamondNumber[2]};
        // Heart, score and digit icons are two thirds the size of a top button.
        float buttonWidth = imageTextWidth*2/3f;
        setSquareButtonSize(tmpButtons, buttonWidth);
        // Only indices 0 to 2 (heart, its count, diamond) are placed here, starting at 300 - 5w
        // with a gap of w. Example: w = 22.2 puts them at 188.9, 211.1 and 233.3. The three digits
        // are placed by the next call.
        setButtonPositions(tmpButtons, 300f - 5*buttonWidth, yy0, true, buttonWidth, 0, 2, false);

        // Digits start 80 percent of the diamond width past its left edge, 0.6w apart.
        // updateHeartsAndScoreDisplay later moves digits 1 and 2 to hide leading zeros.
        setButtonPositions(diamondNumber, diamond.getX() + diamond.getWidth()*0.8f, yy0, true,
                buttonWidth*0.6f, false);

        // All six icons go on stage; updateHeartsAndScoreDisplay below removes the digits and
        // re-adds only those it needs.
        addButtonsToStage(boardStage, tmpButtons);

        // Stamp size is the smaller of two values: 40 percent of the space left of the diamond
        // after four button widths, and 1.5 times the diamond-to-heart distance.
        temp = Math.min((diamond.getX() - circleFunctionButtons[0].getWidth()*4)*0.4f, (diamond.getX() - heart.getX())*1.5f);
        demoStamp.setSize(temp, temp);
        solvedStamp.setSize(temp, temp);
        // The solved stamp sits just left of the diamond, vertically centred on button 0. The demo
        // stamp goes 1.2 stamp widths further left.
        solvedStamp.setPosition(diamond.getX() - 1.1f*temp,
                circleFunctionButtons[0].getY()- (temp - circleFunctionButtons[0].getHeight())*0.5f);
        demoStamp.setPosition(solvedStamp.getX() - temp*1.2f,solvedStamp.getY());

        updateHeartsAndScoreDisplay();
       // Button 0 shows checked when sound is off. Music is started only when it is not already
       // playing.
       hasSoundEffect = PersistenceUtils.isSoundEffectOn();
        if(hasSoundEffect) {
           if(!loader.backgroundMusic.isPlaying())
            loader.backgroundMusic.play();
           circleFunctionButtons[0].setChecked(false);
        }  else {
           circleFunctionButtons[0].setChecked(true);
       }

        // Width is split into 1.5 units per bit column plus 5 units for the side controls.
        // Example: 4 bits give 300 / 11, about 27.3.
        rowUnitWidth = 300f/(bitNumber *1.5f + 5);
        // The rows share 90 percent of the height minus 1.5 units. Example: height 533.3, unit
        // 27.3 and 3 rows give (480 - 40.9) / 3, about 146.4.
        rowHeight = (worldHeight*0.9f - 1.5f*rowUnitWidth)/rowNum;

        // Reset so a drop begins from rest.
        droppingSpeed = 0;

        // resize all buttons
        float circleFunSize = rowUnitWidth;

        // Side bars are a quarter unit wide and tall enough for all rows plus one unit.
        float verticalBarWidth = rowUnitWidth*0.25f;
        float verticalBarHeight = rowHeight*rowNum + rowUnitWidth;
        // The board interior is 1.5 units per column.
        float horizontalBarWidth = rowUnitWidth*bitNumber*1.5f;
        // Separator thickness is the vertical gap between rows, but never more than a quarter
        // unit.
        float horizontalBarHeight = Math.min(rowHeight - rowUnitWidth, verticalBarWidth);

        // Bottom frames are 1.5 units square, one per column slot.
        float bottomFramesSize = rowUnitWidth*1.5f;
        setSquareButtonSize(invertButtons, circleFunSize);
        setSquareButtonSize(leftShiftButtons, circleFunSize);
        setSquareButtonSize(rightShiftButtons, circleFunSize);
        setButtonSize(verticalBars, verticalBarWidth, verticalBarHeight);
        setButtonSize(horizontalBars, horizontalBarWidth, horizontalBarHeight);
        topBar.setSize(horizontalBarWidth, horizontalBarHeight);
        bottomBar.setSize(horizontalBarWidth, horizontalBarHeight);

        setSquareButtonSize(rushDownRedButtons, circleFunSize);
        setSquareButtonSize(rushDownGreenButtons, circleFunSize);

        setSquareButtonSize(bottomFrames, bottomFramesSize);
        inDroppingButton.setSize(circleFunSize, circleFunSize);
        // Only the first rowNum rows are sized; the rest of the grid is never shown.
        for (int j = 0; j < rowNum; j++) {
            setSquareButtonSize(blocks[j], rowUnitWidth);
        }
        // play button
        playButton.setSize(circleFunSize, circleFunSize);
        stopButton.setSize(circleFunSize, circleFunSize);
        demoControlFrame.setSize(circleFunSize*2, circleFunSize);

       // Each run starts with the normal play image and a greyed stop button. Play starts out
       // flashing until disableControlButtons stops it.
       playButton.setStyle(loader.playButtonTexture);
        isFlashPlayButton = true;
       stopButton.setStyle(loader.stopButtonGreyTexture);

        // the hand button
        hand.setSize(rowUnitWidth, rowUnitWidth);
       // The sun is 1.2 top buttons wide, and each cloud is twice the sun's width.
       sunButton.setSize(circleFunctionButtons[0].getWidth()*1.2f,
               circleFunctionButtons[0].getWidth()*1.2f);
        cloudButtons[0].setSize(sunButton.getWidth()*2, sunButton.getHeight());
        cloudButtons[1].setSize(sunButton.getWidth()*2, sunButton.getHeight());
        cloudButtons[2].setSize(sunButton.getWidth()*2, sunButton.getHeight());

        // set up positions of buttons

        // set positions shift buttons on both sides
        float startX = 0;
        // Bottom edge of the lowest row; the lowest shift buttons fill the unit below it.
        float startY = rowUnitWidth + horizontalBarHeight;

        // Reversed so row rowNum-1 gets the lowest slot and row 0 the highest, matching the block
        // rows. Each shift button sits one unit below its row.
        setButtonPositions(leftShiftButtons, startX, startY - rowUnitWidth, false, rowHeight, 0, rowNum - 1, true);
        // Right shift buttons start a quarter unit to the right of the left ones.
        startX += rowUnitWidth + rowUnitWidth*0.25f;
        setButtonPositions(rightShiftButtons, startX, startY - rowUnitWidth, false, rowHeight, 0, rowNum - 1, true);
        // this is the leftmost x
        float xx0 = startX - 0.5f*rowUnitWidth - 0.125f*rowUnitWidth;
        // Invert buttons are one unit higher than the shift buttons, level with their row's
        // blocks.
        yy0  =  startY - rowUnitWidth + rowUnitWidth;
        setButtonPositions(invertButtons, xx0, yy0, false, rowHeight, 0, rowNum - 1, true);
        // startX is now 2.25 units, the left frame edge.
        startX += rowUnitWidth;

        // vertical bar
        setButtonPositions(verticalBars, startX, horizontalBarHeight, true, horizontalBarWidth + verticalBarWidth,0, 1, false);
        // startX is now the inner left edge, where the bottom frames start. Like the blocks, the
        // frames are placed in reverse, so bit 0 sits rightmost as in written binary.
        startX += verticalBarWidth;


        // set positions of bottom frames

        setButtonPositions(bottomFrames, startX, horizontalBarHeight -  0.5f*rowUnitWidth, true,
                        bottomFramesSize,
                        0, bitNumber - 1, true);

        // top bar
        topBar.setPosition(verticalBars[0].getX() + verticalBarWidth,
                verticalBars[0].getY() + verticalBarHeight - horizontalBarHeight);
        // Top and bottom bars span the board between the side bars.
        bottomBar.setPosition(verticalBars[0].getX() + verticalBarWidth, verticalBars[0].getY());
        boardStage.addActor(topBar);
        boardStage.addActor(bottomBar);

        // sun
        sunButton.setPosition(circleFunctionButtons[0].getX() + circleFunctionButtons[0].getWidth()*0.25f,
                circleFunctionButtons[0].getY()-circleFunctionButtons[0].getHeight()*1.5f);
        // On first setup the clouds are parked at x = -3 cloud widths, which is -6 sun widths.
        // movingClouds ignores anything left of -2.5 sun widths, so the clouds wait until the
        // cloud action moves them to -2 sun widths.
        if(!restart)
            setButtonPositions(cloudButtons, -3*cloudButtons[0].getWidth(), 0, false, 0.0f,0, 2, false);

        // Background actors persist across restarts, so they are added only once.
        if(!backgroundStage.getActors().contains(sunButton, true))
            backgroundStage.addActor(sunButton);
        for(int i = 0; i < cloudButtons.length; i++) {
            if(!backgroundStage.getActors().contains(cloudButtons[i], true))
             backgroundStage.addActor(cloudButtons[i]);
        }


        // set positions of horizontal bars
        setButtonPositions(horizontalBars, startX, rowUnitWidth, false, rowHeight, 0, rowNum - 1, true);

        // set positions of red
        startX += horizontalBarWidth + 1.5f * verticalBarWidth;
        // Rush-down buttons line up with their rows, red in the first column and green one unit to
        // its right.
        setButtonPositions(rushDownRedButtons, startX, startY, false, rowHeight, 0, rowNum - 1, true);

        // set positions of the green
        setButtonPositions(rushDownGreenButtons, startX + rowUnitWidth, startY, false, rowHeight, 0, rowNum - 1, true);

        //set in dropping button position;
        inDroppingButton.setPosition((rushDownRedButtons[0].getX() + rowUnitWidth +
                rushDownGreenButtons[0].getX()
                -inDroppingButton.getWidth())*0.5f,
                startY + inDroppingButton.getHeight()*0.5f);

        // left edge of the blocks
       startX = horizontalBars[0].getX() + rowUnitWidth*0.25f;

        // set positions of blocks
        for (int i : currentBlocks.keySet()) {
            // Row i is drawn rowNum - 1 - i rows above the bottom, with bit 0 rightmost and 1.5
            // units between columns.
            setButtonPositions(blocks[i], startX, startY + rowHeight*(rowNum - 1 - i), true, 1.5f*rowUnitWidth, 0, bitNumber - 1, true);
        }


        // Demo controls sit just right of the right side bar, level with its bottom.
        playButton.setPosition(verticalBars[1].getX() + 1.5f*verticalBarWidth, verticalBars[0].getY());
       stopButton.setPosition(playButton.getX() + playButton.getWidth(), playButton.getY());
       demoControlFrame.setPosition(playButton.getX(), playButton.getY());
        // add components to stage
        addButtonsToStage(boardStage, invertButtons, invEnable);
        addButtonsToStage(boardStage, leftShiftButtons, shiftEnable);
        addButtonsToStage(boardStage, rightShiftButtons, shiftEnable);

        addButtonsToStage(boardStage, verticalBars);
        // only show the bars of the remaining rows
        for (int i = 0; i < rowNum - 1; i++) {
            // Separators are shown only for rows still present, and never for the bottom row,
            // which cannot drop.
            if(currentBlocks.containsKey(i)) {
                boardStage.addActor(horizontalBars[i]);
            }
        }
        // Only the level's bitNumber frames and rowNum - 1 red buttons are shown; green buttons
        // also need orEnable.
        addButtonsToStage(boardStage, bottomFrames, 0, bitNumber - 1);

        addButtonsToStage(boardStage, rushDownRedButtons, 0, rowNum - 2);

        // only show the enabled rush down green buttons
        addButtonsToStage(boardStage, rushDownGreenButtons, 0, rowNum - 2, orEnable);

        for (int i = 0; i < rowNum; i++) {
            if(currentBlocks.containsKey(i)) {
                addButtonsToStage(boardStage, blocks[i], 0, bitNumber - 1);
            }
        }
        boardStage.addActor(inDroppingButton);

        // playButton
       updateDemoControlButtons();

        // display blocks' y direction status and set positions of bottom frames
        updateBlockFaceDisplay();
        // Colours the bottom frames from result.
        updateResultDisplay();

        // add listeners to buttons
        if(!restart)
       {
            // Listeners and looping actions are attached only on first setup. The actors live
            // across restarts, so attaching again would make every handler run twice.
            for (int i = 0; i < rowNum - 1; i++) {
                final int index = i;
                rushDownRedButtons[i].addListener(new ClickListener() {
                    public void clicked(InputEvent e, float x, float y) {
                        // While a demo or ad is active the click is undone. A scene2d Button flips
                        // its checked state on each click, so flipping it back restores the look.
                        // Checked is used throughout as the greyed, unavailable look.
                        if (isDemo || startLoadAd || startInterAd) {
                            rushDownRedButtons[index].setChecked(!rushDownRedButtons[index].isChecked());
                            return;
                        }
                       // Any user move marks the level as played, so restarts then cost a heart
                       // and the home button asks to save.
                       dirtyStep = true;
                        onClickRedRushDown(index);
                    }
                });

                // Green buttons without orEnable get no listener and are never put on stage.
                if(orEnable[i]) {
                    rushDownGreenButtons[i].addListener(new ClickListener() {
                        public void clicked(InputEvent e, float x, float y) {
                            if(isDemo || startLoadAd || startInterAd) {
                                rushDownGreenButtons[index].setChecked(!rushDownGreenButtons[index].isChecked());
                                return;
                            }
                         dirtyStep  = true;
                            onClickGreenRushDown(index);
                        }
                    });
                }
            }
            for (int i = 0; i < rowNum; i++) {
                // Only enabled controls get listeners.
                if(invEnable[i]) {
                    final int index = i;
                    invertButtons[i].addListener(new ClickListener() {
                        public void clicked(InputEvent e, float x, float y) {
                            if(isDemo || startLoadAd || startInterAd) {
                                invertButtons[index].setChecked(!invertButtons[index].isChecked());
                                return;
                            }
                            // A click during an animation keeps the button greyed. The drop
                            // listeners leave that check to the onClick methods instead.
                            if (state != State.READY) {
                                invertButtons[index].setChecked(true);
                                return;
                            }
                            dirtyStep =  true;
                            onClickInvButton(index);
                        }
                    });
                }
                if(shiftEnable[i]) {
                    final int index = i;
                    leftShiftButtons[i].addListener(new ClickListener() {
                        public void clicked(InputEvent e, float x, float y) {
                            if (isDemo || startLoadAd || startInterAd) {
                                leftShiftButtons[index].setChecked(!leftShiftButtons[index].isChecked());
                                return;
                            }
                            if (state != State.READY) {
                                leftShiftButtons[index].setChecked(true);
                                return;
                            }
                            dirtyStep = true;
                            onClickLeftShiftButton(index);
                        }
                    });

                    rightShiftButtons[i].addListener(new ClickListener() {
                        public void clicked(InputEvent e, float x, float y) {
                            if (isDemo || startLoadAd || startInterAd) {
                                rightShiftButtons[index].setChecked(!rightShiftButtons[index].isChecked());
                                return;
                            }
                            if (state != State.READY) {
                                rightShiftButtons[index].setChecked(true);
                                return;
                            }
                            dirtyStep =  true;
                            onClickRightShiftButton(index);
                        }
                    });
                }
            }
            // move the clouds
       cloudButtons[0].addAction(Actions.forever(Actions.sequence(Actions.run(new Runnable() {
                // Cloud cycle: every 36 seconds the next cloud moves to -2 sun widths at a random
                // height between 2.5 and 0.5 sun heights below the sun, so each cloud restarts
                // every 108 seconds. movingClouds then carries it right.
                @Override
                public void run() {
                    Random rand = new Random();
                    float cloudY = sunButton.getY() - sunButton.getHeight()*2.5f;
                    float bottomCloudY = sunButton.getY() - sunButton.getHeight()*0.5f;
                    cloudY = cloudY + (bottomCloudY - cloudY)*rand.nextFloat();
                    cloudButtons[0].setPosition(-2*sunButton.getWidth(), cloudY);
                }
            }), Actions.delay(36), Actions.run(new Runnable() {
                @Override
                public void run() {
                    Random rand = new Random();
                    float cloudY = sunButton.getY() - sunButton.getHeight()*2.5f;
                    float bottomCloudY = sunButton.getY() - sunButton.getHeight()*0.5f;
                    cloudY = cloudY + (bottomCloudY - cloudY)*rand.nextFloat();
                    cloudButtons[1].setPosition(-2*sunButton.getWidth(), cloudY);
                }
            }), Actions.delay(36), Actions.run(new Runnable() {
                @Override
                public void run() {
                    Random rand = new Random();
                    float cloudY = sunButton.getY() - sunButton.getHeight()*2.5f;
                    float bottomCloudY = sunButton.getY() - sunButton.getHeight()*0.5f;
                    cloudY = cloudY + (bottomCloudY - cloudY)*rand.nextFloat();
                    cloudButtons[2].setPosition(-2*sunButton.getWidth(), cloudY);
                }
            }), Actions.delay(36))));

            // blink the play button
            playButton.addAction(Actions.forever(Actions.sequence(Actions.run(new Runnable() {
                // Blink cycle: half a second transparent, then 1.5 seconds opaque, applied only
                // while isFlashPlayButton is set.
                @Override
                public void run() {
                    if(isFlashPlayButton)
                    playButton.setStyle(loader.playButtonTransparentTexture);
                }
            }), Actions.delay(0.5f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    if(isFlashPlayButton)
                        playButton.setStyle(loader.playButtonTexture);
                }
            }), Actions.delay(1.5f))));

            // Ignored unless READY. Outside a demo, the first press restarts the level without a
            // heart and starts playback at step 0. startDemoOneStep then places the hand without
            // animating, because demoIndex becomes 2. During a demo, each press performs the step
            // the hand points at.
            playButton.addListener(new ClickListener() {
                public void clicked(InputEvent e, float x, float y) {
                    if (state != State.READY)
                        return;
                    if (!isDemo) {
                        Constants.playSound(loader.startDemoSound);
                        demoIndex = 0;
                        resetLevel(true);
                        playButton.setStyle(loader.playButtonTexture);
                        isFlashPlayButton = true;
                       stopButton.setStyle(loader.stopButtonTexture);
                        boardStage.addActor(demoStamp);
                        startDemoOneStep();
                        isDemo = true;
                    } else {
                        // demo has started, push one step
                        demoOneStep();
                    }
                }
            });

            // Leaves the demo at the current position, so the user plays on from there.
            stopButton.addListener(new ClickListener() {
                public void clicked(InputEvent e, float x, float y) {
                    if (!isDemo || state != State.READY) return;
                    Constants.playSound(loader.stopDemoSound);
                   stopButton.setStyle(loader.stopButtonGreyTexture);
                    hand.remove();
                    demoStamp.remove();
                    isDemo = false;
                }
            });


            // Toggles sound. The click has already flipped button 0's checked look, so checked
            // still means muted.
            circleFunctionButtons[0].addListener(new ClickListener() {
                public void clicked(InputEvent e, float x, float y) {
                 hasSoundEffect = !hasSoundEffect;
                   PersistenceUtils.setSoundEffect(hasSoundEffect);
                   if(hasSoundEffect) {
                       loader.backgroundMusic.play();
                   } else {
                       loader.backgroundMusic.stop();
                   }
                }
            });

            // Unchecked first so a refused click leaves no highlight; it is checked again only
            // when the offer dialog opens.
            circleFunctionButtons[1].addListener(new ClickListener() {
                public void clicked(InputEvent e, float x, float y) {

                    circleFunctionButtons[1].setChecked(false);
                    if (startLoadAd || state != State.READY || isDemo || startInterAd || dialogIndex != -1) {
                        return;
                    }

                    Constants.playSound(Constants.buttonPushSound);
                    circleFunctionButtons[1].setChecked(true);
                    dialogIndex = 0;
                    dialog.show(false, "Premium User", loader.circleFunctionButtonUpTexture[1],
                            "\n> Ads free.\n> Unlock all levels.\n> UnLock all demo solutions.\n Go to the App Store ?",
                            new String[]{"OK", "Cancel"});

                }
            });

            // The push sound plays only when no dialog is open, on the complete and tutorial
            // dialogs, or on the tutorial stage. Home is refused during drops, inverts, shifts and
            // explosions and while an ad is pending.
            circleFunctionButtons[2].addListener(new ClickListener() {
                public void clicked(InputEvent e, float x, float y) {
                    circleFunctionButtons[2].setChecked(false);
                if(dialogIndex == -1 || dialogIndex == 8 || dialogIndex == 7 || stageIndex == 0) {
                       Constants.playSound(Constants.buttonPushSound);
                    }
                    if(startInterAd || startLoadAd || state == State.DROPPING || state == State.INVERSING ||
                      state == State.LEFTSHIFTING || state == State.RIGHTSHIFTING || state ==State.WAIT_BLOCK_EXPLODED )
                        return;
                    onClickHomeButton(game);
                }
            });

            // The demo solution costs 20 score. With enough score the dialog confirms the spend;
            // otherwise it offers a video. Both cases use dialogIndex 2, and the OK handler checks
            // the score again to choose.
            circleFunctionButtons[3].addListener(new ClickListener() {
                public void clicked(InputEvent e, float x, float y) {
                    circleFunctionButtons[3].setChecked(false);
                    if (startLoadAd || startInterAd||state != State.READY || dialogIndex != -1) return;

                    Constants.playSound(Constants.buttonPushSound);
                    circleFunctionButtons[3].setChecked(true);
                    int cost = 20;
                   if(PersistenceUtils.getScore() >= cost) {
                       dialog.show(false, "Demo Solution", loader.circleFunctionButtonUpTexture[3],
                               "Do you want to enable demo solution?",
                               new String[]{"OK", "Cancel"}, scoreCost);
                       dialogStage.addActor(scoreCost);
                   } else {
                       Constants.buttonPushSound.stop();
                       Constants.playSound(loader.notAvailabeSound);
                       dialog.show(false, "Demo Solution", loader.circleFunctionButtonUpTexture[3],
                               "Oops! Not enough scores for demo solution. View video to enable demo solution?",
                               new String[]{"View", "Cancel"});
                   }
                   dialogIndex = 2;

                }
            });

            // COMPLETE becomes READY so a finished level can be restarted. The restart is free for
            // premium users, untouched levels, solved stages, the tutorial and the complete
            // dialog. Otherwise it needs a heart through dialog 3, or an ad offer when no hearts
            // are left.
            circleFunctionButtons[4].addListener(new ClickListener() {
                public void clicked(InputEvent e, float x, float y) {
                 circleFunctionButtons[4].setChecked(false);
                  if(dialogIndex == -1 || dialogIndex == 8) {
                       Constants.playSound(Constants.buttonPushSound);
                    }
               if ( startLoadAd || startInterAd) return;
                    if(state == State.COMPLETE) {
                        state = State.READY;
                    }
                    if(state == State.READY &&
                       (dialogIndex == -1 || stageIndex == 0 || dialogIndex == 7) ) {
                        if (stageIndex == 0 || dialogIndex == 7) {
                            dialog.hide();
                        }

                        if (isSuperUser || !dirtyStep  || PersistenceUtils.isStageSolved(stageIndex) ||
                               stageIndex == 0 || dialogIndex == 7) {
                            // reset data
                           removeAllButtonsOnStage();

                            // reset the level
                            resetLevel(true);

                            // disable the mask
                            playButton.setStyle(loader.playButtonTexture);
                            isFlashPlayButton=  true;
                            if(isDemo && stageIndex != 0) {
                                isDemo = false;
                               hand.remove();

                            }
                            return;
                        }
                       circleFunctionButtons[4].setChecked(true);
                        // A paid restart is only confirmed here; the heart is deducted in the OK
                        // handler.
                        if (PersistenceUtils.getHeart(stageIndex) > 0) {
                            dialog.show(false, "Restart", loader.circleFunctionButtonUpTexture[4],
                                    "Restart this level ? ", new String[]{"OK", "Cancel"},
                                    heartCost);
                            dialogStage.addActor(heartCost);


                    } else {
                            Constants.buttonPushSound.stop();
                            Constants.playSound(loader.notAvailabeSound);
                        int desiredHeart = 5;

                            dialog.show(false, "Restart", loader.circleFunctionButtonUpTexture[4],
                                    String.format("Oops! No more retry available, " +
                                            "view Ad to get %s more retries?",  desiredHeart), new String[]{"View", "Cancel"});

                         }
                        dialogIndex = 3;
                    }
                }
            });



            // blink the block faces
            for (int i : currentBlocks.keySet()) {
                // Every 3 seconds each block plays two blink frames 0.1 seconds apart and returns
                // to its plain face. This happens only in READY, so animation textures are not
                // overwritten.
                for (final NImageTextButton currentBlock : currentBlocks.get(i)) {
                    currentBlock.addAction(Actions.forever(Actions.sequence(Actions.run(new Runnable() {
                        @Override
                        public void run() {
                           if(state == State.READY) {
                            if (currentBlock.isRed)
                                currentBlock.setStyle(loader.redFaceBlink1);
                            else
                                currentBlock.setStyle(loader.greenFaceBlink1);
                           }
                        }
                    }), Actions.delay(0.1f), Actions.run(new Runnable() {
                        @Override
                        public void run() {
                           if(state == State.READY) {
                              if (currentBlock.isRed)
                                currentBlock.setStyle(loader.redFaceBlink2);
                               else
                                currentBlock.setStyle(loader.greenFaceBlink2);
                                                    }
                        }
                    }), Actions.delay(0.1f), Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            if(state == State.READY) {
                                if(currentBlock.isRed)
                                   currentBlock.setStyle(loader.blockRedTextures[0]);

                               else
                                    currentBlock.setStyle(loader.blockGreenTextures[0]);

                             }
                        }
                    }), Actions.delay(2.8f))));

                }

            }


            // dropping button
            inDroppingButton.addAction(Actions.forever(Actions.sequence(Actions.run(new Runnable() {
                // Four-frame spin at 0.1 seconds per frame, only while DROPPING. dropRow resets it
                // to frame 0 when the drop ends.
                @Override
                public void run() {
                  if(state==  State.DROPPING)
                    inDroppingButton.setStyle(loader.inDroppingButtonTextures[0]);
                }
            }), Actions.delay(0.1f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    if(state==  State.DROPPING)
                        inDroppingButton.setStyle(loader.inDroppingButtonTextures[1]);
                }
            }), Actions.delay(0.1f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    if(state==  State.DROPPING)
                        inDroppingButton.setStyle(loader.inDroppingButtonTextures[2]);
                }
            }), Actions.delay(0.1f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    if(state==  State.DROPPING)
                        inDroppingButton.setStyle(loader.inDroppingButtonTextures[3]);
                }
            }), Actions.delay(0.1f))));


            // implement the action of dialogButtons
         dialogButtons[0].addAction(Actions.forever(Actions.sequence(Actions.run(new Runnable() {
             // On tutorial step dialogs the OK button blinks, 1.5 seconds opaque then 0.5 seconds
             // transparent, unless it is pressed.
             @Override
               public void run() {
                 if(stageIndex == 0 && dialogIndex == 8 && !dialogButtons[0].isChecked())
                 dialogButtons[0].setStyle(loader.dialogButtonTexture);
            }
           }), Actions.delay(1.5f), Actions.run(new Runnable() {
             @Override
                public void run() {
                 if(stageIndex == 0 && dialogIndex == 8 && !dialogButtons[0].isChecked())
                    dialogButtons[0].setStyle( loader.dialogButtonTransparentTexture);
            }
        }), Actions.delay(0.5f))));


            // Dispatches OK by dialogIndex, then closes the dialog and resets dialogIndex to -1.
            dialogButtons[0].addListener(new ClickListener() {
                public void clicked(InputEvent e, float x, float y) {
                    loader.notAvailabeSound.stop();
                    // Tutorial steps skip the push sound.
                    if(dialogIndex != 8) {
                       Constants.playSound(Constants.buttonPushSound);
                    }
                    if (dialogIndex == 0) {
                        // 0: opens the purchase flow.
                        circleFunctionButtons[1].setChecked(false);
                       new InAppShop(PuzzleScreen.this, false);
                    } else if (dialogIndex == 1) {
                        // 1: saves the board and offsets so resetData can restore them, then
                        // leaves.
                        PersistenceUtils.saveCurrentStageIndex(stageIndex);
                           PersistenceUtils.saveState(stageIndex, currentBlocks, shiftValues);
                        PuzzleScreen.this.dispose();
                        game.showStageSelectionScreen();
                    } else if (dialogIndex == 2) {
                        // 2: spends 20 score to unlock the demo. Without enough score, and off
                        // desktop, it launches a rewarded ad (request 1) and lets checkAds watch
                        // it.
                        int cost = 20;
                        if(PersistenceUtils.getScore() >= cost) {
                            PersistenceUtils.saveScore(PersistenceUtils.getScore() - cost);
                            PersistenceUtils.enableStageDemo(stageIndex);
                            updateDemoControlButtons();
                            updateHeartsAndScoreDisplay();
                            resetCircleFunctionButtons();
                        } else if(AdHandler.app_category != AdHandler.TestCategory.DESKTOP ){
                            game.getHandler().setAdViewed(false);
                            game.getHandler().setPlayStarted(false);
                            game.getHandler().startLaunchAds(1);
                            adStartTime = System.currentTimeMillis();
                            startLoadAd = true;
                        }
                        scoreCost.remove();
                    } else if (dialogIndex == 3 || dialogIndex == 6) {
                        // 3 and 6: restart at the cost of one heart. With no hearts it launches an
                        // interstitial (request 2), and checkInterAd refills and restarts once
                        // that reports status 3. On desktop with no hearts, and for premium users
                        // or solved stages, the restart is free.
                        boolean setPlaying = false;
                        if (!isSuperUser && !PersistenceUtils.isStageSolved(stageIndex)) {
                            if (PersistenceUtils.getHeart(stageIndex) <= 0) {
                                if (AdHandler.app_category != AdHandler.TestCategory.DESKTOP) {
                                    showAdForHeartRefill = true;
                                    startInterAd = true;
                                    startInterAdtime = System.currentTimeMillis();
                                    game.getHandler().startLaunchAds(2);
                                } else {
                                    setPlaying = true;
                                }
                            } else {
                                // One heart per paid restart.
                                PersistenceUtils.saveHeart(stageIndex, PersistenceUtils.getHeart(stageIndex) - 1);
                                setPlaying = true;
                            }
                        } else setPlaying = true;

                        if(setPlaying) {
                            // Same restart sequence as the restart button's free path.
                            removeAllButtonsOnStage();
                            // disable the mask
                            playButton.setStyle(loader.playButtonTexture);
                            isFlashPlayButton = true;
                            heartCost.remove();
                            resetLevel(true);
                        }

                    } else if (dialogIndex == 4) {
                        // 4: retries after a failed rewarded ad load.
                        game.getHandler().setAdViewed(false);
                        game.getHandler().setPlayStarted(false);
                        game.getHandler().startLaunchAds(1);
                        adStartTime = System.currentTimeMillis();
                        startLoadAd = true;
                    } else if (dialogIndex == 5) {
                        // 5: retries a failed purchase.
                        new InAppShop(PuzzleScreen.this, false);
                    } else if (dialogIndex == 7) {
                        // 7: goes to the next level; after the last level it returns to stage
                        // selection.
                        PuzzleScreen.this.completeButton.remove();
                        if (stageIndex < Constants.levels.length - 1) {
                            PersistenceUtils.saveCurrentStageIndex(stageIndex + 1);
                            if(hasSoundEffect) {
                                loader.hooraySound.stop();
                            }
                            PuzzleScreen.this.dispose();
                            game.showPuzzleScreen(stageIndex + 1);
                        } else {
                            PersistenceUtils.saveCurrentStageIndex(stageIndex);
                            PuzzleScreen.this.dispose();
                            game.showStageSelectionScreen();
                        }
                    } else if (dialogIndex == 8) {
                        // 8: performs the tutorial step the hand points at, but only when idle.
                        if (state == State.READY) {
                            demoOneStep();
                        }
                    }

                    // reset buttons
                    if (dialogIndex >= 0 && dialogIndex <= 4) {
                        // Dialogs 0 to 4 may have left the buy button checked.
                        circleFunctionButtons[1].setChecked(false);
                    }

                    dialogIndex = -1;
                    dialog.hide();
                }
            });

            // Cancel only removes the cost images, except on the complete dialog, where the second
            // button means Restart and resets without a heart.
            dialogButtons[1].addListener(new ClickListener() {
                public void clicked(InputEvent e, float x, float y) {
                    loader.notAvailabeSound.stop();
                   Constants.playSound(Constants.buttonPushSound);
                    if (dialogIndex == 2) {
                        scoreCost.remove();
                    } else if (dialogIndex == 3 || dialogIndex == 6) {
                        heartCost.remove();
                    } else if (dialogIndex == 7) {
                        // restart
                        removeAllButtonsOnStage();
                        PuzzleScreen.this.completeButton.remove();
                        // disable the mask
                        playButton.setStyle(loader.playButtonTexture);
                        isFlashPlayButton = true;
                        dialog.hide();
                        dialogIndex = -1;
                        resetLevel(true);
                        return;
                    }
                    dialogIndex = -1;
                    dialog.hide();
                }
            });

            // Effects are created after layout because their spawn sizes come from the sized
            // actors.
            createEffects();
        }

       droppingRowNumber = 0;
       inversingRowNumber = 0;
        shiftingRowNumber = 0;
    }


    /**
     * The tutorial leaves at once. Mid-game with moves made, it first asks through dialog 1, whose
     * OK saves the game. Otherwise it clears the saved game and leaves.
     */
    private void onClickHomeButton(SimplePuzzle theGame) {

        if(stageIndex == 0) {
            dispose();
            theGame.showStageSelectionScreen();
            return;
        }
        // COMPLETE and its two movie states count as finished, so leaving then clears the save
        // instead of asking.
        if(state != State.COMPLETE && state != State.COMPLETE_MOVING1 && state != State.COMPLETE_MOVING2 && dirtyStep) {
         if (dialogIndex == -1) {
                circleFunctionButtons[2].setChecked(true);
                dialog.show(false, "Return to Menu", loader.circleFunctionButtonUpTexture[2],
                        "Return to menu page? The game will be saved.",
                        new String[]{"OK", "Cancel"});

                dialogIndex = 1;
            }
        } else {
            PersistenceUtils.saveCurrentStageIndex(stageIndex);
            PersistenceUtils.saveState(stageIndex, null, null);
           dispose();
            theGame.showStageSelectionScreen();
         }

     }


    /**
     * Button 0 is left alone because its checked look shows mute. render calls this every frame
     * while no dialog is open.
     */
    private void uncheckedCircleFunctionButtons() {

        for(int i = 1; i < circleFunctionButtons.length; i++) {
            circleFunctionButtons[i].setChecked(false);
        }
    }

    /**
     * Demo playback is offered when the demo is unlocked, the stage is solved or the user is
     * premium. It is never offered on the tutorial, which runs its demo by itself.
     */
    private void updateDemoControlButtons() {

        if((PersistenceUtils.isStageDemoEnabled(stageIndex) ||
                PersistenceUtils.isStageSolved(stageIndex) ||
                 isSuperUser)
            && stageIndex != 0) {
            boardStage.addActor(demoControlFrame);
            boardStage.addActor(playButton);
            boardStage.addActor(stopButton);
        }
        else {
            demoControlFrame.remove();
            playButton.remove();
            stopButton.remove();
        }
    }



    /**
     * Rows already merged away stay greyed; otherwise the row starts its invert animation.
     */
    private   void onClickInvButton(int index) {
        if (currentBlocks.keySet().contains(index)) {
            invertButtons[index].setChecked(false);
            startInv(index);

        } else {
             invertButtons[index].setChecked(true);
        }


    }

    /**
     * An offset of -1 refuses further left shifts. Example: from offset 1, two left shifts reach
     * -1 and a third is refused. enableControlButtons reapplies these limits when the shift ends.
     */
    private   void onClickLeftShiftButton(int index) {
        // we shift all the block on the index row to the left by one slot
         if (currentBlocks.keySet().contains(index) && shiftValues[index] > -1) {
            // set rightshift button enable, as long as the left shift is enabled
            rightShiftButtons[index].setChecked(false);
            shiftValues[index]--;
            if(shiftValues[index] != -1) {
                leftShiftButtons[index].setChecked(false);
            }
             startShift(index, -1);


        } else {
            leftShiftButtons[index].setChecked(true);
        }
    }

    /**
     * Mirror of the left shift, with the limit at 1.
     */
    private   void onClickRightShiftButton(int index) {
        // we shift all the block on the index row to the right by one slot

        if (currentBlocks.keySet().contains(index)  && shiftValues[index] < 1) {

            // set leftshift button enable, as long as the right shift is enabled
            leftShiftButtons[index].setChecked(false);
            shiftValues[index]++;
            if(shiftValues[index] != 1) {
                rightShiftButtons[index].setChecked(false);
            }
             startShift(index, 1);
        }
        else {
            rightShiftButtons[index].setChecked(true);
        }
    }

    /**
     * Greys both rush buttons of the row, then drops it with red dominant (AND of green bits) when
     * idle and the row is present.
     */
    private  void onClickRedRushDown(int index) {
        rushDownRedButtons[index].setChecked(true);
        // The green button exists only where orEnable is set.
        if(orEnable[index])
           rushDownGreenButtons[index].setChecked(true);
        if (state == State.READY) {

            // A refused drop leaves both buttons greyed until the next enableControlButtons.
            if (currentBlocks.keySet().contains(index)) {
                redAngry = true;
                startDrop(index);
            }
        }
    }

    /**
     * Green drop: green dominant, an OR of green bits.
     */
    private  void onClickGreenRushDown(int index) {
        rushDownRedButtons[index].setChecked(true);
        rushDownGreenButtons[index].setChecked(true);
        if (state == State.READY) {
            if (currentBlocks.keySet().contains(index)) {
                redAngry = false;
                startDrop(index);
            }
        }
    }

    /**
     * Takes the board's per-level actors off the stage before a restart; resetButtons adds them
     * back for the current data. Blocks lost in a merge were already removed in dropRow.
     */
    private void removeAllButtonsOnStage(){
        for (int i : currentBlocks.keySet()) {
            for(final NImageTextButton currentBlock : currentBlocks.get(i)) {
                currentBlock.remove();
            }
        }

        for (int i = 0; i < rowNum; i++) {
            if(invEnable[i]) {
                invertButtons[i].remove();
            }
            if(shiftEnable[i]) {
                leftShiftButtons[i].remove();
                rightShiftButtons[i].remove();
            }

            // The bottom row has no rush buttons.
            if(i!= rowNum - 1) {
                rushDownRedButtons[i].remove();
                if(orEnable[i])
                    rushDownGreenButtons[i].remove();
            }
            horizontalBars[i].remove();
        }

        verticalBars[0].remove();
        verticalBars[1].remove();

        for (int i = 0; i < bitNumber; i++) {
            bottomFrames[i].remove();
        }
        inDroppingButton.remove();
    }

    /**
     * Greys every existing control and stops the play button flashing. It is called at the start
     * of each move and on completion.
     */
    private void disableControlButtons() {
        for (int i = 0; i < rowNum; i++) {
            if(invEnable[i]) {
                invertButtons[i].setChecked(true);
             }
            if(shiftEnable[i]) {
                leftShiftButtons[i].setChecked(true);
                rightShiftButtons[i].setChecked(true);
            }
            if(i < rowNum - 1) {
                rushDownRedButtons[i].setChecked(true);
                if(orEnable[i])
                    rushDownGreenButtons[i].setChecked(true);
             }
        }
        playButton.setStyle(loader.playButtonGreyTexture);
        isFlashPlayButton = false;
        stopButton.setStyle(loader.stopButtonGreyTexture);
    }


    /**
     * Re-enables controls only for present rows, honouring the shift limits. The bottom row has no
     * rush buttons.
     */
    private void enableControlButtons() {
        for (int index : currentBlocks.keySet()) {
            if(invEnable[index]) {
                  invertButtons[index].setChecked(false);
            }
            if(shiftEnable[index]) {
                // A row at offset -1 keeps its left button greyed, and a row at 1 keeps its right
                // button greyed.
                if(shiftValues[index] != -1)
                    leftShiftButtons[index].setChecked(false);
                if(shiftValues[index] != 1)
                    rightShiftButtons[index].setChecked(false);
            }
            if(index < rowNum - 1) {
                rushDownRedButtons[index].setChecked(false);
                if(orEnable[index])
                    rushDownGreenButtons[index].setChecked(false);
            }
        }
        playButton.setStyle(loader.playButtonTexture);
        isFlashPlayButton = true;
        // The stop button lights only while a demo plays.
        if(isDemo)
            stopButton.setStyle(loader.stopButtonTexture);

    }

    /**
     * shiftRow animates the rotation; the list itself changes only when the animation ends.
     */
    private void startShift(int index, int direction) {
        if(hasSoundEffect)
            loader.shiftSound.play();
        if(direction == 1)
            state = State.RIGHTSHIFTING;
        else if(direction == -1) {
            state = State.LEFTSHIFTING;
        }
        // we just disable all control buttons every time when the shift starts
        disableControlButtons();
        this.shiftingRowNumber = index;
    }


    /**
     * The inversion itself is applied by invertBlockButtons once 500 ms have passed.
     */
    private void startInv(int index) {
       if(hasSoundEffect) {
           loader.switchSound.play();
       }
        inverseStartTime = System.currentTimeMillis();
        state = State.INVERSING;
        disableControlButtons();
        this.inversingRowNumber = index;
    }
    /**
     * Prepares the drop of row index onto the next present row: places the bar and explosion
     * effects, switches faces, greys controls and enters DROPPING.
     */
    private  void startDrop(int index) {
        barEffect.getEmitters().first().setPosition(
                horizontalBars[index].getX() + horizontalBars[index].getWidth() * 0.5f,
                horizontalBars[index].getY() + horizontalBars[index].getHeight() * 0.5f);
        if(hasSoundEffect) {
            loader.hoohaSound.play();
        }
        redEffectPositions.clear();
        greenEffectPositions.clear();
        // The next present row below. It always exists because the bottom row has no rush button.
        int nextLevel =  currentBlocks.higherKey(index);
        // choose the explosion position of each column
        for (int i = 0; i < bitNumber; i++) {
            // Columns are paired by list index, so bit positions line up even after shifts.
            NImageTextButton startBlock =  currentBlocks.get(index).get(i);
            NImageTextButton targetBlock =  currentBlocks.get(nextLevel).get(i);
            boolean startIsRed = startBlock.isRed;
            boolean endIsRed = targetBlock.isRed;

            Vector2 effectPosition = new Vector2(targetBlock.getX() + targetBlock.getWidth()*0.5f,
                    targetBlock.getY() + targetBlock.getHeight()*0.5f);
            // One block height above the target, where the falling block is when it bursts.
            Vector2 effectPosition2 = new Vector2(effectPosition.x,
                    effectPosition.y + targetBlock.getHeight());

            // Same survival rule as combine. When the target survives, the falling block is
            // destroyed, so the burst appears one block above the target in the falling block's
            // colour. Otherwise the target is destroyed and the burst is at its centre.
            if(  endIsRed == redAngry && startIsRed != redAngry) {
                if (startIsRed)
                    // position for movement effect
                     redEffectPositions.add(effectPosition2);
                else
                    greenEffectPositions.add(effectPosition2);
            } else {
                if(endIsRed )
                    redEffectPositions.add(effectPosition);
                else
                    greenEffectPositions.add(effectPosition);
            }
        }
        updateBlockEffect(500);

        // The row's separator disappears as the row falls.
        horizontalBars[index].remove();
        droppingSpeed = 0;
        state = State.DROPPING;
        barEffect.start();
        updateRowBlockFaceDisplay(index);

        // we just disable all control buttons every time when the drop starts
        disableControlButtons();
        this.droppingRowNumber = index;
    }

    /**
     * Places one emitter per explosion position. Each effect is cut back to its first emitter,
     * which positions the first burst and is copied for every further one.
     */
    private void updateBlockEffect(int volume){

        // adjust the effect numbers to adapt to list sizes
        int effectNumber = redFaceEffect.getEmitters().size;
        if(effectNumber > 1) {
            redFaceEffect.getEmitters().removeRange(1, effectNumber - 1);
        }
        effectNumber = greenFaceEffect.getEmitters().size;
        if(effectNumber > 1) {
           greenFaceEffect.getEmitters().removeRange(1, effectNumber - 1);
        }

        for(int i = 0; i < redEffectPositions.size(); i++) {

            ParticleEmitter emitter = null;
            if(i == 0) {
                 emitter = redFaceEffect.getEmitters().first();
            }
            else {
                emitter = new ParticleEmitter(redFaceEffect.getEmitters().first());
                redFaceEffect.getEmitters().add(emitter);
            }
            emitter.setPosition(redEffectPositions.get(i).x, redEffectPositions.get(i).y);
        }

        for(int i = 0; i < greenEffectPositions.size(); i++) {
            ParticleEmitter emitter = null;
            if(i == 0) {
                emitter = greenFaceEffect.getEmitters().first();
            }
            else {
                emitter =    new ParticleEmitter(greenFaceEffect.getEmitters().first());
                greenFaceEffect.getEmitters().add(emitter);
            }
            emitter.setPosition(greenEffectPositions.get(i).x, greenEffectPositions.get(i).y);
        }
    }
    /**
     * A set bit i of result gives a green frame. Example: result 6 with 3 bits gives red, green,
     * green for frames 0 to 2.
     */
    private void updateResultDisplay() {
        for(int i = 0; i < bitNumber; i++) {
            bottomFrames[i].setStyle((result&( 1 << i)) == 0 ? loader.bottomFrameRedTexture:loader.bottomFrameGreenTexture);
        }
    }
    private void updateBlockFaceDisplay() {
        for (int i : currentBlocks.keySet()) {
            updateRowBlockFaceDisplay(i);
        }
    }

    /**
     * During a drop, both the falling row and the row below it show drop faces chosen by redAngry.
     * Otherwise the row gets plain faces from its colours.
     */
    private void updateRowBlockFaceDisplay(int index) {
        if (state == State.DROPPING) {
            // The bottom row has no row below, so it is left as is.
            if(index != rowNum - 1 ) {
                int nextLevel =  currentBlocks.higherKey(index);
                for (int i = 0; i < bitNumber; i++) {
                    NImageTextButton startBlock =  currentBlocks.get(index).get(i);
                    NImageTextButton targetBlock =  currentBlocks.get(nextLevel).get(i);

                    if(redAngry) {
                         // The dominant colour uses drop texture 1 and the other colour texture 2.
                         startBlock.setStyle(startBlock.isRed? loader.blockRedTextures[1] : loader.blockGreenTextures[2]);
                         targetBlock.setStyle(targetBlock.isRed? loader.blockRedTextures[1] : loader.blockGreenTextures[2]);
                    } else {
                         startBlock.setStyle(startBlock.isRed? loader.blockRedTextures[2] : loader.blockGreenTextures[1]);
                         targetBlock.setStyle(targetBlock.isRed? loader.blockRedTextures[2] : loader.blockGreenTextures[1]);
                    }
                }
            }
        } else {

            for (int i = 0; i < bitNumber; i++) {
                NImageTextButton currentBlock =  currentBlocks.get(index).get(i);
                currentBlock.setStyle(currentBlock.isRed? loader.blockRedTextures[0]:loader.blockGreenTextures[0]);
            }
        }
    }


    /**
     * Refreshes hearts and score. Score is capped at 999, and leading zero digits are hidden by
     * sliding the later digits left. Example: 57 hides the hundreds and puts 5 at 0.8 and 7 at 1.4
     * diamond widths, while 7 puts its single digit at 0.8.
     */
    private void updateHeartsAndScoreDisplay() {
        // The digits are removed first so a hidden leading digit does not linger from a larger
        // score.
        removeButtonsFromStage(diamondNumber) ;
        int heartNum = PersistenceUtils.getHeart(stageIndex);
        // Counts above the last number texture show that last texture.
        heartNum = Math.min(heartNum, loader.heartNumberTextures.length-1);
        heartNumber.setStyle(loader.heartNumberTextures[heartNum],
                loader.heartNumberTextures[heartNum],loader.heartNumberTextures[heartNum]);
        if(heartNum == 0) {
            heart.setStyle(loader.heartGreyTexture,
                    loader.heartGreyTexture,loader.heartGreyTexture);
        }
        else {
            heart.setStyle(loader.heartTexture,
                    loader.heartTexture,loader.heartTexture);
        }

        // Solved stages no longer use hearts, so the heart icons give way to the solved stamp.
        if(PersistenceUtils.isStageSolved(stageIndex)) {
            heart.remove();
            heartNumber.remove();
            boardStage.addActor(solvedStamp);
        }

        // redisplay the money number

        int scoreNum = PersistenceUtils.getScore();
        if( scoreNum > 999)
            scoreNum = 999;
        int[] digits = new int[3];
        digits[0] = scoreNum/100;

        if( digits[0] != 0) {
            diamondNumber[0].setStyle(loader.diamondNumberTextures[digits[0]],
                    loader.diamondNumberTextures[digits[0]], loader.diamondNumberTextures[digits[0]]);
            diamondNumber[1].setX(diamond.getX() + diamond.getWidth()*1.4f);
            diamondNumber[2].setX(diamond.getX() + diamond.getWidth()*2);
            boardStage.addActor(diamondNumber[0]);
        } else {
            diamondNumber[1].setX(diamond.getX() + diamond.getWidth()*0.8f);
            diamondNumber[2].setX(diamond.getX() + diamond.getWidth()*1.4f);
        }

        int temp = scoreNum%100;
        digits[1] = temp/10;
       if( digits[0] == 0 && digits[1] == 0)
        {
            diamondNumber[2].setX(diamond.getX() + diamond.getWidth()*0.8f);
        } else {
            diamondNumber[1].setStyle(loader.diamondNumberTextures[digits[1]],
                    loader.diamondNumberTextures[digits[1]], loader.diamondNumberTextures[digits[1]]);
            boardStage.addActor(diamondNumber[1]);
        }

        digits[2] = temp%10;
        diamondNumber[2].setStyle(loader.diamondNumberTextures[digits[2]],
                loader.diamondNumberTextures[digits[2]], loader.diamondNumberTextures[digits[2]]);
        boardStage.addActor(diamondNumber[2]);
    }

    private void removeBuyButton() {
        circleFunctionButtons[1].remove();
        for(int i = 2; i< circleFunctionButtons.length; i++) {
            circleFunctionButtons[i].setX( circleFunctionButtons[i - 1].getX());
        }

    }

    private void instantiateImageButtonArray(NImageTextButton[] buttons,  Texture upTexture, Texture downTexture) {
       instantiateImageButtonArray(buttons, new Texture[]{upTexture}, new Texture[]{downTexture});
    }

    /**
     * When there are fewer textures than buttons, the last texture is reused, so the
     * single-texture overload styles every button alike.
     */
    private void instantiateImageButtonArray(NImageTextButton[] buttons,  Texture[] upTextures, Texture[] downTextures) {
        for(int i = 0; i < buttons.length; i++) {
            // Example: five buttons and one texture all get texture 0; five buttons and five
            // textures get one each.
            buttons[i] = new NImageTextButton(upTextures[i<upTextures.length? i: upTextures.length - 1],
                    downTextures[i<downTextures.length? i: downTextures.length - 1]);
        }
    }

    private void setSquareButtonSize(NImageTextButton[] buttons, float size) {
        setButtonSize(buttons, size, size);
    }

    private void setButtonSize(NImageTextButton[] buttons, float width, float height) {
        for (NImageTextButton button : buttons) {
            button.setSize(width, height);
        }
    }

    private void addButtonsToStage(Stage stage, NImageTextButton[] buttons) {
      addButtonsToStage(stage,buttons, 0, buttons.length - 1, null);
     }

    private void addButtonsToStage(Stage stage, NImageTextButton[] buttons, boolean[] validation) {
        addButtonsToStage(stage,buttons, 0, buttons.length - 1, validation);
    }
    private void addButtonsToStage(Stage stage, NImageTextButton[] buttons, int start, int end){
        addButtonsToStage(stage, buttons, start, end, null);
    }

    /**
     * The range is clamped to the array. With a validation array, indices past its end or with a
     * false flag are skipped.
     */
    private void addButtonsToStage(Stage stage, NImageTextButton[] buttons, int start, int end, boolean[]validation){
        start = Math.max(0, start);
        end = Math.min(end, buttons.length - 1);
        for (int i = start; i <= end; i++) {
            if(validation == null || i < validation.length && validation[i])
                stage.addActor(buttons[i]);
        }
    }

    private void removeButtonsFromStage(NImageTextButton[] buttons){
        removeButtonsFromStage(buttons, 0, buttons.length - 1);
    }

    private void removeButtonsFromStage(NImageTextButton[] buttons, int start, int end){
        start = Math.max(0, start);
        end = Math.min(end, buttons.length - 1);
        for (int i = start; i <= end; i++) {
            buttons[i].remove();
        }
    }


    private float setButtonPositions(NImageTextButton[] buttons, float xx, float yy, boolean horizontal, float gap, boolean reversed) {
        // An endIndex of buttons.length is clamped to the last index, so all buttons are placed.
        return setButtonPositions(buttons, xx, yy, horizontal, gap, 0, buttons.length, reversed);
    }

    // lays the buttons out along x (horizontal) or y; reversed places the last index first
    private float setButtonPositions(NImageTextButton[] buttons, float xx, float yy, boolean horizontal, float gap,int startIndex, int endIndex, boolean reversed) {


		// Returns the coordinate one gap past the last button placed. Non-reversed puts index i at
		// start + i * gap, so a non-zero startIndex leaves leading gaps; reversed puts endIndex at
		// start. Example: reversed, horizontal, xx 10, gap 5 and three buttons put button 2 at 10,
		// 1 at 15 and 0 at 20, returning 25.
		float result = horizontal?xx:yy;
        startIndex = Math.max(0, startIndex);
		if(!reversed) {
            endIndex =Math.min(endIndex, buttons.length - 1);
            for (int i = startIndex; i <=endIndex ; i++) {
                buttons[i].setPosition(horizontal? xx + i*gap:xx, horizontal? yy:yy + i*gap);
                result = (horizontal? buttons[i].getX(): buttons[i].getY()) + gap;
            }
		} else {
		    endIndex = Math.min(endIndex, buttons.length - 1);
            for (int i = endIndex; i >= startIndex; i--) {
                buttons[i].setPosition(horizontal? xx + (endIndex - i)*gap:xx,
                        horizontal? yy:yy + (endIndex - i)*gap);
               result = (horizontal? buttons[i].getX(): buttons[i].getY()) + gap;
            }
		}
        return result;
    }

    /**
     * Runs every frame. In DROPPING it moves the row down; in WAIT_BLOCK_EXPLODED it waits for the
     * bursts to finish and then merges.
     */
    private void dropRow() {

        // Looked up every frame; it is the present row directly below the one dropping.
        int nextRowNumber = currentBlocks.higherKey(droppingRowNumber);
        if (state == State.DROPPING) {

                 // update the speed of the rush down
                droppingSpeed += rowHeight*2* Gdx.graphics.getDeltaTime();
                // Speed grows by twice rowHeight per second. Example: with rowHeight 146, after
                // one second the row falls about 292 units per second.
                float yDisplacement = droppingSpeed * Gdx.graphics.getDeltaTime();
                // Column 0 stands for the whole row, since all its blocks share one y.
                NImageTextButton dropperBlock = currentBlocks.get(droppingRowNumber).get(0);
                float dropperbottom = dropperBlock.getY();
                NImageTextButton receiverBlock = currentBlocks.get(nextRowNumber).get(0);
                float receiverBottom = receiverBlock.getY();
                float receiverTop = receiverBottom + receiverBlock.getHeight();

                for (int i = 0; i < bitNumber; i++) {
                    float yy = currentBlocks.get(droppingRowNumber).get(i).getY() - yDisplacement;
                    // in the case of flyover, always stop at bottom
                    if(yy < receiverBottom) {
                        droppingSpeed = 0;
                        yy = receiverBottom;
                        // Clamped on landing; the loop still moves the remaining columns to the
                        // same bottom.
                        state = State.WAIT_BLOCK_EXPLODED;
                    }
                    currentBlocks.get(droppingRowNumber).get(i).setY(yy);
                }

                // the start block passed the top of the end block, remove the right blocks now
                if (dropperbottom > receiverTop && dropperBlock.getY() < receiverTop) {
                    // Runs in the one frame where the falling row's bottom crosses the receiver's
                    // top. The bursts and sound start there, and the losing block of each column
                    // is removed.
                    if(redEffectPositions.size() > 0|| greenEffectPositions.size() > 0) {
                       if(hasSoundEffect)
                        Constants.explosionSound.play();
                    }
                    if(redEffectPositions.size() > 0)
                         redFaceEffect.start();
                    if(greenEffectPositions.size() > 0)
                        greenFaceEffect.start();
                    for (int i = 0; i < bitNumber; i++) {

                        NImageTextButton startBlock = currentBlocks.get(droppingRowNumber).get(i);
                        NImageTextButton targetBlock = currentBlocks.get(nextRowNumber).get(i);

                        // Same survival rule as combine: the target is kept only if it has the
                        // dominant colour and the falling block does not.
                        if(targetBlock.isRed == redAngry && startBlock.isRed != redAngry) {
                            startBlock.remove();
                         }  else {
                            targetBlock.remove();
                        }
                    }
                }

        } else if (state == State.WAIT_BLOCK_EXPLODED &&
                (redEffectPositions.size() == 0 || redFaceEffect.isComplete()) &&
                (greenEffectPositions.size() == 0 || greenFaceEffect.isComplete()))
            {

            // merge the blocks of the starting row to the next row
            combine(droppingRowNumber);

            // reset the faces of the merged row
            for (NImageTextButton block: currentBlocks.get(nextRowNumber)) {
                // combine has just moved the surviving blocks into the next row and removed the
                // dropped row; the merged row gets plain faces.
                if(block.isRed) {
                    block.setStyle(loader.blockRedTextures[0]);
                } else {
                    block.setStyle(loader.blockGreenTextures[0]);
                }
            }

            // the merged row starts unshifted
            shiftValues[nextRowNumber] = 0;
            // user take control
            playButton.setStyle(loader.playButtonTexture);
            // Controls come back visually before checkComplete and checkFail decide the next step.
            isFlashPlayButton = true;
            if(isDemo)
                stopButton.setStyle(loader.stopButtonTexture);
            inDroppingButton.setStyle(loader.inDroppingButtonTextures[0]);
            state = State.READY;

             // After each finished move: completion first, then failure; otherwise controls return
             // and a running demo queues its next step.
             if(!checkComplete()) {
                 if (!checkFail()) {
                     enableControlButtons();
                     if(stageIndex == 0 || isDemo){
                         startDemoOneStep();
                     }
                 }
            }
        }

    }


    /**
     * Animates a one-slot rotation. In a left shift the leftmost block (last list index) rises,
     * slides to the right end and comes down, while the others slide one slot left. A right shift
     * mirrors this with list index 0. The list is rotated only when the block lands. Blocks move
     * 300 units per second across and 600 up or down.
     */
    private void shiftRow() {
        float xDisplacement = Gdx.graphics.getDeltaTime()*300f;
        float yDisplacement = xDisplacement*2;
       if(state == State.LEFTSHIFTING) {
            // Bit bitNumber - 1 is the leftmost block because columns are laid out reversed.
            NImageTextButton theFirstButton =  currentBlocks.get(shiftingRowNumber).get( bitNumber - 2);
            NImageTextButton theLastButton =  currentBlocks.get(shiftingRowNumber).get( bitNumber- 1);
            // first decide the upside lifting point
            float  upsideStopPointX= verticalBars[0].getX() + verticalBars[0].getWidth() +
                    theFirstButton.getWidth()*0.25f;
            // decide the downslide stop point
            float downStopPointX = verticalBars[1].getX() - theFirstButton.getWidth()*1.25f;
            // upsideStopPointX is the leftmost slot's x and downStopPointX the rightmost slot's x;
            // the block is raised to 1.1 block heights above the row.
            float downStopPointY = theFirstButton.getY() + theFirstButton.getHeight()*1.1f;
            // lift the last block up
            if(theLastButton.getY() <  downStopPointY && theLastButton.getX() < upsideStopPointX + theFirstButton.getWidth()) {
                // Lifts only while the block is still near the left end, so it does not lift again
                // after sliding.
                if(theLastButton.getY() + yDisplacement >= downStopPointY)
                    theLastButton.setY(downStopPointY );
                else
                    theLastButton.setY( theLastButton.getY() + yDisplacement);
            }

            // slide to the right
            if(Math.abs(theLastButton.getY() - downStopPointY) < 0.01 && theLastButton.getX() < downStopPointX) {
                // Slides right once fully raised. The clamp lands exactly on the stop point, so
                // the 0.01 tests below pass.
                if(theLastButton.getX() + xDisplacement >= downStopPointX)
                    theLastButton.setX(downStopPointX);
                else
                    theLastButton.setX(theLastButton.getX() + xDisplacement);
            }

            // put the last block down
            if( Math.abs(theLastButton.getX() -  downStopPointX) < 0.01 ) {
                // Lowers at the right end. The landing frame finishes the move and rotates the
                // list.
                if(theLastButton.getY() - yDisplacement <=  theFirstButton.getY()) {
                    theLastButton.setY(theFirstButton.getY());
                    // finish
                    playButton.setStyle(loader.playButtonTexture);
                    isFlashPlayButton = true;
                    if (isDemo)
                        stopButton.setStyle(loader.stopButtonTexture);
                    state = State.READY;
                    leftShift(shiftingRowNumber, 1);
                    if (!checkComplete()) {
                        if (!checkFail()) {
                            enableControlButtons();
                            if(stageIndex == 0 || isDemo){
                                startDemoOneStep();
                            }
                        }
                    }
                } else {
                    theLastButton.setY(theLastButton.getY() - yDisplacement);
                }
             }

             //pull left
             if(theFirstButton.getX() >  upsideStopPointX) {
                 // The other blocks slide left, with the last step clamped so the block at index
                 // bitNumber - 2 stops exactly at the leftmost slot.
                 if(theFirstButton.getX() - xDisplacement <=  upsideStopPointX)
                     xDisplacement = theFirstButton.getX() - upsideStopPointX;
                 for (int i = 0; i < bitNumber - 1; i++) {
                     ImageTextButton block =  currentBlocks.get(shiftingRowNumber).get(i);
                     block.setX(block.getX() - xDisplacement);
                 }
             }
        } else if(state == State.RIGHTSHIFTING) {
            // Right shift: index 0 is the rightmost block and travels to the left end while the
            // rest move one slot right.
            NImageTextButton theFirstButton =  currentBlocks.get(shiftingRowNumber).get( 1);
            NImageTextButton theLastButton =  currentBlocks.get(shiftingRowNumber).get(0);
           // first decide the upside lifting point
            float  upsideStopPointX= verticalBars[0].getX() + verticalBars[0].getWidth() +
                    theFirstButton.getWidth()*0.25f;
            // decide the downslide stop point
            float downStopPointX = verticalBars[1].getX() - theFirstButton.getWidth()*1.25f;
            float downStopPointY = theFirstButton.getY() + theFirstButton.getHeight()*1.1f;

            // lift the last block up
            if(theLastButton.getY() <  downStopPointY && theLastButton.getX() > downStopPointX - theFirstButton.getWidth()) {
                // Lifts only while the block is still near the right end.
                if(theLastButton.getY() + yDisplacement >= downStopPointY)
                    theLastButton.setY(downStopPointY );
                else
                    theLastButton.setY( theLastButton.getY() + yDisplacement);
            }

            // slide to the left
            if(Math.abs(theLastButton.getY() - downStopPointY) < 0.01 && theLastButton.getX() > upsideStopPointX) {
                if(theLastButton.getX() - xDisplacement <= upsideStopPointX)
                    theLastButton.setX(upsideStopPointX);
                else
                    theLastButton.setX(theLastButton.getX() - xDisplacement);
            }

            // put the last block down
            if(Math.abs(theLastButton.getX() -  upsideStopPointX) < 0.01) {
                if( theLastButton.getY() - yDisplacement <=  theFirstButton.getY() ) {
                    theLastButton.setY( theFirstButton.getY());
                    // finish
                    playButton.setStyle(loader.playButtonTexture);
                    isFlashPlayButton = true;

                    if(isDemo)
                         stopButton.setStyle(loader.stopButtonTexture);
                    state = State.READY;
                    rightShift(shiftingRowNumber,1);
                    if(!checkComplete()) {
                        if (!checkFail()) {
                            enableControlButtons();
                            if(stageIndex == 0 || isDemo){
                                startDemoOneStep();
                            }
                        }
                    }
                } else {
                    theLastButton.setY( theLastButton.getY() - yDisplacement);
                }
            }

           //pull right
            if(theFirstButton.getX() < downStopPointX) {
                // The other blocks slide right until index 1 reaches the rightmost slot.
                if(theFirstButton.getX() + xDisplacement >=  downStopPointX)
                    xDisplacement =  downStopPointX - theFirstButton.getX();
                for (int i = 1; i < bitNumber; i++) {
                    ImageTextButton block =  currentBlocks.get(shiftingRowNumber).get(i);
                    block.setX(block.getX() + xDisplacement);
                }
            }

        }
    }


    /**
     * Moves the hand toward handPos in a straight line at worldHeight units per second. When the
     * next step would overshoot, it snaps to the target and returns to READY.
     */
    private void moveHand() {
        // calculate current position
        if(state == State.MOVING_HAND) {
            // Step length per frame. Example: at 60 frames per second and a height of 533, about
            // 8.9 units.
            float movePartitions = Gdx.graphics.getDeltaTime()*worldHeight;
            float xDis = handPos.x - hand.getX();
            float yDis = handPos.y - hand.getY();
            float distance = (float)Math.sqrt(xDis*xDis + yDis*yDis);
            float xMovement = xDis/ distance*movePartitions;
            float yMovement = yDis/ distance*movePartitions;
            //check for overshooting
           if ((float)Math.sqrt(xMovement*xMovement + yMovement*yMovement) > distance) {
               hand.setPosition(handPos.x, handPos.y);
                state = State.READY;
               // The tutorial shows each step's message when the hand arrives, with dialogIndex 8
               // so OK runs the step.
               if(stageIndex == 0) {
                   dialogIndex = 8;
                   this.dialog.showTransparent(demoMessage, new String[]{"OK"}, hand);
               }
            } else {
                hand.setPosition(hand.getX() + xMovement, hand.getY() + yMovement);
            }
        }
    }

    /**
     * Tracks a rewarded ad (request 1). startLoadAd ends when play starts or after 20 seconds. A
     * completed view unlocks this stage's demo even when no load is pending.
     */
    private void checkAds() {
        if(AdHandler.app_category != AdHandler.TestCategory.DESKTOP ) {


            if (startLoadAd) {
                if (game.getHandler().isLoadFailed()) {
                    startLoadAd = false;
                    // The failure dialog is shown only if it is not already open; the failure flag
                    // is cleared either way.
                    if(dialogIndex != 4) {
                        Constants.playSound(loader.notAvailabeSound);
                        dialog.showHalf("Failed to load Ad, please check internet connection.",
                                new String[]{"Retry", "Cancel"});
                        dialogIndex = 4;
                    }
                    game.getHandler().setLoadFailed(false);
                }

                // just in case we can not detect the successful play, we will set loadAds to false after 20 seconds
                if ((System.currentTimeMillis() -adStartTime) < 20000) {
                    if (game.getHandler().isPlayStarted()) {
                        Gdx.app.debug("Ads", "starts to play");
                        startLoadAd = false;
                    }
                } else {
                    startLoadAd = false;
                }
            }

            // A finished view unlocks the demo and refreshes the buttons.
            if (game.getHandler().isAdViewed()) {
                game.getHandler().setAdViewed(false);
                game.getHandler().setPlayStarted(false);
                PersistenceUtils.enableStageDemo(stageIndex);
                resetCircleFunctionButtons();
                updateDemoControlButtons();
            }

        }
    }


    /**
     * True when the pending interstitial was launched to refill hearts; checkInterAd then refills
     * and restarts.
     */
    private volatile boolean showAdForHeartRefill;

    /**
     * play the end of complete
     */
    private void drawCompleteMovie() {
        // Phase 1 shrinks the score digits to half size and then redraws the new score; phase 2
        // grows them back. Meanwhile the last row is thrown up at 4 block heights per second and
        // slowed by 8 block heights per second squared. The row snaps back to its saved y when
        // phase 2 ends.
        if(state == State.COMPLETE_MOVING1 || state == State.COMPLETE_MOVING2) {
            // update the speed of the rush down
            droppingSpeed -= blocks[0][0].getHeight()*8*Gdx.graphics.getDeltaTime();
            float yDisplacement = droppingSpeed* Gdx.graphics.getDeltaTime();
            // Digits change size by their full size per second, so phase 1 takes about 0.5 s and
            // phase 2 about 0.4 s. Example: with block height h, after 0.9 s the row is about 3.6h
            // - 3.24h = 0.36h above its start before the snap.
            float diamondSizePartition = Gdx.graphics.getDeltaTime()*storeDiamondButtonSize;
            float currentDiamondSize = diamondNumber[0].getWidth();
            if(state == State.COMPLETE_MOVING1) {
                // Phase 1 ends at half size.
                if(currentDiamondSize > storeDiamondButtonSize*0.5f) {
                    setDiamondNumberSize(currentDiamondSize - diamondSizePartition);
                } else {
                    setDiamondNumberSize(storeDiamondButtonSize*0.5f);
                    updateHeartsAndScoreDisplay();
                    state = State.COMPLETE_MOVING2;
                }
            } else {
                if(currentDiamondSize <  storeDiamondButtonSize*0.9f) {
                    setDiamondNumberSize(currentDiamondSize + diamondSizePartition);
                } else {
                    // Phase 2 ends at 90 percent and snaps the digits to full size and the row to
                    // its resting y.
                    setDiamondNumberSize(storeDiamondButtonSize);
                    for (int i : currentBlocks.keySet()) {
                        for (NImageTextButton block : currentBlocks.get(i)) {
                            block.setY(storeBottomBlockY);
                        }
                    }
                    state = State.COMPLETE;
                    return;
                }
            }

            // Blocks move by the current velocity, positive upward.
            for (int i : currentBlocks.keySet()) {
                for (NImageTextButton block : currentBlocks.get(i)) {
                    block.setY(block.getY() + yDisplacement);
                }
            }
        }

    }

    private void setDiamondNumberSize(float size) {
        diamondNumber[0].setSize(size, size);
        diamondNumber[1].setSize(size, size);
        diamondNumber[2].setSize(size, size);
    }


    /**
     * Drifts clouds right at 5 units per second, but only while they are between -2.5 sun widths
     * and 3 sun widths past the right edge. Clouds outside that range wait for the cloud action to
     * reposition them.
     */
    private void movingClouds(){

        float xDisplacement = Gdx.graphics.getDeltaTime()*300f/60;

        for(int i = 0; i < cloudButtons.length; i++) {
            if(cloudButtons[i].getX() > -2.5f*sunButton.getWidth() && cloudButtons[i].getX() <
                    300f + sunButton.getWidth()*3)
                cloudButtons[i].setX(cloudButtons[i].getX() + xDisplacement);
        }

    }

    private Long startInterAdtime;

    private boolean startInterAd = false;

    /**
     * Polls the launched interstitial. On status 3 it either refills hearts to 5 and restarts, and
     * that resetLevel clears startInterAd, or it just clears the flag. On status 2, or status 0
     * lasting more than 20 seconds, it shows failure dialog 9.
     */
    private void checkInterAd() {
        if(startInterAd) {
            int status = game.getHandler().getInterAdShownStatus();
            if(status == 3) {
                game.getHandler().setInterAdShownStatus(0);
                if(showAdForHeartRefill) {
                    int desiredHearts = 5;
                    PersistenceUtils.saveHeart(stageIndex, desiredHearts);
                    removeAllButtonsOnStage();
                    // disable the mask
                    playButton.setStyle(loader.playButtonTexture);
                    isFlashPlayButton = true;
                    heartCost.remove();
                    resetLevel(true);

                } else {
                    startInterAd = false;
                }

            } else if((System.currentTimeMillis() -startInterAdtime) > 20000  && status == 0
                    || status == 2) {
                startInterAd = false;
                dialogIndex = 9;
                Constants.playSound(loader.notAvailabeSound);
                dialog.show(true, null, null,
                        "Failed to load Ad, please check internet connection.", new String[]{"OK", "Cancel"});
                game.getHandler().setInterAdShownStatus(0);
            }
        }
    }



    /**
     * Per frame, logic runs first (ads, clouds, hand, drop, invert, shift, completion), then
     * drawing. While an ad is pending only the loading image is drawn and the board stays hidden.
     */
    @Override
    public void render(float delta) {
      // Unchecks buttons 1 to 4 whenever no dialog is open, so their pressed look lasts only while
      // their dialog shows.
      if(dialogIndex == -1)
            uncheckedCircleFunctionButtons();

        checkInterAd();
        movingClouds();

        checkAds();

        moveHand();
        dropRow();
        invertBlockButtons();
        shiftRow();

        drawCompleteMovie();

        puzzleViewport.apply(true);
        Gdx.gl.glClearColor(0, 0, 0, 1f);
      Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

       if(startInterAd || startLoadAd) {
           frontBatch.begin();
           // check to show ads load
           if (AdHandler.app_category != AdHandler.TestCategory.DESKTOP &&
                   (startLoadAd && !game.getHandler().isPlayStarted() || startInterAd)) {
               // frontBatch keeps its default screen-pixel projection, so the image is centred in
               // pixels, not world units.
               int screenWidth = Gdx.app.getGraphics().getWidth();
               int screenHeight =  Gdx.app.getGraphics().getHeight();
               int x = (screenWidth - 256) / 2;
               int y = (screenHeight - 128) / 2;
               frontBatch.draw(loadingRegion, x, y);
           }
           frontBatch.end();

       } else {

        // Particle effects advance only in the states that use them but are drawn every frame,
        // after the background stage and before the board.
        if(state == State.DROPPING) {
           // render each actor
           barEffect.update(Gdx.graphics.getDeltaTime());
        }
            completeEffect.update(Gdx.graphics.getDeltaTime());
        if(state == State.DROPPING || state == State.WAIT_BLOCK_EXPLODED) {
            if(redEffectPositions.size()> 0 )
                redFaceEffect.update(Gdx.graphics.getDeltaTime());
            if(greenEffectPositions.size()> 0)
                greenFaceEffect.update(Gdx.graphics.getDeltaTime());
        }

       backgroundStage.act();
       backgroundStage.draw();

        // The effects batch uses the world camera so particles line up with the actors.
        backgroundBatch.setProjectionMatrix(puzzleViewport.getCamera().combined);
        backgroundBatch.begin();

        barEffect.draw(backgroundBatch);
        completeEffect.draw(backgroundBatch);
        if(redEffectPositions.size()> 0)
            redFaceEffect.draw(backgroundBatch);
        if(greenEffectPositions.size()> 0)
            greenFaceEffect.draw(backgroundBatch);
       backgroundBatch.end();

        // rendering levels and buttons

       boardStage.act();
       boardStage.draw();
       // The dialog stage is drawn only after the dialog has flagged itself ready.
       if(getReadyToShowDialog().get()) {
           dialogStage.act();
           dialogStage.draw();
       }else {
           // While no dialog is visible, the buy button is kept unchecked.
           circleFunctionButtons[1].setChecked(false);
       }
           // Click bursts appear only during demos and the tutorial.
           if(isDemo || stageIndex == 0) {
               clickEffect.update(Gdx.graphics.getDeltaTime());
               clickEffectBatch.setProjectionMatrix(puzzleViewport.getCamera().combined);
               clickEffectBatch.begin();
               clickEffect.draw(clickEffectBatch);
               clickEffectBatch.end();
           }

       // The hand is drawn last, above the board and the dialog.
       handStage.act();
       handStage.draw();
     }


       Gdx.gl.glDisable(GL20.GL_BLEND);

    }

    @Override
    public void hide() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {

    }


    /**
     * Touches no stage took are consumed here, since this processor comes last in the multiplexer.
     */
    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return true;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {

        return true;
    }


    /**
     * Back acts like the home button unless an ad is pending. Returning false reports the key as
     * unhandled.
     */
    @Override
    public boolean keyDown(int keycode) {
        if(keycode == Input.Keys.BACK ) {
            if(!startLoadAd && !startInterAd)
                onClickHomeButton(game);
        }
        return false;
    }

    /**
     * Batches are recreated so their default projection matches the new screen size. frontBatch
     * relies on that for the loading image; the other two set the world camera each frame.
     */
    @Override
    public void resize(int width, int height) {
       // The camera is re-centred on the world.
       puzzleViewport.update(width, height, true);
        backgroundBatch.dispose();
        frontBatch.dispose();
        clickEffectBatch.dispose();
        backgroundBatch = new SpriteBatch();
        frontBatch = new SpriteBatch();
        clickEffectBatch = new SpriteBatch();

    }

    /**
     * Releases what this screen created; textures come from the loader and are not disposed here.
     */
    @Override
    public void dispose() {
        dialog.dispose();

       backgroundBatch.dispose();
        clickEffectBatch.dispose();
      frontBatch.dispose();

        backgroundStage.dispose();
        boardStage.dispose();
        dialogStage.dispose();
        handStage.dispose();

        barEffect.dispose();
        redFaceEffect.dispose();
        greenFaceEffect.dispose();
        completeEffect.dispose();
        clickEffect.dispose();
    }

    @Override
    public PurchaseManager getPurchaseManager() {
        return game.purchaseManager;
    }
    /**
     * Called after a premium purchase. It shows the demo controls and removes the buy and
     * demo-purchase buttons at once.
     */
    @Override
    public void setSuperUser() {
        isSuperUser = true;
        PersistenceUtils.setSuperUser();
        updateDemoControlButtons();
        updateHeartsAndScoreDisplay();
        resetCircleFunctionButtons();
    }

    /**
     * Shows the retry dialog once; repeated failures while dialog 5 is open are ignored.
     */
    @Override
    public void payFailed(String message) {
       if(dialogIndex != 5) {
            dialog.show(true, "Retry Purchase", null,
                    "Oops! Failed to pay for Premium User. Please check Google account login and internet connection.",
                    new String[]{"Retry", "Cancel"});
            dialogIndex = 5;
            Gdx.app.debug("Payment", " Failed: " + message);
        }
    }

    // get the stage that responds for dialog
    @Override
    public Stage getDialogStage() {
        return dialogStage;
    }

    /**
     * Lets dialog code change which dialog the OK and Cancel listeners think is open.
     */
    @Override
    public void setDialogIndex(int index) {
        this.dialogIndex = index;
    }

    /**
     * Set by the dialog; render draws dialogStage only while this is true.
     */
    private AtomicBoolean isDialogReadyToShow = new AtomicBoolean(false);

    @Override
    public AtomicBoolean getReadyToShowDialog() {
        return isDialogReadyToShow;
    }

    /**
     * Reads the next step from solution, aims the hand at the matching button and picks its
     * message. The first step, with demoIndex now 2, places the hand at once; later steps set
     * MOVING_HAND so moveHand walks it over.
     */
    private void startDemoOneStep() {

        // update the next intermediate and follow up actions
        char index = solution.charAt(demoIndex ++);
        demoOp = solution.charAt(demoIndex ++);
        // A letter picks the first present row below letter - 'a'; a digit names the row directly.
        // Example: 'b' with rows 0, 2 and 3 present gives higherKey(1) = 2, while '3' gives row 3.
        if(index >= 'a' && index < 'z') {
            demoRow = currentBlocks.higherKey(index - 'a');
        } else {
            demoRow =  Integer.parseInt(Character.toString(index));
        }
        switch(demoOp) {
            case 'O':
                handPos = calHandPos(rushDownGreenButtons[demoRow]);
                demoMessage = Constants.buttonDescriptions[4];
                break;
            case 'A':
                handPos = calHandPos(rushDownRedButtons[demoRow]);
                demoMessage = Constants.buttonDescriptions[3];
                break;
            case 'I':
                handPos = calHandPos(invertButtons[demoRow]);
                demoMessage = Constants.buttonDescriptions[0];
                break;
            case 'L':
                handPos = calHandPos(leftShiftButtons[demoRow]);
                demoMessage = Constants.buttonDescriptions[1];
                break;
            case 'R':
                handPos = calHandPos(rightShiftButtons[demoRow]);
                demoMessage = Constants.buttonDescriptions[2];
                break;
            default:
                // Any other letter leaves the hand target at the origin.
                handPos = new Vector2(0, 0);
                break;
        }

        // On the tutorial, the first step's message is shown at once; later steps show theirs when
        // the hand arrives.
        if(demoIndex == 2) {
            hand.setPosition(handPos.x, handPos.y);
            if(!handStage.getActors().contains(hand, true))
                handStage.addActor(hand);
            if(stageIndex == 0) {
                dialogIndex = 8;
                this.dialog.showTransparent(demoMessage, new String[]{"OK"}, hand);
            }
         } else {
            if (hasSoundEffect)
               loader.moveHandSound.play();
            state = State.MOVING_HAND;
        }
    }



    /**
     * Puts the fingertip on the button centre and records that centre for the click burst. Near
     * the bottom, where the hand would dip below the top of the play button, it switches to the
     * pointing-down image above the centre.
     */
    private Vector2 calHandPos(ImageTextButton currentButton) {
        clickEffectPos.x = currentButton.getX() + currentButton.getWidth()*0.5f;
        clickEffectPos.y = currentButton.getY() + currentButton.getHeight()*0.5f;
        float x0;
        // By default the hand hangs below the centre with its top edge at the centre.
        float y0 = clickEffectPos.y - hand.getHeight();
        // fingertip location, not at the top left
        if (y0 < playButton.getY() + playButton.getHeight()) {
            // The fingertip offset differs between the two images: 0.6 of the hand width pointing
            // down, 0.4 pointing up.
            x0 = clickEffectPos.x - hand.getWidth() * 0.6f;
            y0 = clickEffectPos.y;
            hand.setStyle(loader.handDownTexture);
        } else {
            x0 = clickEffectPos.x - hand.getWidth() * 0.4f;
            hand.setStyle(loader.handTexture);
        }
        return new Vector2(x0, y0);
    }

 /**
  * Starts the burst at the targeted button, then calls the same handler a click would reach,
  * skipping the listeners' demo guard.
  */
 private void demoOneStep() {

     clickEffect.getEmitters().first().setPosition(clickEffectPos.x, clickEffectPos.y);
     clickEffect.start();

     switch(demoOp) {
            case 'O':
                onClickGreenRushDown(demoRow);
                break;
            case 'A':
                onClickRedRushDown(demoRow);
                break;
            case 'I':
                onClickInvButton(demoRow);
                break;
            case 'L':
                onClickLeftShiftButton(demoRow);
                break;
            case 'R':
                onClickRightShiftButton(demoRow);
                break;
        }
    }

    /**
     * Moves list index 0 to the end, so bits [b0,b1,b2,b3] become [b1,b2,b3,b0]. The value rotates
     * right, as rightShiftValue computes. Example: 0b0011 becomes 0b1001.
     */
    private void rightShift(int index, int value) {
        List<NImageTextButton> tempList =  currentBlocks.get(index);
        NImageTextButton lastBlock =  tempList.get(0);
        tempList.remove(0);
        tempList.add(bitNumber - 1, lastBlock);
        updateRowBlockFaceDisplay(index);
    }

    /**
     * Moves the last entry to the front, a left rotation. Example: 0b1001 becomes 0b0011.
     */
    private void leftShift(int index, int value) {
        List<NImageTextButton> tempList =  currentBlocks.get(index);
        NImageTextButton lastBlock =  tempList.get( bitNumber - 1);
        tempList.remove(bitNumber- 1);
        tempList.add(0, lastBlock);
        updateRowBlockFaceDisplay(index);
    }


    /**
     * Flips every colour in the row, which is the bitwise complement within bitNumber bits.
     */
    private void inv(int index) {
      List<NImageTextButton> tempList =  currentBlocks.get(index);
         for (int i = 0; i < bitNumber ; i++) {
            tempList.get(i).isRed = !tempList.get(i).isRed;
        }
        updateRowBlockFaceDisplay(index);
    }

    /**
     * Merges the dropped row into the next present row. Each column keeps the target when the
     * falling block lacks the dominant colour and the target has it; otherwise the falling block
     * replaces the target. With red dominant, green needs both blocks green (AND); with green
     * dominant it is an OR. Example: 0b0110 onto 0b0011 gives 0b0010 for red and 0b0111 for green.
     */
    private void combine(int index){
        // Rows at or beyond rowNum are ignored.
        if(index >= rowNum)
            return;
        int nextLevel =  currentBlocks.higherKey(index);
        for (int j = 0; j < bitNumber; j++) {
            if (currentBlocks.get(index).get(j).isRed != redAngry &&
                    currentBlocks.get(nextLevel).get(j).isRed == redAngry) {
                continue;
            }
           // Removing and then inserting at j keeps the other list positions, so index j stays bit
           // j.
           currentBlocks.get(nextLevel).remove(j);
            currentBlocks.get(nextLevel).add(j,  currentBlocks.get(index).get(j));
        }
         // The dropped row leaves the model.
         currentBlocks.remove(index);
    }


    /**
     * Runs after each finished move, but only acts once a single row remains. The level still
     * counts as solvable if the target equals the row value, or is a rotation away that the last
     * row's shift offset still allows, or equals the inverted value or such a rotation of it when
     * the last row can invert. Otherwise it shows the failure dialog and sets dialogIndex 6. It
     * returns false whenever more than one row is left.
     */
    private boolean checkFail(){
        if (state == State.READY && currentBlocks.keySet().size() == 1) {
            for (int i : currentBlocks.keySet()) {
                // Green blocks are 1 bits, and bit j adds 2 to the power j.
                int digits = 0;
                List<NImageTextButton> tempList = currentBlocks.get(i);
                int factor = 1;
                for (int j = 0; j < bitNumber; j++) {
                    if (!tempList.get(j).isRed)
                        digits += factor;
                    factor <<= 1;
                }

                // The row already equals the target.
                if(result == digits)
                    return false;
                // The one row left is always row rowNum - 1, because the bottom row never drops.
                if(shiftEnable[rowNum - 1] && shiftReaches(digits))
                    return false;
                // With an invert control on the bottom row, the complement and its rotations also
                // count.
                if(invEnable[rowNum - 1]) {
                    digits = invValue(digits);
                        if(result == digits)
                            return false;
                    if(shiftEnable[rowNum - 1] && shiftReaches(digits))
                        return false;
                 }

                // we can not recover the position, so failed
                Constants.playSound(loader.notAvailabeSound);
                // Non-premium unsolved stages show the heart cost, or an ad offer when no hearts
                // are left.
                if(!isSuperUser && !PersistenceUtils.isStageSolved(stageIndex)) {

                    if (PersistenceUtils.getHeart(stageIndex) > 0) {
                        dialog.show(false, "You Failed", loader.sighFaceTexture,
                                "Oops! There is no way to solve this level now. Restart this level ?",
                                new String[]{"Restart", "Cancel"}, heartCost);
                        dialogStage.addActor(heartCost);
                    } else {

                        int desiredHeart = 5;

                        dialog.show(false, "You Failed", loader.sighFaceTexture,
                                String.format("Oops! There is no way to solve this level now, " +
                                        "and no retry available. View Ad to get %s more retries ?", desiredHeart),
                                new String[]{"View", "Cancel"});
                    }
                } else {
                    dialog.show(false, "You Failed", loader.sighFaceTexture,
                            "Oops! There is no way to solve this level now. Restart this level ?",
                            new String[]{"Restart", "Cancel"});
                }
                // Both Restart choices go through dialog 6, which OK handles like dialog 3.
                dialogIndex = 6;
                return true;
            }
            return false;

        }
        return false;
    }


    /**
     * Whether the last row reaches result from value by shifts within its offset limits: left
     * shifts down to -1 and right shifts up to 1. From offset 1, for example, that is one or two
     * left shifts.
     */
    private boolean shiftReaches(int value) {
        // The left loop runs offset + 1 times and the right loop 1 - offset times. Example: offset
        // 0 tries one left and one right rotation.
        int left = value, right = value;
        for (int offset = shiftValues[rowNum - 1]; offset > -1; offset--) {
            left = leftShiftValue(left);
            if (result == left)
                return true;
        }
        for (int offset = shiftValues[rowNum - 1]; offset < 1; offset++) {
            right = rightShiftValue(right);
            if (result == right)
                return true;
        }
        return false;
    }

    /**
     * When one row remains in READY and equals result, marks the level done: dark frames, controls
     * off, a reward on the first solve, happy faces, COMPLETE_MOVING1 and the complete dialog with
     * dialogIndex 7. Returns false otherwise.
     */
    private boolean checkComplete() {
        if (state == State.READY && currentBlocks.keySet().size() == 1) {
            for (int i : currentBlocks.keySet()) {
                int digits = 0;
                List<NImageTextButton> tempList =  currentBlocks.get(i);
                int factor = 1;
                for (int j = 0; j < bitNumber; j++) {
                    if (!tempList.get(j).isRed)
                        digits += factor;
                    factor <<= 1;
                }

                if (digits == result) {
                    factor = 1;
                    for (int j = 0; j < bitNumber; j++) {
                        if ((result&factor) != 0) {
                            bottomFrames[j].setStyle(loader.bottomFrameGreenDarkTexture);
                        } else {
                            bottomFrames[j].setStyle(loader.bottomFrameRedDarkTexture);
                        }
                        factor <<= 1;
                    }
                    // Controls stay greyed while the completion movie and dialog show.
                    disableControlButtons();
                    // set up complete animation processing
                    droppingSpeed = currentBlocks.get(i).get(0).getHeight()*4;
                    // Saved so drawCompleteMovie can snap the row and digits back; the bounce
                    // starts at 4 block heights per second upward.
                    storeBottomBlockY = currentBlocks.get(i).get(0).getY();
                    storeDiamondButtonSize = diamondNumber[0].getWidth();
                    // Score, unlock and solved marks are applied only on the first solve.
                    if(!PersistenceUtils.isStageSolved(stageIndex)) {
                        // Reward for the first solve. Example: 4 bits and 3 rows give max(1, 12 /
                        // 3) + 1 = 5. The tutorial earns no score but still unlocks the next
                        // stage.
                        int score = Math.max(1, bitNumber*rowNum/3) + 1;
                        if(stageIndex != 0) {
                            PersistenceUtils.saveScore(PersistenceUtils.getScore() + score);
                            PersistenceUtils.increaseTotalSolvedStages(stageIndex);
                        }
                        if(stageIndex + 1< Constants.levels.length)
                            PersistenceUtils.clearLockStage(stageIndex + 1);
                        PersistenceUtils.saveSolvedStage(stageIndex);
                        // Scores 3 to 7 use reward images 1 to 5, a score of 2 uses the plain
                        // complete image, and larger scores use image 0.
                        if(score >= 3 && score <= 7) {
                            completeButton.setStyle(loader.completeDiamondNumberTextures[score - 2]);
                        } else if(score == 2) {
                            completeButton.setStyle(loader.completeButtonTexture);
                        } else {
                            completeButton.setStyle(loader.completeDiamondNumberTextures[0]);
                        }
                    } else {
                        // Solving an already solved stage shows the no-reward image.
                        completeButton.setStyle(loader.completeNoRewardButtonTexture);
                    }

                    //evoke the effect
                    for (NImageTextButton block : currentBlocks.get(i)) {
                        if(block.isRed) {
                            block.setStyle(loader.redHappyFace);
                        } else {
                            block.setStyle(loader.greenHappyFace);
                        }
                    }
                    state  = State.COMPLETE_MOVING1;
                    // dialog for solving the level
                    if (stageIndex == 0) {
                        dialog.show(true, "Complete", null,
                                "Complete! All blocks are dropped to the bottom, and the colors are in line with the base colors.",
                                new String[]{"Next", "Restart"},
                                null, false, null, false);
                    } else {
                        dialog.show(true, "", null, "", new String[]{stageIndex < Constants.levels.length - 1 ?
                                "Next" : "Home", "Restart"}, completeButton, true, null, false);
                        dialogStage.addActor(completeButton);
                    }
                    dialogIndex = 7;
                        // Star effect at the world centre; the world is 300 units wide.
                        completeEffect.getEmitters().first().setPosition(150, worldHeight*0.5f);
                    completeEffect.start();
                    if(hasSoundEffect) {
                        loader.hooraySound.play();
                    }
                    // Non-tutorial demos end here; the tutorial keeps its demo flag.
                    if(isDemo && stageIndex != 0)  {
                        isDemo = false;
                    }
                    hand.remove();
                    // Clears the tutorial blink from the OK button.
                    dialogButtons[0].setStyle(loader.dialogButtonTexture);
                    resetCircleFunctionButtons();
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * The invert animation runs on wall-clock time rather than frame delta. colorIndex is -1 for
     * the first 100 ms, then steps from 0 to 3 every 100 ms. The inversion is applied on the first
     * frame 500 ms or more after startInv. invTransTextures needs at least four entries.
     */
    private void invertBlockButtons() {
        if(state ==  State.INVERSING) {
            // Example: 250 ms after startInv gives 250 / 100 - 1 = 1.
            int colorIndex = (int) (System.currentTimeMillis() - inverseStartTime)/100 - 1;

            // From 500 ms on, the row is inverted in the model and the usual end-of-move checks
            // run.
            if (colorIndex >= 4) {
                state =  State.READY;
                playButton.setStyle(loader.playButtonTexture);
                isFlashPlayButton = true;

                if(isDemo)
                    stopButton.setStyle(loader.stopButtonTexture);
                inv(inversingRowNumber);

                if(!checkComplete()) {
                    if (!checkFail()) {
                        enableControlButtons();
                        if(stageIndex == 0 || isDemo){
                            startDemoOneStep();
                        }
                    }
                }
            } else if (colorIndex >= 0) {
                for (int i = 0; i < bitNumber; i++) {
                    NImageTextButton block =  currentBlocks.get(inversingRowNumber).get(i);
                    if (block.isRed) {
                        // Red blocks play the frames from the end. With four frames, index 0 shows
                        // frame 3 on red blocks and frame 0 on green ones.
                        block.setStyle(loader.invTransTextures[loader.invTransTextures.length -colorIndex - 1]);
                    } else {
                        block.setStyle(loader.invTransTextures[colorIndex]);
                    }
                }
           }
        }

    }


    /**
     * Rotates left within bitNumber bits, so the top bit wraps to bit 0. Example: 4 bits and 9 =
     * 0b1001 give (9 - 8) * 2 + 1 = 3.
     */
    private int leftShiftValue(int oldValue) {
        int factor = 1 << (bitNumber - 1);
        if ((factor & oldValue) == factor) {
            return ((oldValue - factor) << 1) + 1;
        } else {
            return  oldValue << 1;
        }
    }

    /**
     * Rotates right within bitNumber bits, so bit 0 wraps to the top. Example: 4 bits and 3 give 1
     * + 8 = 9.
     */
    private int rightShiftValue(int oldValue) {
        int factor = 1 << (bitNumber - 1);
        if ((oldValue & 1) == 1) {
            return  (oldValue >> 1) + factor;
        } else {
            return  (oldValue >> 1);
        }
    }

   /**
    * Complement masked to the low bitNumber bits, valid for up to 8 bits. Example: 4 bits give
    * mask 0x0F, and 9 becomes 6.
    */
   public int invValue(int oldValue) {
        return (~oldValue) & (0xFF >> (8-bitNumber));
    }


}
