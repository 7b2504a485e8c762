package com.soltenia.dirchooser;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltenia.artflow.R;

/**
 * BreadCrumbs provides navigation in android application based on fragments.
 */
public class BreadCrumbs extends LinearLayout implements FragmentManager.OnBackStackChangedListener {

    /**
     * -1 means no limit. setMaxVisible accepts only positive values, so once a limit is set it
     * cannot go back to unlimited.
     */
    int maxVisible = -1;

    BreadCrumbClickListener breadCrumbClickListener;
    Activity activity;
    LayoutInflater layoutInflater;
    HorizontalScrollView scrollView;
    LinearLayout container;

    private int gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    private OnClickListener clickListener = new CrumbClickHandler(this);

    public BreadCrumbs(Context context) {
        this(context, null);
    }

    public BreadCrumbs(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.style.Widget_FragmentBreadCrumbs);
    }

    public BreadCrumbs(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, 0, defStyle);
    }

    /**
     * This must run before the first layout or back stack change, because onLayout and
     * refreshCrumbs use container, activity and layoutInflater, which the constructors leave null.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        scrollView = (HorizontalScrollView)layoutInflater.inflate(R.layout.dir_chooser_bread_crumbs, this, false);
        container = (LinearLayout)scrollView.findViewById(R.id.container);
        addView(scrollView);
        activity.getFragmentManager().addOnBackStackChangedListener(this);
        refreshCrumbs();
        // add transition to this ViewGroup (not to the horizontal
        // scroll view)
        LayoutTransition transition = new LayoutTransition();
        setLayoutTransition(transition);
    }

    /**
     * Sets the maximum number of bread crumbs to show at once. By default, all
     * bread crumbs in the back stack are shown in the view. Use 1 for only the
     * current crumb, or a value larger than 1 to show a limited number of crumbs
     * at once which will include the actual crumb and the previous crumbs.
     *
     * @param visibleCrumbs The maximum number of visible crumbs to display.
     */
    public void setMaxVisible(int visibleCrumbs) {
        if (visibleCrumbs <= 0)
            throw new IllegalArgumentException("visibleCrumbs must be greater than zero");
        maxVisible = visibleCrumbs;
    }

    /**
     * Sets the listener to be notified when a bread crumb is clicked.
     *
     * @param listener the listener to notify.
     */
    public void setOnBreadCrumbClickListener(BreadCrumbClickListener listener) {
        this.breadCrumbClickListener = listener;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        // There are no children until setActivity adds the scroll view.
        if (count == 0)
            return;
        View firstChild = getChildAt(0);
        int childTop = getPaddingTop();
        int childRight = 0;
        int childLeft = 0;
        int layoutDirection = 0;
        // Below API 17 this stays 0, which is the left-to-right direction, so START resolves to
        // LEFT.
        if (Build.VERSION.SDK_INT >= 17)
            layoutDirection = getLayoutDirection();
        // Position the first child according to the horizontal gravity
        switch (Gravity.getAbsoluteGravity(gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK, layoutDirection)) {
            case Gravity.CENTER_HORIZONTAL: {
                int paddingLeft = getPaddingLeft();
                childLeft = paddingLeft + ((getRight() - getLeft()) - firstChild.getMeasuredWidth()) / 2;
                childRight = childLeft + firstChild.getMeasuredWidth();
                break;
            }
            case Gravity.RIGHT: {
                childRight = getRight() - getLeft() - getPaddingRight();
                childLeft = childRight - firstChild.getMeasuredWidth();
                break;
            }
            default:  // Gravity.LEFT
                childLeft = getPaddingLeft();
                childRight = childLeft + firstChild.getMeasuredWidth();
                break;
        }
        // Clamps the child into the padded area. The bottom edge subtracts paddingBottom from the
        // measured height.
        firstChild.layout(childLeft < getPaddingLeft() ? getPaddingLeft() : childLeft, childTop, childRight > getRight() - getLeft() - getPaddingRight() ? getRight() - getLeft() - getPaddingRight() : childRight, childTop + firstChild.getMeasuredHeight() - getPaddingBottom());

        int containerWidth = container.getWidth();
        int scrollWidth = getWidth();

        // Scrolls so that the newest crumb on the right stays visible. For example, a 900 px
        // container in a 600 px view scrolls to 300.
        if (containerWidth > scrollWidth)
            scrollView.smoothScrollTo(containerWidth - scrollWidth, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure all child views
        int childrenCount = getChildCount();
        int combinedWidth = 0;
        int combinedHeight = 0;
        int combinedState = 0;
        for (int i = 0; i < childrenCount; i++) {
            View subView = getChildAt(i);
            if (subView.getVisibility() != GONE) {
                measureChild(subView, widthMeasureSpec, heightMeasureSpec);
                combinedWidth = Math.max(combinedWidth, subView.getMeasuredWidth());
                combinedHeight = Math.max(combinedHeight, subView.getMeasuredHeight());
                combinedState = combineMeasuredStates(combinedState, subView.getMeasuredState());
            }
        }
        // Combine computed measures, paddings etc. and apply results to the container
        combinedWidth += getPaddingLeft() + getPaddingRight();
        combinedHeight += getPaddingTop() + getPaddingBottom();
        combinedHeight = Math.max(combinedHeight, getSuggestedMinimumHeight());
        combinedWidth = Math.max(combinedWidth, getSuggestedMinimumWidth());
        combinedWidth = resolveSizeAndState(combinedWidth, widthMeasureSpec, combinedState);
        // getMeasuredState keeps the height state in the lower bits. Shifting it back up places it
        // where resolveSizeAndState reads the height state.
        combinedHeight = resolveSizeAndState(combinedHeight, heightMeasureSpec, combinedState << MEASURED_HEIGHT_STATE_SHIFT);
        setMeasuredDimension(combinedWidth, combinedHeight);
    }

    @Override
    public void onBackStackChanged() {
        refreshCrumbs();
    }

    // Synchronizes the crumb views with the fragment back stack
    private void refreshCrumbs() {
        FragmentManager fragmentManager = activity.getFragmentManager();
        int backStackSize = fragmentManager.getBackStackEntryCount();
        int containerCrumbs = container.getChildCount();
        // Bring container to correct state
        for (int i = 0; i < backStackSize; i++) {
            FragmentManager.BackStackEntry bse = fragmentManager.getBackStackEntryAt(i);
            if (i < containerCrumbs) {
                // crumb exists, check if it is the same
                View crumb = container.getChildAt(i);
                Object tag = crumb.findViewById(android.R.id.title).getTag();
                if (tag != bse) {
                    // not matching, kill this one and all after this position
                    for (int j = i; j < containerCrumbs; j++) {
                        // Always removes at index i, because each removal shifts the later crumbs
                        // down by one.
                        container.removeViewAt(i);
                    }
                    // Truncated, so the check below rebuilds this entry and every later one.
                    containerCrumbs = i;
                }
            }
            if (i >= containerCrumbs) {
                // create a crumb
                View crumb = layoutInflater.inflate(R.layout.dir_chooser_bread_crumb_item, this, false);
                TextView textView = (TextView)crumb.findViewById(android.R.id.title);
                textView.setText(bse.getBreadCrumbTitle());
                textView.setTag(bse);
                container.addView(crumb);
                // The click listener goes on the TextView that carries the back stack entry tag.
                textView.setOnClickListener(clickListener);
            }
        }
        // Remove all crumbs on top of the back stack size
        int activeCrumbs;
        // Drops the crumbs left over after entries were popped. Afterwards the container holds
        // exactly backStackSize crumbs.
        for (activeCrumbs = container.getChildCount(); activeCrumbs > backStackSize; activeCrumbs--) {
            container.removeViewAt(activeCrumbs - 1);
        }

        // Update style for all active crumbs
        for (int j = 0; j < activeCrumbs; j++) {
            View crumb = container.getChildAt(j);
            // Enable crumbs except for the active one
            TextView tv = (TextView)crumb.findViewById(android.R.id.title);
            // The last crumb is the current entry: it is shown bold and cannot be clicked.
            if (j < activeCrumbs - 1) {
                tv.setClickable(true);
                tv.setTypeface(tv.getTypeface(), Typeface.NORMAL);
            } else {
                tv.setClickable(false);
                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            }
            if (maxVisible > 0) {
                // Hides all but the last maxVisible crumbs. For example, with 5 active and
                // maxVisible 2, crumbs 0 to 2 are GONE.
                int visibility = j < activeCrumbs - maxVisible ? View.GONE : View.VISIBLE;
                crumb.setVisibility(visibility);
            }
        }
    }

}
