// Stand-in for the print shop SDK's (co.velvitro) listener of a price quote.
package co.velvitro.sdk.task;

public interface OrderLoadListener {
    void onOrderLoaded(OrderData result);

    void showError(String errorMessage);
}
