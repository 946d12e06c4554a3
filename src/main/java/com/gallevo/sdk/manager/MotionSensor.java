package com.gallevo.sdk.manager;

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

import com.gallevo.sdk.data.ApplicationSettings;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.database.DataPointDatabaseHelper;

import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reads Motion data from onboard accelerometer, gyroscope and magnetometer.
 * Readings are collated into motion points reported to the
 * listener at a configurable frequency.
 */
public final class MotionSensor implements SensorEventListener {
    /**
     * 1,000,000 microseconds per second, used to turn a frequency in Hz into a sampling period.
     */
    private static final int MICROS_PER_SECOND = (int) Math.pow(10, 6);

    private SensorManager sensorManager;
    private MotionSensor.MotionListener listener;
    // Frequency at which the listener is notified
    private int frequency;

    private float[] gravity = null;
    private float[] geomagnetic = null;
    private float[] rotationMatrix = null;

    private ScheduledFuture<?> sampleFuture;
    private ScheduledExecutorService executor;

    private Motion motion = new Motion();
    private HandlerThread handlerThread;
    private Handler handler;

    public interface MotionListener {
        void onMotion(Motion motion);
    }

    // Creates a sensor that saves motion points to the database
    public static MotionSensor create(
            Context context, final DataPointDatabaseHelper database) {
        return new MotionSensor(
                context, new MotionSensor.MotionListener() {
            @Override
            public void onMotion(Motion motion) {
                database.saveMotion(motion);
            }
        }, ApplicationSettings.sharedInstance.getAccelerometerFrequency());
    }

    public MotionSensor(
            Context context, MotionSensor.MotionListener listener, int frequency) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
        this.frequency = frequency;
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        // The idle sampler thread ends, so a stopped and discarded sensor leaves none behind.
        executor.setKeepAliveTime(1, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
        this.executor = executor;
    }

    /**
     * Start listening for onboard sensor updates.
     */
    public synchronized void start() {
        if (isRunning()) {
            return;
        }

        // Period in microseconds; at 50 Hz this is 1/50 * 1,000,000 = 20000. The compass and
        // gravity sensors below are registered at half this period, so orientation is refreshed
        // twice per sample.
        int samplingMicros =
                (int) (1.0f / this.frequency * MICROS_PER_SECOND);

        // Use a fixed geomagnetic vector if magnetic field sensor is unavailable
        if (null == sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)) {
            // With no magnetometer this fixed vector stands in for the field, so a rotation matrix
            // can still be built; stop clears it and start sets it again.
            geomagnetic = new float[]{90.0f - 79.0f, 54, -21};
        }

        // Proximity
        sensorManager.registerListener(
                this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), samplingMicros);
        // Linear acceleration (gravity compensated)
        sensorManager.registerListener(
                this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
                samplingMicros);
        // Gyroscope
        sensorManager.registerListener(
                this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), samplingMicros);
        // Compass is needed to compute bearing - possibly unavailable on some devices
        sensorManager.registerListener(
                this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), samplingMicros / 2);
        // Gravity
        sensorManager.registerListener(
                this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), samplingMicros / 2);

        // Task handler handles updates at given frequency
        handlerThread = new HandlerThread("MotionHandlerThread");
        // The listener runs on this dedicated thread, so database writes stay off the sampling
        // executor and the sensor callbacks.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                Bundle bundle = message.getData();
                Motion motion = bundle.getParcelable("MotionPoint");
                listener.onMotion(motion);
                return true;
            }
        });

        // Fixed delay: the first sample comes one period after start, and a slow dispatch pushes
        // later samples back rather than bunching them.
        sampleFuture = executor.scheduleWithFixedDelay(
                new MotionSensor.SampleTask(), samplingMicros, samplingMicros,
                TimeUnit.MICROSECONDS);
    }

    /**
     * Stop listening for onboard sensor updates.
     * Required for life-cycle conformity - native spec states
     * resources allocated to sensors should be freed when they're no longer needed.
     */
    public synchronized void stop() {
        if (!isRunning()) {
            return;
        }
        sensorManager.unregisterListener(this);

        // Clearing readings forces a fresh pair before orientation is recomputed; the last
        // rotation matrix is kept.
        gravity = null;
        geomagnetic = null;

        // A sample runs under this object's lock, so none is in progress here, and one that
        // starts later finds the handler gone.
        sampleFuture.cancel(false);
        try {
            // The cancelled future does not wait: get throws at once.
            sampleFuture.get(5, TimeUnit.SECONDS);
        } catch (CancellationException | ExecutionException | InterruptedException | TimeoutException e) {
            // Swallow
        } finally {
            // Interrupt the task if it is still running
            if (!sampleFuture.isDone()) {
                sampleFuture.cancel(true);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // quitSafely still delivers messages already due, so queued motion points are saved;
            // older platforms only have quit, which drops them.
            handlerThread.quitSafely();
        } else {
            handlerThread.quit();
        }
        handlerThread = null;
        // A null handler is what isRunning reports as stopped.
        handler = null;
    }

    public synchronized boolean isRunning() {
        boolean running = false;
        if (null != handler) {
            running = true;
        }
        return running;
    }

    /**
     * Synchronized with snapshot so a sample never sees fields half-updated by one event.
     */
    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_PROXIMITY:
                // Check if value is below threshold
                motion.proximity = !(values[0] > 2);
                break;
            case Sensor.TYPE_GRAVITY:
                gravity = values.clone();
                updateOrientation();
                break;
            case Sensor.TYPE_GYROSCOPE:
                // Rate of rotation around the x, y, and z axis
                motion.gyroscopeX = values[0];
                motion.gyroscopeY = values[1];
                motion.gyroscopeZ = values[2];
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                geomagnetic = values.clone();
                updateOrientation();
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                // Express the acceleration in the world coordinate system
                // E(a) = R.a
                float[] globalAcceleration = null;
                // Until gravity and a magnetic vector yield a rotation matrix, acceleration fields
                // keep their previous values.
                if (rotationMatrix != null) {
                    // E = R.a where a is relative & E is world
                    float[] R = rotationMatrix;
                    float[] d = values;
                    // The row-major 3x3 matrix times the device vector gives the components in the
                    // world frame.
                    globalAcceleration =
                            new float[]{R[0] * d[0] + R[1] * d[1] + R[2] * d[2],
                                    R[3] * d[0] + R[4] * d[1] + R[5] * d[2],
                                    R[6] * d[0] + R[7] * d[1] + R[8] * d[2]};

                }

                if (null != globalAcceleration) {
                    // Get acceleration in Earth's frame of reference
                    motion.accelerationX = globalAcceleration[0];
                    motion.accelerationY = globalAcceleration[1];
                    motion.accelerationZ = globalAcceleration[2];
                }
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Intentionally empty
    }

    private void updateOrientation() {
        if (gravity != null && geomagnetic != null) {

            float R[] = new float[9];

            // If the two vectors are aligned, we can't compute the orientation.
            if (SensorManager.getRotationMatrix(R, null, gravity, geomagnetic)) {
                rotationMatrix = R;
            }
        }

        if (rotationMatrix != null) {
            // Get the device pitch.
            motion.pitch = Math.asin(-rotationMatrix[5]);

            // Roll
            motion.roll = Math.atan2(rotationMatrix[2], rotationMatrix[8]);

            // Bearing (where north is)
            motion.yaw = Math.atan2(rotationMatrix[3], rotationMatrix[4]);
        }
    }

    /**
     * Motion as read from the sensors at a particular point of time.
     *
     * @return A copy of Motion at a particular point in time.
     */
    private synchronized Motion snapshot() {
        // A copy, so the handler thread gets a value that later sensor events cannot change.
        return new Motion(this.motion);
    }

    /**
     * Task being run at fixed intervals in a fixed thread pool executor.
     */
    final class SampleTask implements Runnable {
        private MotionSensor sensor;

        private SampleTask() {
            sensor = MotionSensor.this;
        }

        /**
         * Dispatch motion.
         */
        @Override
        public final void run() {
            synchronized (sensor) {
                if (!sensor.isRunning()) {
                    return;
                }
                Motion motion = sensor.snapshot();
                motion.timestamp = new Date().getTime();
                // Notify Handler on handler thread
                Message message = sensor.handler.obtainMessage();
                // Pass a current snapshot

                Bundle bundle = new Bundle();
                // Key must match the one handleMessage reads.
                bundle.putParcelable("MotionPoint", motion);

                message.setData(bundle);
                message.sendToTarget();
            }
        }
    }
}
