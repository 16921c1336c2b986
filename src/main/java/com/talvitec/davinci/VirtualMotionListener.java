/*
 * Contract for an object that takes touch events and reports whether it used them.
 */
package com.talvitec.davinci;

import android.view.MotionEvent;

public interface VirtualMotionListener {
	public boolean onTouchEvent(MotionEvent event);
}
