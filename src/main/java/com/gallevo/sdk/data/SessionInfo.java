/*
 * Holds the signed-in session's identifiers, tokens, user details and service configuration in one
 * shared, mutable instance. Every field starts as null and is changed only through its plain
 * setter, which stores the value as given without validation.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.utilities.ServiceConfig;

public final class SessionInfo {

  /**
   * Created eagerly when the class is first initialized, so every caller that goes through
   * SessionInfo.instance reads and writes the same field values.
   */
  public final static SessionInfo instance = new SessionInfo();

  private String accountId;

  private String authToken;

  private String refreshToken;

  private String userEmail;

  private String userName;

  private String deviceId;

  /**
   * The one non-String value; the getter returns the same object reference that was passed to
   * setSettings.
   */
  private ServiceConfig settings;

  private String userId;

  private String applicationKey;

  private String trackingId;

  public final String getAccountId() {
    return accountId;
  }

  public final void setAccountId(String accountId) {
    this.accountId = accountId;
  }

  public final String getAuthToken() {
    return authToken;
  }

  public final void setAuthToken(String authToken) {
    this.authToken = authToken;
  }

  public final String getRefreshToken() {
    return refreshToken;
  }

  public final void setRefreshToken(String refreshToken) {
    this.refreshToken = refreshToken;
  }

  public final String getUserEmail() {
    return userEmail;
  }

  public final void setUserEmail(String userEmail) {
    this.userEmail = userEmail;
  }

  public final String getUserName() {
    return userName;
  }

  public final void setUserName(String userName) {
    this.userName = userName;
  }

  public final String getDeviceId() {
    return deviceId;
  }

  public final void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public final ServiceConfig getSettings() {
    return settings;
  }

  public final void setSettings(ServiceConfig settings) {
    this.settings = settings;
  }

  public final String getUserId() {
    return userId;
  }

  public final void setUserId(String userId) {
    this.userId = userId;
  }

  public final String getApplicationKey() {
    return applicationKey;
  }

  public final void setApplicationKey(String applicationKey) {
    this.applicationKey = applicationKey;
  }

  public final String getTrackingId() {
    return trackingId;
  }

  public final void setTrackingId(String trackingId) {
    this.trackingId = trackingId;
  }
}
