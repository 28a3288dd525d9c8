package play.war.backoffice;

/**
 * Told once the SDK has finished its initialization (on the main looper).
 */
public interface BackOfficeListener {
    void onInitialize(boolean isEnabled);
}
