/*
 * Draws one playlist row per Song, with its title, an artist/album line, and either its duration
 * or a now-playing icon. Rows are recycled through a SongHolder kept in each view's tag, so the
 * child views are looked up only once per row.
 */
package net.teldevio.documentsmanager.viewers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.teldevio.documentsmanager.R;

public class SongsAdapter extends ArrayAdapter<Song> {

    /**
     * Formats minutes and seconds only; getView adds an hours prefix itself for long songs.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
    /**
     * Reassigned on every getView call, so it is valid only for the row being built.
     */
    private SongHolder holder;
    private LayoutInflater inflater;
    private int resourceId;

    public SongsAdapter(Context context, int textViewResourceId,
            List<Song> objects) {
        super(context, textViewResourceId, objects);
        inflater = LayoutInflater.from(context);
        this.resourceId = textViewResourceId;
        // durations are formatted as offsets from the epoch, so no local offset
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Song song = getItem(position);

        // Only a new row inflates the layout and looks up its child views; a recycled row reuses
        // the holder stored in its tag.
        if (row == null) {
            holder = new SongHolder();
            row = inflater.inflate(resourceId, null);
            holder.title = (TextView) row.findViewById(R.id.title);
            holder.playlist = (TextView) row.findViewById(R.id.playlist);
            holder.duration = (TextView) row.findViewById(R.id.duration);
            holder.current = (ImageView) row.findViewById(R.id.current);
            row.setTag(holder);
        } else {
            holder = (SongHolder) row.getTag();
        }
        String title = song.getTitle();
        // A missing title is shown as "Unknown".
        if (title == null)
            title = "Unknown";
        holder.title.setText(title);

        String artsit = song.getArtist();
        String album = song.getAlbum();
        String playlist = null;

        // Gives "Artist-Album" when both are known, whichever one is present otherwise, and
        // "Unknown" when neither is.
        if (album != null && artsit != null)
            playlist = artsit + "-" + album;
        else if (album != null)
            playlist = album;
        else if (artsit != null)
            playlist = artsit;
        else
            playlist = "Unknown";
        holder.playlist.setText(playlist);

        int millis = song.getDurationMilliSeconds();
        // Hours are prefixed only from one hour up: 3725000 ms gives "1:" plus "02:05", so
        // "1:02:05", while 245000 ms gives "04:05".
        holder.duration.setText((millis >= 3600000 ? millis / 3600000 + ":" : "")
                + timeFormat.format(new Date(millis)));

        // The playing row shows the current-song icon in place of its duration; every other row
        // shows the duration.
        if (song.isPlaying()) {
            holder.duration.setVisibility(View.GONE);
            holder.current.setVisibility(View.VISIBLE);
        } else {
            holder.current.setVisibility(View.GONE);
            holder.duration.setVisibility(View.VISIBLE);
        }
        return row;

    }

    class SongHolder {
        TextView title;
        TextView playlist;
        TextView duration;
        ImageView current;
    }

}
