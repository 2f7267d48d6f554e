/*
 * Lets a screen element be taken off and put back on display.
 */
package com.obvadex.utils;

public interface Visible
{
	void hide();
	
	void show();
}
