/*
 * Callbacks for drag, fling and pinch-scale gestures, carrying deltas, velocities, scale factor
 * and focus point.
 */
package com.cyvaria.myhouse1.photoview.gestures;

public interface OnGestureListener {

    public void onDrag(float dx, float dy);

    public void onFling(float startX, float startY, float velocityX, float velocityY);

    public void onScale(float scaleFactor, float focusX, float focusY);
}
