/*
 * Turns a list of data points into one gzip-compressed BSON document. Each point becomes a map
 * through asMapForUpload, and the maps go into a single array under the payload key. The document
 * is written little-endian into a heap buffer, and the written bytes are then compressed.
 */
package com.gallevo.sdk.uploader;

import com.github.kohanyirobert.ebson.BsonObject;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.thrift.DataRelayConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public final class DataPointEncoder {
  private static byte[] gzip(byte[] uncompressed) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      GZIPOutputStream gos = new GZIPOutputStream(bos);
      gos.write(uncompressed);
      // Closing writes the gzip trailer; reading bos before this would give truncated output.
      gos.close();
      bos.close();
      return bos.toByteArray();
    } catch (IOException exception) {
      // Yields null instead of bytes, and encode hands that null back to its caller.
      return null;
    }
  }

  public static <T extends DataPoint> byte[] encode(
      List<T> dataPoints) {
    final ArrayList<Map<String, Object>> mappedDataPoints = new ArrayList<Map<String, Object>>();
    for (DataPoint dataPoint : dataPoints) {
      mappedDataPoints.add(dataPoint.asMapForUpload());
    }
    Map<String, Object> embeddedDocument = new HashMap<String, Object>();
    embeddedDocument.put(DataRelayConstants.kBsonPayloadDataPointsArrayKey, mappedDataPoints);
    // Capacity is estimated as twice the length of the map's text form plus 36 bytes.
    final ByteBuffer byteBuffer = ByteBuffer.allocate((embeddedDocument.toString().length() * 2) + 36);
    BsonObject.EMBEDDED.writer().writeTo(byteBuffer.order(ByteOrder.LITTLE_ENDIAN), embeddedDocument);
    // Flip sets the limit to the bytes written, so only the encoded document is copied out.
    byteBuffer.flip();
    byte[] buffer = new byte[byteBuffer.limit()];
    byteBuffer.get(buffer);
    return gzip(buffer);
  }
}
