/*
 * Callback that ActivityFactory invokes each time any activity of the app resumes.
 */
package play.war.backoffice.utilities;

public interface ActivityResumeListener
{
    void resume();
}
