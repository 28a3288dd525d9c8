/*
 * Declares one static no-argument method, replace, whose body is empty, so calling it has no
 * effect.
 */
package com.zenvetix.backoffice.utils;

public class FragmentUtils {
    public static void  replace() {
    }
}
