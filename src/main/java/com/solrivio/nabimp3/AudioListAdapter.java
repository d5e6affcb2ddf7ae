/*
 * Binds a Playlist to a RecyclerView by position. Each row is inflated from
 * R.layout.audio_list_item, filled from playlist.getItem, and marked when the playlist reports
 * that position as current. Taps and long presses are forwarded by adapter position, so the
 * listeners deal only in playlist indexes.
 */
package com.solrivio.nabimp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and a marker on the current track. A tap reports the
 * row to the ItemSelectListener; a long press opens a context menu that the ContextMenuListener
 * fills, and whose choices go to the activity's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface ItemSelectListener {
        void onItemSelected(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemSelectListener selectListener;
    private final ContextMenuListener menuListener;
    /**
     * May be null; getItemCount then reports no rows, so onBindViewHolder is never reached without
     * a playlist.
     */
    Playlist playlist;

    AudioListAdapter(Context context, ItemSelectListener selectListener,
                     ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because the new list may differ in both length and current track.
        notifyDataSetChanged();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new TrackHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem track = playlist.getItem(position);
        holder.title.setText(track.title);
        holder.description.setText(track.description);
        // A null or empty description is GONE, so the title takes up its room.
        holder.description.setVisibility((track.description != null
                && track.description.length() > 0) ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        // INVISIBLE keeps the marker's space, so titles line up whether or not the row is current.
        holder.playing.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // Also marks the row activated, for any activated-state styling in the row's layout.
        holder.itemView.setActivated(current);
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    /**
     * getAdapterPosition is -1 (NO_POSITION) for a row being removed; the listeners ignore it.
     */
    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title, description;
        final View playing;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.list_item_title);
            description = (TextView) view.findViewById(R.id.list_item_description);
            playing = view.findViewById(R.id.list_item_playing);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time rather than bind time, so rows that shifted after
            // binding still report their current index.
            selectListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
