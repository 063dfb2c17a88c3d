/*
 * Declares an empty utility class with no fields or methods.
 */
package com.oblarel.utility;

public class PrefUtils {
}
