/*
 * Callback receiving a purchase's order id and its validation result.
 */
package play.war.backoffice;

public interface ValidatePurchaseListener {
    void onValidatePurchase(String orderId, ValidationStatus validationStatus);
}
