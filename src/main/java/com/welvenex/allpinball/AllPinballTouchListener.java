/*
 * Passes Android multi-touch events to native code one pointer at a time. Pushing and flushing
 * both hold this object's lock, so a flush never interleaves with a half-pushed event.
 */
package com.welvenex.allpinball;

import android.view.MotionEvent;
import android.view.View;

public class AllPinballTouchListener implements View.OnTouchListener {
    private final static String TAG = "TOUCH";

    public synchronized void flushTouchList() {  jniFlushTouchList(); }

    private native void jniPushTouchEvt(float x, float y, int type, int pointerId);
    private native void jniFlushTouchList();

    public boolean onTouch(View v, MotionEvent event) {
        synchronized(this) {
            int typeOrig = event.getActionMasked();
            int actionIndex = event.getActionIndex();

            int typeNew = typeOrig;

            // Secondary-finger down and up events become plain down and up, so the native side
            // sees one event type per pointer.
            if (typeOrig == MotionEvent.ACTION_POINTER_DOWN) {
                typeNew = MotionEvent.ACTION_DOWN;
            } else if (typeOrig == MotionEvent.ACTION_POINTER_UP) {
                typeNew = MotionEvent.ACTION_UP;
            }

            int pointerCount = event.getPointerCount();
            for (int n = 0; n < pointerCount; n++) {
                int pid = event.getPointerId(n);
                // Down and up events are pushed only for the pointer at actionIndex, while move
                // events are pushed for every pointer. For example, when the second of two fingers
                // lifts, only pointer index 1 is sent, as UP.
                if (actionIndex == n || typeNew == MotionEvent.ACTION_MOVE) {
                    jniPushTouchEvt(event.getX(n), event.getY(n), typeNew,
                            pid);
                }
            }
            // Returning true consumes the event, so the view keeps receiving the rest of the
            // gesture.
            return true;
        }
    }
}
