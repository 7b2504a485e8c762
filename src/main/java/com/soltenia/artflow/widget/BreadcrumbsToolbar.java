package com.soltenia.artflow.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.soltenia.artflow.R;

/**
 * A {@link Toolbar} that shows its title as the root crumb of a contained
 * {@link BreadcrumbsView}, if there is one.
 */
public class BreadcrumbsToolbar extends Toolbar
{
    public BreadcrumbsToolbar(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // When the toolbar holds a BreadcrumbsView, the title becomes its root crumb with a null
        // path, and the toolbar's own title is left unset.
        View v = findViewById(R.id.appbar_breadcrumbs);
        if (v instanceof BreadcrumbsView)
        {
            ((BreadcrumbsView)v).setRootCrumb(title, null);
            return;
        }
        super.setTitle(title);
    }
}
