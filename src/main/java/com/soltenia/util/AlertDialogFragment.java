/*
 * Builds AlertDialogs entirely from a Bundle of arguments and sends button and item clicks to
 * listeners that are looked up at click time. A subclass's nested Builder fills the Bundle through
 * chained setters. showWithTag then creates an instance of the builder's enclosing class, gives it
 * the Bundle and adds it to the activity's FragmentManager. onCreateDialog reads the same keys to
 * set the title, list items, custom view or message, buttons and window flags. onClick resolves
 * listeners from stored fragment tags or ids, falling back to the activity, and calls each one
 * that implements the interface for the pressed button.
 */
package com.soltenia.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;

import util.DensityUtils;

import java.util.ArrayList;

/** Easy to use AlertDialog replacement with customizable layout support and convenience methods.<br>
 *  Extend with a public default constructor. */
@SuppressWarnings("unchecked")
public class AlertDialogFragment extends DialogFragmentCompat implements DialogInterface.OnClickListener {

    /**
     * These argument keys are shared: Builder setters write them, and onCreateDialog,
     * getDialogListeners and subclasses read them.
     */
    protected static final String
        ARG_DIALOG_CANCELABLE = "arg_dialog_cancelable",
        ARG_DIALOG_CANCELED_ON_TO = "arg_dialog_canceled_on_touch_outside",
        ARG_DIALOG_CONTENT = "arg_dialog_content",
        ARG_DIALOG_CUSTOM_VIEW = "arg_dialog_custom_view",
        ARG_DIALOG_ID = "arg_dialog_id",
        ARG_DIALOG_ITEMS = "arg_dialog_items",
        ARG_DIALOG_ITEMS_ICONS = "arg_dialog_items_icons",
        ARG_DIALOG_LISTENERS = "arg_dialog_listeners",
        ARG_DIALOG_NEGATIVE_TEXT = "arg_dialog_negative_text",
        ARG_DIALOG_NEUTRAL_TEXT = "arg_dialog_neutral_text",
        ARG_DIALOG_POSITIVE_TEXT = "arg_dialog_positive_text",
        ARG_DIALOG_TITLE = "arg_dialog_title",
        ARG_DIALOG_THEME = "arg_dialog_theme",
        ARG_DIALOG_INHERIT_OWNER_UI_VISIBILITY = "arg_dialog_inherit_owner_ui_visibility";

    /**
     * Set in onCreateDialog to the inflated custom layout, or null when none is set; subclasses
     * look up their widgets in it after the dialog exists.
     */
    public View customView; // user inflated view

    /**
     * A listener gets only the calls for the interfaces it implements, so one object can implement
     * several of them.
     */
    public interface PositiveListener {
        void onPositive(AlertDialogFragment dialog);
    }

    public interface NegativeListener {
        void onNegative(AlertDialogFragment dialog);
    }

    public interface NeutralListener {
        void onNeutral(AlertDialogFragment dialog);
    }

    public interface ItemClickListener {
        void onItemClick(AlertDialogFragment dialog, int which);
    }

    @SuppressWarnings("StringEquality")
    public final int getDialogId(){
        // Returns 0 when no id was set, so dialogs sharing one listener can be told apart only if
        // each sets a distinct id.
        return getArguments().getInt(ARG_DIALOG_ID, 0);
    }

    /**
     * Listeners are resolved again on every call from the tags stored by
     * Builder.setTargetFragment, and fragments that are not found are skipped. With no stored
     * tags, the host activity is the only listener. For example, the tags frag_id:12 and list look
     * up fragment id 12 and the tag list.
     */
    public final ArrayList<Object> getDialogListeners(){
        final Activity activity = getActivity();
        ArrayList<Object> result = new ArrayList();
        ArrayList<String> tags = getArgument(ARG_DIALOG_LISTENERS);
        if(tags != null) {
            FragmentManager fm = activity.getFragmentManager();
            Fragment fragment;
            for(String tag : tags)
                if((fragment = tag.startsWith("frag_id:") ? fm.findFragmentById(Integer.parseInt(tag.substring(8))) : fm.findFragmentByTag(tag)) != null)
                    result.add(fragment);
        } else result.add(activity);
        return result;
    }

    /**
     * The cast is unchecked; the caller's expected type decides it, so a wrong type fails with
     * ClassCastException where the result is assigned.
     */
    public final <T> T getArgument(String name){
        return (T) getArguments().get(name);
    }

    /** The image size dialogs (ImageSizeDialogFragment, InputDialogFragment) return true. */
    public boolean isImageSizeDialog() {
        // onCreateDialog checks this to decide how the activity's system UI flags are copied to
        // the dialog window.
        return false;
    }


    @Override
    @SuppressWarnings("SuspiciousMethodCalls")
    public void onClick(DialogInterface dialog, int which) {
        ArrayList<Object> listeners;
        // The DialogInterface button constants are negative, so any other value of which is an
        // index into the item list.
        switch(which){
            case DialogInterface.BUTTON_NEGATIVE:
                listeners = getDialogListeners();
                for(Object listener : listeners)
                    if(listener instanceof NegativeListener)
                        ((NegativeListener) listener).onNegative(this);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                listeners = getDialogListeners();
                for(Object listener : listeners)
                    if(listener instanceof NeutralListener)
                        ((NeutralListener) listener).onNeutral(this);
                break;
            case DialogInterface.BUTTON_POSITIVE:
                listeners = getDialogListeners();
                for(Object listener : listeners)
                    if(listener instanceof PositiveListener)
                        ((PositiveListener) listener).onPositive(this);
                break;
            default: // ==index
                listeners = getDialogListeners();
                for(Object listener : listeners)
                    if(listener instanceof ItemClickListener)
                        ((ItemClickListener) listener).onItemClick(this, which);
                // Item clicks dismiss the fragment with state loss allowed, which also works after
                // the activity has saved its state.
                dismissAllowingStateLoss();
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A value of 0 means no theme was set, so the builder falls back to the activity's default
        // dialog theme.
        int dialogTheme = args.getInt(ARG_DIALOG_THEME, 0);
        AlertDialog.Builder builder;
        if(dialogTheme != 0) builder = new AlertDialog.Builder(getActivity(), dialogTheme);
        else    builder = new AlertDialog.Builder(getActivity());
        CharSequence text;
        if((text = args.getCharSequence(ARG_DIALOG_TITLE, null)) != null) // optional title
            builder.setTitle(text);
        CharSequence[] items;
        // Items with icons use IconArrayAdapter and plain items use the builder's own list; both
        // send the clicked index to onClick.
        if((items = args.getCharSequenceArray(ARG_DIALOG_ITEMS)) != null){ // populates with items ?
            int [] icons = args.getIntArray(ARG_DIALOG_ITEMS_ICONS);
            if(icons != null){ // use IconArrayAdapter ?
                Context context = getActivity();
                // The list item layout comes from the AppCompat AlertDialog style, so rows with
                // icons match the rows of a plain item list.
                TypedArray typedArray = context.obtainStyledAttributes(null, androidx.appcompat.R.styleable.AlertDialog, androidx.appcompat.R.attr.alertDialogStyle, 0);
                int resource = typedArray.getResourceId(androidx.appcompat.R.styleable.AlertDialog_listItemLayout, 0); // item layout
                typedArray.recycle();
                ArrayAdapter<IconArrayAdapter.IconItem> adapter = new IconArrayAdapter(context, resource, android.R.id.text1);
                final ArrayList<IconArrayAdapter.IconItem> iconItems = new ArrayList<>();
                // Icons are read at the same index as items; Builder.setItems rejects arrays of
                // different lengths, which keeps this in range.
                for(int c = 0, z = items.length; c < z; ++c)
                    iconItems.add(new IconArrayAdapter.IconItem(items[c], icons[c]));
                adapter.addAll(iconItems);
                builder.setAdapter(adapter, this);
            } else
                builder.setItems(items, this);
        }
        int customView = args.getInt(ARG_DIALOG_CUSTOM_VIEW, 0); // custom layout?
        if(customView != 0){
            // The theme wrapper makes the custom layout inflate with the dialog theme's attributes
            // instead of the activity's.
            if(dialogTheme != 0)
                this.customView = View.inflate(
                        new ContextThemeWrapper(getActivity(), dialogTheme),
                        customView, null);
            else
                this.customView = View.inflate(getActivity(), customView, null);
            builder.setView(this.customView);
        }
        else{
            // Cleared so that customView is null whenever no custom layout is set.
            this.customView = null;
            // plain message when there's no custom view
            if((text = args.getCharSequence(ARG_DIALOG_CONTENT, null)) != null)
                builder.setMessage(text);
        }
        // A button is added only when its caption was set, and each one reports its button
        // constant to onClick.
        if((text = args.getCharSequence(ARG_DIALOG_POSITIVE_TEXT, null)) != null)
            builder.setPositiveButton(text, this);
        if((text = args.getCharSequence(ARG_DIALOG_NEGATIVE_TEXT, null)) != null)
            builder.setNegativeButton(text, this);
        if((text = args.getCharSequence(ARG_DIALOG_NEUTRAL_TEXT, null)) != null)
            builder.setNeutralButton(text, this);
        final AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // by default the dialog takes over the owner activity's system UI visibility
        if(args.getBoolean(ARG_DIALOG_INHERIT_OWNER_UI_VISIBILITY, true)){
            // The window stays not focusable until onShow has copied the activity's system UI
            // flags onto it, and only then is it made focusable again.
            alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The fragment may already be detached when the dialog shows, which leaves no
                    // activity to copy from.
                    if(getActivity() == null) return;
                    int uiFlags = getActivity().getWindow().getDecorView().getSystemUiVisibility();
                    if(isImageSizeDialog()){
                        // For image size dialogs, copied flags of 0x706 become 0x006.
                        uiFlags &= ~0x700; //drop the layout flags
                        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM); //disables FLAG_ALT_FOCUSABLE_IM
                    }
                    alertDialog.getWindow().getDecorView().setSystemUiVisibility(uiFlags);
                    alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            });
        } else if(!isImageSizeDialog()){
            // Dialogs that do not inherit keep only the bits of the 0x700 mask, so 0x706 becomes
            // 0x700; image size dialogs leave their window flags untouched here.
            int uiFlags = getActivity().getWindow().getDecorView().getSystemUiVisibility();
            uiFlags &= 0x700; //keep only the layout flags
            alertDialog.getWindow().getDecorView().setSystemUiVisibility(uiFlags);

        }
        // Touches outside the dialog cancel it unless the argument is set to false.
        alertDialog.setCanceledOnTouchOutside(args.getBoolean(ARG_DIALOG_CANCELED_ON_TO, true));
        return alertDialog;
    }

    /**
     * T is the concrete builder type, so chained setters return the subclass. showWithTag
     * instantiates the class that encloses the concrete builder, so each dialog subclass needs its
     * own nested Builder.
     */
    @SuppressLint("ValidFragment")
    public static abstract class Builder<T extends Builder> {

        /**
         * Every setter writes into this Bundle, and showWithTag hands it to the fragment as its
         * arguments.
         */
        public final Bundle args = new Bundle();
        public final Activity activity;

        public Builder(Activity activity){
            this.activity = activity;
        }

        /**
         * Stores the fragment's tag, or frag_id: plus its id when it has no tag, so
         * getDialogListeners can find it again after recreation. A fragment with neither a tag nor
         * an id throws. Each call adds another listener, and once any fragment is added the
         * activity is no longer notified.
         */
        public final void setTargetFragment(Fragment target){
            String frag;
            if((frag = target.getTag()) == null)
                if(0 != target.getId())
                    frag = "frag_id:" + target.getId();
                else throw new IllegalArgumentException("Supplied Fragment doesn't have tag nor id");
            ArrayList<String> tags;
            if((tags = args.getStringArrayList(ARG_DIALOG_LISTENERS)) == null)
                args.putStringArrayList(ARG_DIALOG_LISTENERS, tags = new ArrayList<>());
            tags.add(frag);
        }

        /** Sets an arbitrary id for this dialog. Useful when dialog belongs to same class as listener */
        public final T setDialogId(int id){
            args.putInt(ARG_DIALOG_ID, id);
            return (T) this;
        }

        public final T setTheme(@StyleRes int themeId){
            args.putInt(ARG_DIALOG_THEME, themeId);
            return (T) this;
        }

        public final T setContent(CharSequence content){
            args.putCharSequence(ARG_DIALOG_CONTENT, content);
            return (T) this;
        }

        public final T setCustomView(@LayoutRes int customView){
            args.putInt(ARG_DIALOG_CUSTOM_VIEW, customView);
            return (T) this;
        }

        /**
         * The string resources are resolved now, so the arguments hold the texts themselves.
         * Arrays of different lengths throw, which keeps the index pairing in onCreateDialog in
         * range.
         */
        public final T setItems(@StringRes int[] items, @DrawableRes int[] icons){
            CharSequence[] texts = new CharSequence[items.length];
            for(int c = 0, z = items.length; c < z; ++c)
                texts[c] = activity.getString(items[c]);
            if(texts.length != icons.length)
                throw new IllegalArgumentException("Items and icons arrays size differs");
            args.putCharSequenceArray(ARG_DIALOG_ITEMS, texts);
            args.putIntArray(ARG_DIALOG_ITEMS_ICONS, icons);
            return (T) this;
        }

        /**
         * The Res variants resolve the string immediately through the builder's activity.
         */
        public final T setNegativeTextRes(int resId){
            setNegativeText(activity.getString(resId));
            return (T) this;
        }

        public final T setNegativeText(CharSequence caption){
            args.putCharSequence(ARG_DIALOG_NEGATIVE_TEXT, caption);
            return (T) this;
        }

        public final T setPositiveTextRes(int resId){
            setPositiveText(activity.getString(resId));
            return (T) this;
        }

        public final T setPositiveText(CharSequence caption){
            args.putCharSequence(ARG_DIALOG_POSITIVE_TEXT, caption);
            return (T) this;
        }

        public final T setCancelable(boolean cancelable){
            args.putBoolean(ARG_DIALOG_CANCELABLE, cancelable);
            return (T) this;
        }

        /**
         * Stores a parcelable under a key chosen by the caller, for subclasses to read with
         * getArgument.
         */
        public final T setParcelable(String key, android.os.Parcelable value){
            args.putParcelable(key, value);
            return (T) this;
        }

        /**
         * Creates the enclosing dialog class through its no-argument constructor; if that fails,
         * the stack trace is printed and no dialog appears. The transaction allows state loss, so
         * showing after the activity has saved its state does not throw.
         */
        public void showWithTag(String tag){
            try {
                DialogFragmentCompat dialogFragment = (DialogFragmentCompat) getClass().getEnclosingClass().newInstance();
                // The dialog is cancelable unless setCancelable(false) was called.
                dialogFragment.setCancelable(args.getBoolean(ARG_DIALOG_CANCELABLE, true)); //true by default
                dialogFragment.setArguments(args);
                FragmentManager fm = activity.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(dialogFragment, tag);
                ft.commitAllowingStateLoss();
            }
            catch(IllegalAccessException | java.lang.InstantiationException e){
                e.printStackTrace();
            }
        }

        public final void show(){
            // Every dialog shown this way uses the same fixed tag.
            showWithTag("alert_dialog_fragment");
        }
    }

    /**
     * Each row uses the AlertDialog item layout, with an icon drawn at the start of the text.
     */
    public static final class IconArrayAdapter extends ArrayAdapter<IconArrayAdapter.IconItem> {

        public IconArrayAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @SuppressLint("RestrictedApi")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The base adapter inflates or reuses the row and fills text1 from IconItem.toString;
            // this method then adds the icon on the start side, which follows the layout
            // direction.
            View view = super.getView(position, convertView, parent); //recycle views
            IconItem item = getItem(position);
            final TextView text = (TextView) view.findViewById(android.R.id.text1);
            Drawable icon = AppCompatResources.getDrawable(getContext(), item.iconRes);
            text.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
            // The gap between icon and text is 16 dp, converted to pixels.
            text.setCompoundDrawablePadding(DensityUtils.dpToPxInt(16.0F));
            return view;
        }

        /**
         * ArrayAdapter shows each item's toString, so toString supplies the row text.
         */
        public static class IconItem {
            public final CharSequence text;
            public final @DrawableRes int iconRes;

            public IconItem(CharSequence text, @DrawableRes int iconRes) {
                this.text = text;
                this.iconRes = iconRes;
            }

            @Override
            public final String toString() {
                return text.toString();
            }
        }
    }
}
