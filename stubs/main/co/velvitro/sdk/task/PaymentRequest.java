// Stand-in for the print shop SDK's (co.velvitro) request to pay for a placed order.
package co.velvitro.sdk.task;

public class PaymentRequest {
    public final String token;
    public final float amount;

    public PaymentRequest(String token, float amount) {
        this.token = token;
        this.amount = amount;
    }
}
