/*
 * Standard 200, 206 and 302 status codes, plus -1, which no HTTP status uses.
 */
package com.mivetro.constants;

public class HTTPStatusConstants {
    public static final int Error = -1;
    public static final int OK = 200;
    public static final int OKPartial = 206;
    public static final int NEED_REDIRECT = 302;
}
