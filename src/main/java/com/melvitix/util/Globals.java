/*
 * Shared mutable statics: an empty string, a digits-only regex and a flag.
 */
package com.melvitix.util;

public final class Globals {
  public static String emptyText = "";
  public static String digitsPattern = "^[0-9]+$";
  public static boolean alwaysNew = false;
}
