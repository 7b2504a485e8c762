package dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Plain platform dialog with a theme (0 takes the context's default dialog theme).
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
