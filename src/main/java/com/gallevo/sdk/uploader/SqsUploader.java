/*
 * Sends data points to an SQS queue in batches. upload cuts a list into slices sized for a message
 * limit and hands each one to sendBatch. sendBatch encodes the slice with DataPointEncoder and
 * wraps it in a thrift Data record tagged with data type, driver id and application key. It then
 * serializes the record with the binary protocol, Base64-encodes it and sends it as the message
 * body.
 */
package com.gallevo.sdk.uploader;

import android.util.Base64;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.InvalidMessageContentsException;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.gallevo.sdk.data.ApplicationSettings;
import com.gallevo.sdk.thrift.ZDRClientType;
import com.gallevo.sdk.thrift.ZDRDataType;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TMemoryBuffer;

public final class SqsUploader {

  /**
   * Lookup is by the exact runtime class of a batch's first point, so a class missing here yields
   * a null data type.
   */
  private static Map<Class<? extends com.gallevo.sdk.data.DataPoint>,
      ZDRDataType> dataTypeByClass;

  static {
    dataTypeByClass = new HashMap<Class<? extends com.gallevo.sdk.data.DataPoint>,
        ZDRDataType>();
    dataTypeByClass.put(com.gallevo.sdk.data.Battery.class, ZDRDataType.Battery);
    dataTypeByClass.put(com.gallevo.sdk.data.ClientSnapshot.class, ZDRDataType.ClientSnapshot);
    dataTypeByClass.put(com.gallevo.sdk.data.Driver.class, ZDRDataType.Driver);
    dataTypeByClass.put(com.gallevo.sdk.data.Event.class, ZDRDataType.Event);
    dataTypeByClass.put(com.gallevo.sdk.data.Geofence.class, ZDRDataType.GeoFence);
    dataTypeByClass.put(com.gallevo.sdk.data.GPS.class, ZDRDataType.GPS);
    dataTypeByClass.put(com.gallevo.sdk.data.Motion.class, ZDRDataType.Motion);
    dataTypeByClass.put(com.gallevo.sdk.data.AccidentMotion.class, ZDRDataType.AccidentMotion);
    dataTypeByClass.put(com.gallevo.sdk.data.RecognizedActivity.class,
        ZDRDataType.RecognizedActivity);
    dataTypeByClass.put(com.gallevo.sdk.data.Trip.class, ZDRDataType.Trip);
  }

  private String driverId;
  private String appKey;
  private AmazonSQSClient sqsClient;
  private String queueUrl;

  private DataPointEncoder encoder;

  public SqsUploader(String appKey, String driverId,
      String queueUrl, AWSCredentials credentials) {
    this.appKey = appKey;
    this.driverId = driverId;

    ClientConfiguration config = new ClientConfiguration();
    // Connect and socket timeouts are 10 seconds each, and the client always uses the US West 2
    // region.
    config.withConnectionTimeout(10000);
    config.withSocketTimeout(10000);
    sqsClient = new AmazonSQSClient(credentials, config);
    sqsClient.setRegion(Region.getRegion(Regions.US_WEST_2));
    // The queue URL is built from the configured prefix plus the given name. A null name still
    // yields a non-null URL, because string concatenation produces the text "null".
    this.queueUrl = ApplicationSettings.sharedInstance.getSqsQueueUrlPrefix() + queueUrl;

    encoder = new DataPointEncoder();
  }

  /**
   * Returns the timestamp of the last point in the last batch sent, or -1 when the list is empty
   * or the first batch fails. Batches sent before a failure stay sent.
   */
  public final <T extends com.gallevo.sdk.data.DataPoint> long upload(List<T> dataPoints) {

    long uploadTimestamp = -1;

    if (0 == dataPoints.size()) {
      return uploadTimestamp;
    }

    if (null == queueUrl) {
      return uploadTimestamp;
    }

    // The size of the first point stands for every point in the list.
    long uploadSizeBytes = dataPoints.get(0).uploadSizeBytes();

    final long maxMessageSizeBytes = 192 * 1024;

    // A quarter is added to each point's size as a margin. Example: 100 bytes per point gives 125,
    // and 196608 / 125 = 1572 points per batch.
    int batchSize = (int) (maxMessageSizeBytes / ((uploadSizeBytes * 5) / 4));
    int batch = 0;
    while (batch * batchSize < dataPoints.size()) {
      // subList is a view of the caller's list, so that list must not change while batches are
      // sent.
      List<T> batchDataPoints = dataPoints.subList(batch * batchSize,
          Math.min((batch + 1) * batchSize, dataPoints.size()));
      if (!sendBatch(batchDataPoints)) {
        break;
      }
      uploadTimestamp = batchDataPoints.get(batchDataPoints.size() - 1).timestamp;
      batch++;
    }
    return uploadTimestamp;
  }

  /**
   * Returns false only for the four caught exception types; any other exception leaves this method
   * and upload.
   */
  private <T extends com.gallevo.sdk.data.DataPoint> boolean sendBatch(List<T> dataPoints) {
    boolean success = true;
    try {
      byte[] data = DataPointEncoder.encode(dataPoints);
      com.gallevo.sdk.thrift.Data awsRequest =
          new com.gallevo.sdk.thrift.Data(
              dataTypeByClass.get(dataPoints.get(0).getClass()),
              driverId, ByteBuffer.wrap(data));
      awsRequest.clientType = ZDRClientType.android;
      awsRequest.setDataVersionId((short) 2);
      awsRequest.applicationId = appKey;
      TMemoryBuffer transport = new TMemoryBuffer(1024);
      TProtocol protocol = new TBinaryProtocol(transport);
      awsRequest.write(protocol);
      // getArray may return a backing array longer than the data, so only length() bytes are
      // encoded.
      String base64String = Base64.encodeToString(transport.getArray(), 0,
          transport.length(), Base64.DEFAULT);
      SendMessageRequest sqsMessage = new SendMessageRequest(queueUrl, base64String);
      sqsClient.sendMessage(sqsMessage);
    } catch (InvalidMessageContentsException exception) {
      success = false;
    } catch (AmazonServiceException exception) {
      success = false;
    } catch (AmazonClientException exception) {
      success = false;
    } catch (TException exception) {
      success = false;
    }
    return success;
  }
}
