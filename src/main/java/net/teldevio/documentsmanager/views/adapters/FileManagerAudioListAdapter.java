/*
 * Binds each row of an audio file list, reusing recycled row views through a ViewHolder kept as
 * the view's tag. A row shows the title (or the file name when there is none), album, artist, a
 * formatted duration, and a thumbnail: the thumbnail file is loaded through ImageLoader when it
 * exists on disk, otherwise a default album-art drawable is used. The row checkbox mirrors the
 * shared selection set. User toggles go to the fragment, while the inherited
 * onCheckedChangeDontTriggerAction flag mutes the callback whenever the adapter sets the checked
 * state itself.
 */
package net.teldevio.documentsmanager.views.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrilor.graphics.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import net.teldevio.documentsmanager.DMApplication;
import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.filemanager.FFile;
import net.teldevio.documentsmanager.views.AbstractFilesFragment;

public class FileManagerAudioListAdapter extends FileManagerAdapter {

	ImageLoader imageLoader;

	public FileManagerAudioListAdapter(AbstractFilesFragment fragment,
			ArrayList<FFile> files, HashSet<FFile> selection) {
		super(fragment, files, selection);
		imageLoader = new ImageLoader(context, ImageLoader.BitmapSource.LOCAL);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FFile file = files.get(position);
		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
            if (!DMApplication.isPremium()) {
                convertView = inflater.inflate(R.layout.file_manager_audio_item, null);
            } else {
                convertView = inflater.inflate(R.layout.file_manager_audio_item_premium, null);
            }
			vh.title = (TextView) convertView.findViewById(R.id.title);
			vh.duration = (TextView) convertView.findViewById(R.id.duration);
			vh.album = (TextView) convertView.findViewById(R.id.album);
			vh.artist = (TextView) convertView.findViewById(R.id.artist);
			vh.dash = (TextView) convertView.findViewById(R.id.dash);
			vh.icon = (ImageView) convertView
					.findViewById(R.id.filetype_icon);
			// The square icon size is set only when a row is first inflated; recycled rows keep
			// it.
			vh.icon.getLayoutParams().height = vh.icon.getLayoutParams().width = thumbSize;
			vh.check = (CheckBox) convertView
					.findViewById(R.id.file_item_select);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		vh.title.setText((file.getTitle() == null ? file.getName() : file
				.getTitle()));
		vh.album.setText((file.getAlbum() == null ? "" : file.getAlbum()));
		vh.artist.setText((file.getArtist() == null ? ""
				: file.getArtist()));
		vh.duration.setText(getDurationString(file.getDuration()));
		// The separator shows only when both values exist, so album "X" with artist null hides it.
		vh.dash.setVisibility((file.getAlbum() != null && file.getArtist() != null ? View.VISIBLE
				: View.GONE));
		// Locked files never get a visible checkbox, even in selection mode.
		vh.check.setVisibility(fragment.isSelectionMode()
				&& !file.isLocked() ? View.VISIBLE : View.GONE);

		File thumbFile = new File(file.getThumbPath());
		if (!thumbFile.exists()) {
			vh.icon.setImageResource(R.drawable.audioplayer_default_album_art_list_item);
		} else {
			imageLoader.loadBitmap(file.getThumbPath(), vh.icon);
		}

		// The listener is replaced on every bind so that a recycled row reports its current file,
		// not the one it showed before.
		vh.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!onCheckedChangeDontTriggerAction) {
					fragment.updateMultipleItemsSelection(file);
				}
			}
		});

		// setChecked fires the listener installed above, so the flag must be raised first;
		// otherwise binding a selected row would call updateMultipleItemsSelection and change the
		// selection while merely drawing it.
		onCheckedChangeDontTriggerAction = true;
		boolean selected = selection.contains(file);
		vh.check.setChecked(selected);
		onCheckedChangeDontTriggerAction = false;

		return convertView;
	}

	/**
	 * Caches the row's child views so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		RelativeLayout rowLayout;
		TextView title;
		TextView duration;
		TextView album;
		TextView artist;
		TextView dash;
		ImageView icon;
		CheckBox check;

	}

}
