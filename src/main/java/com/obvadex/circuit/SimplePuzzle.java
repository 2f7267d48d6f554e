/*
 * Acts as the game entry point and holds the shared resource loader, ad handler and purchase
 * manager that screens reach through it. create() sets up the window and logging, loads a shared
 * font and sounds into static Constants fields, then shows the home screen. Each show method swaps
 * in a newly built screen, and dispose() frees the asset manager, those statics and the purchase
 * manager.
 */
package com.obvadex.circuit;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.pay.PurchaseManager;
import com.obvadex.utils.ResourceLoader;

public class SimplePuzzle extends Game{

	public ResourceLoader resourceLoader= new ResourceLoader();
	AdHandler handler;
	public PurchaseManager purchaseManager;
	public AdHandler getHandler(){
		return handler;
	}
	public SimplePuzzle(AdHandler handler,PurchaseManager purchaseManager){
		this.handler = handler;
		this.purchaseManager=purchaseManager;
	}

	@Override
	public void create() {
		
		if(Gdx.app.getType()==Application.ApplicationType.Desktop){
			// Fixes the desktop window at 576x768; other platforms keep their native size.
			Gdx.graphics.setWindowedMode(576, 768);
		}
		Gdx.app.setLogLevel(Application.LOG_DEBUG);
		Gdx.app.debug("APP", "create()");
		//load font and sounds.
		reCreateFont();
		// Fonts and sounds must be loaded before any screen, since screens play them through
		// Constants.
		showHomeScreen();
	}

	@Override
	public void dispose() {
		resourceLoader.am.dispose();
		Gdx.app.debug("APP", "dispose()");
		Constants.font.dispose();
		Constants.buttonPushSound.dispose();
		Constants.bounceSound.dispose();
		Constants.runSound.dispose();
		Constants.explosionSound.dispose();
		Constants.flyBySound.dispose();
		// The purchase manager may be null, so it is disposed only when present.
		if(purchaseManager!=null)purchaseManager.dispose();
	}
	
	public void showHomeScreen(){
		// setScreen() calls hide() on the old screen, not dispose(); screens free their own
		// resources, as SelectStageScreen does before it switches.
		setScreen(new HomeScreen(this));
	}
	
	public void showStageSelectionScreen(){
		setScreen(new SelectStageScreen(this));
	}
	
	public void showPuzzleScreen(int stageIndex){
		setScreen(new PuzzleScreen(this,stageIndex));
	}
	
	private void reCreateFont(){

		Constants.font=Constants.getFont("data/fonts/white_big_button_shadow.fnt",0.2f);	
	
		// Every sound created here is a static that dispose() releases again.
		Constants.buttonPushSound=Gdx.audio.newSound(Gdx.files.internal("sounds/button_push.mp3"));
		Constants.bounceSound=Gdx.audio.newSound(Gdx.files.internal("sounds/bounce.mp3"));
		Constants.runSound=Gdx.audio.newSound(Gdx.files.internal("sounds/run.mp3"));
		Constants.explosionSound=Gdx.audio.newSound(Gdx.files.internal("sounds/explosion.mp3"));
		Constants.flyBySound=Gdx.audio.newSound(Gdx.files.internal("sounds/flyby.mp3"));
	}
}
