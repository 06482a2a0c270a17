/*
 * Null-tolerant equality and hashing helpers: two nulls compare equal, null hashes to 0, and
 * non-null values defer to equals and hashCode.
 */
package com.d.a.a.c.boxing;

public final class ObjectUtils {

  private ObjectUtils() {
  }

  public static boolean valuesEqual(Object a, Object b) {
    return a == b || (a != null && a.equals(b));
  }

  public static int hashOf(Object obj) {
    return obj == null ? 0 : obj.hashCode();
  }
}
