/*
 * Checks what DataPointDatabaseHelper does with a partial trip left in its database when it is
 * opened again, how its purge treats old rows, that saving and flushing after a close do not
 * throw, and how Trip equality treats trackingId. Every helper gets a RecordingExecutor, so
 * nothing it schedules runs by itself. A test writes through one helper, flushes and closes it,
 * then opens a second on the same name and runs the captured tasks by index. Index 0 is run as the
 * start-up recovery and index 1 as the purge, so the tests depend on the order in which the
 * helper's constructor schedules them.
 */
package com.gallevo.sdk.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gallevo.sdk.data.Battery;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.Trip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
  /**
   * One hour before the class loads, so fixes placed up to 100 s after it still lie in the past.
   */
  private static final long START = System.currentTimeMillis() - 3600000L;
  private final Context context = RuntimeEnvironment.getApplication();

  /** Keeps what is scheduled on it, unrun, so that the test runs each task itself. */
  public static final class RecordingExecutor extends ScheduledThreadPoolExecutor {
    /**
     * Filled in scheduling order; the tests read it by index once the constructor has returned.
     */
    public final List<Runnable> tasks = new ArrayList<>();

    public RecordingExecutor() {
      super(1);
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
      tasks.add(command);
      // The task still goes to the pool, but a day out, so it cannot run during a test, and the
      // caller still gets a real future.
      return super.schedule(command, 1, TimeUnit.DAYS);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay,
        long delay, TimeUnit unit) {
      tasks.add(command);
      return super.scheduleWithFixedDelay(command, 1, 1, TimeUnit.DAYS);
    }
  }

  private static GPS gps(long offset, double latitude, double speed) {
    GPS gps = new GPS();
    gps.timestamp = START + offset;
    gps.latitude = latitude;
    gps.rawSpeed = speed;
    return gps;
  }

  /**
   * A database left with a partial trip that started at START and the given fixes, opened again
   * as at start-up, with the start-up recovery run.
   */
  private DataPointDatabaseHelper recover(String name, String trackingId, GPS... fixes) {
    DataPointDatabaseHelper left = new DataPointDatabaseHelper(context, new RecordingExecutor(),
        name);
    Trip trip = new Trip();
    trip.timestamp = START;
    trip.trackingId = trackingId;
    // The partial trip is saved before any fix; its trackingId picks the case below, "t1" being a
    // manual drive and an empty id an automatic one.
    left.savePartialTrip(new PartialTrip(trip));
    for (GPS fix : fixes) {
      left.saveGps(fix);
    }
    // Flushes with true before closing so the reopened helper reads the partial trip and its fixes
    // back.
    left.flushIfNeeded(true);
    left.closeDatabase();
    RecordingExecutor executor = new RecordingExecutor();
    DataPointDatabaseHelper reopened = new DataPointDatabaseHelper(context, executor, name);
    // Running the reopened helper's first task is what turns the partial trip into a trip or drops
    // it.
    executor.tasks.get(0).run();
    assertTrue(reopened.queryPoints(PartialTrip.class, 0, 0, -1).isEmpty());
    return reopened;
  }

  @Test
  public void startUpTurnsTheLastPartialTripIntoATrip() {
    // A manual drive ends at its last fix, whatever its speed.
    List<Trip> trips = recover("recovery0001", "t1",
        gps(1000, 37.0, 10), gps(60000, 37.001, 0)).queryPoints(Trip.class, 0, 0, -1);
    assertEquals(1, trips.size());
    // The end is the last fix even though its speed is 0.
    assertEquals(START + 60000, trips.get(0).timestampEnd);
    // 0.001 degrees of latitude is about 111.2 m, a degree being about 111.19 km.
    assertEquals(111.2, trips.get(0).distance, 0.1);
    // 60 s counts from the trip's START, not from the first fix at START + 1 s, which would give
    // 59 s.
    assertEquals(60.0, trips.get(0).driveTime, 1e-9);

    // An automatic drive ends at its last moving fix.
    trips = recover("recovery0002", "",
        gps(1000, 37.0, 10), gps(40000, 37.002, 10), gps(100000, 37.002, 0))
        .queryPoints(Trip.class, 0, 0, -1);
    assertEquals(1, trips.size());
    // The still fix at START + 100000 is left out, so the end is the last fix with speed 10.
    assertEquals(START + 40000, trips.get(0).timestampEnd);

    // ... and is dropped under 30 s or 100 m.
    assertTrue(recover("recovery0003", "", gps(1000, 37.0, 10), gps(10000, 37.002, 10))
        .queryPoints(Trip.class, 0, 0, -1).isEmpty());
    // These fixes span 59 s but only 0.0005 degrees, about 56 m, so distance drops the drive;
    // above, 0.002 degrees is about 222 m but the drive lasts at most 10 s.
    assertTrue(recover("recovery0004", "", gps(1000, 37.0, 10), gps(60000, 37.0005, 10))
        .queryPoints(Trip.class, 0, 0, -1).isEmpty());
  }

  @Test
  public void aTripSavedAfterThePartialOneIsKeptAsItIs() {
    DataPointDatabaseHelper left =
        new DataPointDatabaseHelper(context, new RecordingExecutor(), "recovery0005");
    Trip partial = new Trip();
    partial.timestamp = START;
    left.savePartialTrip(new PartialTrip(partial));
    Trip trip = new Trip();
    trip.timestamp = START + 1;
    left.saveTrip(trip);
    left.saveGps(gps(60000, 37.0, 10));
    left.flushIfNeeded(true);
    left.closeDatabase();
    RecordingExecutor executor = new RecordingExecutor();
    DataPointDatabaseHelper reopened =
        new DataPointDatabaseHelper(context, executor, "recovery0005");
    executor.tasks.get(0).run();
    // One trip remains, the saved one; recovery removes the partial trip without adding a second.
    assertEquals(1, reopened.queryPoints(Trip.class, 0, 0, -1).size());
    assertTrue(reopened.queryPoints(PartialTrip.class, 0, 0, -1).isEmpty());
  }

  @Test
  public void purgeDeletesOnlyUploadedRowsPastTheStorageWindow() {
    long now = System.currentTimeMillis();
    long day = 24 * 3600 * 1000L;
    RecordingExecutor executor = new RecordingExecutor();
    DataPointDatabaseHelper database =
        new DataPointDatabaseHelper(context, executor, "purge0000001");
    // Ten days, three days and half a day old; the newest snapshot below marks GPS as uploaded up
    // to one day ago, so only the first two are older than that mark.
    for (long age : new long[] {10 * day, 3 * day, day / 2}) {
      GPS gps = new GPS();
      gps.timestamp = now - age;
      database.saveGps(gps);
    }
    Battery battery = new Battery();
    battery.timestamp = now - 10 * day;
    database.saveBattery(battery);
    ClientSnapshot older = new ClientSnapshot();
    older.timestamp = now - 2 * day;
    database.saveClientSnapshot(older);
    ClientSnapshot newest = new ClientSnapshot();
    newest.timestamp = now - 3600000L;
    newest.gpsWatermark = now - day;
    database.saveClientSnapshot(newest);
    database.flushIfNeeded(true);

    // Only the second task, run as the purge; recovery at index 0 never runs here.
    executor.tasks.get(1).run();
    List<GPS> kept = database.queryPoints(GPS.class, 0, 0, -1);
    assertEquals(2, kept.size());
    // The ten-day fix is gone while the three-day one, though older than the mark, stays, so the
    // kept window lies between three and ten days.
    assertEquals(now - 3 * day, kept.get(0).timestamp);
    // The ten-day battery row stays where the ten-day fix went; the snapshot sets only a GPS
    // watermark.
    assertEquals(1, database.queryPoints(Battery.class, 0, 0, -1).size());
    List<ClientSnapshot> snapshots = database.queryPoints(ClientSnapshot.class, 0, 0, -1);
    assertEquals(1, snapshots.size());
    // The two-day snapshot is deleted though younger than the kept three-day fix; only the newest
    // is left.
    assertEquals(newest.timestamp, snapshots.get(0).timestamp);
  }

  @Test
  public void aFlushAfterCloseDropsThePointsWithoutThrowing() {
    CentralDataStore store = new CentralDataStore(context, "closed000001");
    store.close();
    // The test passes by finishing: neither the store nor the helper below may throw here.
    store.saveEventPoint(new Event());
    store.flushDataPointsMaybe(true);

    DataPointDatabaseHelper database =
        new DataPointDatabaseHelper(context, new RecordingExecutor(), "closed000002");
    database.closeDatabase();
    database.saveEvent(new Event());
    database.flushIfNeeded(true);
  }

  @Test
  public void tripsDifferingInTrackingIdAreDifferentKeys() {
    Trip unset = new Trip();
    assertEquals(unset, new Trip());
    // Two fresh trips are equal and hash alike, so unset fields compare equal.
    assertEquals(unset.hashCode(), new Trip().hashCode());
    Trip first = new Trip(unset);
    first.trackingId = "t1";
    Trip second = new Trip(unset);
    second.trackingId = "t2";
    assertNotEquals(first, second);
    // A set trackingId against an unset one also makes trips unequal.
    assertFalse(first.equals(unset));
  }
}
