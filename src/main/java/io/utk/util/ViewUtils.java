/*
 * Static view helpers, with no shared state, that the screens apply to their own views.
 */
package io.utk.util;

import android.content.Context;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import io.utk.Constants;

public class ViewUtils {

    /** Adds the theme's press (ripple) effect as foreground where the platform has one; returns v. */
    public static View ripple(View v) {
        // View.setForeground exists only from API 23; on older systems and for a null v, v is
        // returned unchanged.
        if (v != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TypedValue value = new TypedValue();
            // With resolveRefs true, resourceId points at the drawable itself rather than at an
            // attribute reference.
            if (v.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
                v.setForeground(v.getContext().getDrawable(value.resourceId));
            }
        }
        return v;
    }

    /** Shows a hidden view, growing it from its top edge. */
    public static void expand(View v) {
        // A view that is already visible returns at once, so its animation is never restarted.
        if (v.getVisibility() == View.VISIBLE) return;
        v.setVisibility(View.VISIBLE);
        // The pivot at the top makes the view grow downward, and starting at scale 0 keeps the
        // first frame from showing it at full size.
        v.setPivotY(0);
        v.setScaleY(0f);
        v.animate().scaleY(1f).setDuration(200).start();
    }

    public static void setTextViewHTML(Context ctx, int linkColor, TextView tv, String html) {
        tv.setText(Html.fromHtml(html));
        tv.setLinkTextColor(linkColor);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Sizes the list to the height of all its visible rows, for a list that does not scroll. */
    public static void setListViewHeightBasedOnChildren(ListView lv) {
        ListAdapter adapter = lv.getAdapter();
        if (adapter == null) return;
        int height = 0, rows = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is created fresh without a recycled view, so the cost grows with the number
            // of rows.
            View row = adapter.getView(i, null, lv);
            if (row.getVisibility() == View.GONE) continue;
            row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
            rows++;
        }
        ViewGroup.LayoutParams params = lv.getLayoutParams();
        // Dividers are counted only between the counted rows. Example: three rows of 48 px with a
        // 1 px divider give 146.
        params.height = height + lv.getDividerHeight() * Math.max(rows - 1, 0);
        lv.setLayoutParams(params);
    }

    public static SwipeRefreshLayout initSwipeRefreshLayoutColors(SwipeRefreshLayout s) {
        s.setColorSchemeColors(Constants.COLOR_MAIN, Constants.COLOR_MAPS, Constants.COLOR_MODS, Constants.COLOR_SERVERS);
        return s;
    }
}
