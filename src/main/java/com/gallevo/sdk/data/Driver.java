/*
 * Identifies an application, user and installation, with group, attributes and device info that
 * default to empty strings. Equality and hash cover all six strings plus the timestamp.
 */
package com.gallevo.sdk.data;

public class Driver extends DataPoint {

    public String applicationId;
    public String userId;
    public String installationId;
    public String groupId = "";
    public String attributes = "";
    public String deviceInfo = "";


    @Override
    public boolean equals(Object that) {
        if (that instanceof Driver) {
            if (super.equals(that)) {
                Driver driver = (Driver)that;
                // applicationId, installationId and userId have no default, so they must be set on
                // this instance before equals or hashCode, which call methods on them.
                if (applicationId.equals(driver.applicationId) &&
                    installationId.equals(driver.installationId) &&
                    userId.equals(driver.userId) &&
                    groupId.equals(driver.groupId) &&
                    attributes.equals(driver.attributes) &&
                    deviceInfo.equals(driver.deviceInfo)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ applicationId.hashCode() ^ userId.hashCode() ^
            installationId.hashCode() ^ groupId.hashCode() ^ attributes.hashCode() ^
            deviceInfo.hashCode();
    }

    @Override
    public int uploadSizeBytes() {
        // Grows with deviceInfo encoded in the platform default charset. For example, "abc" gives
        // 1208 + 3 = 1211.
        return 1208 + deviceInfo.getBytes().length;
    }
}
