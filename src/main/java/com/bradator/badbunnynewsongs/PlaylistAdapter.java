/*
 * Shows a playlist in a RecyclerView with one audio_row per track and marks the row at the current
 * index. Taps and long presses on a row are passed, with the row's adapter position, to the two
 * listener interfaces, so the caller decides what selection and the menu do. setPlaylist swaps the
 * list and redraws every row; with no playlist the list is empty.
 */
package com.bradator.badbunnynewsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The playlist's rows: a tap selects a track, a long press opens its context menu. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener menuListener;
    /**
     * May be null; getItemCount then returns 0, so onBindViewHolder, which reads it without a
     * check, is not reached.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in length and current index.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.audio_row, parent, false));
    }

    /** The current track's row shows the now-playing mark on a tinted background. */
    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // Compared at bind time, so a change of current index shows only once the rows are bound
        // again.
        boolean current = position == playlist.getCurrentIndex();
        holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // 0 is the transparent colour, which clears a tint left on a recycled row.
        holder.itemView.setBackgroundColor(current ? context.getResources().getColor(R.color.current_row) : 0);
    }

    class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View nowPlaying;

        TrackHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            nowPlaying = itemView.findViewById(R.id.row_now_playing);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
                    // removed, and it is passed on unchanged.
                    clickListener.onTrackSelected(getAdapterPosition());
                }
            });
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
