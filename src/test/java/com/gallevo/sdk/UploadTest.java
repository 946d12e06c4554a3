/*
 * Checks uploads against an in-process SQS server on a free loopback port; startQueue points the
 * SDK's queue URL prefix at it and creates queue "h". receive drains every message and decodes
 * each into a thrift Data. points unzips a Data payload and reads its BSON data_points, so tests
 * can compare what arrived with what the database holds. The tests cover a finished trip, a stale
 * driver's database, saves during a stuck upload, message batching, and cases where nothing may be
 * marked sent.
 */
package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.ApplicationSettings;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.database.CentralDataStore;
import com.gallevo.sdk.database.DataPointDatabaseHelper;
import com.gallevo.sdk.database.LameDuckDataStore;
import com.gallevo.sdk.database.RecoveryTest;
import com.gallevo.sdk.thrift.Data;
import com.gallevo.sdk.thrift.ZDRClientType;
import com.gallevo.sdk.thrift.ZDRDataType;
import com.gallevo.sdk.thrift.ZDREventType;
import com.gallevo.sdk.uploader.SqsUploader;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.bson.BsonBinaryReader;
import org.bson.Document;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.DocumentCodec;
import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
  private SQSRestServer server;
  private AmazonSQSClient queue;
  private String queueUrl;

  @Before
  public void startQueue() {
    // Port 0 lets the system pick a free port, which is read back once the server has started.
    server = SQSRestServerBuilder.withPort(0).withInterface("127.0.0.1").start();
    int port = server.waitUntilStarted().localAddress().getPort();
    queue = new AmazonSQSClient(new BasicAWSCredentials("access", "secret"));
    queue.setEndpoint("http://127.0.0.1:" + port);
    queueUrl = queue.createQueue("h").getQueueUrl();
    // The SDK builds queue URLs from this prefix, so its uploads reach the local server.
    ApplicationSettings.sharedInstance
        .setSqsQueueUrlPrefix("http://127.0.0.1:" + port + "/000000000000/");
  }

  @After
  public void stopQueue() {
    Gallevo.teardown();
    ApplicationSettings.setSharedInstance(new ApplicationSettings());
    server.stopAndWait();
  }

  /** Every message on the queue, decoded from base64 thrift. */
  static List<Data> receive(AmazonSQSClient queue, String queueUrl) throws Exception {
    List<Data> received = new ArrayList<>();
    List<Message> messages;
    // Receives up to ten messages at a time and deletes each one, repeating until a receive comes
    // back empty.
    do {
      messages = queue.receiveMessage(
          new ReceiveMessageRequest(queueUrl).withMaxNumberOfMessages(10)).getMessages();
      for (Message message : messages) {
        Data data = new Data();
        // Each body is base64 text of a thrift binary Data.
        data.read(new TBinaryProtocol(new TMemoryInputTransport(
            Base64.decode(message.getBody(), Base64.DEFAULT))));
        received.add(data);
        queue.deleteMessage(queueUrl, message.getReceiptHandle());
      }
    } while (!messages.isEmpty());
    return received;
  }

  /** The "data_points" of a message's gzipped BSON payload. */
  static List<Document> points(Data data) throws Exception {
    byte[] payload = new byte[data.payload.remaining()];
    // duplicate() reads through a separate position, so the payload buffer itself stays unread for
    // later calls.
    data.payload.duplicate().get(payload);
    InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(payload));
    ByteArrayOutputStream bson = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    // read returns -1 at the end of the stream, which ends the loop.
    for (int n; (n = in.read(buffer)) > 0; ) {
      bson.write(buffer, 0, n);
    }
    Document document = new DocumentCodec().decode(
        new BsonBinaryReader(ByteBuffer.wrap(bson.toByteArray())),
        DecoderContext.builder().build());
    return document.getList("data_points", Document.class);
  }

  /**
   * Returns the first message of the given type, or null when none arrived.
   */
  private static Data ofType(List<Data> messages, ZDRDataType type) {
    for (Data data : messages) {
      if (data.dataType == type) {
        return data;
      }
    }
    return null;
  }

  /**
   * A three-fix manual drive on the given queue, stopped and idled so its upload has run before
   * the caller reads the queue.
   */
  private SdkHarness drive(String queueName) throws Exception {
    SdkHarness sdk = new SdkHarness("{}", queueName);
    sdk.manualDrive("t1", 3);
    Gallevo.stopDrive();
    sdk.idle();
    return sdk;
  }

  @Test
  public void aFinishedTripUploadsEachTypeOnceAndMovesTheWatermarks() throws Exception {
    SdkHarness sdk = drive("h");
    List<Data> messages = receive(queue, queueUrl);
    Data gpsMessage = ofType(messages, ZDRDataType.GPS);
    assertEquals(SdkHarness.DRIVER_ID, gpsMessage.driverId);
    assertEquals(ZDRClientType.android, gpsMessage.clientType);
    // Messages carry the harness's driver id, the android client type, data version 2 and the
    // application id.
    assertEquals(2, gpsMessage.dataVersionId);
    assertEquals("app1", gpsMessage.applicationId);
    List<Document> points = points(gpsMessage);
    List<GPS> saved = sdk.database.queryPoints(GPS.class, 0, 0, -1);
    assertEquals(saved.size(), points.size());
    assertEquals(saved.get(2).latitude, points.get(2).getDouble("latitude"), 1e-12);
    for (ZDRDataType type : new ZDRDataType[] {ZDRDataType.Trip, ZDRDataType.Battery,
        ZDRDataType.Event, ZDRDataType.ClientSnapshot}) {
      assertTrue(type.name(), ofType(messages, type) != null);
    }
    ClientSnapshot snapshot = sdk.database.getClientSnapshot();
    // The GPS watermark moves to the timestamp of the last saved fix.
    assertEquals(saved.get(2).timestamp, snapshot.gpsWatermark);

    // A second upload finds nothing past the watermarks and sends only a ClientSnapshot.
    sdk.uploader.triggerUpload();
    sdk.idle();
    messages = receive(queue, queueUrl);
    assertEquals(1, messages.size());
    assertEquals(ZDRDataType.ClientSnapshot, messages.get(0).dataType);
  }

  @Test
  public void aStaleDriversDatabaseIsUploadedThenDeleted() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    String staleId = "stale0000001";
    // Fills and closes a database under another driver id.
    DataPointDatabaseHelper left =
        new DataPointDatabaseHelper(context, new RecoveryTest.RecordingExecutor(), staleId);
    GPS gps = new GPS();
    gps.timestamp = System.currentTimeMillis() - 60000;
    gps.latitude = 37.5;
    left.saveGps(gps);
    AccidentMotion motion = new AccidentMotion();
    motion.timestamp = gps.timestamp;
    motion.accelerationZ = 45;
    left.saveAccidentMotion(motion);
    // An event with no type is stored with a NULL column, and read back and sent as null.
    Event untyped = new Event();
    untyped.timestamp = gps.timestamp;
    left.saveEvent(untyped);
    Event typed = new Event();
    typed.timestamp = gps.timestamp + 1;
    typed.eventType = ZDREventType.HardBrake;
    left.saveEvent(typed);
    assertEquals(2, left.queryPoints(Event.class, 0, 0, -1).size());
    left.closeDatabase();

    // As setup hands each database of another driver id on.
    RecoveryTest.RecordingExecutor executor = new RecoveryTest.RecordingExecutor();
    // Building a LameDuckDataStore queues its work on the recording executor, and the loop below
    // runs that work.
    new LameDuckDataStore(context, new SqsUploader("app1", staleId, "h",
        new BasicAWSCredentials("access", "secret")), executor, staleId);
    // A copy is walked, so tasks added to executor.tasks while these run are not reached and
    // cannot disturb the iteration.
    for (Runnable task : new ArrayList<>(executor.tasks)) {
      task.run();
    }
    // The stale driver's database file is gone once its data was sent.
    assertFalse(Arrays.asList(context.databaseList()).contains("com.gallevo.sdk.db." + staleId));
    List<Data> messages = receive(queue, queueUrl);
    Data gpsMessage = ofType(messages, ZDRDataType.GPS);
    assertEquals(staleId, gpsMessage.driverId);
    assertEquals(37.5, points(gpsMessage).get(0).getDouble("latitude"), 1e-12);
    Data motionMessage = ofType(messages, ZDRDataType.AccidentMotion);
    // The stored 45 arrives as 45000000, the value times 1,000,000.
    assertEquals(45000000, (int) points(motionMessage).get(0).getInteger("accelerationZ"));
    List<Document> events = points(ofType(messages, ZDRDataType.Event));
    assertEquals(2, events.size());
    // The untyped event keeps an eventType key whose value is null.
    assertTrue(events.get(0).containsKey("eventType"));
    assertEquals(null, events.get(0).get("eventType"));
    assertEquals("HardBrake", events.get(1).get("eventType"));
  }

  @Test
  public void savesGoOnWhileAnUploadWaitsForTheQueue() throws Exception {
    // A socket that accepts a connection and never replies; the prefix points uploads at it.
    ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    ApplicationSettings.sharedInstance
        .setSqsQueueUrlPrefix("http://127.0.0.1:" + silent.getLocalPort() + "/000000000000/");
    RecoveryTest.RecordingExecutor executor = new RecoveryTest.RecordingExecutor();
    CentralDataStore store = new CentralDataStore(RuntimeEnvironment.getApplication(),
        new SqsUploader("app1", "slow00000001", "h", new BasicAWSCredentials("access", "secret")),
        executor, "slow00000001");
    GPS gps = new GPS();
    gps.timestamp = System.currentTimeMillis() - 60000;
    store.saveGPSPoint(gps);
    // The periodic upload, held on a queue that takes the request and never answers.
    Thread upload = new Thread(executor.tasks.get(1));
    upload.start();
    // accept returns once the upload has connected, so from here on the upload waits for a reply
    // that never comes.
    Socket held = silent.accept();
    FutureTask<Void> save = new FutureTask<>(() -> store.saveEventPoint(new Event()), null);
    new Thread(save).start();
    // The save must finish within 5 s while the upload is stuck, or get throws TimeoutException
    // and the test fails.
    save.get(5, TimeUnit.SECONDS);
    // Closing both sockets ends the stuck request, so the upload thread can be joined.
    silent.close();
    held.close();
    upload.join();
  }

  /**
   * Builds a Driver whose deviceInfo is deviceInfoLength characters drawn from the 90 printable
   * ones starting at '!', seeded by the timestamp so each run builds the same data. Random text
   * leaves gzip little to shrink, so a 60000-character point stays large after compression.
   */
  private static Driver driver(long timestamp, int deviceInfoLength) {
    Driver driver = new Driver();
    driver.timestamp = timestamp;
    driver.applicationId = "app1";
    StringBuilder deviceInfo = new StringBuilder();
    Random random = new Random(timestamp);
    for (int i = 0; i < deviceInfoLength; i++) {
      deviceInfo.append((char) ('!' + random.nextInt(90)));
    }
    driver.deviceInfo = deviceInfo.toString();
    return driver;
  }

  @Test
  public void uploadsInBatchesThatFitAMessage() throws Exception {
    SqsUploader uploader = new SqsUploader("app1", "driver000001", "h",
        new BasicAWSCredentials("access", "secret"));
    // About 61 kB a point: two points a message.
    List<Driver> drivers = new ArrayList<>();
    for (int i = 1; i <= 5; i++) {
      drivers.add(driver(i, 60000));
    }
    // upload returns the number of points sent: 5, spread over three messages of 2, 2 and 1.
    assertEquals(5, uploader.upload(drivers));
    List<Data> messages = receive(queue, queueUrl);
    assertEquals(3, messages.size());
    assertEquals(2, points(messages.get(0)).size());
    assertEquals(1, points(messages.get(2)).size());

    // An empty list returns -1.
    assertEquals(-1, uploader.upload(new ArrayList<Driver>()));
  }

  @Test
  public void nothingIsMarkedSentWithoutAQueueOrOffWifi() throws Exception {
    // A queue that does not exist fails each upload: three failures on the first type end the
    // pass, and no watermark moves.
    SdkHarness sdk = drive("missing");
    ClientSnapshot snapshot = sdk.database.getClientSnapshot();
    // Battery rows were saved, yet the GPS saved mark and the battery watermark both stay 0.
    assertTrue(snapshot.batteryMaxSavedTimestamp > 0);
    assertEquals(0, snapshot.gpsMaxSavedTimestamp);
    assertEquals(0, snapshot.batteryWatermark);
    Gallevo.teardown();

    // Wifi only: neither over the mobile network that is active while wifi is on, nor with wifi
    // off.
    ApplicationSettings.sharedInstance.setUploadOnlyOnWifi(true);
    Context context = sdk.context;
    for (boolean wifiOn : new boolean[] {true, false}) {
      ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(wifiOn);
      sdk = drive("h");
      List<Data> messages = receive(queue, queueUrl);
      assertEquals(1, messages.size());
      // Only the ClientSnapshot arrives, and the GPS watermark stays 0.
      assertEquals(ZDRDataType.ClientSnapshot, messages.get(0).dataType);
      assertEquals(0, sdk.database.getClientSnapshot().gpsWatermark);
      Gallevo.teardown();
    }
  }
}
