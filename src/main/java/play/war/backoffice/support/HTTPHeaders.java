/*
 * Standard HTTP header names for ranged transfers and body length.
 */
package play.war.backoffice.support;

public class HTTPHeaders {

    public static final String ContentRange = "Content-Range";
    public static final String ContentLength = "Content-Length";
    public static final String Range = "Range";

}
