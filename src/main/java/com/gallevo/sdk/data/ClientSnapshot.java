/*
 * Records two timestamps, a watermark and a max saved timestamp, for each of nine data-point
 * types, held in paired long fields. The three class-keyed methods route a type to its field by
 * exact class identity, so a subclass is not matched by its parent's branch. equals and hashCode
 * build on DataPoint's timestamp comparison. The snapshot is itself a DataPoint with a fixed
 * upload size.
 */
package com.gallevo.sdk.data;

public class ClientSnapshot extends DataPoint {

    /**
     * Each type has a MaxSavedTimestamp and Watermark pair. Adding a type means adding both fields
     * here, a branch in each of the three routing methods, terms in equals and hashCode, and 16
     * more bytes in uploadSizeBytes.
     */
    public long batteryMaxSavedTimestamp;
    public long batteryWatermark;
    public long driverMaxSavedTimestamp;
    public long driverWatermark;
    public long eventMaxSavedTimestamp;
    public long eventWatermark;
    public long geofenceMaxSavedTimestamp;
    public long geofenceWatermark;
    public long gpsMaxSavedTimestamp;
    public long gpsWatermark;
    public long motionMaxSavedTimestamp;
    public long motionWatermark;
    public long accidentMotionMaxSavedTimestamp;
    public long accidentMotionWatermark;
    public long recognizedActivityMaxSavedTimestamp;
    public long recognizedActivityWatermark;
    public long tripMaxSavedTimestamp;
    public long tripWatermark;

    /**
     * Compares classes exactly. AccidentMotion.class picks accidentMotionWatermark, not
     * motionWatermark, even though AccidentMotion extends Motion. PartialTrip.class, a Trip
     * subclass, matches no branch and gets 0.
     */
    public long getUploadWatermark(Class<? extends DataPoint> type) {
        if (Battery.class == type) {
            return batteryWatermark;
        }
        if (Driver.class == type) {
            return driverWatermark;
        }
        if (Event.class == type) {
            return eventWatermark;
        }
        if (Geofence.class == type) {
            return geofenceWatermark;
        }
        if (GPS.class == type) {
            return gpsWatermark;
        }
        if (Motion.class == type) {
            return motionWatermark;
        }
        if (AccidentMotion.class == type) {
            return accidentMotionWatermark;
        }
        if (RecognizedActivity.class == type) {
            return recognizedActivityWatermark;
        }
        if (Trip.class == type) {
            return tripWatermark;
        }
        // An unknown type gives 0.
        return 0;
    }

    /**
     * Uses the same exact-class routing as getUploadWatermark. A type with no branch, such as
     * PartialTrip, is ignored and no field changes.
     */
    public void setUploadWatermark(Class<? extends DataPoint> type, long timestamp) {
        if (Battery.class == type) {
            batteryWatermark = timestamp;
            return;
        }
        if (Driver.class == type) {
            driverWatermark = timestamp;
            return;
        }
        if (Event.class == type) {
            eventWatermark = timestamp;
            return;
        }
        if (Geofence.class == type) {
            geofenceWatermark = timestamp;
            return;
        }
        if (GPS.class == type) {
            gpsWatermark = timestamp;
            return;
        }
        if (Motion.class == type) {
            motionWatermark = timestamp;
            return;
        }
        if (AccidentMotion.class == type) {
            accidentMotionWatermark = timestamp;
            return;
        }
        if (RecognizedActivity.class == type) {
            recognizedActivityWatermark = timestamp;
            return;
        }
        if (Trip.class == type) {
            tripWatermark = timestamp;
            return;
        }
    }

    /**
     * Writes only the max-saved half of the pair and leaves the watermark untouched. Unmatched
     * types are ignored silently.
     */
    public void setMaxSavedTimestamp(Class<? extends DataPoint> type, long timestamp) {
        if (Battery.class == type) {
            batteryMaxSavedTimestamp = timestamp;
            return;
        }
        if (Driver.class == type) {
            driverMaxSavedTimestamp = timestamp;
            return;
        }
        if (Event.class == type) {
            eventMaxSavedTimestamp = timestamp;
            return;
        }
        if (Geofence.class == type) {
            geofenceMaxSavedTimestamp = timestamp;
            return;
        }
        if (GPS.class == type) {
            gpsMaxSavedTimestamp = timestamp;
            return;
        }
        if (Motion.class == type) {
            motionMaxSavedTimestamp = timestamp;
            return;
        }
        if (AccidentMotion.class == type) {
            accidentMotionMaxSavedTimestamp = timestamp;
            return;
        }
        if (RecognizedActivity.class == type) {
            recognizedActivityMaxSavedTimestamp = timestamp;
            return;
        }
        if (Trip.class == type) {
            tripMaxSavedTimestamp = timestamp;
            return;
        }
    }


    @Override
    public boolean equals(Object that) {
        // Accepts subclasses through instanceof. super.equals first requires equal timestamps, and
        // then all eighteen pair fields must match.
        if (that instanceof ClientSnapshot) {
            if (super.equals(that)) {
                ClientSnapshot client = (ClientSnapshot)that;
                if (batteryWatermark == client.batteryWatermark &&
                    batteryMaxSavedTimestamp == client.batteryMaxSavedTimestamp &&
                    driverWatermark == client.driverWatermark &&
                    driverMaxSavedTimestamp == client.driverMaxSavedTimestamp &&
                    eventWatermark == client.eventWatermark &&
                    eventMaxSavedTimestamp == client.eventMaxSavedTimestamp &&
                    geofenceWatermark == client.geofenceWatermark &&
                    geofenceMaxSavedTimestamp == client.geofenceMaxSavedTimestamp &&
                    gpsWatermark == client.gpsWatermark &&
                    gpsMaxSavedTimestamp == client.gpsMaxSavedTimestamp &&
                    motionWatermark == client.motionWatermark &&
                    motionMaxSavedTimestamp == client.motionMaxSavedTimestamp &&
                    accidentMotionWatermark == client.accidentMotionWatermark &&
                    accidentMotionMaxSavedTimestamp == client.accidentMotionMaxSavedTimestamp &&
                    recognizedActivityWatermark == client.recognizedActivityWatermark &&
                    recognizedActivityMaxSavedTimestamp ==
                        client.recognizedActivityMaxSavedTimestamp &&
                    tripWatermark == client.tripWatermark &&
                    tripMaxSavedTimestamp == client.tripMaxSavedTimestamp)
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The two accident-motion fields are left out of the XOR. Equal snapshots still hash
        // equally because equals compares a superset, but snapshots that differ only in those
        // fields share a hash.
        return super.hashCode() ^ ((Long)batteryMaxSavedTimestamp).hashCode() ^
            ((Long)batteryWatermark).hashCode() ^
            ((Long)driverMaxSavedTimestamp).hashCode() ^
            ((Long)driverWatermark).hashCode() ^
            ((Long)eventMaxSavedTimestamp).hashCode() ^
            ((Long)eventWatermark).hashCode() ^
            ((Long)geofenceMaxSavedTimestamp).hashCode() ^
            ((Long)geofenceWatermark).hashCode() ^
            ((Long)gpsMaxSavedTimestamp).hashCode() ^
            ((Long)gpsWatermark).hashCode() ^
            ((Long)motionMaxSavedTimestamp).hashCode() ^
            ((Long)motionWatermark).hashCode() ^
            ((Long)recognizedActivityMaxSavedTimestamp).hashCode() ^
            ((Long)recognizedActivityWatermark).hashCode() ^
            ((Long)tripMaxSavedTimestamp).hashCode() ^
            ((Long)tripWatermark).hashCode();
    }

    @Override
    public int uploadSizeBytes() {
        // Eighteen long fields plus the timestamp, 8 bytes each.
        return 8 * 19;
    }
}
