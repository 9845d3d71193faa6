/*
 * A tab page for a TabHost: a frame whose first child is a vertical content layout that subclasses
 * fill, and whose second child is a centred, indeterminate progress bar stacked above it, hidden
 * until showProgress is called. createTabContent hands back the view itself, so the same instance
 * serves as both the factory and the content.
 */
package com.cyvirix.musicchartmp3downloader.playlist;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;

import com.cyvirix.andlibs.view.ViewUtils;

public abstract class BaseTabView extends FrameLayout implements TabHost.TabContentFactory{

    public static final String TAG = BaseTabView.class.getSimpleName();

    /**
     * Shared by every instance and subclass; each constructor overwrites it with an inflater from
     * its own context, and subclasses read it after super() returns.
     */
    protected static LayoutInflater inflater = null;

    protected FrameLayout rootView = null;
    protected LinearLayout contentLayout = null;

    private ProgressBar progressBar = null;

    public BaseTabView(Context context) {
        super(context);

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = this;

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.INVISIBLE);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // Added after contentLayout, so in this FrameLayout it is drawn on top of the content when
        // shown.
        addView(progressBar, params);
    }

    protected void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public View createTabContent(String tag) {
        return this;
    }

    protected void animateIn() {
        ViewUtils.enable(this);
    }

    protected void animateOut() {
        ViewUtils.disable(this);
    }

}
