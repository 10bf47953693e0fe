/*
 * Rows read straight from the Playlist by position, so the adapter keeps no copy and setPlaylist
 * redraws every row. Each row is inflated from the constructor's layout, which must hold
 * row_title, row_description and row_state. Taps and context menus reach the two listeners with
 * the holder's adapter position.
 */
package com.bririro.nissa.sabyan.offline.mp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a Playlist, one row each. The current row shows the player state. A tap and a long-press
 * are passed on to the screen with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    AudioItem getItem(int position) {
        // Null when no playlist is set.
        return playlist != null ? playlist.getItem(position) : null;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist the list has no rows, so onBindViewHolder is only reached with a
        // playlist set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean hasDescription = item.description != null && !item.description.isEmpty();
        // Only the playlist's current index shows the player state. With current index 2 while
        // Playing, row 2 shows "Playing" and every other row hides that view.
        boolean current = playlist.getCurrentIndex() == position;

        // A track with a null or empty title shows its url.
        holder.title.setText(item.title != null && !item.title.isEmpty() ? item.title : item.url);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        holder.state.setText(current ? playlist.playerState.name() : "");
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            state = itemView.findViewById(R.id.row_state);
            // The position is read when the event happens, so it follows rows moved after binding.
            // It can be -1 (NO_POSITION) while a row is being removed.
            itemView.setOnClickListener(v -> clickListener.onItemClick(getAdapterPosition()));
            itemView.setOnCreateContextMenuListener(
                    (menu, v, menuInfo) -> menuListener.onCreateItemContextMenu(menu, getAdapterPosition()));
        }
    }
}
