/*
 * Detects over-speeding on a trip by smoothing each GPS speed with a moving average and comparing
 * it to a speed limit that a background poller fetches for the latest position. processGPSData
 * stores each point for the poller and opens an event when the smoothed speed rises above the
 * limit plus a start buffer. It closes the event when the speed falls below the limit plus an end
 * buffer or the limit is no longer positive. The poller runs on its own thread, so lastKnownPoint
 * and currentSpeedLimit are volatile; processTripEnd closes any open event and shuts the poller
 * down.
 */
package com.gallevo.sdk.eventdetection;

import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.gallevo.sdk.data.ApplicationSettings;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.database.CentralDataStore;
import com.gallevo.sdk.eventdetection.filter.MovingAverageFilter;
import com.gallevo.sdk.thrift.ZDREventType;
import com.gallevo.sdk.utilities.HTTPHelperFunctions;
import com.gallevo.sdk.utilities.HttpResponse;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedingDetector extends EventDetector {

  private static final ZDREventType EVENT_TYPE = ZDREventType.OverSpeeding;
  /**
   * Single-thread executor that runs SpeedLimitPoller every refresh interval from settings, first
   * after 5 seconds; it is shut down only in processTripEnd.
   */
  private ScheduledThreadPoolExecutor executor;
  private MovingAverageFilter filter;
  /**
   * Written by processGPSData and read on the poller thread; while it is null the poller makes no
   * request.
   */
  private volatile GPS lastKnownPoint = null;

  // Last known speed limit in meters per second;
  private volatile double currentSpeedLimit = 0.0;
  /**
   * -1 means no speeding event is open; otherwise it holds the timestamp of the GPS point that
   * opened the event.
   */
  private long eventStartTime = -1;

  private class SpeedLimitPoller implements Runnable {

    private static final String baseURL =
        "https://speedingserver.example/";
    private static final String kKeySpeedLimit = "speedLimit";

    @Override
    public void run() {
      if (null == lastKnownPoint) {
        return;
      }

      String queryString = baseURL +
          "?lat=" + lastKnownPoint.latitude +
          "&lon=" + lastKnownPoint.longitude;
      HttpResponse response = HTTPHelperFunctions.httpGetRequest(queryString);
      // Any non-OK or empty response leaves currentSpeedLimit as it was, so the last fetched limit
      // stays in force.
      if (response.statusCode == HttpURLConnection.HTTP_OK && response.responseObject != null) {
        // The response object is meant to be here. Getting a JSONObject from it.
        String jsonString = (String) response.responseObject;
        try {
          JSONObject jsonObj = new JSONObject(jsonString);
          // A missing or non-numeric speedLimit throws JSONException, which is logged below and
          // keeps the old limit. A limit of 0 or less is also ignored; 30 mph becomes 30 × 0.44704
          // = 13.4112 m/s.
          int speedLimit = jsonObj.getInt(kKeySpeedLimit);
          // Convert miles per hour to meters per second.
          currentSpeedLimit = speedLimit > 0 ? speedLimit * 0.44704 : currentSpeedLimit;
        } catch (JSONException e) {
          Log.d("GallevoSDKDebug", "Could not load json string : " + jsonString);
        }
      }
    }
  }

  public SpeedingDetector(CentralDataStore dataStore, LocalBroadcastManager broadcaster) {
    super(dataStore, broadcaster);

    executor = new ScheduledThreadPoolExecutor(1);
    // Filter window size comes from settings; until the window fills, the average covers fewer
    // points.
    filter = new MovingAverageFilter(
        ApplicationSettings.sharedInstance.getSpeedingMovingAverageWindowSize());

    // The first speed limit update is triggered after 5 seconds.
    executor.scheduleAtFixedRate(new SpeedLimitPoller(), 5,
        ApplicationSettings.sharedInstance.getSpeedingLimitRefreshRateSeconds(), TimeUnit.SECONDS);
  }

  /**
   * Motion data plays no part in speeding detection.
   */
  @Override
  protected void processMotionData(Motion point) {}

  @Override
  protected synchronized void processGPSData(GPS point) {
    lastKnownPoint = point;
    long currentTimeInMillis = new Date().getTime();

    double filteredSpeed = 0.0;

    // Speeds of 0 or less skip the filter entirely, so they neither pull the average down nor open
    // or close an event.
    if (point.rawSpeed > 0.0) {
      filteredSpeed = filter.getNextFilteredValue(point.rawSpeed);

      // Separate start and end buffers give hysteresis. With a limit of 13.4112 m/s, a start
      // buffer of 2 and an end buffer of 1, an event opens above 15.4112 and closes below 14.4112,
      // so small swings near the limit do not toggle events.
      if (eventStartTime == -1 && // Speeding event not ongoing already.
          currentSpeedLimit > 0.0 && // Speed limit has been fetched from server.
          filteredSpeed > currentSpeedLimit +
          ApplicationSettings.sharedInstance.getSpeedingBufferValueEventStartMPS()) {
        // Start of a speeding event.

        eventStartTime = point.timestamp;
        // eventStartTime must be set first, because raiseStartOfSpeeding reports it as the event
        // start.
        raiseStartOfSpeeding(filteredSpeed);

      } else if (eventStartTime != -1 && // Speeding event in progress.
          // The speed limit check has to be repeated because the speed limit might have
          // changed over time.
          ( currentSpeedLimit <= 0.0 ||
            filteredSpeed < currentSpeedLimit +
                ApplicationSettings.sharedInstance.getSpeedingBufferValueEventEndMPS() )) {

        // End of a speeding event.

        eventStartTime = -1;
        raiseEndOfSpeeding(point.timestamp, filteredSpeed);
      }
    }
  }

  @Override
  protected void processTripEnd() {

    // No GPS point is at hand here, so the end is stamped with the current wall-clock time and a
    // speed of 0.
    if (eventStartTime != -1) {
      raiseEndOfSpeeding(new Date().getTime(), 0.0);
    }

    // Stops future polls; nothing in this class schedules the poller again.
    executor.shutdown();
  }

  private void raiseStartOfSpeeding(double filteredSpeed) {
    Log.d("GallevoSDKDebug",
        "Speeding event started with filtered speed " + filteredSpeed + "and " +
            "speed limit " + currentSpeedLimit);
    super.processNewEvent(EVENT_TYPE, eventStartTime, "Speeding event detected", "", true);
  }

  private void raiseEndOfSpeeding(long timestampEnd, double filteredSpeed) {
    Log.d("GallevoSDKDebug",
        "Speeding event ends with filtered speed " + filteredSpeed + "and " +
            "speed limit " + currentSpeedLimit);
    super.processEventEnd(null, timestampEnd);
  }
};
