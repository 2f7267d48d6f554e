package com.obvadex.utils;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.obvadex.circuit.Constants;

/**
 * A paged vertical list. It shows itemPerPage actors at a time, top to bottom, with back and
 * forward buttons in the bottom row that step one page at a time.
 */
public class NavigateActorList implements Visible
{

	private Stage stage;

	Vector2 origin;

	private float width, height, rowHeight, itemHeight;

	private float verticalGap;

	float middleX, baseY;

	private int itemPerPage;

	private int totalItem;

	private int totalPage;

	private Actor[] items;

	private Table[] tables = new Table[2];

	private NImageTextButton[] pageNavigateButtons;

	private Sound navigateSound;

	private Texture[] listButtonUpTextures, listButtonDownTextures, listButtonCheckedTextures;

	private int firstItemOnPage;

	// button texture width/height
	private float buttonWidthHeightRatio;

	private float itemHeightPercentage = 0.85f;

	// style index of each item in the list
	private int[] buttonStyleIndice;

	/**
	 * 
	 * NavigateActorList
	 * @param stage,			the stage on which the list appears
	 * @param origin,			the bottom left corner of the list
	 * @param width,			the width of the list
	 * @param height,			the total height INCLUDING the navigations
	 * @param itemPerPage,		the number of items on the screen at a time
	 * @param buttonRatio,		the width/height ratio of the buttons in the list
	 * @param items,			the list items
	 * @param pageNavigateButtons, the two navigation buttons
	 * @param navigateSound,	the sound when navigating
	 * @param listButtonUpTextures,	the up texture of each style
	 * @param listButtonDownTextures,	the down texture of each style
	 * @param listButtonCheckedTextures,	the checked texture of each style
	 * @param firstItemOnPage,	the first Item to show
	 */
	public NavigateActorList(Stage stage, Vector2 origin, float width, float height, int itemPerPage, int buttonRatio, Actor[] items,
			NImageTextButton[] pageNavigateButtons, Sound navigateSound, Texture[] listButtonUpTextures, Texture[] listButtonDownTextures, Texture[] listButtonCheckedTextures, int firstItemOnPage)
	{

		this.stage = stage;
		this.origin = origin;
		this.width = width;
		this.height = height;
		this.itemPerPage = itemPerPage;
		buttonWidthHeightRatio = buttonRatio;
		this.items = items;
		this.pageNavigateButtons = pageNavigateButtons;
		this.navigateSound = navigateSound;
		this.listButtonUpTextures = listButtonUpTextures;
		this.listButtonDownTextures = listButtonDownTextures;
		this.listButtonCheckedTextures = listButtonCheckedTextures;
		// Every item starts with style index 0. With null items no styles are kept and updateStyle
		// does nothing.
		if (items != null)
			buttonStyleIndice = new int[items.length];
		this.firstItemOnPage = firstItemOnPage;

		setup();
	}

	public void setup()
	{
		if (items != null && items.length > 0)
		{
			totalItem = items.length;

			// Ceiling division, so itemPerPage must be above zero. Example: 10 items at 4 per page
			// gives 2 + 1 = 3 pages.
			totalPage = totalItem / itemPerPage + (totalItem % itemPerPage == 0 ? 0 : 1);

			// Only the first item is measured, and its current size sets the ratio for every
			// button, replacing the buttonRatio argument. Lists that are not buttons use 4.
			if (items[0] instanceof Button)
				buttonWidthHeightRatio = items[0].getWidth() / items[0].getHeight();
			else
				buttonWidthHeightRatio = 4;
		}

		// The height is split into itemPerPage + 2 rows: the item rows on top, the navigation row,
		// and half a row of margin above and below it. Example: height 600 at 4 per page gives
		// rowHeight 100, itemHeight 85 and verticalGap 7.5 with the default percentage.
		rowHeight = height / (itemPerPage + 2);
		itemHeight = rowHeight * itemHeightPercentage;
		verticalGap = (rowHeight - itemHeight) * 0.5f;
		middleX = origin.x + width * 0.5f;
		baseY = origin.y + rowHeight * 0.5f;

		setupNavigateButtons();
		updateActors(firstItemOnPage);
	}

	private void setupNavigateButtons()
	{

		tables[0] = new Table();
		tables[1] = new Table();
		tables[0].setWidth(itemHeight);
		tables[0].setHeight(itemHeight);
		tables[1].setWidth(itemHeight);
		tables[1].setHeight(itemHeight);

		// Both square buttons are itemHeight wide and sit one itemHeight apart, centred on
		// middleX.
		tables[0].setX(middleX - itemHeight * 1.5f);
		tables[1].setX(middleX + itemHeight * 0.5f);

		tables[0].setY(baseY + verticalGap);
		tables[1].setY(baseY + verticalGap);

		pageNavigateButtons[0].addListener(new ClickListener() {

			public void clicked(InputEvent event, float x, float y)
			{
				// Steps back only when a previous page exists. oldStart lets updateActors take the
				// current page off the stage.
				if (firstItemOnPage >= itemPerPage)
				{
					int oldStart = firstItemOnPage;
					firstItemOnPage -= itemPerPage;
					Constants.playSound(navigateSound);
					updateActors(oldStart);
				}
				// Cleared on every click so the button never stays checked.
				pageNavigateButtons[0].setChecked(false);
			}

		});

		pageNavigateButtons[1].addListener(new ClickListener() {

			public void clicked(InputEvent event, float x, float y)
			{
				// Steps forward only when the next page holds at least one item.
				if (firstItemOnPage + itemPerPage < totalItem)
				{
					int oldStart = firstItemOnPage;
					firstItemOnPage += itemPerPage;
					Constants.playSound(navigateSound);
					updateActors(oldStart);
				}
				pageNavigateButtons[1].setChecked(false);
			}

		});
		tables[0].add(pageNavigateButtons[0]).size(itemHeight, itemHeight);
		tables[1].add(pageNavigateButtons[1]).size(itemHeight, itemHeight);

		stage.addActor(tables[0]);
		stage.addActor(tables[1]);

	}

	@Override
	public void hide()
	{
		tables[0].remove();
		tables[1].remove();

		// The end index is exclusive and capped at totalItem, so a short last page is handled.
		for (int i = firstItemOnPage; i < (firstItemOnPage + itemPerPage < totalItem ? firstItemOnPage + itemPerPage : totalItem); i++)
		{
			items[i].remove();
		}
	}

	@Override
	public void show()
	{
		stage.addActor(tables[0]);
		stage.addActor(tables[1]);
		for (int i = firstItemOnPage; i < (firstItemOnPage + itemPerPage < totalItem ? firstItemOnPage + itemPerPage : totalItem); i++)
		{
			stage.addActor(items[i]);
		}
	}

	public void updateActors()
	{
		updateActors(firstItemOnPage);
	}

	// removes the page starting at oldFirstItem and lays out the current page
	public void updateActors(int oldFirstItem)
	{
		// Both last indexes are inclusive and capped at totalItem - 1. With no items they are -1
		// and neither loop runs.
		int oldLast = oldFirstItem + itemPerPage < totalItem ? oldFirstItem + itemPerPage - 1 : totalItem - 1;

		int newLast = firstItemOnPage + itemPerPage < totalItem ? firstItemOnPage + itemPerPage - 1 : totalItem - 1;
		
		// remove old items
		for (int i = oldFirstItem; i <= oldLast; i++)
		{
			// contains compares by identity and looks only at actors directly on the stage root.
			if (stage.getActors().contains(items[i], true))
				items[i].remove();
		}
		
		// add new items
		for (int i = firstItemOnPage; i <= newLast; i++)
		{
			// Only Button items are sized, placed and restyled. Other actors are added where they
			// already are.
			if (items[i] instanceof Button)
			{
				items[i].setHeight(itemHeight);

				items[i].setWidth(itemHeight * buttonWidthHeightRatio);

				items[i].setX(middleX - items[i].getWidth() * 0.5f);

				// Slot i - firstItemOnPage counts from the top. Example: at 4 per page with rowHeight
				// 100, slot 0 lands 450 + 7.5 above baseY and slot 3 lands 150 + 7.5 above it.
				items[i].setY(baseY + rowHeight * (itemPerPage - (i - firstItemOnPage) + 0.5f) + verticalGap);

				updateStyle(i);
			}

			stage.addActor(items[i]);
		}
	}
	
	public void uncheckButtons()
	{
		// Covers every item in the list, not just the current page.
		for (int i = 0; i < items.length; i++)
		{
			if (items[i] instanceof NImageTextButton)
				((NImageTextButton) items[i]).setChecked(false);
		}
	}

	public void updateStyle(int i)
	{
		if (items[i] instanceof NImageTextButton && buttonStyleIndice != null && listButtonUpTextures != null && listButtonDownTextures != null && listButtonCheckedTextures != null)
		{
			int styleIndex = buttonStyleIndice[i];
			// A style index past the up-texture array leaves the style unchanged. The down and
			// checked arrays must be at least as long as the up array.
			if (styleIndex < listButtonUpTextures.length)
				((NImageTextButton) items[i]).setStyle(listButtonUpTextures[styleIndex], listButtonDownTextures[styleIndex], listButtonCheckedTextures[styleIndex]);
		}
	}

	/**
	 * setStyleIndex
	 * 
	 * @param item,
	 *            the index of the item in the list
	 * @param indice
	 *            the style index for the button
	 */
	public void setStyleIndex(int item, int indice)
	{
		// Indexes at or past the list length are ignored. The new style appears the next time that
		// item's page is laid out.
		if (buttonStyleIndice != null && item < buttonStyleIndice.length)
			buttonStyleIndice[item] = indice;
	}

	public void setItemHeightPercentage(float perc)
	{
		itemHeightPercentage = perc;
	}

}
