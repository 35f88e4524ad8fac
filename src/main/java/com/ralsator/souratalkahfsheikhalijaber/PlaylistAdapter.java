/*
 * Binds each track of a Playlist to an audio_list_row view with its title and description. Only
 * the row at the playlist's current index also gets a state text, picked from a string array by
 * the player state. Holders pass taps and context-menu creation to the two listeners, along with
 * the row's adapter position. setPlaylist swaps the source and redraws every row, and a null
 * playlist gives an empty list.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The audio screen's track list: a row per track with its title and description, the current
 * track marked with the playlist's play state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    /**
     * Called with the adapter position of a tapped row, which getItem maps back to its AudioItem.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    /**
     * Indexed by playerState's ordinal, so the array resource needs one entry per constant, in
     * declaration order.
     */
    private final String[] stateTexts;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        stateTexts = context.getResources().getStringArray(R.array.playlist_row_states);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Only reached when getItemCount is above zero, which needs a non-null playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Other rows get an empty string so that a recycled holder drops the state it showed for
        // an earlier track. For example, ordinal 1 on the current row picks the array's second
        // entry.
        holder.state.setText(playlist.isCurrentIndex(position) ? stateTexts[playlist.playerState.ordinal()] : "");
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it reflects rows moved or removed since this
            // holder was bound.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
