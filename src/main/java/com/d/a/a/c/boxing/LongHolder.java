/*
 * Holds one mutable long in a public field that any holder of the object can reassign.
 */
package com.d.a.a.c.boxing;

public final class LongHolder {
  public long value;

  public LongHolder(long value) {
    this.value = value;
  }
}
