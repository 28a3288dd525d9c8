package play.war.backoffice.net;

import org.json.JSONObject;

/**
 * The answer of a request: the HTTP code and the parsed JSON body.
 */
public class ResponceEntity
{
    public int code;

    /**
     * May be null; readers check it before use.
     */
    public JSONObject data;
}
