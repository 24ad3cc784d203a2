/*
 * Contract for feeding touch events to a detector that reports gestures to a listener.
 */
package com.cyvaria.myhouse1.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

    public boolean onTouchEvent(MotionEvent ev);

    public boolean isScaling();

    public void setOnGestureListener(OnGestureListener listener);
}
