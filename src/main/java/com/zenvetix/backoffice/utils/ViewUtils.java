/*
 * Declares an empty utility class that has no fields or methods.
 */
package com.zenvetix.backoffice.utils;

public class ViewUtils {
}
