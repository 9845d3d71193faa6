/*
 * LinearLayout item that keeps a selected flag, which LSAsyncVListView sets from the item's
 * on-screen visibility, and reports each real change to one optional listener.
 */
package com.cyvirix.andlibs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LSAsyncListItemView extends LinearLayout {
    
    private boolean selected = false;
    protected OnSelectionChangedListener callback;
    
    
    /**
     * Notified when the item's selection state changes.
     */
    public interface OnSelectionChangedListener {
        void onItemSelectedChanged(boolean selected);
    }

    public LSAsyncListItemView(Context context) {
        super(context);
    }

    public LSAsyncListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LSAsyncListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    

    public void setItemSelected(boolean isSelected) {
        // Repeated calls with the same value are ignored, so the listener fires only on
        // transitions; it runs before the field is updated, so during the callback the old state
        // is still stored.
        if (selected == isSelected) return;
        if (callback != null) {
            callback.onItemSelectedChanged(isSelected);
        }
        selected = isSelected;
    }
    
    public void setCallback(OnSelectionChangedListener listener) {
        callback = listener;
    }

}
