package com.gallevo.sdk.thrift;

import org.apache.thrift.TEnum;

/**
 * Invalid is -1, so 0 is a real state (ReadyToRun) and not a default meaning unset.
 */
public enum ZTaskState implements TEnum {
  Invalid(-1),
  ReadyToRun(0),
  Queued(1),
  Finished(2),
  ReadyToRerun(3),
  RerunQueued(4);

  private final int value;

  private ZTaskState(int value) {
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
  public static ZTaskState findByValue(int value) {
    // Any value outside -1..4 returns null, not Invalid.
    switch (value) {
      case -1:
        return Invalid;
      case 0:
        return ReadyToRun;
      case 1:
        return Queued;
      case 2:
        return Finished;
      case 3:
        return ReadyToRerun;
      case 4:
        return RerunQueued;
      default:
        return null;
    }
  }
}
