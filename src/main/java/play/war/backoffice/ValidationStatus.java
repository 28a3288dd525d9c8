package play.war.backoffice;

/**
 * The ordinal is sent to Unity, so the order stays as it is.
 */
public enum ValidationStatus {
    /**
     * NotValid has ordinal 0 and Valid has ordinal 1.
     */
    NotValid, Valid
}
