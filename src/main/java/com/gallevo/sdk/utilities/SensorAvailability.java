package com.gallevo.sdk.utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Instances of this class represent a snapshot of sensors found (or not found)
 * on a device.
 */
public final class SensorAvailability {
  /**
   * Maps a sensor label to a map of "available" plus any metadata, such as the accelerometer's
   * maxRange.
   */
  private HashMap<String, Object> sensors = new HashMap<String, Object>();

  /**
   * Attaches a callback that builds a failure message naming the operation. The exception is
   * created but never thrown.
   */
  public static void addResultCallback(PendingResult<Status> pendingResult, String operationName) {
    pendingResult.setResultCallback(new StatusResultCallback(operationName));
  }

  /**
   * Query the relevant sensor(s) on a device and return a SensorAvailability object
   * with information about the sensor(s) found (or not found).
   *
   * @param context the Android Context in which this App is running
   * @return the SensorAvailability object generated from those sensors
   */
  public static SensorAvailability collect(Context context) {
    SensorAvailability av = new SensorAvailability();

    final SensorManager sensorManager = (SensorManager) context
        .getSystemService(Context.SENSOR_SERVICE);

    Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    if (sensor != null) {
      double maxRange = sensor.getMaximumRange();
      HashMap<String, String> metadata = new HashMap<String, String>();
      // The range is kept as text with up to 4 decimals: 19.6133 stays "19.6133", and 39.22660
      // becomes "39.2266".
      metadata.put("maxRange", new DecimalFormat("#.####").format(maxRange));
      av.putSensor("accelerometer", true, metadata);
    } else {
      av.putSensor("accelerometer", false, null);
    }

    av.putSensor("magnetometer",
        (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null), null);

    av.putSensor("gravity", (sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null), null);

    av.putSensor("gyroscope", (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null),
        null);

    av.putSensor("proximity",
        (sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null), null);
    // GPS is a package feature rather than a sensor, so it is checked through PackageManager.
    av.putSensor("gps",
        context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS), null);

    return av;
  }

  /**
   * Metadata keys sit next to "available" in the same map. A metadata key named "available" would
   * overwrite the flag.
   */
  private void putSensor(String label, boolean isAvailable, Map<String, String> metadata) {
    Map<String, Object> sensor = new HashMap<String, Object>();
    sensor.put("available", isAvailable);
    if (metadata != null) {
      sensor.putAll(metadata);
    }
    sensors.put(label, sensor);
  }

  /**
   * Produces {"sensors":{label:{"available":...}}}. HashMap order means the key order in the
   * output is not fixed.
   */
  public final String toJson() {
    HashMap<String, Object> sensorMap = new HashMap<String, Object>();
    sensorMap.put("sensors", sensors);
    return new Gson().toJsonTree(sensorMap).getAsJsonObject().toString();
  }
}
