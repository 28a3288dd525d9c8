/*
 * Declares an empty class annotated to suppress deprecation warnings; it has no members.
 */
package com.zenvetix.backoffice.utils;

@SuppressWarnings("deprecation")
public class SystemUtils {
}
