/*
 * Shows the activity's fragment back stack as a row of tappable titles, with an optional root
 * crumb first. setActivity must be called exactly once before anything is shown. It builds a
 * horizontal scroll view around a crumb container, registers for back-stack changes, adds the root
 * crumb, and fills the rest. Each change runs updateCrumbs, which compares every crumb's tag with
 * the entry at that position, drops crumbs from the first mismatch on, appends missing ones and
 * bolds the last. onLayout places the scroll view inside the padding and scrolls so the newest
 * crumb is visible.
 */
package com.soltenia.widget;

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
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltenia.artflow.R;

/**
 * Breadcrumbs view group that shows the fragment back stack in a
 * horizontally scrollable strip.
 */
@SuppressWarnings("deprecation")
public class FancyBreadCrumbs extends LinearLayout implements FragmentManager.OnBackStackChangedListener {

	private static final String LOG_TAG = FancyBreadCrumbs.class.getSimpleName();
	
	/**
	 * Null until setActivity; updateCrumbs dereferences it, so it must not run before then.
	 */
	Activity activity;
	private CharSequence rootLabel;
	OnBreadCrumbClickListener breadCrumbClickListener;
	private int rootIndex;
	private LinearLayout crumbContainer;
	private HorizontalScrollView scrollView;
	/**
	 * One listener instance is shared by every crumb title, including the root.
	 */
	private View.OnClickListener crumbClickListener = new BreadCrumbClickHandler(this);

	public FancyBreadCrumbs(Context context){
		this(context, null);
	}
	
	public FancyBreadCrumbs(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.style.Widget_FragmentBreadCrumbs);
	}

	public FancyBreadCrumbs(Context context, AttributeSet attrs, int defStyle) {
		// The style is passed as the default style resource, with 0 as the style attribute.
		super(context, attrs, 0, defStyle);
	}

	/**
	 * A second call throws, so the back-stack listener and views are added only once.
	 */
	public void setActivity(Activity a) {
		if (activity != null) {
			throw new RuntimeException("Activity already set");
		}
		activity = a;
		scrollView = new HorizontalScrollView(a);
		crumbContainer = new LinearLayout(a);
		crumbContainer.setOrientation(HORIZONTAL);
		crumbContainer.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		// The container wraps its content width so it can grow past the scroll view and become
		// scrollable.
		scrollView.addView(crumbContainer, new ViewGroup.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		addView(scrollView, new ViewGroup.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		activity.getFragmentManager().addOnBackStackChangedListener(this);
		addRootCrumb();
		updateCrumbs();
		setLayoutTransition(new LayoutTransition());
	}

	/**
	 * Before setActivity, only the label is stored; afterwards every crumb is discarded and
	 * rebuilt so the root sits at index 0.
	 */
	public void setRootLabel(CharSequence caption) {
		rootLabel = caption;
		if (activity != null) {
			crumbContainer.removeAllViews();
			rootIndex = 0;
			addRootCrumb();
			updateCrumbs();
		}
	}

	public void setOnBreadCrumbClickListener(OnBreadCrumbClickListener listener) {
		breadCrumbClickListener = listener;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only one child to deal with.
		if (getChildCount() == 0) {
			return;
		}
		View child = getChildAt(0);
		// Bottom is paddingTop plus the child height minus paddingBottom; with padding 4 and 6 and
		// height 40, it is 38.
		int left = 0, right = 0, top = getPaddingTop(), bottom = getPaddingTop()
				+ child.getMeasuredHeight() - getPaddingBottom();
		int boxGravity;
		// Below API 17 the value 0 falls into the default branch, which is the left-aligned case;
		// START maps to RIGHT only in right-to-left layouts.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			boxGravity = Gravity.getAbsoluteGravity(Gravity.START, getLayoutDirection()); 
		}else{
			boxGravity = 0;
		}
		switch (boxGravity) {
		default:
		case Gravity.LEFT:
		
			left = getPaddingLeft();
			right = left + child.getMeasuredWidth();
			
			break;
		case Gravity.RIGHT:

			right = getRight() - getLeft() - getPaddingRight();
			left = right - child.getMeasuredWidth();
			break;
		case Gravity.CENTER_HORIZONTAL:

			left = getPaddingLeft()
					+ ((getRight() - getLeft()) - child.getMeasuredWidth()) / 2;
			right = left + child.getMeasuredWidth();
			break;
			
		}
		// Clamps the child to the padded box. For width 300, right padding 10 and child width 400
		// in right-to-left, right is 290 and left is -110, which becomes paddingLeft.
		if(left < getPaddingLeft()){
			left = getPaddingLeft();
		}
		if(right > getRight() - getLeft() - getPaddingRight()){
			right = getRight() - getLeft() - getPaddingRight();
		}
		child.layout(left, top, right, bottom);
		int containerWidth = crumbContainer.getWidth();
		int viewWidth = getWidth();
		// Scrolls to the far end; a 500-wide container in a 300-wide view scrolls to x = 200.
		if (containerWidth > viewWidth) {
			scrollView.smoothScrollTo(containerWidth - viewWidth, 0);
		}
	}

	/**
	 * The size is the largest visible child plus padding, raised to the suggested minimum. The
	 * height state is shifted into the height bits before resolving.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// We're going to use the maximum width and height of all the children
		// as our size here. Only visible children are considered.
		int maxWidth = 0, maxHeight = 0;
		int childState = 0;

		for (int i = 0, count = getChildCount(); i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// Measure the child at our current size.
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			// Keep track of the biggest child and combine all child states.
			maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
			childState = combineMeasuredStates(childState,
					child.getMeasuredState());
		}

		// Add back the padding to the size of the biggest child.
		maxWidth += getPaddingLeft() + getPaddingRight();
		maxHeight += getPaddingTop() + getPaddingBottom();

		// Make sure we're at least as big as our background...
		if (maxWidth < getSuggestedMinimumWidth()) {
			maxWidth = getSuggestedMinimumWidth();
		}
		if (maxHeight < getSuggestedMinimumHeight()) {
			maxHeight = getSuggestedMinimumHeight();
		}

		// ...and dimensions. Report everything to the system.
		setMeasuredDimension(
				resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
				resolveSizeAndState(maxHeight, heightMeasureSpec,
						childState << MEASURED_HEIGHT_STATE_SHIFT));
	}

	@Override
	public void onBackStackChanged() {
		updateCrumbs();
	}

	/**
	 * A null tag lets updateCrumbs match this crumb against the null entry it uses for index 0.
	 */
	private void addRootCrumb() {
		if (rootLabel != null) {
			// Add this crumb.
			View item = activity.getLayoutInflater().inflate(R.layout.item,
					this, false);
			// Supply the appropriate BackStackEntry information
			TextView title = ((TextView) item.findViewById(android.R.id.title));
			ImageView icon = ((ImageView) item.findViewById(android.R.id.icon));

			title.setText(rootLabel);
			title.setTag(null);
			icon.setVisibility(View.GONE);
			crumbContainer.addView(item);

			title.setOnClickListener(crumbClickListener);
		}
	}

	private void updateCrumbs() {
		Activity a = activity;

		FragmentManager fm = a.getFragmentManager();

		int numEntries;
		// With a root label, entry i of the stack lives at view i + 1.
		if (rootLabel != null) {
			numEntries = fm.getBackStackEntryCount() + 1;
		} else {
			numEntries = fm.getBackStackEntryCount();
		}
		int numViews = crumbContainer.getChildCount();
		LayoutInflater inflater = a.getLayoutInflater();
		for (int i = 0; i < numEntries; i++) {
			FragmentManager.BackStackEntry bse;
			if (rootLabel != null) {
				if (i == 0) {
					bse = null;
				} else {
					bse = fm.getBackStackEntryAt(i - 1);
				}
			} else {
				bse = fm.getBackStackEntryAt(i);
			}
			// If required, wipe the crumbs after this one.
			if (i < numViews
					&& crumbContainer.getChildAt(i).findViewById(android.R.id.title).getTag() != bse) {
				for (int j = i; j < numViews; j++) {
					crumbContainer.removeViewAt(i);
				}
				numViews = i;
			}
			if (i < numViews) {
				continue;
			}
			// Add this crumb.
			View item = inflater.inflate(R.layout.item, this, false);
			// Supply the appropriate BackStackEntry information
			TextView title = ((TextView) item.findViewById(android.R.id.title));
			title.setText(bse.getBreadCrumbTitle());
			title.setTag(bse);
			crumbContainer.addView(item);

			title.setOnClickListener(crumbClickListener);
		}
		numViews = crumbContainer.getChildCount();
		// Drops crumbs left over after pops; with 5 views and 3 entries, indices 4 then 3 are
		// removed.
		for (; numViews > numEntries; numViews--) {
			crumbContainer.removeViewAt(numViews - 1);
		}
		// Every crumb but the last is clickable; the last one is shown bold.
		for (int i = 0; i < numViews; i++) {
			TextView title = ((TextView) crumbContainer.getChildAt(i)
					.findViewById(android.R.id.title));
			// Earlier crumbs are reset to normal weight, because a crumb that was last before a
			// push would still be bold.
			if (i < numViews - 1) {
				title.setClickable(true);
				title.setTypeface(Typeface.create(title.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
			} else {
				title.setClickable(false);
				title.setTypeface(title.getTypeface(), Typeface.BOLD);
			}
		}

	}
}
