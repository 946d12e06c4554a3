package com.gallevo.sdk.data;

import java.util.Map;

/**
 * An object that represents the sensor values reported by the device at a given time.
 */
public class Motion extends DataPoint {
    /**
     * The x component of acceleration of the device.
     */
    public double accelerationX;

    /**
     * The y component of acceleration of the device.
     */
    public double accelerationY;

    /**
     * The z component of acceleration of the device.
     */
    public double accelerationZ;

    /**
     * Rate of rotation around the x axis.
     */
    public double gyroscopeX;

    /**
     * Rate of rotation around the y axis.
     */
    public double gyroscopeY;

    /**
     * Rate of rotation around the z axis.
     */
    public double gyroscopeZ;

    /**
     * Rotation around the X axis.
     */
    public double roll;

    /**
     * Rotation around the Y axis.
     */
    public double pitch;

    /**
     * Rotation around the Z axis.
     */
    public double yaw;

    /**
     * Proximity sensor state.
     */
    public boolean proximity = false;

    /**
     * All readings start at zero and proximity at false.
     */
    public Motion() {
    }

    /**
     * Copies every reading, so the new sample equals the source.
     */
    public Motion(Motion motion) {
        super(motion);
        this.accelerationX = motion.accelerationX;
        this.accelerationY = motion.accelerationY;
        this.accelerationZ = motion.accelerationZ;
        this.gyroscopeX = motion.gyroscopeX;
        this.gyroscopeY = motion.gyroscopeY;
        this.gyroscopeZ = motion.gyroscopeZ;
        this.roll = motion.roll;
        this.pitch = motion.pitch;
        this.yaw = motion.yaw;
        this.proximity = motion.proximity;
    }

    @Override
    public boolean equals(Object that) {
        if (that instanceof Motion) {
            if (super.equals(that)) {
                Motion motion = (Motion)that;
                // Uses == on doubles, so a NaN reading makes a sample unequal to itself, and 0.0
                // equals -0.0 while their Double hashes differ.
                if (accelerationX == motion.accelerationX &&
                    accelerationY == motion.accelerationY &&
                    accelerationZ == motion.accelerationZ &&
                    gyroscopeX == motion.gyroscopeX &&
                    gyroscopeY == motion.gyroscopeY &&
                    gyroscopeZ == motion.gyroscopeZ &&
                    roll == motion.roll &&
                    pitch == motion.pitch &&
                    yaw == motion.yaw &&
                    proximity == motion.proximity) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ ((Double)accelerationX).hashCode() ^
            ((Double)accelerationY).hashCode() ^
            ((Double)accelerationZ).hashCode() ^
            ((Double)gyroscopeX).hashCode() ^
            ((Double)gyroscopeY).hashCode() ^
            ((Double)gyroscopeZ).hashCode() ^
            ((Double)roll).hashCode() ^
            ((Double)pitch).hashCode() ^
            ((Double)yaw).hashCode() ^
            ((Boolean)proximity).hashCode();
    }

    @Override
    public int uploadSizeBytes() {
        // Fixed estimate used for upload budgeting.
        return 45;
    }

    /**
     * Calculates the magnitude of the x and y component of acceleration.
     *
     * @return The magnitude of the x and y component of acceleration
     */
    public double accelerationXYMagnitude() {
        // Leaves out Z, which on a level device mostly carries gravity. For example, X=3 and Y=4
        // gives 5.
        return Math.sqrt(Math.pow(this.accelerationX, 2) + Math.pow(this.accelerationY, 2));
    }

    /**
     * Replaces the reflected double readings with fixed-point ints scaled by one million. For
     * example, 1.2345678 becomes 1234567, since the cast truncates toward zero. Values beyond
     * about ±2147 clamp to the int limits.
     */
    @Override
    public Map<String, Object> asMapForUpload() {
        Map<String, Object> map = super.asMapForUpload();
        map.put("accelerationX", (int)(this.accelerationX * 1e6));
        map.put("accelerationY", (int)(this.accelerationY * 1e6));
        map.put("accelerationZ", (int)(this.accelerationZ * 1e6));
        map.put("gyroscopeX", (int)(this.gyroscopeX * 1e6));
        map.put("gyroscopeY", (int)(this.gyroscopeY * 1e6));
        map.put("gyroscopeZ", (int)(this.gyroscopeZ * 1e6));
        map.put("roll", (int)(this.roll * 1e6));
        map.put("pitch", (int)(this.pitch * 1e6));
        map.put("yaw", (int)(this.yaw * 1e6));
        map.put("proximity", this.proximity);
        return map;
    }
}
