/*
 * Declares a public class with no fields and a constructor that does nothing.
 */
package com.hs.frmwk.sql;

public class Test {
  public Test() {
  }
}
