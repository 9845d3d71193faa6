/*
 * Static helpers that show a short toast and that enable or disable a view together with all of
 * its descendants.
 */
package com.cyvirix.andlibs.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.Queue;

public class ViewUtils {

    public static void showToast(Context ctx, String text) {
        if (ctx != null) {
            Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
        }
    }

    public static void disable(View view) {
        setEnabledRecursively(view, false);
    }

    /**
     * Walks the tree breadth-first with a queue instead of recursion, so depth does not grow the
     * call stack. A null parent is queued, the first poll returns null and nothing is changed.
     */
    public static synchronized void setEnabledRecursively(View parent, boolean enable) {
        Queue<View> q = new LinkedList<View>();
        q.offer(parent);

        View next = q.poll();
        while(next != null) {
            next.setEnabled(enable);
            if (next instanceof ViewGroup) {
                for (int i = 0; i< ((ViewGroup)next).getChildCount(); i++) {
                    q.offer(((ViewGroup)next).getChildAt(i));
                }
            }
            next = q.poll();
        }

    }

    public static void enable(View view) {
        setEnabledRecursively(view, true);
    }
}
