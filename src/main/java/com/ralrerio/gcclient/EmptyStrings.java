/*
 * Holds one shared zero-length String array for reuse.
 */
package com.ralrerio.gcclient;

public abstract class EmptyStrings {
  public static final String[] EMPTY = new String[0];
}
