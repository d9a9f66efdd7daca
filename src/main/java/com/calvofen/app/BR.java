/*
 * Declares a single public static integer constant, _all, with the value zero.
 */
package com.calvofen.app;

public class BR {
  public static final int _all = 0;
}
