/*
 * Stand-in for ebson's BsonObject (com.github.kohanyirobert.ebson), which no registry reachable
 * here serves. EMBEDDED.writer().writeTo writes a map as one BSON document into the buffer; the
 * encoding itself is org.mongodb:bson's.
 */
package com.github.kohanyirobert.ebson;

import org.bson.BsonBinaryWriter;
import org.bson.Document;
import org.bson.codecs.DocumentCodec;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;

import java.nio.ByteBuffer;
import java.util.Map;

public enum BsonObject {
  EMBEDDED;

  public BsonObject writer() {
    return this;
  }

  @SuppressWarnings("unchecked")
  public void writeTo(ByteBuffer buffer, Object document) {
    BasicOutputBuffer output = new BasicOutputBuffer();
    new DocumentCodec().encode(new BsonBinaryWriter(output),
        new Document((Map<String, Object>) document), EncoderContext.builder().build());
    buffer.put(output.toByteArray());
  }
}
