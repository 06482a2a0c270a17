/*
 * Holds one mutable boolean in a public field that any holder of the object can reassign.
 */
package com.d.a.a.c.boxing;

public final class BooleanHolder {
  public boolean value;

  public BooleanHolder(boolean value) {
    this.value = value;
  }
}
