package com.gallevo.sdk.thrift;

import org.apache.thrift.TEnum;

/**
 * Wire values must match the Thrift definition; changing one breaks decoding of data already
 * stored or sent.
 */
public enum ZDRClientType implements TEnum {
  ios(1),
  android(2);

  private final int value;

  private ZDRClientType(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value, as defined in the Thrift IDL.
   */
  public int getValue() {
    return value;
  }

  /**
   * Find a the enum type by its integer value, as defined in the Thrift IDL.
   * @return null if the value is not found.
   */
  public static ZDRClientType findByValue(int value) {
    // Unknown values yield null rather than throwing, so callers must handle null.
    switch (value) {
      case 1:
        return ios;
      case 2:
        return android;
      default:
        return null;
    }
  }
}
