/*
 * Builds the version text by dropping every '+', '/' and '*' from the VERSION constant and keeping
 * the remaining digits and dots in order.
 */
package com.dallelor.custom;

public class AssemblyInfo {
  private static final String VERSION = "5./*++*/1./****/0./*//*/37";

  /** Removes all special characters from the version identifer */
  public static String getVersion() {
    final StringBuffer sb = new StringBuffer();
    char c;
    for (int i = 0; i < VERSION.length(); i++) {
      c = VERSION.charAt(i);
      if (c != '+' && c != '/' && c != '*') {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
