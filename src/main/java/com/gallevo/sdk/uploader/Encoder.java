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

/*
  Encodes data points as BSON and compresses the result with GZIP.
 */
public class Encoder {

    // Version of the encoded format. Every encoded body sent via SQS carries
    // this 2 byte version header set to kEncodingVersion.
    public final short kEncodingVersion = 3;

    /**
     * The BSON step always runs first; the GZIP step compresses its whole output. A null return
     * from the compression step is passed straight through to the caller.
     */
    public <T extends DataPoint> byte[] encodeDataPoints(List<T> dataPoints) {

        byte[] bsonEncodedData = bsonEncode(dataPoints);

        return gzipEncode(bsonEncodedData);

    }

    /**
     * GZIP compresses the given bytes.
     * @param bsonEncodedData BSON Bytes Array which is used in encoding
     * @return Gzip encoded data as a byte[], or null if compression fails
     */
    private byte[] gzipEncode(byte[] bsonEncodedData) {
        try {
            ByteArrayOutputStream memoryOutputStream = new ByteArrayOutputStream();
            GZIPOutputStream zipOutputStream = new GZIPOutputStream(memoryOutputStream);

            zipOutputStream.write(bsonEncodedData);

            // Closing the GZIP stream writes the trailer; the bytes read before this close would
            // not be a complete GZIP stream.
            zipOutputStream.close();
            memoryOutputStream.close();

            return memoryOutputStream.toByteArray();
        } catch (IOException ioexception) {
            return null;
        }
    }

    /**
     * BSON Encodes the dataPoints array using @see DataPoint .
     * @param dataPoints list of dataPoints to be encoded
     * @return BSON encoded data as a byte[]
     */
    private <T extends DataPoint> byte[] bsonEncode(List<T> dataPoints) {
        ArrayList<Map<String, Object>> arrayOfMapsForUpload = new ArrayList<>();
        for (T point : dataPoints) {
            Map<String, Object> mapForUpload = point.asMapForUpload();
            arrayOfMapsForUpload.add(mapForUpload);
        }
        HashMap<String, Object> payloadDataMap = new HashMap<>();
        payloadDataMap.put(DataRelayConstants.kBsonPayloadDataPointsArrayKey, arrayOfMapsForUpload);

        // The buffer size is a guess from the map's string form: two bytes per character plus 36.
        // For example, a 1000 character string gives 2036 bytes.
        int estimatedUncompressedStringBinarySize = payloadDataMap.toString().length()*2 + 36;
        ByteBuffer byteBuffer = ByteBuffer.allocate(estimatedUncompressedStringBinarySize)
                                    .order(ByteOrder.LITTLE_ENDIAN);
        BsonObject.EMBEDDED.writer().writeTo(byteBuffer, payloadDataMap);
        // Flip sets the limit to the bytes actually written, so the copy below holds only the
        // encoded document and not the rest of the buffer.
        byteBuffer.flip();
        byte[] bytesArray = new byte[byteBuffer.limit()];
        byteBuffer.get(bytesArray);

        return bytesArray;
    }

}
