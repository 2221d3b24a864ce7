package com.prilato.android.gamecenter.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The bottom tab bar (root of layout tabwidget): a horizontal row in which every tab added gets
 * an equal share of the width.
 */
public class TabWidgetGF extends LinearLayout {
	public TabWidgetGF(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	@Override
	public void addView(View child) {
		super.addView(child, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}
}
