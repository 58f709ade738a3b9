/*
 * Declares an empty class with no members of its own.
 */
package com.solverix.device.view;

public class CircularImage {}
