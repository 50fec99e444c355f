/*
 * Binds each track of the held Playlist to an inflated audio_track_row view and sends taps and
 * long presses on a row back through the two listeners, with the row's adapter position read at
 * event time. The playlist may be null, which gives an empty list; setPlaylist swaps it and
 * rebinds every row. Styling for the current track is set on every bind, in both directions,
 * because RecyclerView reuses holders.
 */
package com.ixrolix.music.smratdev;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist's tracks, a title and description each, with the current track marked; a tap
 * selects a track and a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /**
     * Receives the adapter position of the tapped row, which is RecyclerView.NO_POSITION (-1) when
     * the row has no current position, for example while it is being removed.
     */
    public interface OnTrackSelectedListener {
        void onTrackSelected(int trackIndex);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    /**
     * An inner class rather than a static one, so its handlers can reach the adapter's two
     * listeners; each holder registers itself on its own row view for both clicks and context
     * menus.
     */
    final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is looked up at click time rather than stored at bind time, so it stays
            // correct after rows above it are inserted or removed.
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Android calls this on a long press; the adapter only passes the menu on, and the
            // listener fills it in for the given track index.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }

    private final Context context;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Null is allowed and counts as an empty list; onBindViewHolder only runs for positions below
     * getItemCount, so it never reads a null playlist.
     */
    Playlist playlist;

    public TrackListAdapter(Context context, OnTrackSelectedListener selectedListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws the whole list, because a new playlist may differ in size as well as in which
        // track is current.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // A null item still binds as a blank row, so a reused view does not keep the previous
        // track's text.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // Bold text and the highlight colour are both set in either case; if only the current row
        // were styled, recycled holders would carry the highlight onto other tracks.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : Color.TRANSPARENT);
    }
}
