/*
 * Holds one mutable char in a public field that any holder of the object can reassign.
 */
package com.d.a.a.c.boxing;

public final class CharHolder {
  public char value;

  public CharHolder(char value) {
    this.value = value;
  }
}
