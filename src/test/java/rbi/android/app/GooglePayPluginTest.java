/*
 * Tests the Google Pay plugin against a PaymentsClient. Its static setters choose the wallet's
 * answers, and it records the last payment request as JSON. Each call idles the main looper so
 * callbacks queued on the main thread answer the web call before it is inspected. Every payment
 * goes through canMakePayments first, and the networks given there appear in the later request,
 * whose JSON is then checked field by field. PaymentsClient's state is reset after each test.
 */
package rbi.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentsClient;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePayPluginTest {
    private Bridge bridge;

    @Before
    public void launch() {
        bridge = MainActivityTest.launch().get().getBridge();
    }

    @After
    public void resetWallet() {
        // PaymentsClient's settings are static, so a reset keeps one test's answers out of the
        // next.
        PaymentsClient.reset();
    }

    private WebCall call(String method, JSObject data) throws Exception {
        WebCall call = WebCall.call(bridge, "GooglePayPlugin", method, data);
        // Runs the callbacks queued on the main thread, so the call is answered before it is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    private WebCall canMakePayments() throws Exception {
        return call("canMakePayments", new JSObject()
            .put("networks", new JSArray(Arrays.asList("VISA", "MASTERCARD"))).put("environment", "test"));
    }

    /** canMakePayments, then a payment request as the web app makes them; the sheet's result comes back through MainActivity. */
    private WebCall pay(JSObject request) throws Exception {
        // canMakePayments comes first, so the request carries the VISA and MASTERCARD networks.
        canMakePayments();
        // Gateway, merchant id, total and payee are fixed here; each test adds auth methods or a
        // country.
        return call("makePaymentRequest", request.put("gateway", "stripe").put("gatewayMerchantId", "m-1")
            .put("total", "12.50").put("payeeName", "Shop"));
    }

    /**
     * The parameters of the first allowed payment method in the last request built.
     */
    private JSONObject cardParameters() throws Exception {
        return new JSONObject(PaymentsClient.lastPaymentRequest())
            .getJSONArray("allowedPaymentMethods").getJSONObject(0).getJSONObject("parameters");
    }

    @Test
    public void canMakePaymentsAnswersAsTheWalletDoes() throws Exception {
        // Before setReadyToPay, hasCards is already true while available is false; available
        // follows the wallet's ready answer.
        WebCall unpaid = canMakePayments();
        PaymentsClient.setReadyToPay(true);
        WebCall ready = canMakePayments();

        assertTrue(unpaid.resolved.getBoolean("hasCards"));
        assertFalse(unpaid.resolved.getBoolean("available"));
        assertTrue(ready.resolved.getBoolean("available"));
    }

    @Test
    public void canMakePaymentsAnswersWithoutEnvironmentOrNetworks() throws Exception {
        PaymentsClient.setReadyToPay(true);

        // Neither environment nor networks is required for an answer.
        assertTrue(call("canMakePayments", new JSObject()).resolved.getBoolean("available"));
    }

    @Test
    public void paymentResolvesThePaymentData() throws Exception {
        PaymentsClient.setPaymentResult(PaymentData.fromJson("{\"paymentMethodData\":{\"type\":\"CARD\"}}"));

        // A single auth method passed as a string becomes a one-element array. Country CA is kept
        // while the currency stays USD.
        WebCall call = pay(new JSObject().put("allowedPaymentMethods", "CRYPTOGRAM_3DS").put("countryCode", "CA"));

        assertEquals("CARD", call.resolved.getJSONObject("paymentMethodData").getString("type"));
        JSONObject request = new JSONObject(PaymentsClient.lastPaymentRequest());
        JSONObject transaction = request.getJSONObject("transactionInfo");
        assertEquals("12.50 CA USD", transaction.getString("totalPrice") + " "
            + transaction.getString("countryCode") + " " + transaction.getString("currencyCode"));
        assertEquals("Shop", request.getJSONObject("merchantInfo").getString("merchantName"));
        JSONObject tokenization = request.getJSONArray("allowedPaymentMethods").getJSONObject(0)
            .getJSONObject("tokenizationSpecification").getJSONObject("parameters");
        assertEquals("stripe m-1", tokenization.getString("gateway") + " " + tokenization.getString("gatewayMerchantId"));
        assertEquals("[\"CRYPTOGRAM_3DS\"]", cardParameters().getJSONArray("allowedAuthMethods").toString());
        assertEquals("[\"VISA\",\"MASTERCARD\"]", cardParameters().getJSONArray("allowedCardNetworks").toString());
    }

    @Test
    public void failedPaymentRejectsWithTheStatusMessage() throws Exception {
        // The wallet fails with a status whose message is Card declined, and that message becomes
        // the rejection.
        PaymentsClient.setPaymentError(new Status(CommonStatusCodes.ERROR, "Card declined"));

        WebCall call = pay(new JSObject());

        assertNull(call.resolved);
        assertEquals("Card declined", call.rejected.getString("message"));
    }

    @Test
    public void cancelledPaymentResolvesEmptyWithDefaultAuthMethods() throws Exception {
        // With no result and no error set, the call resolves with an empty object.
        WebCall call = pay(new JSObject());

        assertEquals(0, call.resolved.length());
        // Without allowedPaymentMethods, both PAN_ONLY and CRYPTOGRAM_3DS are allowed, and the
        // country defaults to US.
        assertEquals("[\"PAN_ONLY\",\"CRYPTOGRAM_3DS\"]", cardParameters().getJSONArray("allowedAuthMethods").toString());
        JSONObject transaction = new JSONObject(PaymentsClient.lastPaymentRequest()).getJSONObject("transactionInfo");
        assertEquals("US USD", transaction.getString("countryCode") + " " + transaction.getString("currencyCode"));
    }
}
