/*
 * Holds one mutable double in a public field that any holder of the object can reassign.
 */
package com.d.a.a.c.boxing;

public final class DoubleHolder {
  public double value;

  public DoubleHolder(double value) {
    this.value = value;
  }
}
