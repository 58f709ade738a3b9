/*
 * Declares one method that turns a contents string into formatted text.
 */
package com.solverix.google.zxing.encode;

interface Formatter {
  String format(String contents);
}
