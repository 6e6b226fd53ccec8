// Stands in for the Android support library's LinearLayoutManager (own minimal implementation).
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {}

    /**
     * Scrolls at once when the row is already measured, rather than on the next layout pass as the
     * library does.
     */
    public void scrollToPosition(int position) {
        RecyclerView rv = recyclerView;
        if (rv == null) return;
        LinearLayout rows = rv.getRows();
        if (position < 0 || position >= rows.getChildCount()) return;
        View row = rows.getChildAt(position);
        if (row.getTop() != 0 || row.getHeight() != 0) {
            rv.scrollTo(0, row.getTop());
            return;
        }
        // Not laid out yet: retry once after layout (no re-posting, so no endless loop).
        rv.post(() -> {
            if (position < rows.getChildCount()) rv.scrollTo(0, rows.getChildAt(position).getTop());
        });
    }

    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView rv = recyclerView;
        if (rv == null) return -1;
        LinearLayout rows = rv.getRows();
        int top = rv.getScrollY(), bottom = top + rv.getHeight();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom) return i;
        }
        return -1;
    }
}
