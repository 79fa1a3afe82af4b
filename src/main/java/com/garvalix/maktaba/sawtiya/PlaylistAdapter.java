/*
 * Adapts a Playlist to a list view. The row count comes from the playlist, and each row is
 * inflated from the given layout or recycled. setPlaylist swaps the data and refreshes the list.
 * On the current row, the state icon is pause when the player is Paused and play otherwise.
 */
package com.garvalix.maktaba.sawtiya;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's list: one per track of its playlist, the current track marked with the
 * player state.
 */
class PlaylistAdapter extends BaseAdapter
{
	private final Context context;
	private Playlist playlist;
	private final int rowLayout;

	PlaylistAdapter(Context context, Playlist p, int rowLayout)
	{
		this.context = context;
		this.playlist = p;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist p)
	{
		playlist = p;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		// A null playlist gives a count of 0, so the list asks for no rows.
		return (playlist == null) ? 0 : playlist.size();
	}

	@Override
	public Object getItem(int position)
	{
		return playlist.getItem(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row is reused, and every field plus the icon's visibility is set on each
		// call, so no row keeps another track's text or icon.
		View row = convertView;
		if (row == null)
		{
			row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
		}
		AudioItem item = playlist.getItem(position);

		String title = item.getTitle();
		((TextView) row.findViewById(R.id.row_title)).setText(
				(title.length() == 0) ? context.getString(R.string.track_has_no_title) : title);
		((TextView) row.findViewById(R.id.row_details)).setText(item.getDetails());

		ImageView state = (ImageView) row.findViewById(R.id.row_state);
		if (playlist.isCurrentIndex(position))
		{
			state.setImageResource((playlist.getPlayerState() == PlayerState.Paused)
					? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
			state.setVisibility(View.VISIBLE);
		}
		else
		{
			state.setVisibility(View.GONE);
		}
		return row;
	}
}
