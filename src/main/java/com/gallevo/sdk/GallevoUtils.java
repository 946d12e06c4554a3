/*
 * Provides static helpers that share no state: great-circle distance between two coordinates, a
 * blocking HTTP GET, an SDK key check, reflective lookup of persisted DataPoint fields, adding a
 * SQLite column only when it is missing, and battery readings from broadcast intents. On the
 * network path, authenticateSdk builds a URL and calls httpGet. httpGet returns an IndexedValue
 * whose index is the HTTP status, or 0 when the request threw, and whose value is the body string,
 * or null when the status is not 200. authenticateSdk then replaces a 200 body with a parsed
 * JSONObject, or with null if parsing fails.
 */
package com.gallevo.sdk;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.util.Log;

import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.utilities.IndexedValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public final class GallevoUtils {

  /**
   * Returns metres because R is in metres. The formula works on the differences of latitude and
   * longitude in radians and scales the longitude term by the cosines of both latitudes. For
   * example, two points one degree of latitude apart on the same meridian give dLat ≈ 0.01745 rad,
   * c ≈ 0.01745 and a distance of about 111,195 m.
   */
  public static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
    // Haversine Formula
    int R = 6371000; // radius in m
    double dLat = Math.toRadians(lat2 - lat1);
    double dLon = Math.toRadians(lon2 - lon1);
    double a = Math.sin(dLat / 2) *
        Math.sin(dLat / 2) +
        Math.sin(dLon / 2) *
            Math.sin(dLon / 2) *
            Math.cos(Math.toRadians(lat1)) *
            Math.cos(Math.toRadians(lat2));
    // atan2 of √a and √(1−a) gives the central angle in radians, and it stays defined when a is
    // close to 0 or 1.
    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    return R * c;
  }

  /**
   * Each call builds its own client with 20-second connect and read timeouts, so one call can
   * block for up to about 40 seconds.
   */
  private static IndexedValue httpGet(String url) {

    HttpParams httpParameters = new BasicHttpParams();
    // Set the timeout in milliseconds until a connection is established.
    int timeoutConnection = 20000;
    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    // Set the default socket timeout (SO_TIMEOUT)
    // in milliseconds which is the timeout for waiting for data.
    int timeoutSocket = 20000;
    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
    HttpClient client = new DefaultHttpClient(httpParameters);

    HttpGet httpGet = new HttpGet(url);
    try {
        HttpResponse httpResponse = client.execute(httpGet);
      StatusLine statusLine = httpResponse.getStatusLine();
      if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        httpResponse.getEntity().writeTo(byteArrayOutputStream);
        byteArrayOutputStream.close();
        return new IndexedValue(statusLine.getStatusCode(), byteArrayOutputStream.toString());
      } else {
        new StringBuilder()
            .append("Failed with status code ")
            .append(statusLine.getStatusCode())
            .toString();
        // A non-200 response is not read, but its content stream is closed before the status is
        // returned with a null body.
        httpResponse.getEntity().getContent().close();
        return new IndexedValue(statusLine.getStatusCode(), null);
      }
    } catch (ClientProtocolException e) {
      Log.e("GallevoSDKLog", e.toString());
    } catch (IOException e) {
      e.toString();
    }
    // Only reached after a protocol or I/O exception, so a status of 0 means no response was
    // obtained.
    return new IndexedValue(0, null);
  }

  // get all the persistent fields from the given DataPoint (walking up the super classes)
  // skip transient fields
  // start from the first child that we see in the class hierarchy upto the DataPoint class
  public static Field[] getPersistentFields(Class<? extends DataPoint> classObject) {
    // Collects fields in subclass-first order: the given class's non-transient declared fields,
    // then each superclass's, ending with DataPoint's own. Static fields are not filtered out,
    // only transient ones.
    ArrayList<Field> fieldList = new ArrayList<>();
    try {
      Class <?> c = classObject;
      while (c != null) {
        Field[] fields = c.getDeclaredFields();
        ArrayList<Field> nonTransientFields = new ArrayList<>();
        for (int i = 0; i < fields.length; i++) {
          Field field = fields[i];
          if (!Modifier.isTransient(field.getModifiers())) {
            nonTransientFields.add(field);
          }
        }
        fieldList.addAll(nonTransientFields);
        // Compares class names rather than Class objects. DataPoint's fields are added before the
        // loop stops, so they are included.
        if (c.getName().equals(DataPoint.class.getName())) {
          break;
        }
        c = c.getSuperclass();
      }
    } catch (java.lang.SecurityException e) {
      // Any SecurityException from reflection discards the partial list, and callers get null
      // rather than an empty array.
      return null;
    }
    return fieldList.toArray(new Field[fieldList.size()]);
  }


  public static IndexedValue authenticateSdk(String apikey) {

    String url = new StringBuilder()
        .append("https://api.drive-sdk.example/sdk/v4/authenticate_sdk?apikey=")
        .append(apikey).toString();

    IndexedValue responseBody = GallevoUtils.httpGet(url);
    // Parsing is only tried on a 200 response with a body. Other statuses pass through with a null
    // value, so callers must check the index first.
    if (responseBody.index == HttpStatus.SC_OK && responseBody.value != null) {
      try {
        JSONObject json = new JSONObject((String) responseBody.value);
        responseBody.value = json;
      } catch (JSONException e) {
        e.printStackTrace();
        responseBody.value = null;
      }
    }
    return responseBody;
  }

  public static void addColumnIfNotExists(SQLiteDatabase db, String table, String column, String type) {
    if (!db.isOpen()) {
      return;
    }
    Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
    boolean found = false;
    try {
      for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
        String name = cursor.getString(1);
        if (column.equals(name)) {
          found = true;
          break;
        }
      }
    }  finally {
      cursor.close();
    }
    if (found) {
      return;
    }
    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s %s;", table, column, type));
  }

  // battery
  public static int getBatteryPercent(Intent intent) {
    // A missing scale defaults to 0 and a missing level to −1, and either case returns −1 instead
    // of dividing by zero. For example, level 37 with scale 50 gives 74, and level 1 with scale 3
    // gives 33.33, which rounds to 33.
    int scale =  intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    if (0 == scale || -1 == level) {
      return -1;
    }
    return Math.round(level * 100.0f / scale);
  }

  public static boolean isPowerConnected(Intent intent) {
    // A battery-changed intent counts as connected only for AC or USB power; any other plugged
    // value returns false. A power-connected intent is always true, and every other action is
    // false.
    if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
      int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
      if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
        return true;
      }
      else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
        return true;
      }
      return false;
    } else if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
      return true;
    }
    return false;
  }
}
