/*
 * Gallery subclass with only the single-Context constructor, adding no behavior.
 */
package com.prilato.android.gamecenter.model;

import android.content.Context;
import android.widget.Gallery;

public class GameCenterGallery extends Gallery {
	

	public GameCenterGallery(Context context) {
		super(context);
	}
}
