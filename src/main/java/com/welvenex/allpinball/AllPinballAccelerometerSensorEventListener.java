/*
 * Forwards each sensor reading it receives to native code, and lets callers ask native code to
 * flush; both paths lock this listener, so a push and a flush never overlap.
 */
package com.welvenex.allpinball;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class AllPinballAccelerometerSensorEventListener implements SensorEventListener {
    public synchronized void flushAccelEvents() {
        jniFlushAccelEvents();
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            // Reads the first three values without a length check, so every sensor registered here
            // must report at least three.
            jniPushAccelEvent(event.timestamp, event.sensor.getType(), event.values[0], event.values[1], event.values[2]);
        }
    }

    private native void jniFlushAccelEvents();

    private native void jniPushAccelEvent(long timestamp, int sensorType, float x, float y, float z);
}
