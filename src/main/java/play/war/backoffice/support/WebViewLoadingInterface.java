/*
 * Callbacks from a page with its URL and link id: once when loading finishes and once when the
 * page says it is ready.
 */
package play.war.backoffice.support;

public interface WebViewLoadingInterface {
    void onWebViewReady(String url, int id);
    void onWebViewLoaded(String url, int id);
}
