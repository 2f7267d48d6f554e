/*
 * Runs the level-selection menu: it lays out a paged grid of level buttons, a sound toggle, a
 * premium-purchase button, drifting background clouds and a shared pop-up dialog, all in one
 * 300-unit-wide world. show() builds three stages on one viewport, and render() draws them in
 * order, with the dialog stage drawn only while its ready flag is set. The field dialogIndex
 * tracks which dialog is open: -1 for none, 1 for the premium offer and 2 for a retry after a
 * failed payment. The OK, Cancel and premium-button listeners read and reset this value. Purchase
 * results arrive through setSuperUser() and payFailed(), which refresh the level styles or reopen
 * the dialog.
 */
package com.obvadex.circuit;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.obvadex.utils.DialogScreen;
import com.obvadex.utils.NDialog;
import com.obvadex.utils.NImageTextButton;
import com.obvadex.utils.NavigateActorList;
import com.obvadex.utils.ResourceLoader;
import com.obvadex.utils.Visible;

import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SelectStageScreen extends InputAdapter implements Screen,Payable,DialogScreen{

	public static final String TAG = SelectStageScreen.class.getName();
	private static final int BUTTON_STYLES_NUM=3;
	private NImageTextButton[] levelNavigateButtons= new NImageTextButton[2];
	private NImageTextButton[] circleFunctionButtons= new NImageTextButton[2];
	private NImageTextButton[] dialogButtons= new NImageTextButton[2];
	private NImageTextButton[] levelButtons= new NImageTextButton[Constants.levels.length];
	private NImageTextButton[] cloudButtons= new NImageTextButton[3];
	
	private NImageTextButton backgroundButton;
	private SimplePuzzle game;
	private ExtendViewport puzzleViewport;
	private Stage backgroundStage,levelStage,dialogStage;
	private NavigateActorList levelList;
	private float worldHeight;
	/**
	 * Checked every frame in render(); while false, the dialog stage is neither acted nor drawn.
	 */
	private AtomicBoolean isDialogReadyToShow= new AtomicBoolean(false);
	
	private boolean isSuperUser;
	private NDialog dialog;
	private int dialogIndex;
	private ResourceLoader loader;
	private boolean hasSoundEffect;
	

	public SelectStageScreen(SimplePuzzle game){
		
		this.game=game;
		loader=game.resourceLoader;
		// Cached here so createButtons() can decide whether to add the premium button;
		// updateLevelList() reads the stored value again on its own.
		this.isSuperUser=PersistenceUtils.isSuperUser();
		//if isSuperUser==true, do nothing.
		if(!isSuperUser){
			// Only non-premium users get a shop; it is handed this screen as its Payable.
			new InAppShop(this,true); 
		}
	}

	@Override
	public void show() {
		// Must come before the stages and buttons are built, because every layout size below is a
		// fraction of worldHeight.
		this.worldHeight=calWorldHeight();
		puzzleViewport= new ExtendViewport(300f,300f);
		backgroundStage= new Stage(puzzleViewport);
		levelStage= new Stage(puzzleViewport);
		dialogStage= new Stage(puzzleViewport);
		
		// Processor order matters: levelStage sees input first, then dialogStage, then this
		// screen. This screen returns true on every touch, so touches the stages ignore stop here.
		Gdx.input.setInputProcessor(new InputMultiplexer());
		InputMultiplexer im= (InputMultiplexer) Gdx.input.getInputProcessor();
		// Catching BACK stops the platform default so keyDown() can exit the app instead.
		Gdx.input.setCatchKey(Keys.BACK, true);
		im.addProcessor(levelStage);
		im.addProcessor(dialogStage);
		im.addProcessor(this);
		
		//initialize
		dialogIndex=-1;
		createButtons();
		createLevelList();
		dialog=new NDialog(true,this, "",loader.circleFunctionButtonUpTexture[1],"", 
		dialogButtons, new Visible[]{levelList}, worldHeight*0.5f);
		
		
	}
	
	private float calWorldHeight(){
		// Keeps the world 300 units wide and scales its height to the screen's aspect ratio, e.g.
		// a 1080x1920 screen gives 1920*300/1080 = 533.3.
		return Gdx.graphics.getHeight()*300f/Gdx.graphics.getWidth();
	}
	private void createLevelList(){
		//use percentage weight to define the size, the actor size will be relative to world size, so we
		//don't need to resize it when screen resize .
		levelList= new NavigateActorList( levelStage,new Vector2(0,worldHeight*0.05f),
				300f, worldHeight*0.8f,8,4,levelButtons, levelNavigateButtons,loader.slideSound,
				loader.levelButtonUpTexture,loader.levelButtonDownTexture,loader.levelButtonDownTexture,
				(PersistenceUtils.getCurrentStageIndex()/8)*8);//align to the nearest start index in 8 size pages.
		// Runs right after construction so the first page shows the saved solved and locked
		// states.
		updateLevelList();
	
	}
	/**
	 * Sets the style of each level button: solved, locked or normal.
	 * Also called after the purchase to unlock all contents.
	 */
	private void updateLevelList(){
		// A null set is treated as empty in every check below.
		Set<Integer> unLockedStageTimestamps=PersistenceUtils.getUnLockedStageTimestamps();
		Set<Integer> solvedStageTimestamps=PersistenceUtils.getSolvedStageTimestamps();
		// Read again from storage rather than from the field, so the styles match the state saved
		// by setSuperUser().
		boolean isSuperUser=PersistenceUtils.isSuperUser();
		
		for(int i=0;i<Constants.levels.length;i++){
			int timestamp=Constants.levels[i].getTimestamp();
			if(solvedStageTimestamps!=null&&solvedStageTimestamps.contains(timestamp)){
				// Solved beats every other state, even for level 0 or for a premium user.
				levelList.setStyleIndex(i, 1);
			}else if(i!=0&&!isSuperUser &&
					(solvedStageTimestamps==null||!solvedStageTimestamps.contains(Constants.levels[i-1].getTimestamp()))&&
					(unLockedStageTimestamps==null||!unLockedStageTimestamps.contains(timestamp))){
				//lock the stage when all the below conditions are true.
				// 1) not the first stage
				// 2) not super user
				// 3) previous stage's timestamp not in solvedStageTimestamps
				// 4) timestamp not in unLockedStageTimestamps.
				levelList.setStyleIndex(i, 2);//the last button style is the disabled one.
			}else{
				// normal case.
				levelList.setStyleIndex(i, 0);
			}
		}
		// Style indices only take effect on the buttons after this refresh.
		levelList.updateActors();
	}

	private void createButtons(){
		//levelList in levelStage
		for(int i=0;i<levelNavigateButtons.length;i++){
			// The null check creates these arrows only once for each screen instance.
			if(levelNavigateButtons[i]==null)
				levelNavigateButtons[i]= new NImageTextButton(loader.levelNavigateButtonUpTextures[i],
						loader.levelNavigateButtonDownTextures[i]);
		}
		circleFunctionButtons[0]= new NImageTextButton (loader.circleFunctionButtonUpTexture[0],loader.circleFunctionButtonDownTexture[0]);
		circleFunctionButtons[1]= new NImageTextButton (loader.circleFunctionButtonUpTexture[1],loader.circleFunctionButtonDownTexture[1]);
		// Buttons are 80% of a band one tenth of the world height tall, e.g. 533.3 * 0.1 * 0.8 =
		// 42.7 units.
		float circleFunctionButtonSize=worldHeight*0.1f*0.8f;// 0.1f means 10% of the world height.
		
		circleFunctionButtons[0].setSize(circleFunctionButtonSize, circleFunctionButtonSize);
		circleFunctionButtons[1].setSize(circleFunctionButtonSize, circleFunctionButtonSize);
		
		float buttonMargin=circleFunctionButtonSize*0.5f;
		float extraSpace=(circleFunctionButtonSize)*0.1f;
		// Places the buttons inside the top tenth of the world, nudged up by 10% of their own
		// size.
		float circleButtonY=worldHeight*0.9f+extraSpace;//top 10% of the world height
		
		for(int i=0;i<circleFunctionButtons.length;i++){
			// Buttons are spaced 1.2 sizes apart, starting half a button in from the left edge.
			circleFunctionButtons[i].setPosition(buttonMargin+circleFunctionButtonSize*1.2f*i, circleButtonY);
		}
		
		levelStage.addActor(circleFunctionButtons[0]);
		
		hasSoundEffect=PersistenceUtils.isSoundEffectOn();
		if(hasSoundEffect){
			// Guarded so that returning to this screen does not restart music that is already
			// playing.
			if(!loader.backgroundMusic.isPlaying())loader.backgroundMusic.play();
			// A checked button means sound off, so the saved setting is shown inverted.
			circleFunctionButtons[0].setChecked(false);
		}else{
			circleFunctionButtons[0].setChecked(true);
		}
		
		//NDialog buttons.
		dialogButtons[0]= new NImageTextButton("OK",loader.dialogButtonTexture,loader.dialogButtonDownTexture,loader.dialogButtonFont);
		dialogButtons[1]= new NImageTextButton("Cancel",loader.dialogButtonTexture,loader.dialogButtonDownTexture,loader.dialogButtonFont);
		
		//background Button and cloudButton in backgroundStage
		backgroundButton= new NImageTextButton(loader.selectPageBackgroundTexture,loader.selectPageBackgroundTexture);
		backgroundButton.setSize(300f, worldHeight);
		if(!backgroundStage.getActors().contains(backgroundButton, true))backgroundStage.addActor(backgroundButton);
		
		for(int j=0;j<cloudButtons.length;j++){
			cloudButtons[j]=new NImageTextButton(loader.cloudTexture[j],loader.cloudTexture[j]);
			cloudButtons[j].setSize(circleFunctionButtons[0].getWidth()*6f,circleFunctionButtons[0].getHeight()*3f);
			// Starts each cloud fully off the left edge, beyond the lower bound in movingClouds(),
			// so it stays still until the action below places it.
			cloudButtons[j].setPosition(-(circleFunctionButtons[0].getWidth()*0.5f+cloudButtons[j].getWidth()), 0);
			if(!backgroundStage.getActors().contains(cloudButtons[j], true))backgroundStage.addActor(cloudButtons[j]);
		}
		
		//add listeners to levelButtons in LevelStage
		for(int i=0;i<levelButtons.length;i++){
			String name="";
			if(i==0){//demo level
				name="DEMO";
			}else{
				// For example, a level with 4 inputs and 8 bits is labelled "  Lv.3 [4X8]" when it
				// is at index 3.
				name="  Lv."+(i)+" ["+Constants.levels[i].getInputs().length+"X"+Constants.levels[i].getBitNumber()+"]";
			}
		
			levelButtons[i] = new NImageTextButton(name,
					loader.levelButtonUpTexture[0],
					loader.levelButtonDownTexture[0],
					loader.levelButtonFont);
			
			// A final copy, so each listener keeps its own level index.
			final int index=i;
			levelButtons[i].addListener(new ClickListener(){

				@Override
				public void clicked(InputEvent event, float x, float y) {

					// The lock test here comes from stored state, separate from the style chosen
					// in updateLevelList().
					if(PersistenceUtils.isStageLocked(index)){
						Constants.playSound(loader.notAvailabeSound);
						dialog.show(true, null, null, "Oops! This level is locked, solve previous level to unlock this level.", new String[]{"OK","Cancel"});
					}else{
						Constants.playSound(Constants.buttonPushSound);
						// The stages are freed before the switch; SimplePuzzle always builds a
						// fresh screen, so this instance is not reused.
						dispose();
						game.showPuzzleScreen(index);
					}
				}
			});					
		}

		// Premium users never see the purchase button.
		if(!isSuperUser)levelStage.addActor(circleFunctionButtons[1]);
		
		//if true,music on, false, music off.
		circleFunctionButtons[0].addListener(new ClickListener(){

			@Override
			public void clicked(InputEvent event, float x, float y) {
				hasSoundEffect=!hasSoundEffect;
				PersistenceUtils.setSoundEffect(hasSoundEffect);
				if(hasSoundEffect){
					loader.backgroundMusic.play();
				}else{
					loader.backgroundMusic.stop();
				}
			}	
		});
		
		//if user has purchased successful, this key will be disappeared.
		circleFunctionButtons[1].addListener(new ClickListener(){

			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Clicks light the button only when no dialog is open or the premium offer itself
				// is open; a retry dialog forces it off.
				if(dialogIndex==-1 || dialogIndex==1){//it's the status can be clicked
					Constants.playSound(Constants.buttonPushSound);
					circleFunctionButtons[1].setChecked(true);//it's on now.
				}else{
					circleFunctionButtons[1].setChecked(false);//it's always off now.
				}
			
				// Only an empty dialog state opens the offer, so repeated clicks do not stack
				// dialogs.
				if(dialogIndex==-1){//null dialog, if click it, it will be on
					dialogIndex=1;
					dialog.show(false, "Premium User", loader.circleFunctionButtonUpTexture[1],
							"\n> Ads free.\n> Unlock all levels.\n> UnLock all demo solutions.\n Go to the App Store ?", new String[]{"OK","Cancel"});
				}
			
			}	
		});
		
		//dialogButtons
		dialogButtons[0].addListener(new ClickListener(){

			@Override
			public void clicked(InputEvent event, float x, float y) {
				loader.notAvailabeSound.stop();
				Constants.playSound(Constants.buttonPushSound);
				circleFunctionButtons[1].setChecked(false);
				// Both the premium offer (1) and the retry dialog (2) open a new shop flow; any
				// other index just closes.
				if(dialogIndex==1){
					new InAppShop(SelectStageScreen.this,false);
				}else if(dialogIndex==2){
					new InAppShop(SelectStageScreen.this,false);
				}
				// Resetting to -1 lets the premium button open the offer again.
				dialogIndex=-1;
				dialog.hide();	
			}	
		});
		
		dialogButtons[1].addListener(new ClickListener(){

			@Override
			public void clicked(InputEvent event, float x, float y) {
				loader.notAvailabeSound.stop();
				Constants.playSound(Constants.buttonPushSound);
				circleFunctionButtons[1].setChecked(false);
				dialogIndex=-1;
				dialog.hide();	
			}	
		});
	
		// One endless sequence releases the three clouds in turn, 7.2 s apart, so each cloud is
		// released again every 21.6 s.
		cloudButtons[0].addAction(Actions.forever(
				Actions.sequence(Actions.run(new Runnable(){//restart the cloud from the left at a random height

					@Override
					public void run() {
						Random random=new Random();
						// The random height falls between 20% and 70% of the world height.
						float scope=worldHeight*0.7f-worldHeight*0.2f;
						float y=worldHeight*0.2f+scope*random.nextFloat();
						// This spot sits just inside the movement window in movingClouds(), so the
						// cloud starts drifting on the next frame.
						cloudButtons[0].setPosition(-cloudButtons[0].getWidth()-circleFunctionButtons[0].getWidth()*0.1f, y);
						
					}}),
						Actions.delay(7.2f),
						Actions.run(new Runnable(){//restart the cloud from the left at a random height

						@Override
						public void run() {
							Random random=new Random();
							float scope=worldHeight*0.7f-worldHeight*0.2f;
							float y=worldHeight*0.2f+scope*random.nextFloat();
							cloudButtons[1].setPosition(-cloudButtons[0].getWidth()-circleFunctionButtons[0].getWidth()*0.1f, y);
							}}),
						Actions.delay(7.2f),
						Actions.run(new Runnable(){//restart the cloud from the left at a random height
		
						@Override
						public void run() {
							Random random=new Random();
							float scope=worldHeight*0.7f-worldHeight*0.2f;
							float y=worldHeight*0.2f+scope*random.nextFloat();
							cloudButtons[2].setPosition(-cloudButtons[0].getWidth()-circleFunctionButtons[0].getWidth()*0.1f, y);
							}}),
							Actions.delay(7.2f))));
							
						
			
	}

	private void movingClouds(){
		
		// The speed is 300/12 = 25 world units per second, so a cloud crosses the 300-unit width
		// in about 12 seconds whatever the frame rate.
		float deltaX= Gdx.graphics.getDeltaTime()*300f/12f;
		
		for(int i=0;i<cloudButtons.length;i++){
			// Clouds move only inside this window; past the right bound they stop until the
			// sequence resets them.
			if(cloudButtons[i].getX()>-(circleFunctionButtons[0].getWidth()*0.2f+cloudButtons[i].getWidth())&&
					cloudButtons[i].getX()<cloudButtons[0].getWidth()+300f){
				cloudButtons[i].setX(cloudButtons[i].getX()+deltaX);
			}	
		}
	}
	
	@Override
	public void render(float delta) {
		// Passing true re-centres the camera before drawing.
		puzzleViewport.apply(true);
		Gdx.gl.glClearColor(Constants.SELECT_PAGE_BACKGROUND_COLOR.r,
				Constants.SELECT_PAGE_BACKGROUND_COLOR.g, Constants.SELECT_PAGE_BACKGROUND_COLOR.b, 0);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		// Clouds are moved by hand each frame, apart from the stage actions.
		movingClouds();
		backgroundStage.act();
		backgroundStage.draw();
		levelStage.act();
		levelStage.draw();
		// While no dialog is ready, the premium button is unchecked every frame, so its highlight
		// lasts only while a dialog shows.
		if(getReadyToShowDialog().get()){
			dialogStage.act();
			dialogStage.draw();
		}else{
			//update function button.
			circleFunctionButtons[1].setChecked(false);
		}
		Gdx.gl.glDisable(GL20.GL_BLEND);
		
	}

	@Override
	public void resize(int width, int height) {
		puzzleViewport.update(width, height,true);
	}
	@Override
	public void pause() {
		
	}

	@Override
	public void resume() {
	
	}

	@Override
	public void hide() {

	}

	@Override
	public void dispose() {
		backgroundStage.dispose();
		dialog.dispose();
		levelStage.dispose();
		dialogStage.dispose();
	}

	@Override
	public boolean keyDown(int keycode) {
		if(keycode==Keys.BACK){
			Gdx.app.exit();
		}
		// Returning false leaves other keys free for any later processor.
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		// Consuming touches keeps them from reaching anything past this screen in the multiplexer.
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

	@Override
	public PurchaseManager getPurchaseManager() {
		return game.purchaseManager;
	}

	@Override
	public void setSuperUser() {
		// The flag is updated in memory and in storage before the list refresh, which reads the
		// stored value.
		this.isSuperUser=true;
		PersistenceUtils.setSuperUser();
		updateLevelList();
		//remove buy key after user purchased it.
		circleFunctionButtons[1].remove();
	}

	@Override
	public void payFailed(String message) {
		// Index 2 makes the dialog's OK button, labelled "Retry", start a new shop flow.
		dialogIndex=2;//retry purchase.
		//this dialog always have retry purchase message.
		dialog.show(true, "Retry Purchase", null,"Oops! Failed to pay for Premium User. Please check Google account login and internet connection.", new String[]{"Retry","Cancel"});
		Gdx.app.debug("Payment", " Failed: "+message);
	}
	@Override
	public Stage getDialogStage() {
		return dialogStage;
	}

	@Override
	public void setDialogIndex(int index) {
		dialogIndex=index;
	}

	@Override
	public AtomicBoolean getReadyToShowDialog() {
		return isDialogReadyToShow;
	}

}
