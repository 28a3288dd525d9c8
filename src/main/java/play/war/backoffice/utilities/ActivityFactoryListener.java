/*
 * Callback passed to ActivityFactory.createActivity that receives the launched activity once it is
 * created.
 */
package play.war.backoffice.utilities;

import android.app.Activity;

public interface ActivityFactoryListener
{
    void created(Activity activity);
}
