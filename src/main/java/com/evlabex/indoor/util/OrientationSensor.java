/*
 * Keeps the latest samples from the default accelerometer and magnetometer, starting at
 * construction. On every sample it recomputes the compass azimuth and pushes it to each registered
 * listener. Both the constructor and the sensor callback go through updateOrientation, which
 * reports only once a rotation can be computed from the two readings. release stops the sensor
 * updates but leaves the listener list as is.
 */
package com.evlabex.indoor.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * OrientationSensor derives the azimuth (north = 0, in degree 0..360)
 * from accelerometer and magnetometer, and notifies the listeners.
 */
public class OrientationSensor {
  private Context context;
  private SensorManager sensorManager;
  private Sensor accelerometer;
  private Sensor magnetometer;

  /** gravity value observed from accelerometer */
  private float[] gravity = new float[3];
  /** geomagnetic value observed from magnetometer */
  private float[] geomagnetic = new float[3];

  /** orientation within degree */
  private float azimuth = 0; // degree

  public interface OrientationListener {
    void onOrientationChanged(float degree);
  }

  private List<OrientationListener> listeners = new ArrayList<OrientationListener>();
  public void addListener(OrientationListener listener) {
    // Membership is checked with equals, so adding the same listener twice keeps one entry and it
    // is notified once per update.
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }
  public void removeListener(OrientationListener listener) {
    listeners.remove(listener);
  }

  /** create and go */
  public OrientationSensor(Context context) {
    this.context = context;

    sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

    // Both sensors feed the same sensorListener, which tells them apart by sensor type; the field
    // is already set here because field initializers run before the constructor body.
    sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);

    // Both arrays are still all zero at this point, so this first call fails to build a rotation
    // matrix and notifies nobody.
    updateOrientation();
  }

  /** stop listening to the sensors */
  public void release() {
    sensorManager.unregisterListener(sensorListener);
  }

  final SensorEventListener sensorListener = new SensorEventListener() {
    @Override
    public void onSensorChanged(SensorEvent event) {
      if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
        geomagnetic = event.values;
      }

      if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
        gravity = event.values;
      }

      updateOrientation();
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
      // do nothing for now
    }
  };

  private void updateOrientation() {
    float[] values = new float[3];
    float[] R = new float[9];

    if (!SensorManager.getRotationMatrix(R, null, gravity, geomagnetic)) {
      return; // no reading from both sensors yet
    }
    SensorManager.getOrientation(R, values);
    // values[0] is the azimuth in radians from -pi to pi, so the degree value lies in -180..180
    // before the wrap below.
    azimuth = (float)Math.toDegrees(values[0]); // orientation

    // Shifts negative angles into 0..360, e.g. -90 becomes 270.
    if (azimuth < 0) {
      azimuth += 360;
    }

    for (OrientationListener listener : listeners) {
      listener.onOrientationChanged(azimuth);
    }
  }
}
