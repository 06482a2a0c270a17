/*
 * Holds one mutable byte in a public field that any holder of the object can reassign.
 */
package com.d.a.a.c.boxing;

public final class ByteHolder {
  public byte value;

  public ByteHolder(byte value) {
    this.value = value;
  }
}
