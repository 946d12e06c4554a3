package com.gallevo.sdk;

/**
 * Interface for listening to Gallevo SDK callbacks.
 */
public interface GallevoListener {

    /**
     * Notifies listeners about the start of a drive.
     *
     * @param startInfo Information about the drive start
     *                  that has just been detected.
     */
    void onDriveStart(DriveStartInfo startInfo);

    /**
     * Notifies listeners about the end of a drive.
     *
     * @param driveInfo Information about the drive end
     *                  that has just been detected.
     */
    void onDriveEnd(DriveInfo driveInfo);
}
