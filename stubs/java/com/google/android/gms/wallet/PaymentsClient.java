// Stand-in for Google Pay's wallet API (play-services-wallet is served in no version): it answers
// unpaid (not ready to pay; a payment request ends cancelled) unless a test's own call on
// PaymentsClient sets it otherwise.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    private static boolean readyToPay = false;
    private static PaymentData paymentResult;
    private static Status paymentError;
    private static String lastPaymentRequest;

    PaymentsClient() {
    }

    /**
     * Tests only: what isReadyToPay answers (false until set).
     */
    public static void setReadyToPay(boolean ready) {
        readyToPay = ready;
    }

    /**
     * Tests only: the payment data a payment request ends with (null, the default, cancels it).
     */
    public static void setPaymentResult(PaymentData data) {
        paymentResult = data;
    }

    /**
     * Tests only: the status a payment request fails with (null, the default, for none).
     */
    public static void setPaymentError(Status status) {
        paymentError = status;
    }

    /**
     * Tests only: back to the defaults (unpaid, no request seen).
     */
    public static void reset() {
        readyToPay = false;
        paymentResult = null;
        paymentError = null;
        lastPaymentRequest = null;
    }

    /**
     * Tests only: the JSON of the last payment request made (null for none).
     */
    public static String lastPaymentRequest() {
        return lastPaymentRequest;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(readyToPay);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        lastPaymentRequest = request.json;
        if (paymentError != null) {
            return Tasks.forException(new ApiException(paymentError));
        }
        if (paymentResult != null) {
            return Tasks.forResult(paymentResult);
        }
        return Tasks.forCanceled();
    }
}
