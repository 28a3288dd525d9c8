package play.war.backoffice.net;

/**
 * Receives the body and the HTTP code of a request (a negative code when no answer came).
 */
public interface ResponseListener
{
    void response(String response, int code);
}
