/*
 * Turns accelerometer and magnetometer readings into a compass azimuth in degrees and pushes it to
 * registered listeners. The constructor registers one shared SensorEventListener for both sensors;
 * each event replaces the stored reading for its sensor type and recomputes the azimuth from the
 * latest pair. Listeners are notified only when a rotation matrix can be built from those
 * readings. Call release to stop sensor updates.
 */
package com.evlabex.indoor.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

public class CompassSensor {
    private float[] accelerometerValues;
    private float[] magneticValues;
    private float azimuth;

    private SensorManager sensorManager;
    private Context context;
    private Sensor accelerometer;
    private Sensor magnetometer;

    private List<OrientationListener> listeners;

    public CompassSensor(Context context) {
        accelerometerValues = new float[3];
        magneticValues = new float[3];
        azimuth = 0.0f;
        listeners = new ArrayList<OrientationListener>();

        this.context = context;
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);

        // Early attempt with the initial readings; if getRotationMatrix fails here, nothing is
        // published.
        updateOrientation();
    }

    public void addListener(OrientationListener listener) {
        // Duplicates, as judged by equals, are skipped so a listener is called once per update.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(OrientationListener listener) {
        listeners.remove(listener);
    }

    public void release() {
        // Unregisters from both sensors at once; listeners stay in the list but receive no further
        // updates.
        sensorManager.unregisterListener(sensorListener);
    }

    /**
     * A field initializer, so it already exists when the constructor body registers it.
     */
    final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticValues = sensorEvent.values;
            }
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accelerometerValues = sensorEvent.values;
            }

            updateOrientation();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };

    private void updateOrientation() {
        float[] values = new float[3];
        float[] rotationMatrix = new float[9];
        // Leaves azimuth unchanged and notifies no one when the matrix cannot be computed from the
        // current readings.
        if (!SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magneticValues)) {
            return;
        }
        SensorManager.getOrientation(rotationMatrix, values);
        azimuth = (float) Math.toDegrees(values[0]);  // to degree
        // getOrientation gives radians in -π..π, so degrees fall in -180..180; adding 360 maps
        // them to 0..360, e.g. -90 becomes 270.
        if (azimuth < 0) {
            azimuth += 360;
        }

        for (OrientationListener listener : listeners) {
            listener.onAzimuthChanged(azimuth);
        }
    }

    public interface OrientationListener {
        public void onAzimuthChanged(float azimuth);
    }
}
