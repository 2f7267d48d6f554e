/*
 * What NDialog needs from a screen: a stage to draw on, a shown flag, and a dialog index it
 * resets.
 */
package com.obvadex.utils;

import com.badlogic.gdx.scenes.scene2d.Stage;

import java.util.concurrent.atomic.AtomicBoolean;

public interface DialogScreen {

    public Stage getDialogStage();

    public AtomicBoolean getReadyToShowDialog();

    public void setDialogIndex(int index);
}
