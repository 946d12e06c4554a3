/*
 * An event spanning timestamp to timestampEnd that carries a type, a message and data.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.thrift.ZDREventType;

public class Event extends DataPoint {

    public ZDREventType eventType;
    public String message;
    public String data;
    public long timestampEnd;

    @Override
    public int uploadSizeBytes() {
        return 120;
    }
}
