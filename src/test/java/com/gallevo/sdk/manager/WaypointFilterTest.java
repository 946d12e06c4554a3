/*
 * Saves ten fixes, sends DriveEventReceiver a TripStart and then a TripEnd broadcast for a trip
 * covering them, and checks the waypoints that reach the listener's onDriveEnd. They should be the
 * first and last fix and, in between, an accurate fix each time about 500 m have passed since the
 * last kept one.
 */
package com.gallevo.sdk.manager;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.DriveStartInfo;
import com.gallevo.sdk.GallevoListener;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.database.DataPointDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class WaypointFilterTest {

  @Test
  public void keepsAnAccurateFixEvery500MetresAndBothEnds() {
    Context context = RuntimeEnvironment.getApplication();
    DataPointDatabaseHelper database =
        new DataPointDatabaseHelper(context, new ScheduledThreadPoolExecutor(1), "waypoints001");
    // Ten fixes about 200 m apart; the fourth is too inaccurate to be a waypoint.
    for (int i = 0; i < 10; i++) {
      GPS gps = new GPS();
      gps.timestamp = 1000 + i * 1000;
      gps.latitude = 37.0 + i * 0.0018;
      // 0.0018 degrees is about 200 m, so fix i lies about 200·i m from the first.
      gps.horizontalAccuracy = (i == 3) ? 600 : 10;
      database.saveGps(gps);
    }
    final List<DriveInfo> ends = new ArrayList<>();
    DriveEventReceiver receiver = new DriveEventReceiver(new GallevoListener() {
      @Override
      public void onDriveStart(DriveStartInfo startInfo) {
      }

      @Override
      public void onDriveEnd(DriveInfo driveInfo) {
        ends.add(driveInfo);
      }
    }, database);
    Trip trip = new Trip();
    trip.timestamp = 1000;
    // Ends at the last fix's timestamp, so all ten fixes fall inside the trip.
    trip.timestampEnd = 10000;
    receiver.onReceive(context, new Intent("kNotificationTripPoint").putExtra("TripStart", trip));
    receiver.onReceive(context, new Intent("kNotificationTripPoint").putExtra("TripEnd", trip));

    assertEquals(1, ends.size());
    // Fix 3 at 600 m is skipped for its 600 m accuracy, so fix 4 at 800 m comes next; then fix 7,
    // 600 m on, since fix 6 is only 400 m on; fix 9 ends the list.
    double[] expected = {37.0, 37.0 + 4 * 0.0018, 37.0 + 7 * 0.0018, 37.0 + 9 * 0.0018};
    assertEquals(expected.length, ends.get(0).waypoints.size());
    for (int i = 0; i < expected.length; i++) {
      assertEquals(expected[i], ends.get(0).waypoints.get(i).latitude, 1e-9);
    }
  }
}
