/*
 * Builds a JSON body from the helper's app, bundle and install ids plus the order id, purchase
 * data and signature. It sends the body synchronously to the validation host and reports the
 * verdict through the listener. The status starts as NotValid and changes only on a matching
 * answer, so an exception, another code or an empty body is still reported, as NotValid.
 */
package play.war.backoffice.utilities;

import org.json.JSONObject;

import com.mivetro.utilities.Log;
import play.war.backoffice.Constants;
import play.war.backoffice.DeviceInfoHelper;
import play.war.backoffice.ValidatePurchaseListener;
import play.war.backoffice.ValidationStatus;
import play.war.backoffice.net.HTTPRequest;
import play.war.backoffice.net.ResponceEntity;

/**
 * Asks the purchase validator about one store purchase, on the calling thread, and tells the
 * listener there. Only an answer {"Status":"Valid"} with code 200 counts as valid.
 */
public class ValidatePurchase {

    public void validatePurchase(DeviceInfoHelper deviceInfoHelper, String orderId, String originJson,
                                 String signature, ValidatePurchaseListener listener) {
        ValidationStatus status = ValidationStatus.NotValid;
        try {
            JSONObject request = new JSONObject();
            request.put("AppId", deviceInfoHelper.getAppId());
            request.put("BundleId", deviceInfoHelper.bundleId());
            request.put("InstallUID", deviceInfoHelper.installUID());
            request.put("OrderId", orderId);
            request.put("PurchaseData", originJson);
            request.put("Signature", signature);

            ResponceEntity answer = HTTPRequest.sendRequest(Constants.HOST_NAME_VALIDATE_PURCHASE, request.toString());
            Log.log("[ValidatePurchase] code = " + answer.code + " answer = " + answer.data);
            // optString returns "" for a missing key, which never equals "Valid".
            if (answer.code == 200 && answer.data != null
                    && ValidationStatus.Valid.name().equals(answer.data.optString("Status")))
                status = ValidationStatus.Valid;
        } catch (Exception e) {
            Log.log("[ValidatePurchase] error = " + e.getMessage());
        }
        // The call sits after the try, so every path, including a failed request, reaches the
        // listener once.
        listener.onValidatePurchase(orderId, status);
    }
}
