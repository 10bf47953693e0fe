// Stands in for android.support.v7.widget.RecyclerView of the Android support library.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list holding one row per adapter item. Rows are not recycled: each
 * notifyDataSetChanged removes them all and creates and binds them again.
 */
public class RecyclerView extends LinearLayout {
    public static final int NO_POSITION = -1;

    private Adapter adapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Row sizes never change the list's size here, so there is nothing to set. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        // A null layout manager throws here; the library accepts null.
        layoutManager.recyclerView = this;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.attach(null);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.attach(this);
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /** Makes the rows of the attached RecyclerView. */
    public static abstract class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;
        private final List<VH> holders = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Rebuilds every row at once, while the library rebinds rows on its next layout
                // pass.
                attach(recyclerView);
            }
        }

        /** Removes and unbinds the old rows, then builds the rows of the given view (none when null). */
        private void attach(RecyclerView view) {
            for (VH holder : holders) {
                holder.position = NO_POSITION;
            }
            holders.clear();
            if (recyclerView != null) {
                recyclerView.removeAllViews();
            }
            recyclerView = view;
            if (view == null) {
                return;
            }
            int count = getItemCount();
            for (int i = 0; i < count; i++) {
                VH holder = onCreateViewHolder(view, getItemViewType(i));
                holder.position = i;
                onBindViewHolder(holder, i);
                holders.add(holder);
                view.addView(holder.itemView);
            }
        }
    }

    /** One row's view, and the adapter position it is bound to. */
    public static abstract class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The bound position, or NO_POSITION once the row is gone. */
        public final int getAdapterPosition() {
            return position;
        }
    }
}
