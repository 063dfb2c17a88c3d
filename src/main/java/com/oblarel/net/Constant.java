/*
 * Declares a public class with no fields or methods.
 */
package com.oblarel.net;

public class Constant {
}
