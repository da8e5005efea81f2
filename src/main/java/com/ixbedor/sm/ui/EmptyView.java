/*
 * Turns a loading placeholder into a finished empty-state message by showing a tip text with an
 * icon above it and hiding the child progress bar.
 */
package com.ixbedor.sm.ui;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixbedor.sm.R;

public class EmptyView extends LinearLayout
{

    public EmptyView(Context context)
    {
        super(context);
    }

    public EmptyView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void showDoneEmptyView(int emptyResId)
    {
        // The resource string is parsed as HTML, so it may carry inline markup.
        showDoneEmptyView(Html.fromHtml(getResources().getString(emptyResId)));
    }

    public void showDoneEmptyView(Spanned emptyTip)
    {
        // Children are looked up on each call, so tv_empty and pb_empty must already be inflated
        // inside this view.
        TextView tvEmpty = (TextView) findViewById(R.id.tv_empty);
        ProgressBar pbEmpty = (ProgressBar) findViewById(R.id.pb_empty);

        tvEmpty.setText(emptyTip);
        tvEmpty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.list_empty, 0, 0);
        tvEmpty.setVisibility(View.VISIBLE);
        pbEmpty.setVisibility(View.GONE);
    }
}
