/*
 * Holds one mutable float in a public field that any holder of the object can reassign.
 */
package com.d.a.a.c.boxing;

public final class FloatHolder {
  public float value;

  public FloatHolder(float value) {
    this.value = value;
  }
}
