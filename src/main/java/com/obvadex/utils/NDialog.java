/*
 * Builds a dialog out of scene2d actors placed on the stage a DialogScreen supplies: a full or
 * half background, a title icon and label, wrapped body text, a close hit area, the caller's
 * buttons and an optional cost button. The constructor loads the textures and fonts once. Each
 * show call lays everything out in a 300 unit wide space, scaled from pixel measurements of the
 * background art. It then adds the actors, hides the opposite items and sets the screen's ready
 * flag. hide reverses all of this and resets the screen's dialog index, and dispose frees the
 * loaded assets.
 */
package com.obvadex.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.obvadex.circuit.Constants;

public class NDialog {

    private NImageTextButton background;
    /**
     * Caller-owned action buttons, reused across shows; dispose does not free them.
     */
    private ImageTextButton[] buttons;
    private Rectangle dialogArea;
    private NImageTextButton titleButton;
    private Table titleTextTable;
    private NImageTextButton closeButton;
    private Rectangle closeButtonArea;
    private Texture fullBackgroundTexture;
    private Texture halfBackgroundTexture;
    private Texture emptyTexture, transparentHalfBackgroundTexture;
    private Texture halfNoCloseBackgroundTexture;
    private BitmapFont titleFont, textFont, textSmallFont;
    private Table textTable;
    private DialogScreen screen;
    /**
     * Items hidden while the dialog is up and shown again by hide; may be null.
     */
    private Visible[] oppositeShowItems;
    private NImageTextButton costButton;

    private final Color dialogTitleColor = new Color(245f / 255f, 177f / 255f, 60f / 255f, 1);
    private Stage stage;

    /**
     * Pixel width of the background textures; raw measures below are divided by it and scaled to
     * 300 units.
     */
    private final int size = 1024;
    /**
     * Each raw measure is {left, bottom, right, top} in texture pixels counted from the top edge,
     * so index 1 holds the larger pixel y.
     */
    private final float[] fullSizeCloseArea = {783, 228, 937, 80};
    private final float[] halfSizeCloseArea = {822, 144, 937, 36};
    private final float[] fullSizeArea = {150, 884, 850, 116};
    private final float[] halfSizeArea = {145, 443, 850, 56};

    /**
     * Screen y the dialog is centred on unless an origin button is given.
     */
    private float middleHeight;

    public NDialog(boolean half, DialogScreen screen, String title, Texture titleTexture, String text, ImageTextButton[] buttons, Visible[] oppositeShowItems, float middleHeight) {
        textTable = new Table();
        titleTextTable = new Table();
        // Every texture and font loaded here is released by dispose; the constructor ignores its
        // title and text arguments, which show supplies instead.
        fullBackgroundTexture = new Texture(Gdx.files.internal("dialog_box_full_bg_blue_new.png"));
        halfBackgroundTexture = new Texture(Gdx.files.internal("dialog_box_half_bg_blue_new.png"));
        halfNoCloseBackgroundTexture = new Texture(Gdx.files.internal("dialog_box_half_bg_blue_no_close.png"));
        transparentHalfBackgroundTexture = new Texture(Gdx.files.internal("dialog_box_half_transparent_bg_blue_new.png"));
        emptyTexture = new Texture(Gdx.files.internal("nothing.png"));
        titleFont = new BitmapFont(Gdx.files.internal("data/fonts/dialog_title_font.fnt"));
        textSmallFont = new BitmapFont(Gdx.files.internal("data/fonts/dialog_text_font.fnt"));
        textFont = new BitmapFont(Gdx.files.internal("data/fonts/dialog_text_font.fnt"));
        // The stage is fetched once, so the screen must have created it before the dialog is
        // built.
        stage = screen.getDialogStage();
        this.middleHeight = middleHeight;

        this.buttons = buttons;
        this.screen = screen;
        this.oppositeShowItems = oppositeShowItems;
        initialFont();

        // One texture serves the up, down and checked states, so the background never changes look
        // when pressed; show swaps the texture for each mode.
        background = new NImageTextButton("", half ? halfBackgroundTexture : fullBackgroundTexture,
                half ? halfBackgroundTexture : fullBackgroundTexture, half ? halfBackgroundTexture : fullBackgroundTexture, textFont);
        titleButton = new NImageTextButton("", titleTexture, titleTexture, titleTexture, textFont);
        closeButton = new NImageTextButton("", emptyTexture, emptyTexture, emptyTexture, textFont);
        // The close hit area plays the push sound and hides the dialog; show adds it only when
        // there is no origin button and showClose is true.
        closeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Constants.playSound(Constants.buttonPushSound);
                hide();
            }
        });

        // Both tables pad by 10, stretch cells horizontally and space them by 4.
        titleTextTable.pad(10).defaults().expandX().space(4);
        textTable.pad(10).defaults().expandX().space(4);
    }

    private void initialFont(){
        // Linear filtering keeps the glyphs smooth after they are scaled down to 0.35 and 0.3 of
        // their size.
        titleFont.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        titleFont.getData().setScale(0.35f);

        textFont.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        textFont.getData().setScale(0.3f);

        textSmallFont.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        textSmallFont.getData().setScale(0.3f);
    }

    /**
     * Layout values recomputed by every show; deltaY is also read by calAreaFromRawMeasure, so it
     * must be set before that is called.
     */
    private float rowHeight;
    private float buttonHeight;
    private float buttonWidth;
    private float textAreaHeight;
    private float deltaY;

    // Maps pixel coordinates of the dialog texture onto a 300 unit wide dialog.
    private Rectangle calAreaFromRawMeasure(float[] rawMeasure, boolean half) {
        // Texture y grows downward, so y is flipped from the dialog top (150 half, 300 full) and
        // shifted by deltaY. Example: fullSizeArea maps to x 43.95, y 41.02 + deltaY, width
        // 205.07, height 225.
        float startHeight = half ? 150f : 300f;
        float x1 = rawMeasure[0] * 300f / size;
        float y1 = startHeight - rawMeasure[1] * 300f / size;
        float x2 = rawMeasure[2] * 300f / size;
        float y2 = startHeight - rawMeasure[3] * 300f / size;
        return new Rectangle(x1, y1 + deltaY, x2 - x1, y2 - y1);
    }

    /**
     * Takes the dialog actors off the stage and restores the opposite items; the contains checks
     * skip actors that the last show did not add.
     */
    public void hide() {
        for (int i = 0; i < buttons.length; i++) {
            if (stage.getActors().contains(buttons[i], true)) {
                buttons[i].remove();
            }
        }
        if (stage.getActors().contains(closeButton, true)) {
            closeButton.remove();
        }
        if (costButton != null) {
            costButton.remove();
        }
        if (stage.getActors().contains(titleButton, true)) {
            titleButton.remove();
        }
        titleTextTable.remove();
        textTable.remove();
        background.remove();
        if(oppositeShowItems != null) {
            for(int i = 0; i < oppositeShowItems.length; i ++) {
                oppositeShowItems[i].show();
                if(oppositeShowItems[i] instanceof  NavigateActorList) {
                    ((NavigateActorList) oppositeShowItems[i]).uncheckButtons();
                }
            }
        }
        // Cleared only after the removals, mirroring show, which sets the flag only after adding
        // its actors.
        screen.getReadyToShowDialog().getAndSet(false);
        screen.setDialogIndex(-1);
    }

    public void show(String title, Texture titleTexture, String text, String[] buttonNames) {
        show(false, title, titleTexture, text, buttonNames);
    }

    /**
     * Half dialog with no title icon or label.
     */
    public void showHalf(String text, String[] buttonNames) {
        show(true, null, null, text, buttonNames);
    }

    /**
     * Half dialog anchored to originButton: it gets the transparent background and no close hit
     * area.
     */
    public void showTransparent(String text, String[] buttonNames, NImageTextButton originButton) {
        show(true, null, null, text, buttonNames, null, false, originButton);
    }


    /**
     * These overloads fill the trailing arguments with a null cost button, isRed false, a null
     * origin and showClose true.
     */
    public void show(boolean half, String title, Texture titleTexture, String text, String[] buttonNames) {
        show(half, title, titleTexture, text, buttonNames, null);
    }

    public void show(boolean half, String title, Texture titleTexture, String text, String[] buttonNames, NImageTextButton costButton) {
        show(half, title, titleTexture, text, buttonNames, costButton, false);
    }
    public void show(boolean half, String title, Texture titleTexture, String text, String[] buttonNames, NImageTextButton costButton, boolean isRed) {
        show(half, title, titleTexture, text, buttonNames, costButton, isRed, null);
    }

    public void show(boolean half, String title, Texture titleTexture, String text, String[] buttonNames, NImageTextButton costButton, boolean isRed, NImageTextButton originButton) {
        show(half, title, titleTexture, text, buttonNames, costButton, isRed, originButton, true);
    }

    /**
     * Order matters here: deltaY is fixed before the areas are computed, all sizes derive from
     * dialogArea, and the ready flag is set last.
     */
    public void show(boolean half, String title, Texture titleTexture, String text, String[] buttonNames, NImageTextButton costButton, boolean isRed, NImageTextButton originButton, boolean showClose) {
        // A non-null texture gets a fresh icon actor; with null, the icon from the constructor or
        // an earlier call is reused.
        if (titleTexture != null) {
            titleButton = new NImageTextButton("", titleTexture, titleTexture, titleTexture, textFont);
        }
        // Centres the background on middleHeight: a half dialog is 150 high, so its bottom sits 75
        // below; a full one is 300 high, so 150 below.
        deltaY = middleHeight - (half?0.25f:0.5f) * 300f;
        // With an origin button reaching above middleHeight, the 150 high half dialog's top meets
        // the button's bottom; otherwise the dialog starts one button height above the button's
        // top. Example: button at y 40, height 30, gives deltaY 40 + 60 = 100.
        if(originButton != null) {
            if(originButton.getY() + originButton.getHeight()> middleHeight) {
                deltaY = originButton.getY() - 150f;
            } else {
                deltaY = originButton.getY() + originButton.getHeight() * 2;
            }
        }
        if (!half) {
            dialogArea = calAreaFromRawMeasure(fullSizeArea, half);
            closeButtonArea = calAreaFromRawMeasure(fullSizeCloseArea, half);
            background.setStyle(fullBackgroundTexture, fullBackgroundTexture, fullBackgroundTexture);
        } else {
            dialogArea = calAreaFromRawMeasure(halfSizeArea, half);
            closeButtonArea = calAreaFromRawMeasure(halfSizeCloseArea, half);
            // Half mode picks the no-close art when showClose is false, else the transparent art
            // for an origin button, else the normal half art; full mode ignores showClose for the
            // art.
            if(!showClose) {
                background.setStyle(halfNoCloseBackgroundTexture);
            } else {
                if(originButton == null) {
                    background.setStyle(halfBackgroundTexture);
                } else {
                    background.setStyle(transparentHalfBackgroundTexture);
                }
            }
        }
        // The area is split into rows: 5 in half mode (3 for text), 7 in full (5 for text, one for
        // the title, one for buttons). Full example: 225 / 7 gives rows and buttons 32.14 high,
        // buttons 64.29 wide and text 160.71 high.
        rowHeight = half ? dialogArea.height / 5f : dialogArea.height / 7f;
        buttonHeight = rowHeight;
        buttonWidth = buttonHeight * 2f;
        textAreaHeight = half ? rowHeight * 3f : rowHeight * 5f;
        background.setSize(300, half?150f:300f);
        background.setPosition(0, deltaY);
        titleButton.setSize(rowHeight, rowHeight);
        // Sits in the seventh, topmost row, inset by a fifth of its width.
        titleButton.setPosition(dialogArea.x + titleButton.getWidth() * 0.2f, dialogArea.y + rowHeight * 6);
        closeButton.setPosition(closeButtonArea.x, closeButtonArea.y);
        closeButton.setSize(closeButtonArea.width, closeButtonArea.height);

        // Half mode shows no icon, so one left from an earlier full show is removed.
        if(half && stage.getActors().contains(titleButton, true)) {
            titleButton.remove();
        }

        // Buttons beyond the names given are taken off the stage; buttons already shown stay where
        // they are.
        if(buttonNames != null) {
            int i = buttonNames.length;
            while(i < buttons.length) {
                if (stage.getActors().contains(buttons[i], true)) {
                    buttons[i].remove();
                }
                i ++;
            }
        }

        if (!half) {
            if (title != null) {
                titleTextTable.clearChildren();
                // The title fills the space between the icon plus a 0.2 width gap and the close
                // area's left edge, centred and unwrapped.
                titleTextTable.setSize(closeButton.getX() - titleButton.getWidth() * 1.2f - titleButton.getX(), titleButton.getHeight());
                titleTextTable.setPosition(titleButton.getX() + titleButton.getWidth() * 1.2f, titleButton.getY());

                titleTextTable.row();
                Label titleLabel = new Label(title, new LabelStyle(titleFont, dialogTitleColor));
                titleLabel.setAlignment(Align.center);
                titleLabel.setWrap(false);
                titleTextTable.add(titleLabel);
            }
        }

        textTable.clearChildren();
        textTable.setSize(dialogArea.width, textAreaHeight);
        // Half mode uses the small font; the label is wrapped in advance to the table width.
        Label textLabel = generateWrapLabel(text, half ? textSmallFont : textFont, textTable.getWidth());
        textLabel.setAlignment(Align.topLeft);
        textTable.add(textLabel).align(Align.topLeft);
        textTable.row().align(Align.topLeft);
        // The text starts 0.8 rows above the area bottom, clearing the button row, and is centred
        // in the text area by half its spare height; pack then shrinks the table to its content.
        textTable.setPosition(dialogArea.x, dialogArea.y + rowHeight * 0.8f + (textAreaHeight - textLabel.getHeight()) * 0.5f);
        textTable.pack();

        // The background is added first so that later actors draw on top of it.
        stage.addActor(background);
        if (!half) {
            stage.addActor(titleButton);
            stage.addActor(titleTextTable);
        }
        stage.addActor(textTable);

        if(originButton == null && showClose) {
            stage.addActor(closeButton);
        }
        if(buttonNames != null) {
            for (int i = 0; i < buttonNames.length; i++) {
                // Names beyond the available buttons are ignored.
                if (i >= buttons.length) {
                    break;
                }
                // Every listed button is unchecked, but one already on the stage keeps its size,
                // position and text from the earlier show.
                buttons[i].setChecked(false);
                if (!stage.getActors().contains(buttons[i], true)) {
                    buttons[i].setSize(buttonWidth, buttonHeight);
                    // A single button is centred on x 150; otherwise button i starts at 150 - 1.5w
                    // + 2w times i, which centres exactly two buttons with a gap of one width.
                    // With w 64.29 that gives 53.57 and 182.14.
                    buttons[i].setPosition(buttonNames.length == 1 ? 150f - buttonWidth * 0.5f : 150f - buttonWidth * 1.5f + buttonWidth * 2f * i, dialogArea.y + rowHeight * 0.1f);
                    buttons[i].setText(buttonNames[i]);
                    stage.addActor(buttons[i]);
                }
            }
        }

        // Any cost button from an earlier show is removed, even when this call passes none.
        if(this.costButton != null) {
            this.costButton.remove();
        }
        // Needs buttonNames non-null and at least one button, since size and place come from
        // buttons[0].
        if(costButton != null) {
            this.costButton = costButton;
            float costWidth = buttons[0].getWidth(), costHeight = buttons[0].getHeight();
            float costSize = costWidth;
            if(isRed) {
                // A red cost button is square at three button widths instead of one.
                costSize = costWidth * 3f;
            }
            // Centred over the single button, or over the span from the first button's left edge
            // to the last listed button's right edge; the two-button example above gives x 150.
            float costCenterX = buttonNames.length == 1 ? buttons[0].getX() + costWidth * 0.5f : (buttons[0].getX() + buttons[buttonNames.length - 1].getX() + costWidth) * 0.5f;
            // Its bottom edge, not its centre, is set 1.5 button heights above the first button's
            // bottom.
            float costCenterY = buttons[0].getY() + costHeight * 1.5f;
            costButton.setSize(costSize, costSize);
            costButton.setPosition(costCenterX - costSize * 0.5f, costCenterY);
            stage.addActor(costButton);
        }
        if(oppositeShowItems != null) {
            for(int i = 0; i < oppositeShowItems.length; i ++) {
                oppositeShowItems[i].hide();
            }
        }
        // Set last, once every actor is on the stage.
        screen.getReadyToShowDialog().getAndSet(true);
    }

    // Builds a label whose text is broken into lines no wider than maxLength.
    private Label generateWrapLabel(String content, BitmapFont font, float maxLength) {
        // Null text is not accepted; empty text gives an empty label.
        if (content.isEmpty()) {
            return new Label("", new LabelStyle(font, Color.BLACK));
        }
        // The final character is held back and a space is put before it, so the last word ends in
        // a space like the others and the loop can cut it; it is added back after the trim.
        // Example: "Hello world." is cut into "Hello " and "world ", then returned as "Hello
        // world.".
        content = content.trim();
        String lastMark = content.substring(content.length() - 1);
        content = content.substring(0, content.length() - 1) + " " + lastMark;
        String result = "", currentSentence;
        int index = content.indexOf(" ");
        int indexN = content.indexOf("\n");
        // Greedy wrap: each pass cuts one word with its trailing space, or the text before a line
        // break, and starts a new line when adding it would make the label wider than maxLength; a
        // word wider than maxLength still gets a line of its own.
        while (index != -1 || indexN != -1) {
            if (index == -1 || (indexN != -1 && indexN < index)) {
                index = indexN;
            }
            // A line break is left in content, for the loop below to append once.
            currentSentence = content.substring(0, index == indexN ? index : index + 1);
            content = content.substring(index);
            // This always stops, since content ends in the held-back character, which is not blank
            // after the trim.
            while (content.charAt(0) == ' ') {
                content = content.substring(1);
            }
            // A label's width is that of its widest line, so this measures the line being built.
            if (new Label(result + currentSentence, new LabelStyle(font, Color.BLACK)).getWidth() <= maxLength) {
                result += currentSentence;
            } else {
                result += "\n" + currentSentence;
            }
            indexN = content.indexOf("\n");
            // Each line break at the front becomes a line break in result, so blank lines are
            // kept.
            while (indexN == 0) {
                content = content.substring(1);
                result += "\n";
                indexN = content.indexOf("\n");
            }
            index = content.indexOf(" ");
            if (index == -1 && indexN == -1) {
                break;
            }
        }
        // The trim drops a leading break, added when the first word was already too wide, before
        // the held-back character is re-attached.
        return new Label(result.trim() + lastMark, new LabelStyle(font, Color.BLACK));
    }

    /**
     * Frees only the assets the constructor loaded; caller-given buttons, title textures and cost
     * buttons are not disposed.
     */
    public void dispose() {
        emptyTexture.dispose();
        fullBackgroundTexture.dispose();
        halfBackgroundTexture.dispose();
        halfNoCloseBackgroundTexture.dispose();
        transparentHalfBackgroundTexture.dispose();
        titleFont.dispose();
        textFont.dispose();
        textSmallFont.dispose();
    }

    public void setSimple() {
    }
}
