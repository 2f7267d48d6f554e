/*
 * Wraps a scene2d ImageTextButton so it can be built and restyled straight from textures: each
 * constructor turns the up, down and checked textures into drawables sharing one font, and
 * setStyle rebuilds the style from new textures with that same font. The shorter constructors
 * default to no text, the down texture for the checked state and Constants.font.
 */
package com.obvadex.utils;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.obvadex.circuit.Constants;

public class NImageTextButton extends ImageTextButton {

    private BitmapFont font;
    private Texture checkedTexture, upTexture, downTexture;
    private Rectangle rectangle;

    public boolean isRed;

    public NImageTextButton(Texture background, Texture buttonDown) {
        this("", background, buttonDown, Constants.font);
    }

    public NImageTextButton(String text, Texture background, Texture buttonDown, BitmapFont font) {
        this(text, background, buttonDown, buttonDown, font);
    }

    public NImageTextButton(String text, Texture background, Texture buttonDown, Texture checkedDown, BitmapFont font) {
        super(text, new ImageTextButtonStyle(new TextureRegionDrawable(new TextureRegion(background)),
                new TextureRegionDrawable(new TextureRegion(buttonDown)),
                new TextureRegionDrawable(new TextureRegion(checkedDown)),
                font));
        // Switches each texture to linear filtering in place; the Texture object is shared, so
        // every other user of it sees the change too.
        if(!TextureFilter.Linear.equals(background.getMagFilter())) {
              background.setFilter(TextureFilter.Linear, TextureFilter.Linear);
        }
        if(!TextureFilter.Linear.equals(buttonDown.getMagFilter())) {
            buttonDown.setFilter(TextureFilter.Linear, TextureFilter.Linear);
        }
        if(!TextureFilter.Linear.equals(checkedDown.getMagFilter())) {
            checkedDown.setFilter(TextureFilter.Linear, TextureFilter.Linear);
        }
        upTexture = background;
        downTexture = buttonDown;
        checkedTexture = checkedDown;
        this.font = font;
    }

    /**
     * One texture for all three states, so the button looks the same up, pressed or checked.
     */
    public void setStyle(Texture both) {
        setStyle(both, both, both);
    }

    /**
     * Builds a fresh style on each call, keeping the font given at construction.
     */
    public void setStyle(Texture background, Texture buttonDown, Texture checkedDown) {
        setStyle(new ImageTextButtonStyle(new TextureRegionDrawable(new TextureRegion(background)),
                new TextureRegionDrawable(new TextureRegion(buttonDown)),
                new TextureRegionDrawable(new TextureRegion(checkedDown)),
                font));
    }

    public Rectangle getRectangle() {
        // The bounds are captured on the first call and then returned as they are, so later moves
        // or resizes are not reflected.
        if(rectangle == null) {
            rectangle = new Rectangle(getX(), getY(), getWidth(), getHeight());
        }
        return rectangle;
    }

}
