package com.gallevo.sdk.constants;

/**
 * Fields in an interface are implicitly public, static and final, so any class implementing it can
 * use these names unqualified.
 */
public interface GlobalConstants {

    // Build Version
    static final String kBuildVersion = "android-1.0.2";

    /**
     * Renaming any of these strings changes their value as well as their name.
     */
    static final String kKeyNewPoint = "kKeyNewPoint";
    static final String kNotificationNewMotionPoint = "kNotificationNewMotionPoint";
    static final String kNotificationNewGPSPoint = "kNotificationNewGPSPoint";
    static final String kNotificationEvent = "kNotificationEvent";
    static final String kNotificationTripPoint = "kNotificationTripPoint";

    // Default strings to identify trip start/end events.
    static final String kTripStartPoint = "TripStart";
    static final String kTripEndPoint = "TripEnd";

    // Logging tags
    static final String LOG_TAG_USER = "GallevoSDKLog";
    static final String LOG_TAG_DEBUG = "GallevoSDKDebug";

    // Shared preference strings
    static final String SHARED_PREFERENCE_APPLICATION_KEY_STRING = "gallevo_application_key";
    /**
     * These preference keys name values already stored on devices, so renaming one makes the
     * stored value unreadable.
     */
    static final String SHARED_PREFERENCE_LATEST_USERID = "gallevo_latest_userid";
    static final String SHARED_PREFERENCE_LATEST_SESSION_ID = "gallevo_latest_session_id";

    //Shared preference string to store the last timestamp at which the application
    //fetched the settings file.
    static final String SHARED_PREFERENCE_APP_SETTINGS_UPDATED_TIMESTAMP = "gallevo_settings_update";

    static final String SHARED_PREFERENCE_GALLEVO_CONFIGURATION = "gallevo_configuration";

    // kDriverIdDigestLength: Number of bytes in the final digest.
    static final int kDriverIdDigestLength = 9;
    /**
     * Keep this tied to kDriverIdDigestLength: a 9-byte digest encoded as Base64 gives exactly 12
     * characters with no padding.
     */
    static final int kDriverIdLength = 12;

    static final String APPLICATION_SETTINGS_BUCKET = "application-settings.v1.sdk.telematics.example";
}
