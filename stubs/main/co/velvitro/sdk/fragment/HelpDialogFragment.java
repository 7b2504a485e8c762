// Stand-in for the print shop SDK's (co.velvitro) help dialog: FAQ (0), e-mail (1) or cancel (2).
package co.velvitro.sdk.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class HelpDialogFragment extends DialogFragment {
    private HelpListener listener;

    public void setListener(HelpListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Help")
                .setItems(new CharSequence[]{"FAQ", "E-mail us", "Cancel"}, (dialog, which) -> answer(which))
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        answer(2);
    }

    private void answer(int which) {
        if (listener != null) {
            listener.onHelpOptionSelected(which);
        }
    }
}
