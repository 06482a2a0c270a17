/*
 * Holds one mutable short in a public field that any holder of the object can reassign.
 */
package com.d.a.a.c.boxing;

public final class ShortHolder {
  public short value;

  public ShortHolder(short value) {
    this.value = value;
  }
}
