/*
 * Stores a driver's data points in a per-driver SQLite database, buffering saves in memory and
 * writing them in batches, and uploads them through SqsUploader on a schedule. Saves go into a
 * shared in-memory list; once it holds more than 1000 points, or when a flush is forced, the list
 * is swapped out and its points are inserted in one transaction through insert statements compiled
 * when the database opens. Each read forces a flush first, then maps rows back to objects by field
 * name through reflection, so columns and fields share names. A ClientSnapshot row keeps per-type
 * upload watermarks: the upload task sends points newer than each watermark and advances it, and a
 * daily cleanup deletes rows that are both uploaded and past the retention window. The full
 * constructor opens the database before scheduling these tasks, because the statements are built
 * in onOpen.
 */
package com.gallevo.sdk.database;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.gallevo.sdk.constants.GlobalConstants;
import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.ApplicationSettings;
import com.gallevo.sdk.data.Battery;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Geofence;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.uploader.SqsUploader;
import com.gallevo.sdk.utilities.FileLog;
import com.gallevo.sdk.utilities.ReflectionUtility;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Gallevo Data Store for handling the sqlite database on the SDK's side.
 */

public class CentralDataStore extends SQLiteOpenHelper {
    /**
     * Orders fields by name, so for any class the insert statement's column list and the bind
     * order in flushDataPoints come out the same.
     */
    private static Comparator<Field> compareMemberByName = new CompareMemberByName();

    /**
     * Returns the database stored by onOpen; null until the database has been opened.
     */
    SQLiteDatabase getDB() {
        return writeDb;
    }

    /**
     * Set in onOpen and used for every insert and delete; reads go through getReadableDatabase
     * instead.
     */
    private SQLiteDatabase writeDb;

    private Context context;
    /**
     * Both executorService and uploader stay null with the two-argument constructor, which
     * schedules no tasks; saveTripPoint checks for null before scheduling.
     */
    private ScheduledExecutorService executorService;

    private SqsUploader uploader;
    private String driverId;

    /**
     * Handles for the scheduled tasks, kept so cancelBackgroundTasks can cancel them; null once
     * cancelled or when never scheduled.
     */
    private ScheduledFuture<?> partialTripFixerHandle;
    private ScheduledFuture<?> uploaderHandle;
    private ScheduledFuture<?> localDatabaseCleanerHandle;
    /**
     * Serializes uploads from the periodic task and from the ones saveTripPoint schedules, apart
     * from the instance lock used by saves and flushes.
     */
    private final Object uploadLock = new Object();

    /**
     * Pending points not yet written; switchBuffer swaps it for a fresh list, so a flush writes
     * the old list while new saves go to the new one.
     */
    private List<DataPoint> dataObjectCacheBuffer = Collections.synchronizedList(new
            ArrayList<DataPoint>());

    /**
     * One insert statement per data point class, built once in
     * buildPreparedStatementsForDataPoints; flushDataPoints looks up a point's statement by its
     * exact runtime class.
     */
    private Map<Class<? extends DataPoint>, SQLiteStatement> dataObjectPreparedStatementsMap = null;
    /**
     * A table is created and an insert prepared for each class here; only these classes can be
     * flushed.
     */
    private static ArrayList<Class<? extends DataPoint>> clientDataPointClassList = new
            ArrayList<>();

    // Data point types that get uploaded to the server
    private static ArrayList<Class<? extends DataPoint>> serverDataPointClassList;

    /**
     * Counts failures across a whole upload run, not per type: the count is never reset between
     * types.
     */
    private static final int MAX_NUMBER_OF_UPLOAD_ATTEMPTS = 3;
    /**
     * A flush is triggered when the buffer grows past this, that is, on the 1001st pending point.
     */
    private static final int MAX_DATA_POINTS_IN_CACHE = 1000;
    private static final String DATABASE_NAME_PREFIX = "com.gallevo.sdk.db.";
    /**
     * Raising this makes onUpgrade drop and recreate every table, losing stored points.
     */
    private static final int DATABASE_VERSION = 9;

    static {
        // PartialTrip and ClientSnapshot are stored locally but left out of the server list, so
        // startDataUpload never sends them as point batches; the snapshot is sent on its own at
        // the end of each run.
        clientDataPointClassList.add(Battery.class);
        clientDataPointClassList.add(ClientSnapshot.class);
        clientDataPointClassList.add(Driver.class);
        clientDataPointClassList.add(Event.class);
        clientDataPointClassList.add(Geofence.class);
        clientDataPointClassList.add(GPS.class);
        clientDataPointClassList.add(Motion.class);
        clientDataPointClassList.add(AccidentMotion.class);
        clientDataPointClassList.add(Trip.class);
        clientDataPointClassList.add(PartialTrip.class);
        clientDataPointClassList.add(RecognizedActivity.class);

        serverDataPointClassList = new ArrayList<Class<? extends DataPoint>>();
        serverDataPointClassList.add(Battery.class);
        serverDataPointClassList.add(Driver.class);
        serverDataPointClassList.add(Event.class);
        serverDataPointClassList.add(Geofence.class);
        serverDataPointClassList.add(GPS.class);
        serverDataPointClassList.add(Motion.class);
        serverDataPointClassList.add(AccidentMotion.class);
        serverDataPointClassList.add(Trip.class);
        serverDataPointClassList.add(RecognizedActivity.class);
    }

    /**
     * Example: driver id abc gives the database name com.gallevo.sdk.db.abc.
     */
    static String getDatabaseNameFromDriverId(String driverId) {
        return DATABASE_NAME_PREFIX + driverId;
    }

    /**
     * Inverse of getDatabaseNameFromDriverId; returns an empty string when the name lacks the
     * prefix or the rest is not exactly kDriverIdLength characters long.
     */
    public static String getDriverIdFromDatabaseName(String databaseName) {
        String driverId = "";
        if (databaseName.startsWith(DATABASE_NAME_PREFIX)) {
            driverId = databaseName.substring(DATABASE_NAME_PREFIX.length());
            if (GlobalConstants.kDriverIdLength != driverId.length()) {
                driverId = "";
            }
        }
        return driverId;
    }

    public CentralDataStore(Context context, SqsUploader uploader,
            ScheduledExecutorService executorService, String driverId) {
        super(context, getDatabaseNameFromDriverId(driverId), null, DATABASE_VERSION);
        this.context = context;
        this.driverId = driverId;
        this.uploader = uploader;
        this.executorService = executorService;
        // PartialTripFixer, scheduled below, writes the trips it recovers to the file log.
        FileLog.init(context);
        // Runs onCreate or onUpgrade as needed, then onOpen, which sets writeDb and compiles the
        // insert statements; both must exist before any scheduled task or save runs.
        getWritableDatabase();

        long timestamp = (new Date()).getTime();
        this.partialTripFixerHandle = executorService.schedule(new PartialTripFixer(this, timestamp), 5,
                TimeUnit.SECONDS);
        // The interval is read once here, so a later change to the setting does not affect this
        // instance. With a fixed delay, each run starts that many seconds after the previous one
        // ends.
        this.uploaderHandle = executorService.scheduleWithFixedDelay(new UploaderTask(), 60,
                ApplicationSettings.sharedInstance.getUploadIntervalSeconds(), TimeUnit.SECONDS);

        // 1 day
        long cleanupFrequencyMinutes = 24 * 60L;
        // The first cleanup runs one minute after construction, then once a day measured from the
        // end of each run.
        this.localDatabaseCleanerHandle = executorService.scheduleWithFixedDelay(new
                LocalDatabaseCleanupTask(), 1, cleanupFrequencyMinutes, TimeUnit.MINUTES);
    }

    /**
     * Read-side constructor with no uploader, executor or tasks. getReadableDatabase still runs
     * onOpen, so writeDb is set and the insert statements are compiled.
     */
    public CentralDataStore(Context context, String driverId) {
        super(context, getDatabaseNameFromDriverId(driverId), null, DATABASE_VERSION);
        this.context = context;
        this.driverId = driverId;
        getReadableDatabase();

    }

    /**
     * cancel(false) lets a run already in progress finish and drops only future runs. Nulling each
     * handle makes a second call do nothing. One-shot uploads scheduled by saveTripPoint are not
     * held here.
     */
    public void cancelBackgroundTasks() {
        if (null != this.uploaderHandle) {
            this.uploaderHandle.cancel(false);
            this.uploaderHandle = null;
        }
        if (null != this.partialTripFixerHandle) {
            this.partialTripFixerHandle.cancel(false);
            this.partialTripFixerHandle = null;
        }
        if (null != this.localDatabaseCleanerHandle) {
            this.localDatabaseCleanerHandle.cancel(false);
            this.localDatabaseCleanerHandle = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table is created in its own try, so a failing statement is logged and the remaining
        // tables are still created.
        for (Class<? extends DataPoint> klass : clientDataPointClassList) {
            try {
                db.execSQL(createTableQueryFromClass(klass));
            } catch (Exception e) {
                Crashlytics.logException(e);
                Log.d("GallevoSDKDebug", Log.getStackTraceString(e));
            }

        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (Class<? extends DataPoint> klass : clientDataPointClassList) {
            try {
                // Every table is dropped and rebuilt from the current fields, so a version change
                // discards all stored and not yet uploaded points.
                db.execSQL("DROP TABLE IF EXISTS " + getDatabaseTableNameFromClass(klass));
            } catch (Exception e) {
                Crashlytics.logException(e);
                Log.d("GallevoSDKDebug", Log.getStackTraceString(e));
            }

        }
        onCreate(db);
    }

    /**
     * A retired driver's database may have been written by DataPointDatabaseHelper at a newer
     * version. Its tables come from the same data point classes, so it is read as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        Log.d("GallevoSDKDebug", "DB is now open for " + driverId);
        // The helper calls this each time the database opens; statements are compiled only on the
        // first call, since buildPreparedStatementsForDataPoints returns early once its map
        // exists.
        writeDb = db;
        buildPreparedStatementsForDataPoints();
    }

    // GET POINTS

    public ArrayList<Battery> getBatteryPoints(long timestampStart, long timestampEnd, int limit) {
        // The typed getters pass through to getDataPoints: the range is inclusive, a timestampEnd
        // of 0 means no upper bound, and a negative limit means no limit.
        return getDataPoints(Battery.class, timestampStart, timestampEnd, limit);
    }

    public ArrayList<ClientSnapshot> getClientSnapshotPoints(long timestampStart, long
            timestampEnd, int limit) {
        return getDataPoints(ClientSnapshot.class, timestampStart, timestampEnd, limit);
    }

    public ArrayList<Driver> getDriverPoints(long timestampStart, long timestampEnd, int limit) {
        return getDataPoints(Driver.class, timestampStart, timestampEnd, limit);
    }

    public ArrayList<Event> getEventPoints(long timestampStart, long timestampEnd, int limit) {
        return getDataPoints(Event.class, timestampStart, timestampEnd, limit);
    }

    public ArrayList<Geofence> getGeofencePoints(long timestampStart, long timestampEnd, int
            limit) {
        return getDataPoints(Geofence.class, timestampStart, timestampEnd, limit);
    }

    public ArrayList<GPS> getGPSPoints(long timestampStart, long timestampEnd, int limit) {
        return getDataPoints(GPS.class, timestampStart, timestampEnd, limit);
    }

    public ArrayList<Motion> getMotionPoints(long timestampStart, long timestampEnd, int limit) {
        return getDataPoints(Motion.class, timestampStart, timestampEnd, limit);
    }

    public ArrayList<Trip> getTripPoints(long timestampStart, long timestampEnd, int limit) {
        return getDataPoints(Trip.class, timestampStart, timestampEnd, limit);
    }

    public ArrayList<PartialTrip> getPartialTripPoints(long timestampStart, long
            timestampEnd, int limit) {
        return getDataPoints(PartialTrip.class, timestampStart, timestampEnd, limit);
    }

    /**
     * Reads every snapshot up to now in ascending timestamp order and returns the last, the
     * newest. With none stored it creates one, saves it and forces a flush so the next call finds
     * it in the table. Being synchronized, two callers cannot both see an empty table and each
     * create one.
     */
    public synchronized ClientSnapshot getLatestClientSnapshot() {
        ArrayList<ClientSnapshot> snapshotList = getClientSnapshotPoints(0,
                (new Date()).getTime(), -1);

        if (0 == snapshotList.size()) {
            // It is a fresh new snapshot.
            ClientSnapshot snapshot = new ClientSnapshot();
            snapshot.timestamp = (new Date()).getTime();

            // Save the initial snapshot.
            saveClientSnapshotPoint(snapshot);
            flushDataPointsMaybe(true);

            return snapshot;
        }
        return snapshotList.get(snapshotList.size() - 1);
    }

    /**
     * Returns the shared static list itself, so changes a caller makes alter what startDataUpload
     * uploads.
     */
    public static ArrayList<Class<? extends DataPoint>> getServerDataPointClassList() {
        return serverDataPointClassList;
    }

    // SavePoints
    public void saveBatteryPoint(Battery point) {
        saveDataPoint(point);
        Log.d("GallevoSDKDebug", "Saving Battery Point: " + point.batteryLevel + " @ " +
                point.timestamp);
    }

    public void saveClientSnapshotPoint(ClientSnapshot point) {
        saveDataPoint(point);
    }

    public void saveDriverPoint(Driver point) {
        saveDataPoint(point);
    }

    public void saveEventPoint(Event point) {
        saveDataPoint(point);
    }

    public void saveGeofencePoint(Geofence point) {
        saveDataPoint(point);
    }

    public void saveGPSPoint(GPS point) {
        Log.d("GallevoSDKDebug", "Saving GPS: " + point.latitude + "." + point.longitude);
        saveDataPoint(point);
        // Sent after the point is buffered, so a receiver may learn of a point that is not yet in
        // the table; the point travels in the extras under kKeyNewPoint.
        broadcastPoint(point, "kNotificationNewGPSPoint");
    }

    public void saveMotionPoint(Motion point) {
        saveDataPoint(point);
        broadcastPoint(point, "kNotificationNewMotionPoint");
    }

    public void saveTripPoint(Trip point) {
        Log.d("GallevoSDKDebug", "Saving Trip: " + point.timestamp + "." + point.timestampEnd);
        saveDataPoint(point);
        boolean shouldTriggerUploadOnTripEnd = ApplicationSettings.sharedInstance
                .getShouldTriggerUploadOnTripEnd();
        // executorService is null with the two-argument constructor, so no upload is scheduled in
        // that case.
        if (null != executorService && shouldTriggerUploadOnTripEnd) {
            // Uploading after a trip ends is delayed by one second and runs alongside the periodic
            // task. Both paths go through UploaderTask, which holds uploadLock.
            executorService.schedule(new UploaderTask(), 1, TimeUnit.SECONDS);
        }
    }

    public void savePartialTripPoint(PartialTrip point) {
        Log.d("GallevoSDKDebug", "Saving Partial Trip: " + point.timestamp);
        saveDataPoint(point);
    }

    public void saveRecognizedActivityPoint(RecognizedActivity point) {
        Log.d("GallevoSDKDebug", "Saving recognized activity: " + point.timestamp + " - " + point
                .activity);
        saveDataPoint(point);
    }

    /**
     * Does nothing on an empty buffer. A forced call writes everything pending; an unforced one
     * writes only once more than MAX_DATA_POINTS_IN_CACHE points are pending: 1000 pending points
     * stay buffered, 1001 get written.
     */
    public synchronized void flushDataPointsMaybe(boolean force) {
        if (dataObjectCacheBuffer.isEmpty()) {
            return;
        }

        if (force || (dataObjectCacheBuffer.size() > MAX_DATA_POINTS_IN_CACHE)) {
            flushDataPoints(switchBuffer());
        }
    }

    /**
     * Synchronized on the instance like the flush, so when this save triggers a flush the caller
     * writes the whole batch while other saves wait.
     */
    private synchronized void saveDataPoint(DataPoint point) {
        dataObjectCacheBuffer.add(point);
        flushDataPointsMaybe(false);
    }

    /**
     * Hands the full list to the caller and installs an empty one. A synchronized list locks on
     * itself, so holding its lock here keeps other threads from adding to it during the swap.
     */
    private synchronized List<DataPoint> switchBuffer() {
        List<DataPoint> inactiveBuffer = this.dataObjectCacheBuffer;
        synchronized (inactiveBuffer) { // make sure others dont add to this buffer
            dataObjectCacheBuffer = Collections.synchronizedList(new ArrayList<DataPoint>());
        }
        return inactiveBuffer;
    }

    /**
     * Binds each point's fields in the same name-sorted order used to build its insert statement
     * and inserts all points in one transaction.
     */
    private synchronized <T extends DataPoint> void flushDataPoints(List<T> points) {
        if (points.size() == 0) {
            return;
        }

        // With the database closed the batch is dropped; the buffer was already swapped out, so
        // these points are lost.
        if (!writeDb.isOpen()) {
            Crashlytics.logException(new IllegalStateException("DB is not open. Data is dropped."));
            Log.d("GallevoSDKDebug", "DB is not open. flushDataPoints drops data.");
            return;
        }
        try {
            writeDb.beginTransaction();
            Log.v("GallevoSDKDebug", "Flushing points: " + this.driverId);

            for (DataPoint point : points) {
                Class<? extends DataPoint> objectClass = point.getClass();
                // Looked up by exact runtime class; a point whose class has no statement here
                // makes the binding below throw, ending the batch.
                SQLiteStatement preparedStatement = dataObjectPreparedStatementsMap.get(objectClass);

                Field[] members = ReflectionUtility.getDataPointFields(objectClass);
                Arrays.sort(members, compareMemberByName);

                // Incremented before binding because SQLite parameter indices start at 1.
                int index = 0;
                for (Field member : members) {
                    index++;
                    member.setAccessible(true);
                    Class memberClass = member.getType();

                    // Only reference fields such as String or enum can be null here; primitive
                    // values come back boxed and never null. A field of a type not handled below
                    // is left unbound and, after clearBindings, inserts NULL.
                    if (null == member.get(point)) {
                        preparedStatement.bindNull(index);

                    } else if (String.class.isAssignableFrom(memberClass)) {
                        preparedStatement.bindString(index, (String) member.get(point));

                    } else if (memberClass == int.class) {
                        preparedStatement.bindLong(index, member.getInt(point));

                    } else if (memberClass == long.class) {
                        preparedStatement.bindLong(index, member.getLong(point));

                    } else if (memberClass == boolean.class) {
                        // Booleans are stored as 1 or 0 and read back with nonzero meaning true.
                        preparedStatement.bindLong(index, member.getBoolean(point) ? 1 : 0);

                    } else if (memberClass == double.class) {
                        preparedStatement.bindDouble(index, member.getDouble(point));

                    } else if (memberClass == float.class) {
                        // Floats are widened to double for storage.
                        preparedStatement.bindDouble(index, member.getFloat(point));

                    } else if (memberClass.isEnum()) {
                        // Stored by constant name, which getDataPointListFromCursor reads back
                        // with valueOf.
                        preparedStatement.bindString(index, ((Enum) member.get(point)).name());

                    }
                }

                preparedStatement.executeInsert();
                // Clears the values so nothing from this point carries into the next insert on the
                // same statement.
                preparedStatement.clearBindings();
            }
            // If any point throws before this, endTransaction rolls back the whole batch, and the
            // swapped-out points are not returned to the buffer.
            writeDb.setTransactionSuccessful();

        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.d("GallevoSDKDebug", Log.getStackTraceString(ex));

        } finally {
            writeDb.endTransaction();

        }
    }

    /**
     * Delivers the point within this process only, through LocalBroadcastManager; putParcelable
     * requires DataPoint to be Parcelable.
     */
    private <T extends DataPoint> void broadcastPoint(T point, String intentAction) {
        Bundle extra = new Bundle();

        extra.putParcelable("kKeyNewPoint", point);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(intentAction)
                .putExtras(extra));
    }

    <T extends DataPoint> ArrayList<T> getDataPoints(Class<T> clazz, long timestampStart, long
            timestampEnd, int limit) {

        // Pending points are written first so a read sees everything saved so far.
        if (!dataObjectCacheBuffer.isEmpty()) {
            flushDataPointsMaybe(true);
        }
        SQLiteDatabase readDb = getReadableDatabase();

        if (!readDb.isOpen()) {
            Crashlytics.logException(new IllegalStateException("DB is not open. GetDataPoints " +
                    "fails"));
            Log.d("GallevoSDKDebug", "DB is not open. GetDataPoints returns.");
            return new ArrayList<>();
        }

        String tableName = getDatabaseTableNameFromClass(clazz);

        String whereClause, orderByClause;
        // Example: start 100 with end 0 gives timestamp BETWEEN 100 AND Long.MAX_VALUE, so 0 means
        // no upper bound; BETWEEN includes both ends. Locale.US keeps the digits ASCII in the SQL.
        if (0 != timestampEnd) {
            String timeRangeFormat = " timestamp BETWEEN %1$d AND %2$d ";
            whereClause = String.format(Locale.US, timeRangeFormat, timestampStart, timestampEnd);
        } else {
            whereClause = String.format(Locale.US, " timestamp BETWEEN %1$d AND %2$d ",
                    timestampStart, Long.MAX_VALUE);
        }

        orderByClause = String.format(Locale.US, " timestamp ASC ");
        String limitClause;
        // A negative limit means no LIMIT clause; a limit of 0 becomes LIMIT 0 and returns no
        // rows.
        if (0 > limit) {
            limitClause = null;
        } else {
            limitClause = String.valueOf(limit);
        }

        Cursor c = readDb.query(tableName, null, whereClause, null, null, null, orderByClause,
                limitClause);

        // Rows come ascending by timestamp, so the last element is the newest; startDataUpload and
        // getLatestClientSnapshot rely on that.
        ArrayList<T> returnList = getDataPointListFromCursor(clazz, c);

        c.close();

        return returnList;
    }

    /**
     * Builds one object per row with the no-argument constructor and fills each field from the
     * column of the same name, so column order does not matter here. On any exception it returns
     * the points read up to then.
     */
    private <T extends DataPoint> ArrayList<T> getDataPointListFromCursor(Class<T> objectClass,
            Cursor cursor) {
        ArrayList<T> dataPoints = new ArrayList<T>();
        try {
            Field[] members = ReflectionUtility.getDataPointFields(objectClass);
            // On an empty cursor this leaves it after the last row, so the loop is skipped and an
            // empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                T point = objectClass.newInstance();
                for (Field member : members) {
                    Class memberClass = member.getType();
                    String name = member.getName();

                    if (String.class.isAssignableFrom(memberClass)) {
                        member.set(point, cursor.getString(cursor.getColumnIndex(name)));

                    } else if (memberClass == int.class) {
                        member.set(point, cursor.getInt(cursor.getColumnIndex(name)));

                    } else if (memberClass == long.class) {
                        member.set(point, cursor.getLong(cursor.getColumnIndex(name)));

                    } else if (memberClass == boolean.class) {
                        member.set(point, cursor.getInt(cursor.getColumnIndex(name)) != 0);

                    } else if (memberClass == double.class) {
                        member.set(point, cursor.getDouble(cursor.getColumnIndex(name)));

                    } else if (memberClass == float.class) {
                        member.set(point, cursor.getFloat(cursor.getColumnIndex(name)));

                    } else if (memberClass.isEnum()) {
                        // Enums are read back by name, matching how they are bound with name() on
                        // insert; a NULL column reads back as null. A renamed constant makes
                        // valueOf throw. The exception is caught below, and only the points read
                        // before it are returned.
                        String value = cursor.getString(cursor.getColumnIndex(name));
                        member.set(point, null == value ? null : Enum.valueOf((Class) memberClass,
                                value));

                    }
                }
                dataPoints.add(point);
                cursor.moveToNext();
            }

        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.d("GallevoSDKDebug", Log.getStackTraceString(ex));

        }
        return dataPoints;
    }

    /**
     * Deletes rows whose timestamp lies from timestampStart to timestampEnd inclusive, in the
     * table named after the class, passing the bounds as bound arguments. Uses writeDb, so the
     * database must already be open.
     */
    public void deleteDataPoints(Class<?> objectClass, long timestampStart, long
            timestampEnd) {
        SQLiteDatabase database = writeDb;
        String tableName = getDatabaseTableNameFromClass(objectClass);
        String whereClause = " timestamp BETWEEN ? AND ? ";
        String[] whereArgs = {String.valueOf(timestampStart), String.valueOf(timestampEnd)};

        int count = database.delete(tableName, whereClause, whereArgs);
        Log.d("GallevoSDKDebug", "Number of rows deleted from " + tableName + ":" + count);
    }

    /**
     * Example: a class with fields String name and long timestamp gives CREATE TABLE plus its
     * simple name and (name TEXT, timestamp INTEGER); fields keep reflection order here, unsorted,
     * which works because inserts name their columns.
     */
    private String createTableQueryFromClass(Class<? extends DataPoint> objectClass) {
        Field[] members = ReflectionUtility.getDataPointFields(objectClass);
        StringBuilder queryBuilder = new StringBuilder();
        boolean firstMember = true;

        String tableName = objectClass.getSimpleName();
        queryBuilder.append("CREATE TABLE " + tableName + " (");

        for (Field member : members) {
            if (!firstMember) {
                queryBuilder.append(", ");
            }
            Class memberClass = member.getType();
            queryBuilder.append(member.getName() + " ");

            if (String.class.isAssignableFrom(memberClass)) {
                queryBuilder.append("TEXT");

            } else if (memberClass == int.class || memberClass == long.class || memberClass ==
                    boolean.class) {
                queryBuilder.append("INTEGER");

            } else if (memberClass == double.class || memberClass == float.class) {
                queryBuilder.append("DOUBLE");

            } else if (memberClass.isEnum()) {
                queryBuilder.append("TEXT");

            } else {
                // The column is still added, with no declared type.
                Log.d("GallevoSDKDebug", "Unknown field type found in Class " + objectClass
                        .getName());
            }
            firstMember = false;
        }
        queryBuilder.append(");");
        return queryBuilder.toString();
    }

    /**
     * Example: a class with only fields timestamp and level, sorted by name, gives INSERT INTO its
     * table(level, timestamp) VALUES (?, ?); flushDataPoints then binds index 1 to level and 2 to
     * timestamp.
     */
    private void buildPreparedStatementsForDataPoints() {
        if (null != dataObjectPreparedStatementsMap) {
            return;
        }
        dataObjectPreparedStatementsMap = new HashMap<>();

        for (Class<? extends DataPoint> objectClass : clientDataPointClassList) {
            Field[] members = ReflectionUtility.getDataPointFields(objectClass);
            Arrays.sort(members, compareMemberByName);

            StringBuilder queryBuilder = new StringBuilder();
            StringBuilder valuesBuilder = new StringBuilder();
            boolean firstMember = true;

            String tableName = getDatabaseTableNameFromClass(objectClass);
            queryBuilder.append("INSERT INTO " + tableName + "(");
            valuesBuilder.append(" VALUES (");

            for (Field member : members) {
                if (!firstMember) {
                    queryBuilder.append(", ");
                    valuesBuilder.append(", ");
                }
                queryBuilder.append(member.getName());
                valuesBuilder.append("?");
                firstMember = false;
            }
            queryBuilder.append(")");
            valuesBuilder.append(");");

            queryBuilder.append(valuesBuilder);
            // Compiled against writeDb, so onOpen has to set writeDb before calling this, as it
            // does.
            SQLiteStatement statement = writeDb.compileStatement(queryBuilder.toString());
            dataObjectPreparedStatementsMap.put(objectClass, statement);
        }
    }

    /**
     * Table names are the class's simple name, matching createTableQueryFromClass.
     */
    String getDatabaseTableNameFromClass(Class<?> objectClass) {
        return objectClass.getSimpleName();
    }

    private class UploaderTask implements Runnable {

        @Override
        public void run() {
            // Uploads are serialized on their own lock, so saves are not held up by the network.
            synchronized (uploadLock) {
                startDataUpload();
            }
        }
    }

    private static class CompareMemberByName implements Comparator<Field> {
        public int compare(Field field1, Field field2) {
            return (field1.getName().compareTo(field2.getName()));
        }
    }

    /**
     * Loads the latest snapshot, which holds an upload watermark per type. For each server type it
     * fetches up to 10000 points newer than the watermark, uploads them and moves the watermark to
     * what the uploader returns, until none are left. Example: watermark 1000 and threshold 5000
     * fetch timestamps 1001 to 5000; if the upload returns 4200, the next fetch covers 4201 to
     * 5000.
     */
    private void startDataUpload() {
        ClientSnapshot snapshot = getLatestClientSnapshot();
        int uploadFailures = 0;

        for (Class<? extends DataPoint> objectClass : serverDataPointClassList) {
            // Connectivity is checked once per type, not per batch.
            if (!shouldUpload()) break;
            // Fixed per type before the loop, so points saved during the upload wait for the next
            // run instead of keeping the loop going.
            long uploadThresholdTimestamp = (new Date()).getTime();

            while (uploadFailures < MAX_NUMBER_OF_UPLOAD_ATTEMPTS) {
                ArrayList<? extends DataPoint> points =
                        getDataPoints(objectClass, snapshot.getUploadWatermark(objectClass) + 1,
                                uploadThresholdTimestamp, 10000);
                if (points.isEmpty()) {
                    break;
                }
                DataPoint lastUploadedDataPoint = points.get(points.size() - 1);
                // Recorded before the upload, so it is set even when this upload fails.
                snapshot.setMaxSavedTimestamp(objectClass, lastUploadedDataPoint.timestamp);

                long updatedTimestamp = uploader.upload(points);
                // A result of 0 or less counts as a failure; the same range is fetched and sent
                // again on the next pass.
                if (updatedTimestamp <= 0) {
                    uploadFailures++;
                    continue;
                }
                snapshot.setUploadWatermark(objectClass, updatedTimestamp);
                snapshot.timestamp = (new Date()).getTime();
                // Saving and flushing after each batch stores the watermark, so an interrupted run
                // resumes after the last accepted batch.
                saveClientSnapshotPoint(snapshot);
                flushDataPointsMaybe(true);

                Log.d("GallevoSDKDebug", "Updated watermarks for " + driverId + " for type: " +
                        objectClass.getName() + " till timestamp " + updatedTimestamp);
            }
            // Three failures in total stop the run for all remaining types.
            if (uploadFailures >= MAX_NUMBER_OF_UPLOAD_ATTEMPTS) {
                break;
            }
        }
        // Always save the latest snapshot with the current timestamp
        snapshot.timestamp = (new Date()).getTime();
        // Sent and saved even when shouldUpload returned false or uploads failed; the return value
        // is not checked.
        uploader.upload(Arrays.asList(snapshot));
        saveClientSnapshotPoint(snapshot);
        flushDataPointsMaybe(true);
    }

    /**
     * True only with a connected active network; with the wifi-only setting, wifi must also be
     * enabled and be the active network's type.
     */
    private boolean shouldUpload() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null == activeNetwork || !activeNetwork.isConnected()) {
            return false;
        }
        boolean uploadOnlyOnWifi = ApplicationSettings.sharedInstance.isUploadOnlyOnWifi();
        // When upload is limited to wifi, the active network must be wifi.
        if (uploadOnlyOnWifi) {
            WifiManager wifimgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (!wifimgr.isWifiEnabled() || activeNetwork.getType() != ConnectivityManager
                    .TYPE_WIFI) {
                return false;
            }
        }
        return true;
    }

    /**
     * For each local type, deletes rows from timestamp 0 up to the earlier of its upload watermark
     * and now minus the retention period, so a row goes only once it is both uploaded and past
     * retention. Every snapshot older than the latest one is deleted.
     */
    private class LocalDatabaseCleanupTask implements Runnable {
        @Override
        public void run() {
            Date now = new Date();
            ClientSnapshot snapshot = getLatestClientSnapshot();

            // Example: 7 days gives 7 * 24 * 3600 * 1000 = 604,800,000 ms before now.
            long oldestAllowedTimestamp = now.getTime() - ApplicationSettings.sharedInstance
                    .getDataStorageDurationDays() * 24 * 3600 * 1000;

            for (Class<? extends DataPoint> objectClass : clientDataPointClassList) {
                long minTimestampToDelete;
                if (objectClass == ClientSnapshot.class) {
                    // One below the latest snapshot's timestamp, so the inclusive delete keeps
                    // that snapshot.
                    minTimestampToDelete = snapshot.timestamp - 1;
                } else {
                    minTimestampToDelete = Math.min(snapshot.getUploadWatermark(objectClass),
                            oldestAllowedTimestamp);
                }

                // Rows with a negative timestamp fall outside the range and are kept.
                long minTimestampToSave = 0;
                deleteDataPoints(objectClass, minTimestampToSave, minTimestampToDelete);
            }
        }
    }
}
