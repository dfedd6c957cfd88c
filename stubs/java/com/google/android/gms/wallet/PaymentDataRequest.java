// Stand-in for Google Pay's wallet API (play-services-wallet is served in no version): it answers
// unpaid (not ready to pay; a payment request ends cancelled) unless a test's own call on
// PaymentsClient sets it otherwise.
package com.google.android.gms.wallet;

public final class PaymentDataRequest {
    final String json;

    private PaymentDataRequest(String json) {
        this.json = json;
    }

    public static PaymentDataRequest fromJson(String json) {
        return new PaymentDataRequest(json);
    }
}
