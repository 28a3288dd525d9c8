package play.war.backoffice.utilities;

import android.content.Context;

/**
 * BackOffice's event queue: the ad SDK's line queue (capped at 10 MB, as
 * Constants.MAX_EVENT_FILE_SIZE), kept in its own file, since the ad SDK migrates and deletes the
 * file of its own queue.
 */
public class FileSaver extends com.mivetro.utilities.analytics.FileSaver {
    /**
     * Events queued earlier stay in the file with this name, so renaming it leaves them behind.
     */
    private static final String fileName = "backoffice-events.dat";

    public FileSaver(Context context) {
        super(context, fileName);
    }
}
