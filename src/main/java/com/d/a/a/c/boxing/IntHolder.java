/*
 * Holds one mutable int in a public field that any holder of the object can reassign.
 */
package com.d.a.a.c.boxing;

public final class IntHolder {
  public int value;

  public IntHolder(int value) {
    this.value = value;
  }
}
