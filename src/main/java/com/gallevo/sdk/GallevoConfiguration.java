package com.gallevo.sdk;

/**
 *
 * Configuration for initializing Gallevo SDK.
 */
public class GallevoConfiguration {

    private String applicationKey;
    private String driverId;
    private GallevoDriveDetectionMode driveDetectionMode;
    private GallevoOperationMode operationMode;
    /**
     * Starts with an empty attribute set so that getDriverAttributes never returns null unless a
     * caller passes null to the setter.
     */
    private GallevoDriverAttributes driverAttributes = new GallevoDriverAttributes();
    private GallevoAccidentDetectionMode accidentDetectionMode;

    /**
     * Constructs configuration for Gallevo SDK.
     * @param applicationKey Application key for authentication
     * @param driverId Unique driver Id for an individual driver
     */
    public GallevoConfiguration(String applicationKey, String driverId) {
        // Defaults to automatic drive detection, and through the next constructor to accident
        // detection being disabled.
        this(applicationKey, driverId, GallevoDriveDetectionMode.AUTO_ON);
    }

    /**
     * Constructs configuration for Gallevo SDK.
     * @param applicationKey Application key for authentication
     * @param driverId Unique driver Id for an individual driver
     * @param driveDetectionMode One of the enums in GallevoDriveDetectionMode (such as AUTO_ON and AUTO_OFF) to setup automatic
     *                           drive detection behavior
     */
    public GallevoConfiguration(String applicationKey, String driverId, GallevoDriveDetectionMode driveDetectionMode) {
        // Accident detection is left disabled here because the constructor that accepts it is
        // private.
        this(applicationKey, driverId, driveDetectionMode, GallevoAccidentDetectionMode.DISABLED);
    }
    /**
     * Constructs configuration for Gallevo SDK.
     * @param applicationKey Application key for authentication
     * @param driverId Unique driver Id for an individual driver
     * @param driveDetectionMode One of the enums in GallevoDriveDetectionMode (such as AUTO_ON and AUTO_OFF) to setup automatic
     *                           drive detection behavior
     * @param accidentDetectionMode One of the enums in GallevoAccidentDetectionMode (such as ENABLED and DISABLED) to set up
     *                              accident detection behavior
     */
    private GallevoConfiguration(String applicationKey, String driverId, GallevoDriveDetectionMode driveDetectionMode, GallevoAccidentDetectionMode accidentDetectionMode) {
        // The key and driver id are stored without any null or format check.
        this.applicationKey = applicationKey;
        this.driverId = driverId;
        this.driveDetectionMode = driveDetectionMode;
        // The operation mode is fixed to DRIVER_ANALYTICS whichever constructor is used, and no
        // setter changes it.
        this.operationMode = GallevoOperationMode.DRIVER_ANALYTICS;
        this.accidentDetectionMode = accidentDetectionMode;
    }

    /**
     * Gets the application key.
     * @return Application key
     */
    public String getApplicationKey() {
        return applicationKey;
    }

    /**
     * Gets the driver Id
     * @return Driver Id
     */
    public String getDriverId() {
        return driverId;
    }

    /**
     * Gets the operation mode. The configuration always uses DRIVER_ANALYTICS.
     *
     * @return operationMode
     */
    final GallevoOperationMode getOperationMode() {
        return operationMode;
    }

    public GallevoDriverAttributes getDriverAttributes() {
        return driverAttributes;
    }

    /**
     * Set details about a driver
     * e.g. first name, last name, email address, date of driver start
     *
     * @param driverAttributes the attributes of the driver
     */
    public void setDriverAttributes(GallevoDriverAttributes driverAttributes) {
        // Replaces the whole attribute object instead of merging into it, and a null argument is
        // stored as is.
        this.driverAttributes = driverAttributes;
    }

    /**
     * Gets the drive detection mode
     */
    public GallevoDriveDetectionMode getGallevoDriveDetectionMode() {
        return this.driveDetectionMode;
    }

    /**
     * Gets the accident detection mode
     */
    final GallevoAccidentDetectionMode getAccidentDetectionMode() {
        return accidentDetectionMode;
    }
}
