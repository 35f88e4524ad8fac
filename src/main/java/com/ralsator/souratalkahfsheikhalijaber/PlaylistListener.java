/*
 * Binds each episode of a Playlist to a podcast_list_row view with its title and a date that is
 * reformatted when it parses. When an AudioCacheControl is set, the row also shows that cache's
 * status text and saved position for the item's uri. Taps and context-menu creation on a row go to
 * the two listeners with the row's adapter position. setPlaylist and setAudioCache each swap their
 * source and redraw every row. With no playlist the list is empty, and with no cache the state and
 * position fields stay blank.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The podcast screen's episode list: a row per episode with its title, its date and, while a cache
 * is given, its download state and the position saved for it.
 */
public class PlaylistListener extends RecyclerView.Adapter<PlaylistListener.EpisodeHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private Playlist playlist;
    /**
     * May be null, in which case onBindViewHolder blanks the state and progress fields instead of
     * querying it.
     */
    private AudioCacheControl audioCache;

    public PlaylistListener(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, AudioCacheControl audioCache) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.audioCache = audioCache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row, because each row's state and progress text comes from this cache.
     */
    public void setAudioCache(AudioCacheControl audioCache) {
        this.audioCache = audioCache;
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
    public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates against parent with attachToRoot false, so the row takes the parent's layout
        // params while RecyclerView does the attaching itself.
        return new EpisodeHolder(LayoutInflater.from(context).inflate(R.layout.podcast_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(EpisodeHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // A date that parses is shown as the podcast screen shows dates; any other as given
        // (DateParser gives the epoch for text it cannot read).
        String date = item.date;
        if (date != null && date.length() > 0) {
            Date parsed = DateParser.parse(date);
            if (parsed.getTime() != 0) {
                date = DateUtils.formatDateTime(context, parsed.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
        }
        holder.date.setText(date);
        // Each bind asks the cache afresh, so a status change appears only once the row is
        // rebound, for instance through setAudioCache.
        holder.state.setText(audioCache != null ? audioCache.getStatus(item.uri).getDisplayText(context) : "");
        int progress = audioCache != null ? audioCache.getProgress(item.uri) : -1;
        // Only a positive position is shown. Both the -1 used when there is no cache and a saved
        // position of 0 leave the field empty, which also clears text left in a recycled holder.
        holder.progress.setText(progress > 0 ? FormatUtils.formatMillis(progress) : "");
    }

    class EpisodeHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView state;
        final TextView progress;

        EpisodeHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            date = (TextView) row.findViewById(R.id.row_date);
            state = (TextView) row.findViewById(R.id.row_state);
            progress = (TextView) row.findViewById(R.id.row_progress);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Position read at tap time, so it follows inserts and removals made since binding.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
