/*
 * Standard HTTP header names for body length, byte ranges and redirect location.
 */
package com.mivetro.constants;

public class HTTPHeaders {
    public static final String ContentLength = "Content-Length";
    public static final String ContentRange = "Content-Range";
    public static final String Range = "Range";
    public static final String LOCATION = "Location";
}
