package com.gallevo.sdk.manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.gallevo.sdk.data.ApplicationSettings;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.database.CentralDataStore;

import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Collects sensor readings into one Motion object, which a fixed-delay sampler swaps out and posts
 * to a handler thread that saves it in the data store. Sensor callbacks and the swap share this
 * instance's lock.
 */
public class MotionManager implements SensorEventListener {
  CentralDataStore dataStore;
  private static final String kMotionPointKey = "MotionPoint";

  public MotionManager(Context context, CentralDataStore store){
    sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
    dataStore = store;
    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    // The idle sampler thread ends, so a stopped and discarded manager leaves none behind.
    executor.setKeepAliveTime(1, TimeUnit.SECONDS);
    executor.allowCoreThreadTimeOut(true);
    executorService = executor;
  }

  public void startMotionUpdates(){
    // Converts the configured frequency in Hz to a period in microseconds; at 50 Hz this gives 1 /
    // 50 * 1000000 = 20000.
    int intervalInMicroseconds = (int)(1.0f / ApplicationSettings.sharedInstance
        .getAccelerometerFrequency() * microsecondsInSeconds);

    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
        intervalInMicroseconds);
    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
        intervalInMicroseconds);
    // Magnetometer and gravity feed only the orientation, so they are asked for at half the rate,
    // e.g. 40000 microseconds at 50 Hz.
    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
        intervalInMicroseconds * 2);
    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
        intervalInMicroseconds * 2);

    // The handler thread must exist before the sampler is scheduled, because the sampler's first
    // run posts to dataStoreHandler.
    dataStoreHandlerThread = new HandlerThread("MotionDataStoreHandler");
    dataStoreHandlerThread.start();
    dataStoreHandler = new Handler(dataStoreHandlerThread.getLooper(),new Handler.Callback(){
      @Override
      public boolean handleMessage(Message msg) {
        dataStore.saveMotionPoint(msg.getData().getParcelable(kMotionPointKey));
        return true;
      }
    });

    // The first sample is taken one period after start, and each later one a full period after the
    // previous run ends.
    samplerHandle = executorService.scheduleWithFixedDelay(new Sampler(),intervalInMicroseconds,
        intervalInMicroseconds, TimeUnit.MICROSECONDS);

    Log.d("GallevoSDKDebug", "Started motion updates");
  }

  public void stopMotionUpdates(){
    sensorManager.unregisterListener(this);
    // Clearing these means a restart waits for fresh gravity and magnetometer readings before
    // orientation is recomputed; the last rotationMatrix is kept.
    gravityValues = null;
    magnetometerValues = null;
    // A polite cancel first, then up to 5 seconds for a run in progress to finish before its
    // thread is interrupted. A cancelled future does not wait, so the wait is for an empty task
    // queued behind the run on the single sampler thread.
    samplerHandle.cancel(false);
    try {
      executorService.submit(new Runnable() {
        @Override
        public void run() {
        }
      }).get(5, TimeUnit.SECONDS);
    } catch (CancellationException cans) {
      // We have cancelled the task. Nothing was thrown.
    } catch (ExecutionException exec) {
      // The task failed. Nothing else to do.
    } catch (InterruptedException inter) {
      // This action was interrupted. Nothing else to do.
    } catch (TimeoutException time) {
      // We have timed out. Nothing else to do
    }
    // It is possible that the task did not finish in 5 seconds. If that is the case, we want to
    // cancel the execution forcefully
    if (!samplerHandle.isDone()) {
      samplerHandle.cancel(true);
    }

    // The sampler is stopped before the handler thread quits, so no new message is posted to a
    // dead looper.
    quitHandler();

    dataStoreHandler = null;
    dataStoreHandlerThread = null;

    Log.d("GallevoSDKDebug", "Stopped motion updates");
  }


  /**
   * Synchronized with switchObject, so a reading is never written into an object while it is being
   * copied and replaced.
   */
  public synchronized void onSensorChanged(SensorEvent event) {
    float[] values = event.values;
    switch(event.sensor.getType()){
      case Sensor.TYPE_LINEAR_ACCELERATION:
        // Stays at the previous values until both gravity and magnetometer readings have produced
        // a rotation matrix.
        float[] accEarthReferenceFrame;
        accEarthReferenceFrame = computeValuesWithRespectToEarthReferenceFrame(values,
            rotationMatrix);
        if(null != accEarthReferenceFrame){
          motionObject.accelerationX = accEarthReferenceFrame[0];
          motionObject.accelerationY = accEarthReferenceFrame[1];
          motionObject.accelerationZ = accEarthReferenceFrame[2];
        }
        break;
      case Sensor.TYPE_GYROSCOPE:
        // rotation in radians/second around x,y,z axis
        motionObject.gyroscopeX = values[0];
        motionObject.gyroscopeY = values[1];
        motionObject.gyroscopeZ = values[2];
        break;
      case Sensor.TYPE_MAGNETIC_FIELD:
        // micro-Tesla along x,y,z axis
        magnetometerValues = values.clone();
        computeOrientation();
        break;
      case Sensor.TYPE_GRAVITY:
        // m/s^2 along x, y, and z-axis
        gravityValues = values.clone();
        computeOrientation();
        break;
      // Raw accelerometer events are never registered, so this case, like any other type, is
      // ignored.
      case Sensor.TYPE_ACCELEROMETER:
      default:
        break;
    }
  }

  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    return;
  }

  /*
   * Returns acceleration relative to earth reference frame
   */
  float[] computeValuesWithRespectToEarthReferenceFrame(float[] values, float[] rotMatrix){
    if(null != rotMatrix){
      float[] newValues = new float[3];
      newValues[0] = rotMatrix[0] * values[0] + rotMatrix[1] * values[1] + rotMatrix[2] * values[2];
      newValues[1] = rotMatrix[3] * values[0] + rotMatrix[4] * values[1] + rotMatrix[5] * values[2];
      newValues[2] = rotMatrix[6] * values[0] + rotMatrix[7] * values[1] + rotMatrix[8] * values[2];
      return newValues;
    }
    return null;
  }

  private void computeOrientation(){
    computeRotationMatrix();
    if(null != rotationMatrix){
      // Angles in radians are read from fixed entries of the row-major rotation matrix; they
      // change only when a new matrix is computed.
      motionObject.pitch = Math.asin(-rotationMatrix[5]);
      motionObject.roll =  Math.atan2(rotationMatrix[2], rotationMatrix[8]);
      motionObject.yaw = Math.atan2(rotationMatrix[3], rotationMatrix[4]);
    }
  }

  private void computeRotationMatrix(){
    if(null != gravityValues && null != magnetometerValues){
      float[] rotMatrix = new float[9];
      // Needs both vectors; on failure the last good matrix is kept rather than cleared.
      boolean success = SensorManager.getRotationMatrix(rotMatrix, null, gravityValues, magnetometerValues);
      if(success){
        rotationMatrix = rotMatrix;
      }
    }
  }

  private float[] gravityValues = null;
  private float[] magnetometerValues = null;

  private float[] rotationMatrix = null; // Needs @{gravity, magnetic}

  private Motion motionObject = new Motion();

  private static final int microsecondsInSeconds = (int) (Math.pow(10,6));

  private SensorManager sensorManager;

  private ScheduledExecutorService executorService;

  private ScheduledFuture<?> samplerHandle;

  private HandlerThread dataStoreHandlerThread;

  private Handler dataStoreHandler;

  private class Sampler implements Runnable {
    @Override
    public void run() {
      // Runs on the executor thread; the timestamp is the time of the swap, not of any sensor
      // event.
      Motion objectToSave = switchObject();
      objectToSave.timestamp = (new Date()).getTime();
      Message msg = dataStoreHandler.obtainMessage();
      Bundle b = new Bundle();
      b.putParcelable(kMotionPointKey, objectToSave);
      msg.setData(b);
      msg.sendToTarget();
    }
  }

  private synchronized Motion switchObject(){
    // -- You can't just switch the motionObjectNew out. There can be a data race here.
    // SensorListener method master writes to the motionObject, and you are trying to swap it out
    // here. So, you will have to copy it..
    Motion motionObjectNew = new Motion(motionObject);
    // Each sample starts from a fresh Motion, so fields with no new reading in a period keep the
    // Motion defaults rather than the last values.
    motionObject = new Motion();
    return motionObjectNew;
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  private void quitHandler() {
    // quitSafely lets messages already queued, such as pending saves, be handled first; older
    // platforms drop them with quit.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
      dataStoreHandlerThread.quitSafely();
    } else {
      dataStoreHandlerThread.quit();
    }
  }
}
