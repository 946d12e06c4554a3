/*
 * Pairs an integer index with an arbitrary value in two public fields.
 */
package com.gallevo.sdk.utilities;

public final class IndexedValue {
  public int index;
  public Object value;

  public IndexedValue(int index, Object value) {
    this.index = index;
    this.value = value;
  }
}
