package com.gallevo.sdk.thrift;

import org.apache.thrift.TEnum;

/**
 * Numbering starts at 0 and rises with power level; values are part of the serialized format.
 */
public enum ZDRDataCollectionPowerMode implements TEnum {
  LowPower(0),
  MixedPower(1),
  IntermediatePower(2),
  HighPower(3);

  private final int value;

  private ZDRDataCollectionPowerMode(int value) {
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
  public static ZDRDataCollectionPowerMode findByValue(int value) {
    // Values outside 0..3 return null.
    switch (value) {
      case 0:
        return LowPower;
      case 1:
        return MixedPower;
      case 2:
        return IntermediatePower;
      case 3:
        return HighPower;
      default:
        return null;
    }
  }
}
