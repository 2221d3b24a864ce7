package com.prilato.android.gamecenter.model;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The game queue's list: rows are reordered by dragging them by their right-hand edge, as in
 * TouchInterceptor (DropListener and RemoveListener are TouchInterceptor's).
 */
public class TouchInterceptorQueue extends TouchInterceptor {
	public TouchInterceptorQueue(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
