/*
 * Holds the key that names the data points array in a BSON payload.
 */
package com.gallevo.sdk.thrift;

public class DataRelayConstants {
  public static final String kBsonPayloadDataPointsArrayKey = "data_points";
}
