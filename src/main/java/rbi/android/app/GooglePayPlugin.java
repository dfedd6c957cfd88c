/*
 * Bridges Google Pay to the web layer as a Capacitor plugin, building Google Pay API version 2.0
 * JSON requests for card payments. canMakePayments stores the card networks, environment and auth
 * methods from its call, creates the PaymentsClient, and answers with an availability flag from
 * isReadyToPay. makePaymentRequest stores the gateway settings, saves its call and opens the
 * payment sheet under request code 19880. handleOnActivityResult then answers that saved call with
 * the payment data, an error message or an empty result. The request builders read instance fields
 * that these two methods set, so makePaymentRequest relies on canMakePayments having run first to
 * create the client and set networks and environment.
 */
package rbi.android.app;

import android.app.Activity;
import android.content.Intent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NativePlugin(
        requestCodes = { GooglePayPlugin.LOAD_PAYMENT_DATA_REQUEST_CODE }
)
public class GooglePayPlugin extends Plugin {

    static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 19880;

    // Created only in canMakePayments; makePaymentRequest uses whatever client the last such call
    // left here.
    private PaymentsClient mPaymentsClient;
    private int PAYMENTS_ENVIRONMENT;
    private List<String> SUPPORTED_NETWORKS;
    private String GATEWAY;
    private String GATEWAY_MERCHANT_ID;
    // Card auth methods sent as allowedAuthMethods; both plugin methods reset this from their own
    // call.
    private List<String> SUPPORTED_METHODS;
    private static final List<String> DEFAULT_SUPPORTED_METHODS = Arrays.asList(
            "PAN_ONLY",
            "CRYPTOGRAM_3DS"
    );

    // The environment is fixed when the client is built, so PAYMENTS_ENVIRONMENT must already be
    // set, as canMakePayments does just before calling this.
    private PaymentsClient createPaymentsClient(Activity activity) {
        Wallet.WalletOptions walletOptions =
                new Wallet.WalletOptions.Builder().setEnvironment(PAYMENTS_ENVIRONMENT).build();
        return Wallet.getPaymentsClient(activity, walletOptions);
    }

    private JSONObject getBaseRequest() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("apiVersion", 2);
        request.put("apiVersionMinor", 0);
        return request;
    }

    private JSONArray getAllowedCardAuthMethods() {
        return new JSONArray(SUPPORTED_METHODS);
    }

    private JSONArray getAllowedCardNetworks() {
        return new JSONArray(SUPPORTED_NETWORKS);
    }

    // Shared by both requests: the readiness check sends this object alone, while the payment
    // request adds a tokenization specification through getCardPaymentMethod. A full billing
    // address is always requested.
    private JSONObject getBaseCardPaymentMethod() throws JSONException {
        JSONObject cardPaymentMethod = new JSONObject();
        cardPaymentMethod.put("type", "CARD");

        JSONObject parameters = new JSONObject();
        parameters.put("allowedAuthMethods", getAllowedCardAuthMethods());
        parameters.put("allowedCardNetworks", getAllowedCardNetworks());

        parameters.put("billingAddressRequired", true);

        JSONObject billingAddressParameters = new JSONObject();
        billingAddressParameters.put("format", "FULL");

        parameters.put("billingAddressParameters", billingAddressParameters);

        cardPaymentMethod.put("parameters", parameters);

        return cardPaymentMethod;
    }

    private JSONObject getGatewayTokenizationSpecification() throws JSONException {
        // Built with anonymous subclasses whose initializer blocks call put; GATEWAY and
        // GATEWAY_MERCHANT_ID hold the values from the latest makePaymentRequest call.
        JSONObject tokenizationSpecification = new JSONObject() {{
            put("type", "PAYMENT_GATEWAY");

            put("parameters", new JSONObject() {{
                put("gateway", GATEWAY);
                put("gatewayMerchantId", GATEWAY_MERCHANT_ID);
            }});
        }};

        return tokenizationSpecification;
    }

    private JSONObject getCardPaymentMethod() throws JSONException {
        JSONObject cardPaymentMethod = getBaseCardPaymentMethod();
        cardPaymentMethod.put("tokenizationSpecification", getGatewayTokenizationSpecification());

        return cardPaymentMethod;
    }

    // Any JSON failure becomes an empty Optional, which canMakePayments reports as available:
    // false.
    private Optional<JSONObject> getIsReadyToPayRequest() {
        try {
            JSONObject isReadyToPayRequest = getBaseRequest();
            isReadyToPayRequest.put(
                    "allowedPaymentMethods", new JSONArray().put(getBaseCardPaymentMethod()));

            return Optional.of(isReadyToPayRequest);
        } catch (JSONException e) {
            return Optional.empty();
        }
    }

    private JSONObject getTransactionInfo(String price, String countryCode, String currencyCode) throws JSONException {
        JSONObject transactionInfo = new JSONObject();
        transactionInfo.put("totalPrice", price);
        // The status is always FINAL, and the price is sent exactly as the caller's string,
        // without parsing.
        transactionInfo.put("totalPriceStatus", "FINAL");
        transactionInfo.put("countryCode", countryCode);
        transactionInfo.put("currencyCode", currencyCode);

        return transactionInfo;
    }

    private JSONObject getMerchantInfo(String payeeName) throws JSONException {
        return new JSONObject().put("merchantName", payeeName);
    }

    private Optional<JSONObject> getPaymentDataRequest(String price, String countryCode, String currencyCode, String itemLabel, String payeeName) {
        try {
            JSONObject paymentDataRequest = getBaseRequest();
            paymentDataRequest.put(
                    "allowedPaymentMethods", new JSONArray().put(getCardPaymentMethod()));
            paymentDataRequest.put("transactionInfo", getTransactionInfo(price, countryCode, currencyCode));
            paymentDataRequest.put("merchantInfo",  getMerchantInfo(payeeName));

            return Optional.of(paymentDataRequest);
        } catch (JSONException e) {
            return Optional.empty();
        }
    }

    private JSObject getPaymentData(PaymentData paymentData) {
        try {
            // The payment data's own JSON is returned whole; if it cannot be parsed the caller
            // gets an empty object rather than an error.
            return new JSObject(paymentData.toJson());
        } catch (JSONException e) {
            return new JSObject();
        }
    }

    private List<String> getSupportedNetworks(PluginCall call) {
        try {
            // A missing networks key yields an empty list, so allowedCardNetworks is then sent as
            // an empty array.
            return call.getArray("networks", new JSArray()).toList();
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    // Only the exact string "test" selects the test environment; any other value, or none, means
    // production.
    private int getEnvironment(PluginCall call) {
        String environment = call.getString("environment");

        return "test".equals(environment)
                ? WalletConstants.ENVIRONMENT_TEST
                : WalletConstants.ENVIRONMENT_PRODUCTION;
    }

    private List<String> getAllowedAuthMethods(PluginCall call) {
        try {
            String methods = call.getString("allowedPaymentMethods");
            // Null, empty input or any exception falls back to PAN_ONLY and CRYPTOGRAM_3DS.
            if (methods == null || methods.length() == 0) {
                return DEFAULT_SUPPORTED_METHODS;
            }
            // A comma list such as "PAN_ONLY,CRYPTOGRAM_3DS" splits into two entries; parts are
            // not trimmed, so "PAN_ONLY, CRYPTOGRAM_3DS" yields " CRYPTOGRAM_3DS" with a leading
            // space.
            String[] methodParts = methods.split(",");
            return Arrays.asList(methodParts);
        } catch (Exception e) {
            return DEFAULT_SUPPORTED_METHODS;
        }
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent intent) {
        super.handleOnActivityResult(requestCode, resultCode, intent);
        PluginCall savedCall = getSavedCall();
        // Only makePaymentRequest saves a call; without one the result is ignored.
        if (savedCall == null) {
            return;
        }

        switch (requestCode) {
            case LOAD_PAYMENT_DATA_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        PaymentData paymentData = PaymentData.getFromIntent(intent);
                         savedCall.resolve(getPaymentData(paymentData));
                        break;
                    case AutoResolveHelper.RESULT_ERROR:
                        Status status = AutoResolveHelper.getStatusFromIntent(intent);
                        savedCall.error(status.getStatusMessage());
                        break;
                    // A cancelled sheet, or any unlisted result code, resolves with no data rather
                    // than rejecting.
                    case Activity.RESULT_CANCELED:
                    default:
                        savedCall.resolve();
                        break;
                }
                break;
            default:
                break;
        }
        // Runs for any request code once a saved call exists, releasing it so it is not answered
        // again.
        this.freeSavedCall();
    }

    @PluginMethod()
    public void canMakePayments(PluginCall call) {
        SUPPORTED_NETWORKS = getSupportedNetworks(call);
        PAYMENTS_ENVIRONMENT = getEnvironment(call);
        SUPPORTED_METHODS = getAllowedAuthMethods(call);
        mPaymentsClient = createPaymentsClient(getActivity());

        JSObject result = new JSObject();
        // hasCards is always true; only available reflects the readiness check.
        result.put("hasCards", true);

        Optional<JSONObject> isReadyToPayJson = getIsReadyToPayRequest();
        if (!isReadyToPayJson.isPresent()) {
            result.put("available", false);
            call.resolve(result);
            return;
        }

        // The Wallet library parses the JSON; a null result is handled like a failed build.
        IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(isReadyToPayJson.get().toString());
        if (request == null) {
            result.put("available", false);
            call.resolve(result);
            return;
        }

        Task<Boolean> task = mPaymentsClient.isReadyToPay(request);

        // Binding the listener to the activity scopes its delivery to that activity's lifecycle.
        // An unsuccessful task and a false result both resolve with available: false.
        task.addOnCompleteListener(this.getActivity(),
                new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful() && Boolean.TRUE.equals(task.getResult())) {
                            result.put("available", true);
                            call.resolve(result);
                        } else {
                            result.put("available", false);
                            call.resolve(result);
                        }
                    }
                });
    }

    @PluginMethod()
    public void makePaymentRequest(PluginCall call) {
        // getGatewayTokenizationSpecification reads these fields when the request JSON is built
        // below.
        GATEWAY = call.getString("gateway");
        GATEWAY_MERCHANT_ID = call.getString("gatewayMerchantId");
        SUPPORTED_METHODS = getAllowedAuthMethods(call);
        this.saveCall(call);

        // Country and currency default to US and USD when absent; total, itemLabel and payeeName
        // have no default.
        String countryCode = call.getString("countryCode", "US");
        String currencyCode = call.getString("currencyCode", "USD");
        String price = call.getString("total");
        String products = call.getString("itemLabel");
        String description = call.getString("payeeName");

        Optional<JSONObject> paymentDataRequestJson = getPaymentDataRequest(price, countryCode, currencyCode, products, description);
        if (!paymentDataRequestJson.isPresent()) {
            return;
        }

        PaymentDataRequest request =
                PaymentDataRequest.fromJson(paymentDataRequestJson.get().toString());

        if (request != null) {
            // resolveTask opens the payment sheet and delivers its outcome under
            // LOAD_PAYMENT_DATA_REQUEST_CODE, which the NativePlugin annotation registers so that
            // handleOnActivityResult receives it.
            AutoResolveHelper.resolveTask(
                    mPaymentsClient.loadPaymentData(request), getActivity(), LOAD_PAYMENT_DATA_REQUEST_CODE);
        }
    }
}
