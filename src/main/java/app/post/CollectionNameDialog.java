/*
 * Dialog that asks for a new collection name. The constructor builds its whole view tree in code:
 * a colored title bar, a single-line name field capped at 25 characters, and a row holding Cancel
 * and Create separated by DialogBase dividers. A TextWatcher enables Create only while the trimmed
 * name is non-empty. Cancel goes to CancelButtonListener, cancelling the dialog goes to
 * CollectionDialogCancelListener, and Create goes to CreateButtonListener; all of them reach the
 * post dialog through host. resizeWindow overrides the base version and sets only the width.
 */
package app.post;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.soltenia.artflow.R;

import cloud.AuthConfig;

public final class CollectionNameDialog extends DialogBase {
  public static volatile CollectionNameDialog instance;
  public final EditText nameInput;
  /**
   * Holder through which the listeners reach the post dialog (host.host); it is also what
   * RestoreSelectionRunnable receives.
   */
  public final DialogHost host;
  public final LinearLayout root;
  public final LinearLayout form;
  public final LinearLayout buttonRow;
  public final Button cancelButton;
  public final Button createButton;

  public CollectionNameDialog(@NonNull AuthConfig config, DialogHost holder) {
    super(config);
    final View.OnTouchListener buttonTouchListener = new ButtonTouchListener();
    // Only onTextChanged acts: on each edit it sets Create's enabled state and text color from the
    // trimmed length, so a name of only spaces, e.g. "  " with trimmed length 0, leaves Create
    // disabled.
    final TextWatcher nameWatcher = new TextWatcher() {

      @Override
      public final void afterTextChanged(Editable editable) {
      }

      @Override
      public final void beforeTextChanged(CharSequence charSequence, int start,
              int count, int after) {
      }

      @Override
      public final void onTextChanged(CharSequence charSequence, int start,
              int before, int count) {
        final CollectionNameDialog nameDialog = CollectionNameDialog.this;
        if (TextUtils.getTrimmedLength(charSequence) > 0) {
          final Button input = nameDialog.createButton;
          input.setTextColor(Color.parseColor("#3a3a3a"));
          input.setEnabled(true);
        } else {
          final Button input = nameDialog.createButton;
          input.setTextColor(Color.parseColor("#aaaaaa"));
          input.setEnabled(false);
        }
      }
    };

    // Must come before setContentView at the end of the constructor.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setOnCancelListener(new CollectionDialogCancelListener(this));
    host = holder;
    // In these layout params, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
    final LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(-1, -1);
    root = new LinearLayout(activity);
    root.setLayoutParams(rootParams);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.parseColor("#ececec"));

    // Height and text size are converted from dp to pixels, so the text size is set with
    // COMPLEX_UNIT_PX to avoid scaling twice; the 50 left padding is in raw pixels.
    final LinearLayout.LayoutParams titleParams =
        new LinearLayout.LayoutParams(-1, dpToPx(50));
    TextView titleView = new TextView(activity);
    titleView.setLayoutParams(titleParams);
    titleView.setText(activity.getString(R.string.create_a_new_collection));
    titleView.setTextColor(Color.WHITE);
    titleView.setBackgroundColor(Color.parseColor("#85c8da"));
    titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    titleView.setPadding(50, 0, 0, 0);
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(20));
    root.addView(titleView);

    LinearLayout.LayoutParams editParams =
        new LinearLayout.LayoutParams(-1, -2);
    editParams.leftMargin = dpToPx(10);
    editParams.rightMargin = dpToPx(10);
    editParams.topMargin = dpToPx(20);
    editParams.bottomMargin = dpToPx(20);

    nameInput = new EditText(activity);
    nameInput.setLayoutParams(editParams);
    nameInput.setHint(Html.fromHtml("<i>" + activity.getString(R.string.enter_the_collection_name) + "</i>"));
    nameInput.setHintTextColor(Color.parseColor("#6a6a6a"));
    nameInput.setSingleLine(true);
    // NO_EXTRACT_UI keeps the keyboard from covering the dialog with a full-screen edit field in
    // landscape.
    nameInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    nameInput.setPrivateImeOptions("disableEmoticonInput=true");
    // The 25-character cap matches the limit CreateButtonListener checks again before sending.
    InputFilter.LengthFilter maxLengthFilter = new InputFilter.LengthFilter(25);
    nameInput.setFilters(new InputFilter[]{maxLengthFilter});
    nameInput.setFocusableInTouchMode(true);
    nameInput.addTextChangedListener(nameWatcher);
    root.addView(nameInput);

    final LinearLayout.LayoutParams layoutParams =
        new LinearLayout.LayoutParams(-1, -2);
    final Activity act = activity;
    form = new LinearLayout(act);
    form.setLayoutParams(layoutParams);
    form.setOrientation(LinearLayout.VERTICAL);
    // form holds the horizontal divider above the button row.
    addHorizontalDivider(form);
    final LinearLayout.LayoutParams rowParams =
        new LinearLayout.LayoutParams(-1, -2);
    buttonRow = new LinearLayout(act);
    buttonRow.setLayoutParams(rowParams);
    buttonRow.setOrientation(LinearLayout.HORIZONTAL);
    // Width 0 with weight 1 on both buttons splits the row into equal halves on either side of the
    // 2 dp vertical divider.
    final LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, -1);
    cancelParams.weight = 1;
    cancelButton = new Button(act);
    cancelButton.setLayoutParams(cancelParams);
    cancelButton.setGravity(Gravity.CENTER);
    cancelButton.setText(R.string.macro_cancel);
    cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(18));
    cancelButton.setTextColor(Color.parseColor("#3a3a3a"));
    cancelButton.setBackgroundColor(Color.parseColor("#ececec"));
    cancelButton.setEnabled(true);
    cancelButton.setClickable(true);
    // Both buttons share one ButtonTouchListener for the pressed look; because it returns false,
    // the click listener still fires.
    cancelButton.setOnTouchListener(buttonTouchListener);
    cancelButton.setOnClickListener(new CancelButtonListener(this));
    buttonRow.addView(cancelButton);
    addVerticalDivider(buttonRow);
    final LinearLayout.LayoutParams createParams = new LinearLayout.LayoutParams(0, -1);
    createParams.weight = 1;
    createButton = new Button(act);
    createButton.setLayoutParams(createParams);
    createButton.setGravity(Gravity.CENTER);
    createButton.setText(R.string.macro_create);
    createButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(18));
    createButton.setTextColor(Color.parseColor("#aaaaaa"));
    createButton.setBackgroundColor(Color.parseColor("#ececec"));
    createButton.setClickable(true);
    // Create starts disabled because the field starts empty; the watcher enables it once a
    // non-blank name is typed.
    createButton.setEnabled(false);
    createButton.setOnTouchListener(buttonTouchListener);
    createButton.setOnClickListener(new CreateButtonListener(this));
    buttonRow.addView(createButton);

    form.addView(buttonRow);
    root.addView(form);
    setContentView(root);
  }

  @Override
  public final void resizeWindow() {
    final Context context = activity;
    final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    final int widthMargin = (int) (displayMetrics.widthPixels * 0.05);
    final int maxWidth =
        (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            360.0f,
            context.getResources().getDisplayMetrics()
        );
    final WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
    if (displayMetrics.widthPixels > maxWidth) {
      layoutParams.width = maxWidth;
    } else {
      layoutParams.width = displayMetrics.widthPixels - widthMargin;
    }
    this.getWindow().setAttributes(layoutParams);
  }
}
