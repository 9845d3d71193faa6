/*
 * ScrollView that forwards each scroll-offset change to one optional listener before the default
 * handling runs; setting a new listener replaces the old one, and null turns it off.
 */
package com.cyvirix.andlibs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
    protected OnScrollChangedListener scrollListener = null;
    public ObservableScrollView(Context context) { super(context); }
    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public ObservableScrollView(Context context, AttributeSet attrs) { super(context, attrs); }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (scrollListener != null) scrollListener.onScrollChanged(l, t, oldl, oldt);
        super.onScrollChanged(l, t, oldl, oldt);
    }
    
    public void setOnScrollChangedCallback(OnScrollChangedListener listener) {
        scrollListener = listener;
    }
    
    public interface OnScrollChangedListener {
        /**
         * Receives the new and old horizontal (l, oldl) and vertical (t, oldt) scroll offsets in
         * pixels, as passed to View.onScrollChanged.
         */
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
