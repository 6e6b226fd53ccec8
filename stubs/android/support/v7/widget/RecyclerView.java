// Stands in for the Android support library's RecyclerView (own minimal implementation):
// a ScrollView holding one vertical LinearLayout with a row per adapter item.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    private final LinearLayout rows;
    private boolean hasFixedSize;
    private LayoutManager layoutManager;
    private Adapter<?> adapter;

    {
        rows = new LinearLayout(getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public RecyclerView(Context context) { super(context); }
    public RecyclerView(Context context, AttributeSet attrs) { super(context, attrs); }
    public RecyclerView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    /**
     * The flag is only stored and changes nothing here, unlike the library, which uses it to skip
     * relayout.
     */
    public void setHasFixedSize(boolean hasFixedSize) { this.hasFixedSize = hasFixedSize; }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        if (layoutManager != null) layoutManager.recyclerView = this;
    }

    public LayoutManager getLayoutManager() { return layoutManager; }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) this.adapter.views.remove(this);
        this.adapter = adapter;
        rows.removeAllViews();
        if (adapter == null) return;
        adapter.views.add(this);
        adapter.fill(rows);
    }

    public Adapter getAdapter() { return adapter; }

    LinearLayout getRows() { return rows; }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<RecyclerView> views = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);
        public abstract void onBindViewHolder(VH holder, int position);
        public abstract int getItemCount();
        public int getItemViewType(int position) { return 0; }

        public final void notifyDataSetChanged() {
            for (RecyclerView v : views) fill(v.rows);
        }

        /**
         * Every item gets a fresh holder and view, all at once, and none are recycled; the library
         * creates holders only for visible rows and reuses them.
         */
        private void fill(LinearLayout rows) {
            rows.removeAllViews();
            for (int i = 0, n = getItemCount(); i < n; i++) {
                VH holder = onCreateViewHolder(rows, getItemViewType(i));
                ((ViewHolder) holder).position = i; // private members are not reachable through a type variable
                onBindViewHolder(holder, i);
                rows.addView(holder.itemView);
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        private int position = -1;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        public final int getAdapterPosition() { return position; }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
