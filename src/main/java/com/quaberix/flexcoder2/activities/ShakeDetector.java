package com.quaberix.flexcoder2.activities;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener
{
  /*
   * The gForce that is necessary to register as shake.
   * Must be greater than 1G (one earth gravity unit).
   */
  private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
  private static final int SHAKE_SLOP_TIME_MS = 200;
  private static final int SHAKE_COUNTER_RESET_TIME_MS = 3000;
  
  private OnShakeListener listener;
  private long lastShakeTime;
  private int shakeCount;

  public ShakeDetector(OnShakeListener listener) {
	  this.listener = listener;
	}

  public interface OnShakeListener {
    public void onShake();
  }
  
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // ignore
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    float x = event.values[0];
    float y = event.values[1];
    float z = event.values[2];

    float gX = x / SensorManager.GRAVITY_EARTH;
    float gY = y / SensorManager.GRAVITY_EARTH;
    float gZ = z / SensorManager.GRAVITY_EARTH;

    // gForce will be close to 1 when there is no movement.
    float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);

    if (gForce > SHAKE_THRESHOLD_GRAVITY) {
      final long now = System.currentTimeMillis();
      // ignore shake events too close to each other (200ms)
      if (lastShakeTime + SHAKE_SLOP_TIME_MS > now) {
        return;
      }

      // reset the shake count after 3 seconds of no shakes
      if (lastShakeTime + SHAKE_COUNTER_RESET_TIME_MS < now) {
        shakeCount = 0;
      }

      lastShakeTime = now;
      shakeCount++;

      if (shakeCount >= 3) {
        shakeCount = 0;
        listener.onShake();
      }
    }
  }
  
}
