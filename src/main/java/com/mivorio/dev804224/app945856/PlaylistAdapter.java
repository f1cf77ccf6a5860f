/*
 * Binds a Playlist to RecyclerView rows inflated from a layout the screen picks. Each row shows
 * the track title, shows the description only when it is non-empty, and shows the now-playing view
 * only on the current index. Taps and long presses reach the screen's two listeners as adapter
 * positions. setPlaylist swaps the whole list and redraws every row.
 */
package com.mivorio.dev804224.app945856;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of a playlist, from the screen's row layout: title, description and a mark on
 * the current track. A tap selects the track; a long press opens the row menu the screen builds.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void buildRowMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up its three views once per inflated row, so binding does no view lookups.
     */
    static final class Row extends RecyclerView.ViewHolder {
        final TextView title, description;
        final View nowPlaying;

        Row(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            nowPlaying = view.findViewById(R.id.now_playing);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist replaces it; null counts as zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws everything, since the new list may differ in size and order from the old one.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are set once per row and read getAdapterPosition when the event fires, so a
        // recycled row reports the track it shows now, not the one it was created for.
        final Row row = new Row(inflater.inflate(rowLayout, parent, false));
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(row.getAdapterPosition());
            }
        });
        row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.buildRowMenu(menu, row.getAdapterPosition());
            }
        });
        return row;
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        // RecyclerView binds only positions below getItemCount, so the playlist is non-null here
        // and getItem returns a track.
        AudioItem item = playlist.getItem(position);
        row.title.setText(item.title);
        row.description.setText(item.description);
        // GONE frees the description's space; the now-playing view uses INVISIBLE, which keeps its
        // space, so every row keeps the same width for it.
        row.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
        row.nowPlaying.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }
}
