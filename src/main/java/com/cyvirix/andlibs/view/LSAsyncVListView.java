/*
 * Scroll view whose only direct child is a vertical LinearLayout; items and views added through
 * this class go into that container. On each draw it works out which LSAsyncListItemView children
 * are at least partly on screen, marks them selected and marks the rest unselected. The scan takes
 * the visible items as one run in child order, stopping at the first hidden item after a visible
 * one.
 */
package com.cyvirix.andlibs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Vertical scrolling list that tells its LSAsyncListItemView children
 * whether they are currently visible (selected) or not.
 */
public class LSAsyncVListView extends ObservableScrollView {
    protected LinearLayout container;

    public LSAsyncVListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initContainer();
    }
    
    public LSAsyncVListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContainer();
    }
    
    public LSAsyncVListView(Context context) {
        super(context);
        initContainer();
    }

    private void initContainer() {
        Context ctx = getContext();
        container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.VERTICAL);
        // Uses the width/height overload, which this class does not override, so the container
        // becomes the ScrollView's direct child instead of being sent into itself.
        this.addView(container, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
    
    private void updateItemVisibility() {
        int firstVisibleItemIndex = -1;
        int visibleCount = 0;
        int childCount = container.getChildCount();
        if (childCount == 0) {
            return;
        }
        
        for (int i = 0; i < childCount; i++) {
            View view = container.getChildAt(i);
            if (view instanceof LSAsyncListItemView == false) continue;
            // True when any part of the view is on screen. Example: items 0 and 1 scrolled above,
            // 2 to 4 showing, 5 below gives first index 2 and count 3, and the loop stops at 5.
            if (view.getLocalVisibleRect(new Rect())) {
                visibleCount++;
                firstVisibleItemIndex = firstVisibleItemIndex == -1 ? i : firstVisibleItemIndex;
            } else if (firstVisibleItemIndex != -1){
                break;
            }
        }
        
        // With nothing visible the index stays -1 and the count 0, so this loop does not run and
        // the next one deselects every item.
        for (int i = firstVisibleItemIndex; i < (firstVisibleItemIndex + visibleCount); i++) {
            View view = container.getChildAt(i);
            if (view instanceof LSAsyncListItemView) {
                ((LSAsyncListItemView)view). setItemSelected(true);
            }
        }
        
        for (int i = 0; i < childCount; i++) {
            if (i < firstVisibleItemIndex || i >= (firstVisibleItemIndex + visibleCount)) {
                View view = container.getChildAt(i);
                if (view instanceof LSAsyncListItemView) {
                    ((LSAsyncListItemView)view). setItemSelected(false);
                }                
            }
        }
    }

    public LSAsyncListItemView getItem(int position) {
        return (LSAsyncListItemView) container.getChildAt(position);
    }
    
    public void clear() {
        container.removeAllViews();
    }
    
    public void addItem(LSAsyncListItemView view) {
        container.addView(view);
    }
    
    @Override
    public void addView(View view) {
        container.addView(view);
    }
    
    public void removeItem(LSAsyncListItemView view) {
        container.removeView(view);
    }
    
    public int getItemCount() { return container.getChildCount(); }

    @Override
    protected void onDraw(Canvas canvas) {
        updateItemVisibility();
        super.onDraw(canvas);
    }
    
    @Override
    public void removeView(View view) {
        container.removeView(view);
    }
}
