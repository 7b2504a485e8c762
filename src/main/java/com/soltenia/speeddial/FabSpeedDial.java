/*
 * Lays out its inflated children as a vertical, end-aligned column and appends a main floating
 * button below them. The children become the dial's actions. onFinishInflate collects each child
 * into items, hides it and gives it a click handler. The main button toggles between open and
 * close, which set the open flag and show or hide every item together. A tap on an item first
 * closes the dial and then, if a callback is set, reports an Item built from the view's id and,
 * for a TextView, its text.
 */
package com.soltenia.speeddial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.soltenia.artflow.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A floating action button that opens a column of actions above itself. The actions are the
 * child views declared in the layout, each known by its id; a tap on one closes the dial and
 * reports it to the callback.
 */
@CoordinatorLayout.DefaultBehavior(FabSpeedDialBehaviour.class)
public class FabSpeedDial extends LinearLayout {

    public interface Callback {
        void onItemClick(Item item);
    }

    public static final class Item {
        public final int id;
        public final CharSequence title;

        public Item(int id, CharSequence title) {
            this.id = id;
            this.title = title;
        }
    }

    public final FloatingActionButton mainFab;
    public final List<View> items = new ArrayList<>();
    public Callback callback;
    public boolean open;

    public FabSpeedDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        mainFab = new FloatingActionButton(context);
        mainFab.setImageResource(R.drawable.ic_speeddial_add);
        mainFab.setContentDescription(context.getString(R.string.gallery_new_image));
        mainFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (open)
                    close();
                else
                    open();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This runs before mainFab is added, so the main button is never counted among the items
        // or hidden with them.
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            items.add(child);
            child.setVisibility(GONE);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                    // With no callback set, a tap only closes the dial; a child that is not a
                    // TextView reports a null title.
                    if (callback != null)
                        callback.onItemClick(new Item(v.getId(),
                                v instanceof TextView ? ((TextView) v).getText() : null));
                }
            });
        }
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The top margin of the main button is half the gallery thumbnail bottom padding, which
        // leaves that gap below the last item.
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.gallery_thumbnailBottomPadding) / 2;
        addView(mainFab, params);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean isOpen() {
        return open;
    }

    public void open() {
        open = true;
        for (View item : items)
            item.setVisibility(VISIBLE);
    }

    public void close() {
        open = false;
        for (View item : items)
            item.setVisibility(GONE);
    }
}
