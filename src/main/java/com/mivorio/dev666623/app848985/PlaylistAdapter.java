/*
 * Shows a Playlist in a RecyclerView, one row per track, using the row layout the screen passes
 * in. The track count is 0 while the playlist is null. Each bound row shows the track's title and
 * description and is bold only at the playlist's current index. Each row holder registers itself
 * for taps and long presses on its whole row and hands the row's live adapter position to the
 * screen's two listeners. setPlaylist swaps the data and redraws every row.
 */
package com.mivorio.dev666623.app848985;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in the screen's row layout (views title and description), the current
 * track in bold. A tap and a long press (context menu) go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final, because setPlaylist replaces it. It may be null, and the methods below other than
     * onBindViewHolder check for that.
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
        // The whole list is replaced, so every row is invalidated. Without this call the
        // RecyclerView keeps the old count and the old bound rows.
        this.notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null instead of throwing when there is no playlist or isValidIndex rejects the
        // position.
        return this.playlist != null && this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent still
        // supplies the layout params.
        return new RowHolder(this.inflater.inflate(this.rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = this.playlist.getItem(position);
        holder.title.setText(item.title);
        // Both styles are set on every bind because holders are recycled. A holder that once
        // showed the current track would otherwise stay bold in another row.
        holder.title.setTypeface(null, this.playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            // The row layout must contain views with the ids title and description. If it does
            // not, findViewById returns null and binding fails.
            this.title = (TextView) row.findViewById(R.id.title);
            this.description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens, not when the row was bound. It can be
            // RecyclerView.NO_POSITION (-1) while an update is pending.
            clickListener.onItemClick(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, this.getAdapterPosition());
        }
    }
}
