package com.gallevo.sdk.utilities;

import android.util.Base64;
import android.util.Log;

import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.thrift.SdkKey;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains logic to parse and prepare service configuration.
 */
public final class ServiceConfig {

  private JSONObject config;
  private JSONObject serviceSettings;
  private JSONArray enabledServices;

  /**
   * Throws ClassCastException if the value is not a JSONObject.
   */
  public ServiceConfig(IndexedValue indexedValue) {
    config = (JSONObject) indexedValue.value;
    try {
      if (config.has("enabled_services")) {
        enabledServices = config.getJSONArray("enabled_services");
      }
      if (config.has("service_settings")) {
        serviceSettings = config.getJSONObject("service_settings");
      }
    } catch (JSONException e) {
      // Invalid JSON is tolerated; the affected parts stay unset.
    }
  }

  /**
   * Returns the settings of a service from the configuration, or an empty
   * object if there are none.
   *
   * @param serviceName name of the service, whose settings are needed.
   */
  public JSONObject getServiceSettings(String serviceName) {
    if (serviceSettings == null) {
      return new JSONObject();
    }
    try {
      return serviceSettings.getJSONObject(serviceName);
    } catch (JSONException e) {
      return new JSONObject();
    }
  }

  /**
   * Returns true if a given service is enabled, else false.
   * @param serviceName name of the service, whose status needs to be checked.
   */
  public boolean isServiceEnabled(String serviceName) {
    // This is a substring test on the array's JSON text, so "gps" also matches an enabled service
    // named "gps2".
    return (enabledServices != null && enabledServices.toString().contains(serviceName));
  }

  public SdkKey parseSdkKey() {
    try {
      return decodeSdkKey(config.getString("sdk_key"));
    } catch (JSONException e) {
      return null;
    }
  }

  /**
   * Base64 text of a Thrift binary SdkKey. Returns null on bad base64 or a bad Thrift payload.
   */
  private static SdkKey decodeSdkKey(String sdkKeyString) {
    SdkKey sdkKey = null;
    try {
      TMemoryInputTransport transport = new TMemoryInputTransport(Base64.decode(sdkKeyString, 0));
      TProtocol protocol = new TBinaryProtocol(transport);
      sdkKey = new SdkKey();
      sdkKey.read(protocol);
      new StringBuilder("App key: ").append(sdkKey.applicationId);
    } catch (IllegalArgumentException exception) {
      sdkKey = null;
      new StringBuilder()
          .append(Gallevo.class.getName())
          .append(":")
          .append("Error decoding base64 string:")
          .append(exception.getMessage());
    } catch (TException exception) {
      sdkKey = null;
      Log.e("GallevoSDKLog",
          Gallevo.class.getName() + ":"
              + String.format("Error parsing application key string: %s", sdkKeyString));
    }
    return sdkKey;
  }
}
