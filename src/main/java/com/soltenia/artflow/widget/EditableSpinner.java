/*
 * Extends the material text input field with a dropdown list that opens from a tap on the field's
 * end edge, or anywhere on it when the field is not editable, and writes the picked item's text
 * back into the field. onTouchEvent decides whether a tap counts, hideKeyboardAndShowDropdown
 * hides the soft keyboard and posts the popup's E call, and DropdownPopup.E sizes the list from
 * the adapter before delegating to its superclass. Picks from a tap, ENTER, DPAD_CENTER or TAB all
 * go through commitItem, which calls replaceText and then the item click listener. Text edits,
 * focus loss, detach, BACK and an INVISIBLE display hint dismiss the popup, and each dismissal
 * stamps lastTouchTime, which onTouchEvent compares against.
 */
package com.soltenia.artflow.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import b.a.f.Fa;
import b.a.f.S;
import b.a.f.sa;

import app.shared.core.Styleables;
import com.google.android.material.internal.TextWatcherAdapter;

import com.soltenia.artflow.R;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Text field with a dropdown list. Combines an editable text field
 * with a button-like area which toggles the dropdown.
 */
public class EditableSpinner extends TextInputEditText {

    /**
     * Holds the ListAdapterWrapper built in setAdapter, not the caller's adapter, so commitItem's
     * getItem goes through the wrapper.
     */
    public ListAdapter adapter;
    /**
     * Either the constructor context or, when the styleable at index 3 names a theme, a themed
     * wrapper around it; the popup and its background are built from this context.
     */
    public Context popupContext;
    public S popup;
    /**
     * Raw width from the attributes: WRAP_CONTENT, MATCH_PARENT or a pixel size, and
     * updateDropdownWidth branches on which of these it holds.
     */
    public int dropDownWidth;
    /**
     * When true, commitItem ends by dismissing the popup, even if nothing was committed because
     * the popup was not showing.
     */
    public boolean dismissOnCompletion = true;
    /**
     * Bound to the main looper, so the delayed popup call runs on the UI thread whatever thread
     * built the view.
     */
    public Handler handler;
    public AdapterView.OnItemClickListener itemClickListener;
    /**
     * Set in beforeTextChanged and read in afterTextChanged for the same edit.
     */
    public boolean wasShowing;
    /**
     * Key listener set aside by setEditable(false) and put back by setEditable(true).
     */
    public KeyListener savedKeyListener;
    /**
     * Elapsed-realtime stamp of the last popup dismissal. The initial zero lets the first tap pass
     * the 200 ms check, because elapsedRealtime counts up from boot.
     */
    public long lastTouchTime = 0;
    /**
     * True only when the current gesture's ACTION_DOWN landed in the dropdown area, so a drag that
     * starts in the text and ends on the icon does not open the list.
     */
    public boolean touchStarted = false;
    /**
     * Mirrors whether a key listener is installed; it also decides how wide the tappable dropdown
     * area is.
     */
    public boolean editable = true;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down event inside the area is consumed, so the text field neither moves the
                // caret nor takes focus for it.
                if (isTouchInDropdownArea(event)) {
                    touchStarted = true;
                    return true;
                }
                touchStarted = false;
                break;
            case MotionEvent.ACTION_UP:
                if (touchStarted && isTouchInDropdownArea(event)) {
                    // A tap right after the popup was dismissed only closes it
                    if (SystemClock.elapsedRealtime() - lastTouchTime > 200) {
                        // clearFocus comes first because losing focus runs onFocusChanged, which
                        // dismisses the popup synchronously; the popup call posted next runs after
                        // that and is not undone by it.
                        clearFocus();
                        hideKeyboardAndShowDropdown();
                        return true;
                    }
                    // Within 200 ms of a dismissal the tap only dismisses the popup and then falls
                    // through to the normal text handling below.
                    dismissPopup();
                }
                break;
            default:
                break;
        }

        return super.onTouchEvent(event);
    }

    public final boolean isTouchInDropdownArea(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        return getDropdownClickArea().contains(x, y);
    }

    /**
     * Builds a new Rect in view coordinates on each call. When editable, only the end strip
     * counts: the width of the right compound drawable, or a square as wide as the view is tall if
     * none is set. For example, a 600 x 120 view with no drawable gives (480, 0, 600, 120). When
     * not editable, the whole view counts.
     */
    private Rect getDropdownClickArea() {
        int left = 0;
        int right = getWidth();
        int top = 0;
        int bottom = getHeight();

        if (editable) {
            // Index 2 of getCompoundDrawables is the right-hand drawable, in the order left, top,
            // right, bottom.
            Drawable toggleIcon = getCompoundDrawables()[2];
            if (toggleIcon != null) {
                left = getWidth() - toggleIcon.getIntrinsicWidth();
            }
            else {
                left = getWidth() - getHeight();
            }
        }

        return new Rect(left, top, right, bottom);
    }

    public boolean isPopupShowing() {
        return popup.F();
    }

    /**
     * Position -1 tells commitItem to take the item, view and id from the list's current selection
     * instead of from a click.
     */
    public void commitCurrentSelection() {
        commitItem(null, -1, -1L);
    }

    public void hideKeyboardAndShowDropdown() {
        InputMethodManager inputManager = (InputMethodManager)getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE
        );
        // Hiding the keyboard and then deferring the popup call by 16 ms on the main handler keeps
        // the two from running in the same pass.
        inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        popup.E();
                    }
                },
                16
        );
    }

    public EditableSpinner(Context context) {
        super(context);

        init(context, null, 0, 0);
    }

    public EditableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs, 0, 0);
    }

    public EditableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs, defStyleAttr, 0);
    }

    public EditableSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);

        init(context, attrs, defStyleAttr, defStyleRes);
    }

    public final void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // The handler is created before anything else because hideKeyboardAndShowDropdown and
        // setFrame rely on it once the view is live.
        handler = new Handler(context.getMainLooper());

        // Initialize the popup theme for this instance
        sa attrsArray = sa.a(
                context,
                attrs,
                Styleables.EditableSpinner,
                defStyleAttr,
                defStyleRes
        );
        // A zero result means no popup theme was given, so the plain context is used.
        int popupThemeResId = attrsArray.f(3, 0);
        if (popupThemeResId != 0) {
            popupContext = new b.a.e.c_2(context, popupThemeResId);
        }
        else {
            popupContext = context;
        }
        // The first attribute set is released here because attrsArray is reassigned below.
        attrsArray.b_4.recycle();

        // Instantiate the popup instance to handle list rendering
        popup = new DropdownPopup(popupContext, attrs, R.attr.listPopupWindowStyle);

        // Obtain the background and width of the popup
        attrsArray = sa.a(
                popupContext,
                attrs,
                Styleables.EditableSpinner,
                defStyleAttr,
                0
        );
        popup.H.setBackgroundDrawable(attrsArray.b(0));
        // Index 2 is tried first, then index 1 as its fallback, then WRAP_CONTENT as the final
        // default.
        dropDownWidth = attrsArray.e(
                2,
                attrsArray.e(1, ViewGroup.LayoutParams.WRAP_CONTENT)
        );
        attrsArray.b_4.recycle();

        // The field counts as editable when it has a key listener
        editable = getKeyListener() != null;

        setFocusable(true);
        // The watcher lets every text change, including the setText in replaceText, go through
        // onTextEdited.
        addTextChangedListener(new SpinnerTextWatcher());
    }

    public void clearSelection() {
        popup.a();
    }

    /**
     * Commits either a clicked row (view, position and row id from the list callback) or, with
     * position below zero, the list's current selection. A null item returns early, before the
     * dismissOnCompletion step, so the popup stays as it is.
     */
    public void commitItem(View view, int position, long rowId) {
        if (isPopupShowing()) {
            Object selectedItem = null;
            if (position < 0) {
                selectedItem = popup.F() ? popup.f.getSelectedItem() : null;
            }
            else {
                selectedItem = adapter.getItem(position);
            }

            if (selectedItem == null) {
                return;
            }

            // setText fires the text watcher, which dismisses the popup if it is showing. The
            // list and, on a keyboard commit, view, position and row id are read before that.
            S popup = this.popup;
            AdapterView<?> list = popup.f;
            // On the keyboard path the listener gets the selected view, popup.c() as the position
            // and the selected id, or Long.MIN_VALUE for the id when popup.F() is false.
            if (view == null || position < 0) {
                view = popup.F() ? popup.f.getSelectedView() : null;
                position = popup.c();
                rowId = popup.F() ? popup.f.getSelectedItemId() : Long.MIN_VALUE;
            }

            replaceText(selectedItem.toString());
            if (itemClickListener != null) {
                itemClickListener.onItemClick(list, view, position, rowId);
            }
        }

        if (dismissOnCompletion) {
            dismissPopup();
        }
    }

    public void dismissPopup() {
        popup.dismiss();
    }

    public int getDropDownAnimationStyle() {
        return popup.H.getAnimationStyle();
    }

    public int getDropDownDrawableSpacing() {
        return getCompoundDrawablePadding();
    }

    public int getDropDownHeight() {
        return popup.g;
    }

    public int getDropDownHorizontalOffset() {
        return popup.i;
    }

    public int getDropDownVerticalOffset() {
        return popup.d();
    }

    public int getDropDownWidth() {
        return popup.h;
    }

    public int getListSelection()  {
        return popup.c();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * The popup is dismissed before the superclass detaches, so it does not remain on screen after
     * the field leaves the window.
     */
    @Override
    public void onDetachedFromWindow() {
        dismissPopup();

        super.onDetachedFromWindow();
    }

    @Override
    public void onDisplayHint(int hint) {
        super.onDisplayHint(hint);

        if (hint == INVISIBLE) {
            dismissPopup();
        }
    }

    @Override
    public void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);

        if (!hasFocus) {
            dismissPopup();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        // The list branch runs only when popup.F() is true and the key is not SPACE, so SPACE
        // always reaches the text. When nothing is selected, keys for which S.a returns true also
        // skip the list.
        if (popup.F()
                && keyCode != KeyEvent.KEYCODE_SPACE
                && (popup.f.getSelectedItemPosition()
                >= 0 || !S.a(keyCode))) {
            int curIndex = popup.f.getSelectedItemPosition();
            boolean below = !popup.H.isAboveAnchor();
            ListAdapter adapter = popup.e;

            // With no adapter these sentinels stay in place, so curIndex <= firstItem and curIndex
            // >= lastItem are both true for any index and the edge test below passes.
            int firstItem = Integer.MAX_VALUE;
            int lastItem = Integer.MIN_VALUE;

            if (adapter != null) {
                boolean allEnabled = adapter.areAllItemsEnabled();
                // When some rows are disabled, the first and last positions come from popup.f.a,
                // searching from each end of the list.
                firstItem = allEnabled ? 0 :
                        popup.f.a(0, true);
                lastItem = allEnabled ? adapter.getCount() - 1 :
                        popup.f.a(adapter.getCount() - 1, false);
            }

            // below means the list hangs under the field. UP at the top of a list below, or DOWN
            // at the bottom of a list above, moves back toward the text field.
            if ((below && keyCode == KeyEvent.KEYCODE_DPAD_UP
                    && curIndex <= firstItem)
                    || (!below && keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    && curIndex >= lastItem)) {
                // The selection is at the edge next to the text field:
                // clear it and give the input back to the text field.
                popup.a();
                // The input mode is switched back to NEEDED so that typing works again once the
                // selection has left the list.
                popup.H.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

                popup.E();
                consumed = true;
            }
            else {
                // Another key, we'll have to let the list handle this.
                popup.f.setListSelectionHidden(false);
                if (popup.f.onKeyDown(keyCode, event)) {
                    // While the list drives the selection, the input mode is NOT_NEEDED and the
                    // list takes touch focus.
                    popup.H.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                    popup.f.requestFocusFromTouch();
                    popup.E();

                    consumed = true;

                    // Only the navigation and confirm keys stay consumed; any other key the list
                    // accepted still goes on to the text field below.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            consumed = true;
                            break;
                        default:
                            consumed = false;
                            break;
                    }
                }
                else {
                    // The list did not handle the key: consume a key that
                    // would move the selection past the end of the list
                    if (below && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (curIndex == lastItem) {
                            // The selection is moving past the last item,
                            // we have to consume this event.
                            consumed = true;
                        }
                    }
                    else if (!below && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (curIndex == firstItem) {
                            // The selection is moving past the first item,
                            // we have to consume this event.
                            consumed = true;
                        }
                    }
                }
            }
        }

        if (consumed) {
            return true;
        }

        if (isPopupShowing()) {
            // Only TAB with no modifier is held back; Shift+TAB and the like still fall through to
            // the superclass.
            if (keyCode == KeyEvent.KEYCODE_TAB && event.hasNoModifiers()) {
                // While the popup is showing, TAB does not move the focus
                // to the next view. Consume it instead.
                consumed = true;
            }
        }

        if (!consumed) {
            consumed = super.onKeyDown(keyCode, event);
            // A key the text field used, such as a typed letter, clears the list selection so a
            // later ENTER does not commit a stale row.
            if (consumed && isPopupShowing()) {
                clearSelection();
            }
        }
        return consumed;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // BACK is caught here, before the soft keyboard sees it, and only while the popup is
        // showing.
        if (keyCode == KeyEvent.KEYCODE_BACK && isPopupShowing()) {
            // BACK dismisses the popup before it reaches the keyboard.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                KeyEvent.DispatcherState dispatcherState = getKeyDispatcherState();
                if (dispatcherState != null) {
                    // Tracking the down event is what lets the matching up event report isTracking
                    // below. Repeated down events, with a count above zero, fall through to the
                    // superclass.
                    dispatcherState.startTracking(event, this);
                }
                return true;
            }
            else if (event.getAction() == KeyEvent.ACTION_UP) {
                KeyEvent.DispatcherState dispatcherState = getKeyDispatcherState();
                if (dispatcherState != null) {
                    dispatcherState.handleUpEvent(event);
                }
                // A canceled or untracked release leaves the popup open and goes on to the
                // superclass.
                if (event.isTracking() && !event.isCanceled()) {
                    dismissPopup();
                    return true;
                }
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Key-up events go to the list only when it has a selected row; otherwise the TAB rule
        // below applies.
        if (popup.F()
                && popup.f.getSelectedItemPosition()
                >= 0) {
            consumed = popup.f.onKeyUp(
                    keyCode,
                    event
            );
            // Keys for which S.a returns true dismiss the popup once the list has used them.
            if (consumed && S.a(keyCode)) {
                popup.dismiss();
            }
        }

        if (consumed) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_TAB:
                    // A consumed confirm key with modifiers returns true without committing.
                    if (event.hasNoModifiers()) {
                        commitCurrentSelection();
                    }
                    return true;
            }
        }
        else {
            if (isPopupShowing()
                    && keyCode == KeyEvent.KEYCODE_TAB
                    && event.hasNoModifiers()) {
                // While the popup is showing, TAB commits the selection
                // instead of moving the focus to the next view.

                commitCurrentSelection();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Any pending composing text is cleared before setText so the new text is not merged with it.
     * Afterwards the caret is put at the end, so committing "Blue" leaves the caret at offset 4.
     */
    public void replaceText(CharSequence text) {
        clearComposingText();

        setText(text);
        // make sure we keep the caret at the end of the text view
        Editable spannable = getText();
        Selection.setSelection(spannable, spannable.length());
    }

    /**
     * The wrapper is kept in the adapter field and also handed to the popup, so list rows and
     * commitItem read through the same wrapper.
     */
    public void setAdapter(ListAdapter adapter) {
        this.adapter = new ListAdapterWrapper(adapter);
        popup.a(this.adapter);
    }

    public void setDropDownAnimationStyle(int style) {
        popup.H.setAnimationStyle(style);
    }

    public void setDropDownDismissedOnCompletion(boolean dismiss) {
        dismissOnCompletion = dismiss;
    }

    public void setDropDownDrawableSpacing(int pixels) {
        setCompoundDrawablePadding(pixels);
    }

    public void setDropDownHeight(int height) {
        popup.c(height);
    }

    public void setDropDownHorizontalOffset(int offset) {
        popup.i = offset;
    }

    public void setDropDownVerticalOffset(int offset) {
        S popup = this.popup;
        popup.j_3 = offset;
        popup.l = true;
    }

    public void setDropDownWidth(int width) {
        popup.h = width;
    }

    public void setEditable(boolean editable) {
        // The early return keeps a second setEditable(false) from overwriting savedKeyListener
        // with the null listener already installed.
        if (this.editable == editable) {
            return;
        }

        this.editable = editable;

        if (editable) {
            if (savedKeyListener != null) {
                setKeyListener(savedKeyListener);
            }
        }
        else {
            savedKeyListener = getKeyListener();
            // With no key listener the field takes no typed input, and getDropdownClickArea then
            // treats the whole view as the tap area.
            setKeyListener(null);
        }
    }

    @Override
    public boolean setFrame(int l, int t, int r, int b) {
        // When the frame changes while the popup is showing, hideKeyboardAndShowDropdown runs
        // again, so DropdownPopup.E recomputes width and offset for the new frame.
        boolean result = super.setFrame(l, t, r, b);

        if (isPopupShowing()) {
            hideKeyboardAndShowDropdown();
        }

        return result;
    }

    public void setListSelection(int position) {
        popup.d(position);
    }

    public void setOnItemClickListener(
            AdapterView.OnItemClickListener l
    ) {
        itemClickListener = l;
    }

    /**
     * Passes every call straight to the wrapped adapter, except that getView restyles TextView
     * rows.
     */
    private class ListAdapterWrapper implements ListAdapter {

        public ListAdapter wrapped;

        public ListAdapterWrapper(ListAdapter wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return wrapped.areAllItemsEnabled();
        }

        @Override
        public int getCount() {
            return wrapped.getCount();
        }

        @Override
        public Object getItem(int position) {
            return wrapped.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return wrapped.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            return wrapped.getItemViewType(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = wrapped.getView(position, convertView, parent);

            if (view instanceof TextView) {
                TextView textView = (TextView)view;
                // Rows take the field's text colors, size and typeface. The size is set in pixel
                // units because getTextSize returns pixels.
                textView.setTextColor(getTextColors());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
                textView.setTypeface(getTypeface());
            }

            return view;
        }

        @Override
        public int getViewTypeCount() {
            return wrapped.getViewTypeCount();
        }

        @Override
        public boolean hasStableIds() {
            return wrapped.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            return wrapped.isEmpty();
        }

        @Override
        public boolean isEnabled(int position) {
            return wrapped.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            wrapped.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            wrapped.unregisterDataSetObserver(observer);
        }

    }

    /**
     * Whatever wasShowing holds, the net effect is that the popup is dismissed whenever
     * isPopupShowing is true after an edit.
     */
    public void onTextEdited() {
        if (!wasShowing || isPopupShowing()) {
            // Editing the text closes an open popup
            if (isPopupShowing()) {
                dismissPopup();
            }
        }
    }

    public void captureShowingState() {
        wasShowing = isPopupShowing();
    }

    /**
     * Binds the popup to this spinner: clicks go to commitItem, and each dismissal stamps
     * lastTouchTime for the 200 ms tap check in onTouchEvent.
     */
    public class DropdownPopup extends S {

        public final Rect anchorRect = new Rect();
        public final Rect paddingRect = new Rect();

        public DropdownPopup(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr, 0);

            v = EditableSpinner.this;
            a(true);
            t = 0;
            // NOT_NEEDED keeps the popup from competing with the soft keyboard while the text
            // field has input.
            H.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            H.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            x = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(
                        AdapterView<?> parent,
                        View view,
                        int position,
                        long id
                ) {
                    commitItem(view, position, id);
                }
            };
            H.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // This listener stays in place only until the first show, because E then
                    // replaces it with one that also removes the layout listener.
                    EditableSpinner.setLastTouchTime(EditableSpinner.this, SystemClock.elapsedRealtime());
                }
            });
        }

        @Override
        public void E() {
            // This local, not the outer wasShowing field, records whether popup.F() was already
            // true before this call.
            boolean wasShowing = F();

            // The width and offset are computed before super.E runs, so that call sees the current
            // values.
            updateDropdownWidth();

            // The field F receives a freshly computed tap-area rectangle of the spinner on each
            // call.
            F
                    = EditableSpinner.getClickAreaOf(EditableSpinner.this);
            super.E();
            ListView dropdownList = f;
            dropdownList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            dropdownList.setOverScrollMode(ListView.OVER_SCROLL_IF_CONTENT_SCROLLS);

            // A repeat call on a popup that was already showing returns here, so at most one
            // layout listener is added per time the popup is opened.
            if (wasShowing) {
                return;
            }
            final ViewTreeObserver observer = EditableSpinner.this.getViewTreeObserver();

            if (observer != null) {
                final ViewTreeObserver.OnGlobalLayoutListener layoutListener
                        = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // On each global layout the popup is dismissed if the anchor is no longer
                        // visible; otherwise the width is recomputed and the superclass E is
                        // called directly, skipping this override so no second listener is added.
                        if (!isAnchorVisible(EditableSpinner.this)) {
                            dismiss();
                        }
                        else {
                            // Update the size without resetting the list state
                            updateDropdownWidth();
                            DropdownPopup.super.E();
                        }
                    }
                };
                observer.addOnGlobalLayoutListener(layoutListener);
                H.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Besides stamping lastTouchTime, this dismiss listener removes the layout
                        // listener added above, so it lives only until the popup closes. The older
                        // removal method is used before API 16.
                        EditableSpinner.setLastTouchTime(EditableSpinner.this, SystemClock.elapsedRealtime());
                        if (observer != null) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                observer.removeGlobalOnLayoutListener(layoutListener);
                            }
                            else {
                                observer.removeOnGlobalLayoutListener(layoutListener);
                            }
                        }
                    }
                });
            }
        }

        public boolean isAnchorVisible(View view) {
            // getGlobalVisibleRect is true only while some part of the view is visible on screen,
            // and it writes that part into anchorRect.
            return ViewCompat.w(view)
                    && view.getGlobalVisibleRect(anchorRect);
        }

        /**
         * Sets the popup width through b(...) from dropDownWidth, then the horizontal offset i.
         * When Fa.a is false the offset is leftPadding plus the field's left padding; when true it
         * is measured from the right edge using h.
         */
        public void updateDropdownWidth() {
            int leftPadding = 0;

            Drawable background = b();
            if (background != null) {
                background.getPadding(paddingRect);
                if (Fa.a(EditableSpinner.this)) {
                    leftPadding = paddingRect.right;
                }
                else {
                    // A negative offset shifts the list left by the background's left padding, so
                    // its visible edge lines up with the field's content.
                    leftPadding = -paddingRect.left;
                }
            }
            else {
                paddingRect.left = paddingRect.right = 0;
            }

            int containerPaddingLeft = EditableSpinner
                    .this.getPaddingLeft();
            int containerPaddingRight = EditableSpinner
                    .this.getPaddingRight();
            int containerWidth = EditableSpinner
                    .this.getWidth();
            if (getRawDropDownWidth(EditableSpinner.this) == ViewGroup.LayoutParams.WRAP_CONTENT) {
                int widthWrapContent = 0;
                ListAdapter adapter = EditableSpinner.getAdapter(EditableSpinner.this);
                Drawable displayedFrame = b();
                if (adapter != null) {
                    int widthSize = EditableSpinner
                            .this.getMeasuredWidth();
                    int heightSize = EditableSpinner
                            .this.getMeasuredHeight();
                    // UNSPECIFIED specs let each row report its natural width rather than one
                    // limited by the field.
                    int widthMeasureSpec =
                            View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.UNSPECIFIED);
                    int heightMeasureSpec =
                            View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.UNSPECIFIED);

                    // Measure up to this many items around the current selection
                    int positionsToCheck = 15;

                    int selectedItemPosition = c();

                    int viewType = 0;
                    View view = null;
                    int maxWidth = 0;

                    // The window holds up to 15 items, starting at the selection and shifted back
                    // when the list ends. With 40 items and selection 35: start 35, limit 40,
                    // position max(0, 35 - (15 - 5)) = 25, so rows 25 to 39 are measured. With
                    // selection -1 the window begins at 0.
                    int start = Math.max(0, selectedItemPosition);

                    int limit = Math.min(
                            adapter.getCount(),
                            start + positionsToCheck
                    );

                    int position = Math.max(
                            0,
                            start - (positionsToCheck - (limit - start))
                    );

                    for (int i = position; i < limit; i++) {
                        int positionType = adapter.getItemViewType(i);
                        // A row view is passed back as the convertView only while the view type
                        // matches the previous row; a new type starts from null.
                        if (positionType != viewType) {
                            viewType = positionType;
                            view = null;
                        }

                        view = adapter.getView(i, view, f);
                        // Rows without layout params get WRAP_CONTENT ones so measure has params
                        // to read.
                        if (view.getLayoutParams() == null) {
                            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams
                                    .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                        view.measure(widthMeasureSpec, heightMeasureSpec);

                        maxWidth = Math.max(
                                maxWidth,
                                view.getMeasuredWidth()
                        );
                    }

                    // Add padding for the displayed frame
                    if (displayedFrame != null) {
                        displayedFrame.getPadding(paddingRect);
                        widthWrapContent = paddingRect.left
                                + paddingRect.right + maxWidth;
                    }
                    else {
                        widthWrapContent = maxWidth;
                    }
                }
                int displayedMetricsWidth = EditableSpinner
                        .this.getContext().getResources().getDisplayMetrics().widthPixels;
                // The width is capped at the screen width less the frame padding, then never made
                // smaller than the field's inner width. For example, rows 300 px wide plus 8 + 8
                // padding give 316; a field 600 px wide with 24 px padding on each side gives 552,
                // so the popup gets 552. With no adapter the content width is 0 and the inner
                // width wins.
                widthWrapContent = Math.min(
                        widthWrapContent,
                        displayedMetricsWidth - paddingRect.left - paddingRect.right
                );
                b(Math.max(
                        widthWrapContent,
                        (containerWidth - containerPaddingLeft
                                - containerPaddingRight)
                ));
            }
            else if (getRawDropDownWidth(EditableSpinner.this)
                    == ViewGroup.LayoutParams.MATCH_PARENT) {
                // MATCH_PARENT means the field's width minus its horizontal padding, not the
                // parent's width.
                b(containerWidth - containerPaddingLeft
                        - containerPaddingRight);
            }
            else {
                b(getRawDropDownWidth(EditableSpinner.this));
            }

            if (Fa.a(EditableSpinner.this)) {
                this.i
                        = containerWidth - containerPaddingRight
                        - h + leftPadding;
            }
            else {
                this.i
                        = leftPadding + containerPaddingLeft;
            }
        }

    }

    private class SpinnerTextWatcher extends TextWatcherAdapter {

        @Override
        public void beforeTextChanged(
                CharSequence s,
                int start,
                int count,
                int after
        ) {
            // The popup state is captured before each change, so onTextEdited can compare it with
            // the state after.
            captureShowingState();
        }

        @Override
        public void afterTextChanged(Editable s) {
            onTextEdited();
        }

    }

    public static S getPopup(EditableSpinner widget) {
        return widget.popup;
    }

    public static ListAdapter getAdapter(EditableSpinner widget) {
        return widget.adapter;
    }

    public static int getRawDropDownWidth(EditableSpinner widget) {
        return widget.dropDownWidth;
    }

    /**
     * Returns a new Rect each call, so the value stored in the popup's F is never changed by later
     * calls.
     */
    public static Rect getClickAreaOf(EditableSpinner widget) {
        return widget.getDropdownClickArea();
    }

    /**
     * Returns the stamped time as well as storing it.
     */
    public static long setLastTouchTime(EditableSpinner widget, long time) {
        return widget.lastTouchTime = time;
    }

}
