// Stand-in for the print shop SDK's (co.velvitro) listener of a placed order.
package co.velvitro.sdk.task;

public interface OrderCallback {
    void onPaymentRequested(PaymentRequest paymentRequest);

    void onPaymentFailed(String errorMessage);

    void showError(String errorMessage);
}
