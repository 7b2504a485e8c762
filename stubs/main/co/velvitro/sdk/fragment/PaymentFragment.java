// Stand-in for the print shop SDK's (co.velvitro) payment form on the order screen. Payment itself
// happens on the (stand-in) PaymentActivity; the form says so.
package co.velvitro.sdk.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PaymentFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new TextView(inflater.getContext());
    }

    public void init() {
        ((TextView) getView()).setText("Payment by card follows the order");
    }
}
