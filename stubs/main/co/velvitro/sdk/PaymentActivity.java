// Stand-in for the print shop SDK's (co.velvitro) payment screen. It charges nothing: it declines
// every payment unless a test's own call to setAccepting(true) lets it accept; an accepted payment
// marks the order paid at the stand-in shop and answers its id, address and amount.
package co.velvitro.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.velvitro.sdk.task.Shop;

public class PaymentActivity extends BaseActivity {
    private static boolean accepting;

    public static void setAccepting(boolean accept) {
        accepting = accept;
    }

    public static Intent createIntent(Context context, String locale, String country, String language, String token, float amount) {
        Intent intent = new Intent(context, PaymentActivity.class);
        intent.putExtra("locale", locale);
        intent.putExtra("country", country);
        intent.putExtra("language", language);
        intent.putExtra("token", token);
        intent.putExtra("amount", amount);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView amount = new TextView(this);
        amount.setText(String.format("Amount: %.2f", getIntent().getFloatExtra("amount", 0)));
        layout.addView(amount);
        Button pay = new Button(this);
        pay.setId(android.R.id.button1);
        pay.setText("Pay");
        pay.setOnClickListener(v -> pay());
        layout.addView(pay);
        Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> finish());
        layout.addView(cancel);
        setContentView(layout);
    }

    private void pay() {
        // In this stub, whether a payment goes through depends only on the static flag from
        // setAccepting, with Shop.pay called on the token only while that flag is true. No card is
        // charged, so unless a test sets the flag, every tap on Pay answers RESULT_CANCELED.
        Shop.Order order = accepting ? Shop.pay(getIntent().getStringExtra("token")) : null;
        if (order == null) {
            Toast.makeText(this, "Payment declined", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            result.putExtra("order_id", order.id);
            result.putExtra("address", order.address);
            result.putExtra("checkoutAmount", order.amount);
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
