package play.war.backoffice.utilities;

public class SDKVersion
{
    /*
     * The SDK version.
     */
    public static String VERSION = "1.3.0";
}
