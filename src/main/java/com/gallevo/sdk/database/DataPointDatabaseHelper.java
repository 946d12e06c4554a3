/*
 * Buffers data points in memory and writes them in batches to one SQLite table per type listed by
 * DataPointTypes, mapping each type's persistent fields to columns by reflection. The save methods
 * append to a synchronized pending list. flushIfNeeded swaps that list out, and flushPoints
 * inserts the batch in one transaction, using INSERT statements compiled once in onOpen and bound
 * in field-name order. queryPoints forces a flush before it reads, so buffered points are visible,
 * and readPoints rebuilds objects by column name. The constructor opens the database, then
 * schedules a one-off partial-trip finalizer and a daily purge on the executor it is given.
 */
package com.gallevo.sdk.database;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.gallevo.sdk.GallevoUtils;
import com.gallevo.sdk.constants.GlobalConstants;
import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.ApplicationSettings;
import com.gallevo.sdk.data.Battery;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.utilities.DataPointTypes;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This class stores data points in a SQLite database and
 * handles all database modifications.
 *
 */
public final class DataPointDatabaseHelper extends SQLiteOpenHelper {
  /**
   * Shared by prepareInsertStatements and flushPoints. Both sort fields the same way, so bind
   * index i always matches the i-th column named in the compiled INSERT.
   */
  private static Comparator<Field> fieldNameComparator = new FieldNameComparator();

  private String                 databaseName;
  /**
   * Points saved but not yet written. The list object is replaced on each flush, so writers must
   * go through the synchronized methods.
   */
  private List<DataPoint>        pendingPoints;
  private Context                context;
  /**
   * Assigned in onOpen, not in the constructor; every method that uses it depends on the open in
   * the constructor having run.
   */
  private SQLiteDatabase         database;
  private ScheduledExecutorService executor;
  private ScheduledFuture<?>     startupFuture;
  private ScheduledFuture<?>     purgeFuture;
  /**
   * Null until the first onOpen. After that it maps each type to its compiled INSERT, keyed by
   * exact class.
   */
  private Map<Class<? extends DataPoint>, SQLiteStatement> insertStatements;

  public DataPointDatabaseHelper(Context context, ScheduledExecutorService executor, String
      databaseName) {

    // Schema version 13. onUpgrade has steps for stored versions 9 to 12.
    super(context, prefixedName(databaseName), null, 13);

    this.pendingPoints = Collections.synchronizedList(new ArrayList<DataPoint>());
    this.insertStatements = null;
    this.context = context;
    this.databaseName = databaseName;
    this.executor = executor;
    // Forces the open now, which runs onCreate or onUpgrade and then onOpen. That assigns database
    // and compiles the INSERT statements before any save, query or scheduled task can use them.
    this.getWritableDatabase();

    // The cutoff is the construction time, so the finalizer, run 5 seconds later, only considers
    // points stored before this helper existed.
    startupFuture = this.executor.schedule(
        new PartialTripFinalizer(this, new Date().getTime()),
        5,
        TimeUnit.SECONDS);

    // First purge 1 minute after construction, then 1440 minutes (24 hours) after each run
    // finishes, because the delay is fixed rather than the rate.
    purgeFuture = this.executor.scheduleWithFixedDelay(
        new OldDataPurger(),
        1,
        1440,
        TimeUnit.MINUTES);
  }

  /**
   * Synchronized so closing cannot interleave with a flush or a query. Afterwards both of those
   * see isOpen() as false: flushPoints discards points, and queryPoints returns empty lists.
   */
  public synchronized void closeDatabase() {
    close();
  }

  /**
   * The implementation requires a package prefix for the database name and
   * for all databases created by this class.
   * The method returns that prefix for a given input.
   *
   * @param name the database name
   * @return prefixed version
   */

  static String prefixedName(String name) {
    // For example, "abc" becomes "com.gallevo.sdk.db.abc".
    return "com.gallevo.sdk.db." + name;
  }

  /**
   * The inverse function of the prefixed version.
   *
   * @param prefixedDbName the fully qualified name (w/ prefix)
   * @return blank string if the name doesn't match prefix or the stripped name is not
   *     12 characters long
   */

  public static String stripPrefix(String prefixedDbName) {
    // Returns the part after the prefix only when its length equals
    // GlobalConstants.kDriverIdLength. A null argument throws a NullPointerException.
    String empty = "";
    if (!prefixedDbName.startsWith("com.gallevo.sdk.db.")) {
      return empty;
    }

    String shortName = prefixedDbName.substring("com.gallevo.sdk.db.".length());
    if (GlobalConstants.kDriverIdLength != shortName.length()) {
      return empty;
    }

    return shortName;
  }

  /**
   * cancel(false) lets a task that is already running finish. Setting the field to null makes a
   * second call do nothing.
   */
  public void cancelScheduledTasks() {
    if (startupFuture  != null) {
      startupFuture.cancel(false);
      startupFuture = null;
    }

    if (purgeFuture != null) {
      purgeFuture.cancel(false);
      purgeFuture = null;
    }
  }

  /**
   * Creates one table per registered type. Each CREATE is wrapped on its own, so a type that fails
   * does not stop the remaining tables from being created.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    for (Class<? extends DataPoint> type : DataPointTypes.getAllTypes()) {
      try {
        String sql = createTableSql(type);
        db.execSQL(sql);
      } catch (Exception e) {
        Log.getStackTraceString(e);
      }
    }
  }

  /**
   * Cases fall through, so a database at version 9 runs every step from 9 to 12, and one at 11
   * runs only the 11 and 12 steps. Any oldVersion that is not listed reaches default, and no step
   * runs.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // fall through on purpose
    boolean successfulUpgrade = true;
    try {
      switch(oldVersion) {
        case 9:
          GallevoUtils.addColumnIfNotExists(db, GPS.class.getSimpleName(), "course", "INTEGER");
        case 10:
          db.execSQL(createTableSql(AccidentMotion.class));
          GallevoUtils.addColumnIfNotExists(db, ClientSnapshot.class.getSimpleName(),
              "accidentMotionMaxSavedTimestamp", "INTEGER");
          GallevoUtils.addColumnIfNotExists(db, ClientSnapshot.class.getSimpleName(),
              "accidentMotionWatermark", "INTEGER");
        case  11:
          GallevoUtils.addColumnIfNotExists(db, Driver.class.getSimpleName(), "deviceInfo",
              "TEXT");
        case 12:
          GallevoUtils.addColumnIfNotExists(db, Motion.class.getSimpleName(), "proximity",
              "INTEGER");
          GallevoUtils.addColumnIfNotExists(db, AccidentMotion.class.getSimpleName(), "proximity",
              "INTEGER");
        default:
          break;
      }
    } catch (Exception e) {
      successfulUpgrade = false;
      Log.getStackTraceString(e);
    }

    // If any upgrade step threw, every type's table is dropped and recreated empty, so all stored
    // points are lost.
    if (!successfulUpgrade) {
      for (Class<? extends DataPoint> type : DataPointTypes.getAllTypes()) {
        try {
          db.execSQL("DROP TABLE IF EXISTS " + type.getSimpleName());
        } catch (Exception e) {
          Log.getStackTraceString(e);
        }
      }

      onCreate(db);
    }
  }

  @Override
  public void onOpen(SQLiteDatabase db) {
    this.database = db;
    // Compiles statements only on the first open, because prepareInsertStatements returns early
    // once the map exists.
    prepareInsertStatements();
  }

  public ArrayList<GPS> getGpsPoints(long startTime, long endTime) {
    // A limit of -1 means no LIMIT clause. An endTime of 0 is widened to Long.MAX_VALUE by
    // queryPoints.
    return queryPoints(GPS.class, startTime, endTime, -1);
  }

  /**
   * Reads every snapshot up to now in ascending timestamp order and returns the last, which is the
   * newest. queryPoints flushes first, so a snapshot that was only buffered is still found.
   */
  public synchronized ClientSnapshot getClientSnapshot() {
    // get the last stored update from the database
    long now = new Date().getTime();
    List<ClientSnapshot> points = queryPoints(ClientSnapshot.class, 0, now, -1);
    if (0 == points.size()) {
      // there should always be a client snapshot in the table.
      // if there isn't, create and store a new one.
      ClientSnapshot client = new ClientSnapshot();
      client.timestamp = new Date().getTime();
      // The forced flush writes the new snapshot at once, so the next call finds it in the table
      // instead of creating another.
      addPoint(client);
      flushIfNeeded(true);
      return client;
    } else {
      return points.get(points.size() - 1);
    }
  }

  public void saveBattery(Battery point) {
    addPoint(point);
  }

  public void saveClientSnapshot(ClientSnapshot point) {
    addPoint(point);
  }

  public void saveDriver(Driver point) {
    addPoint(point);
  }

  public void saveEvent(Event point) {
    addPoint(point);
  }

  public void saveGps(GPS point) {
    addPoint(point);
    // GPS and Motion points are also sent as an in-app local broadcast right after they are
    // buffered, before they are written to the table.
    broadcastNewPoint(point, "kNotificationNewGPSPoint");
  }

  public void saveMotion(Motion point) {
    addPoint(point);
    broadcastNewPoint(point, "kNotificationNewMotionPoint");
  }

  public void saveAccidentMotion(AccidentMotion point) {
    addPoint(point);
  }

  public void saveTrip(Trip point) {
    addPoint(point);
  }

  public void savePartialTrip(PartialTrip point) {
    addPoint(point);
  }

  public void saveRecognizedActivity(RecognizedActivity point) {
    addPoint(point);
  }

  /**
   * Swaps the list before writing, so points added while the batch is inserted go to the fresh
   * list. Without force, 1000 pending points wait and 1001 trigger a flush.
   */
  public synchronized void flushIfNeeded(boolean force) {
    if (pendingPoints.isEmpty()) {
      return;
    }

    // without force, flush only once more than 1000 points are pending
    if (force || pendingPoints.size() > 1000) {
      final List<DataPoint> pointsBeforeFlush = swapPendingPoints();
      flushPoints(pointsBeforeFlush);
    }
  }

  /**
   * Every add checks the threshold, so the add that brings the count to 1001 also pays for writing
   * the whole batch.
   */
  private synchronized void addPoint(DataPoint point) {
    pendingPoints.add(point);
    flushIfNeeded(false);
  }

  /**
   * Takes the old list's own lock, which its synchronized wrapper also uses, so no operation on
   * that list is midway while the field is replaced. The caller owns the returned list.
   */
  private synchronized List<DataPoint> swapPendingPoints() {
    List<DataPoint> localPoints = pendingPoints;

    synchronized (localPoints) {
      pendingPoints = Collections.synchronizedList(new ArrayList<DataPoint>());
    }

    return localPoints;
  }

  /**
   * Writes the whole batch in one transaction. If any point throws, setTransactionSuccessful is
   * skipped and endTransaction rolls back every point in the batch. Because the batch was already
   * swapped out, it is not retried.
   */
  private synchronized <T extends DataPoint> void flushPoints(List<T> pointsToFlush) {
    if (pointsToFlush.size() == 0) {
      return;
    }

    // A closed database drops the points.
    if (!database.isOpen()) {
      return;
    }

    try {
      database.beginTransaction();

      for (DataPoint point : pointsToFlush) {
        @SuppressWarnings("unchecked")
        Class<T> pointClass = (Class<T>) point.getClass();

        // Looked up by the point's exact runtime class. A class that is not in
        // DataPointTypes.getAllTypes() gets null here, and the NullPointerException that follows
        // aborts the batch.
        SQLiteStatement statement = this.insertStatements.get(pointClass);

        Field[] fields = GallevoUtils.getPersistentFields(pointClass);

        Arrays.sort(fields, fieldNameComparator);

        // prepare the sql statement
        int index = 0;
        // Bind indexes are 1-based and follow the sorted field order. A field of any type not
        // listed binds nothing; because clearBindings runs after each insert, its column receives
        // NULL.
        for (Field field : fields) {
          index++;
          field.setAccessible(true);
          Class<?> fieldType = field.getType();
          // Checked first, so a null String or enum is stored as NULL. Primitive fields come back
          // boxed from get() and are never null.
          if (field.get(point) == null) {
            statement.bindNull(index);
          } else if (String.class.isAssignableFrom(fieldType)) {
            statement.bindString(index, (String) field.get(point));
          } else if (fieldType == int.class) {
            statement.bindLong(index, (int) field.getInt(point));
          } else if (fieldType == long.class) {
            statement.bindLong(index, (long) field.getLong(point));
          } else if (fieldType == boolean.class) {
            // Stored as 1 or 0; readPoints treats any non-zero value as true.
            statement.bindLong(index, (boolean) field.getBoolean(point) ? 1 : 0);
          } else if (fieldType == double.class) {
            statement.bindDouble(index, (double) field.getDouble(point));
          } else if (fieldType == float.class) {
            statement.bindDouble(index, (float) field.getFloat(point));
          } else if (fieldType.isEnum()) {
            // Always store as a string
            statement.bindString(index, ((Enum<?>) field.get(point)).name());
          }
        }

        statement.executeInsert();
        // Resets every parameter, so no value from this point carries over to the next point of
        // the same type.
        statement.clearBindings();
      }

      // finally setting the transaction is successful
      database.setTransactionSuccessful();

    } catch (Exception e) {
      Log.getStackTraceString(e);
    } finally {

      database.endTransaction();
    }
  }

  static final class FieldNameComparator implements Comparator<Field> {
    @Override
    public int compare(Field f1, Field f2) {
      // String.compareTo is case-sensitive and orders uppercase before lowercase: "Zeta" sorts
      // before "alpha".
      return f1.getName().compareTo(f2.getName());
    }
  }

  /**
   * Puts the point in the extras as a Parcelable under "kKeyNewPoint" and sends it through
   * LocalBroadcastManager, so only receivers in this app process registered for notificationName
   * get it.
   */
  private <T extends DataPoint> void broadcastNewPoint(
      T datapoint,
      String notificationName) {

    Bundle userInfo = new Bundle();
    userInfo.putParcelable("kKeyNewPoint", datapoint);
    Intent intent = new Intent()
        .setAction(notificationName)
        .putExtras(userInfo);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Returns points of one type whose timestamp is within [timeStart, timeEnd], both ends
   * inclusive, in ascending timestamp order. For example, (0, 0, -1) returns every row. A negative
   * limit adds no LIMIT clause, and a closed database yields an empty list.
   */
  public synchronized <T extends DataPoint> ArrayList<T> queryPoints(Class<T> klass,
      long timeStart, long timeEnd, int limit) {
    if (!pendingPoints.isEmpty()) {
      flushIfNeeded(true);
    }

    if (!database.isOpen()) {
      return new ArrayList<T>();
    }

    String tableName = klass.getSimpleName();

    if (0 == timeEnd) {
      timeEnd = Long.MAX_VALUE;
    }

    // Only long values are concatenated into the clause, so no caller-supplied text reaches the
    // SQL.
    StringBuilder where = new StringBuilder();
    where.append(" timestamp");
    where.append(" BETWEEN ");
    where.append(timeStart);
    where.append(" AND ");
    where.append(timeEnd);
    where.append(" ");
    String orderBy = " timestamp ASC ";
    String limitStr = null;
    if (limit >= 0) {
      limitStr = String.valueOf(limit);
    }

    // A null column list selects every column, which readPoints then picks out by field name.
    Cursor cursor = database.query(
      tableName,
      null,
      where.toString(),
      null,
      null,
      null,
      orderBy,
      limitStr);

    ArrayList<T> allPoints = readPoints(klass, cursor);
    cursor.close();
    return allPoints;
  }

  /**
   * Reads fields by column name, so unlike flushPoints it needs no sorting. The type must be
   * instantiable through newInstance. If anything throws, such as a field with no matching column,
   * the points read so far are returned. An empty cursor makes isAfterLast() true at once, so the
   * result is an empty list.
   */
  private static <T extends DataPoint> ArrayList<T> readPoints(Class<T> klass, Cursor cursor) {
    ArrayList<T> allPoints = new ArrayList<T>();
    try{
        // prepare persistent fields
        Field[] fields = GallevoUtils.getPersistentFields(klass);
        cursor.moveToFirst();
        // grab all points and save in a list

        while (!cursor.isAfterLast()) {
            // read all fields via reflection
            T point = klass.newInstance();

            for (Field field : fields) {
              Class<?> fieldType = field.getType();
              String fieldName = field.getName();

              if (String.class.isAssignableFrom(fieldType)) {
                field.set(point, cursor.getString(cursor.getColumnIndex(fieldName)));
              } else if (fieldType == int.class) {
                field.set(point, cursor.getInt(cursor.getColumnIndex(fieldName)));
              } else if (fieldType == long.class) {
                field.set(point, cursor.getLong(cursor.getColumnIndex(fieldName)));
              } else if (fieldType == boolean.class) {
                field.set(point, cursor.getInt(cursor.getColumnIndex(fieldName)) != 0);
              } else if (fieldType == double.class) {
                field.set(point, cursor.getDouble(cursor.getColumnIndex(fieldName)));
              } else if (fieldType == float.class) {
                field.set(point, cursor.getFloat(cursor.getColumnIndex(fieldName)));
              } else if (fieldType.isEnum()) {
                String valueAsString = cursor.getString(cursor.getColumnIndex(fieldName));
                @SuppressWarnings("rawtypes")
                Class enumType = fieldType;
                // A NULL column, which flushPoints writes for a null enum, reads back as null.
                field.set(point,
                    null == valueAsString ? null : Enum.valueOf(enumType, valueAsString));
              }
            }

            allPoints.add(point);
            cursor.moveToNext();
          }
        } catch(Exception e){
          Log.getStackTraceString(e);
        }

    return allPoints;
  }

  /**
   * Deletes rows with timestamps from 0 through the given value; for example, 1000 removes rows
   * stamped 0 to 1000. It acts on the table directly and does not flush first, so buffered points
   * are untouched and are still written later.
   */
  public void deletePointsBefore(Class<?> klass, long timestamp) {
    String tableName = klass.getSimpleName();

    // Both ends are inclusive, so rows at exactly timestamp are deleted too.
    database.delete(
      tableName,
      " timestamp BETWEEN ? AND ? ",
      new String[]{"0", String.valueOf(timestamp)});
  }

  /**
   * Builds a CREATE TABLE with a TEXT, INTEGER or DOUBLE column per persistent field, and no key.
   * Columns follow getPersistentFields order, which does not matter because each INSERT names its
   * columns. A field of another type gets a column with no declared type.
   */
  private static String createTableSql(Class<? extends DataPoint> klass) {
    Field[] fields = GallevoUtils.getPersistentFields(klass);
    StringBuilder sql = new StringBuilder();
    String tableName = klass.getSimpleName();
    sql.append("CREATE TABLE ").append(tableName).append(" (");
    boolean first = true;
    for (Field field : fields) {
      if (!first) {
        sql.append(", ");
      }

      first = false;

      Class<?> type = field.getType();
      sql.append(field.getName() + " ");

      if (String.class.isAssignableFrom(type)) {
        sql.append("TEXT");
      } else if (type == int.class || type == long.class || type == boolean.class) {
        sql.append("INTEGER");
      } else if (type == double.class || type == float.class) {
        sql.append("DOUBLE");
      } else if (type.isEnum()) {
        sql.append("TEXT");
      }
    }

    sql.append(");");

    return sql.toString();
  }

  /**
   * For each type, builds an INSERT that lists its columns in sorted field order with one
   * placeholder each. For example, fields b and a give "INSERT INTO X(a, b) VALUES (?, ?);".
   */
  private void prepareInsertStatements() {
    if (this.insertStatements != null) {
      return;
    }

    this.insertStatements = new HashMap<Class<? extends DataPoint>, SQLiteStatement>();
    for (Class<? extends DataPoint> klass : DataPointTypes.getAllTypes()) {
      Field[] fields = GallevoUtils.getPersistentFields(klass);
      Arrays.sort(fields, fieldNameComparator);

      StringBuilder insertSql = new StringBuilder();
      StringBuilder valuesSql = new StringBuilder();
      String tableName = klass.getSimpleName();
      insertSql.append("INSERT INTO ").append(tableName).append("(");
      valuesSql.append(" VALUES (");
      boolean first = true;
      for (Field field : fields) {
        if (!first) {
          insertSql.append(", ");
          valuesSql.append(", ");
        }

        first = false;

        insertSql.append(field.getName());
        valuesSql.append("?");
      }

      insertSql.append(")");
      valuesSql.append(");");
      insertSql.append(valuesSql);

      // Compiled against the database passed to the first onOpen; the statement is reused for
      // every later flush of this type.
      SQLiteStatement statement = this.database.compileStatement(insertSql.toString());
      this.insertStatements.put(klass, statement);
    }
  }

  SQLiteDatabase getDatabase() {
    return database;
  }

  /**
   * deletes data points that are older than both their upload watermark and
   * the configured storage duration. runs once a day.
   */
  final class OldDataPurger implements Runnable {

    private DataPointDatabaseHelper databaseHelper;

    /**
     * Bound to the enclosing helper, so the purge works on the same database and pending list.
     */
    private OldDataPurger() {
      this.databaseHelper = DataPointDatabaseHelper.this;
    }

    @Override
    public void run() {
      // Obtaining the snapshot may itself create and store one when the table is empty.
      final Date now = new Date();
      final ClientSnapshot client = this.databaseHelper.getClientSnapshot();

      // Retention in milliseconds: one day gives 86,400,000, so the cutoff is then exactly 24
      // hours before now.
      final long historicCutoff = now.getTime() -
          ApplicationSettings.sharedInstance.getDataStorageDurationDays() * 24 * 3600 * 1000;

      for (Class<? extends DataPoint> klass: DataPointTypes.getAllTypes()) {
        // client snapshot is not consistent with other data points. It is updated frequently
        // causing the data to build up. keep only the last client snapshot
        long maxTimestampToDelete  = 0;
        if (klass == ClientSnapshot.class) {
          // Deletes every snapshot up to 1 ms before the newest one, keeping the newest and any
          // others that share its timestamp.
          maxTimestampToDelete = client.timestamp - 1;
        } else {
          // A row is deleted only if it is at or before both the upload watermark and the
          // retention cutoff. For example, a watermark of 5000 and a cutoff of 3000 delete rows up
          // to 3000.
          maxTimestampToDelete = Math.min(client.getUploadWatermark(klass), historicCutoff);
        }

        this.databaseHelper.deletePointsBefore(klass, maxTimestampToDelete);
      }
    }
  }
}
