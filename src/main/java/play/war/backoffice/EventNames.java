/*
 * Event name strings, plus JSON fragments such as "bo_Name":"AppOpen" that EventController looks
 * for in converted event JSON.
 */
package play.war.backoffice;

public class EventNames {

    public final static String UPDATE_SETTING = "UpdateSetting";
    public final static String APP_OPEN = "AppOpen";
    public final static String PURCHASE = "Purchase";
    public final static String SESSION_FINISHED = "SessionFinished";

    public final static String BO_NAME_APP_OPEN = "\"bo_Name\":\"" + APP_OPEN + "\"";
    public final static String BO_NAME_PURCHASE = "\"bo_Name\":\"" + PURCHASE + "\"";
}
