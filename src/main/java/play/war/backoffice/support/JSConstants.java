/*
 * Names the keys for a main logic configuration entry, its URL and its modification marker.
 */
package play.war.backoffice.support;

public class JSConstants {

    public static final String MainLogicConfigs = "mainLogicConfigs";
    public static final String MainLogicURL = "mainLogicURL";
    public static final String MainLogicModified = "mainLogicModified";
    public static final String URL = "url";
    public static final String Modified = "modified";
}
