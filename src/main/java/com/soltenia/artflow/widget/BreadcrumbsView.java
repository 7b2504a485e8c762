/*
 * Shows a horizontally scrolling row of breadcrumb items inside an inner horizontal LinearLayout,
 * and keeps a parallel list of Breadcrumb records holding each item's title and path. addCrumb
 * appends to both, setRootCrumb replaces or creates entry 0, and truncateTo drops trailing items
 * and cuts the list to the remaining child count. The click listener relies on this pairing,
 * because it uses a clicked view's child index as its list index. A click reports that crumb's
 * path to the callback and then removes every crumb after it. The list is parceled into SavedState
 * and rebuilt on restore through setRootCrumb and addCrumb.
 */
package com.soltenia.artflow.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltenia.artflow.R;

import java.util.ArrayList;

public class BreadcrumbsView extends HorizontalScrollView
{
    /**
     * Parcelable pair of a display title and a path. The title goes through TextUtils so that a
     * styled CharSequence keeps its spans across parceling.
     */
    public static class Breadcrumb implements Parcelable
    {

        public static final Creator<Breadcrumb> CREATOR = new Creator<Breadcrumb>()
        {
            public Breadcrumb createFromParcel(Parcel in)
            {
                Breadcrumb b = new Breadcrumb();
                // Reads the fields in the order writeToParcel writes them, title first and then
                // path.
                b.title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
                b.path = in.readString();
                return b;
            }

            public Breadcrumb[] newArray(int size)
            {
                return new Breadcrumb[size];
            }
        };


        public CharSequence title;

        public String path;

        public Breadcrumb()
        {
        }

        public Breadcrumb(CharSequence title, String path)
        {
            this.title = title;
            this.path = path;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            TextUtils.writeToParcel(title, dest, flags);
            dest.writeString(path);
        }
    }

    public static class SavedState extends BaseSavedState
    {
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>()
                {
                    public SavedState createFromParcel(Parcel source)
                    {
                        SavedState ss = new SavedState(source);
                        // readTypedList fills an existing list, so the list has to be created
                        // before the call.
                        ss.breadcrumbs = new ArrayList<Breadcrumb>();
                        source.readTypedList(ss.breadcrumbs, Breadcrumb.CREATOR);
                        return ss;
                    }

                    public SavedState[] newArray(int size)
                    {
                        return new SavedState[size];
                    }
                };
        public ArrayList<Breadcrumb> breadcrumbs;

        public SavedState(Parcelable superState)
        {
            super(superState);
        }

        public SavedState(Parcel in)
        {
            super(in);
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            // The list is written after the superclass state, which matches reading: the Parcel
            // constructor consumes the super state first, then CREATOR reads the list.
            out.writeTypedList(breadcrumbs);
        }
    }

    public final LinearLayout container;

    public ArrayList<Breadcrumb> breadcrumbs = new ArrayList<>();

    public BreadcrumbItemCallback breadcrumbItemCallback;

    public final OnClickListener clickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Example: with crumbs A, B, C, clicking B gives idx 1, so the callback receives B's
            // path and truncateTo(2) removes C, leaving B as the last, non-clickable crumb.
            int idx = container.indexOfChild(v);
            Breadcrumb crumb = breadcrumbs.get(idx);
            if (breadcrumbItemCallback != null)
            {
                breadcrumbItemCallback.onBreadcrumbClicked(crumb.path);
            }
            truncateTo(idx + 1);
        }
    };


    public BreadcrumbsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // All crumb views live in this single child, because a HorizontalScrollView may host only
        // one direct child.
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams containerParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        containerParams.gravity = Gravity.CENTER_VERTICAL;
        container.setLayoutParams(containerParams);
        addView(container);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }

    public final void addCrumb(CharSequence title, String path)
    {
        View v = LayoutInflater.from(getContext()).inflate(
                R.layout.list_item_breadcrumb, container, false);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(lparams);
        v.setOnClickListener(clickListener);

        /* The last crumb is the current one and is not clickable */
        v.setClickable(false);

        // The first crumb hides its leading arrow. For any later crumb, the previous last crumb
        // becomes clickable because it is no longer the current one.
        if (container.getChildCount() < 1)
        {
            View arrowView = v.findViewById(R.id.breadcrumb_item_arrow);
            arrowView.setVisibility(GONE);
        } else {
            container.getChildAt(container.getChildCount() - 1).setClickable(true);
        }

        TextView tv = v.findViewById(R.id.breadcrumb_item_title);
        tv.setText(title);
        container.addView(v);
        breadcrumbs.add(new Breadcrumb(title, path));    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        /* Scroll to rightest child item, regardless where current scroll position is */
        fullScroll(View.FOCUS_RIGHT);   
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof SavedState)
        {
            SavedState ss = (SavedState)state;
            Parcelable superState = ss.getSuperState();

            // The root goes through setRootCrumb, which overwrites entry 0 if a crumb already
            // exists (for example a title set through the toolbar) and adds one otherwise. Every
            // later entry is appended in saved order.
            if (!ss.breadcrumbs.isEmpty())
            {
                Breadcrumb root = ss.breadcrumbs.get(0);
                setRootCrumb(root.title, root.path);
                for (int i = 1; i < ss.breadcrumbs.size(); i++)
                {
                    addCrumb(ss.breadcrumbs.get(i).title, ss.breadcrumbs.get(i).path);
                }
            }

            super.onRestoreInstanceState(superState);
            return;
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public final Parcelable onSaveInstanceState()
    {
        final Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        // The state holds the view's current list object, and it is written out only when the
        // state is parceled.
        ss.breadcrumbs = breadcrumbs;
        return ss;
    }

    public final void setRootCrumb(CharSequence title, String path)
    {
        if (container.getChildCount() > 0)
        {
            TextView tv = container.getChildAt(0).findViewById(R.id.breadcrumb_item_title);
            tv.setText(title);
            // Replacing entry 0 assumes the list is non-empty whenever the container has children,
            // which addCrumb and truncateTo maintain together.
            breadcrumbs.set(0, new Breadcrumb(title, path));
        }
        else
        {
            addCrumb(title, path);
        }
    }

    public void setBreadcrumbItemCallback(BreadcrumbItemCallback clb)
    {
        breadcrumbItemCallback = clb;
    }

    /**
     * Keeps the first idx crumbs, removing children from the end down to index idx. Example: with
     * 4 children, truncateTo(2) removes indices 3 and 2. An idx of 0 empties the view, and an idx
     * at or above the child count removes nothing.
     */
    public final void truncateTo(int idx)
    {
        for (int i = container.getChildCount(); i > idx; i--)
        {
            if (container.getChildAt(i - 1) != null)
            {
                container.removeViewAt(i - 1);
            }
        }

        if (container.getChildCount() > 0)
        {
            container.getChildAt(container.getChildCount() - 1).setClickable(false);
        }

        // The sublist is copied into a new ArrayList so the field does not remain a view backed by
        // the old list.
        breadcrumbs = new ArrayList<>(breadcrumbs.subList(0, container.getChildCount()));
    }

    public interface BreadcrumbItemCallback
    {
        void onBreadcrumbClicked(String path);
    }
}
