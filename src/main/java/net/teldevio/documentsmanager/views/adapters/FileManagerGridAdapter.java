package net.teldevio.documentsmanager.views.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrilor.graphics.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.filemanager.FFile;
import net.teldevio.documentsmanager.filemanager.FFileType;
import net.teldevio.documentsmanager.views.AbstractFilesFragment;

/**
 * Square grid cells with a thumbnail, a duration label for videos and a selection overlay.
 */
public class FileManagerGridAdapter extends FileManagerAdapter {

	public static final String TAG = FileManagerListAdapter.class
			.getSimpleName();

	/**
	 * Field initializers run after the superclass constructor returns, so app must already be set
	 * by then.
	 */
	private int cellSideSize = app.getThumbnailSize();
	private ImageLoader imageLoader;

	public FileManagerGridAdapter(AbstractFilesFragment fragment,
			ArrayList<FFile> files, HashSet<FFile> selection) {
		super(fragment, files, selection);

		imageLoader = new ImageLoader(context, ImageLoader.BitmapSource.LOCAL);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FFile file = files.get(position);
		ViewHolder vh;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.file_manager_grid_item, null);

			vh = new ViewHolder();
			vh.duration = (TextView) convertView
					.findViewById(R.id.video_item_title);
			vh.thumbnail = (ImageView) convertView
					.findViewById(R.id.video_item_thumbnail);
			vh.overlay = (ImageView) convertView
					.findViewById(R.id.video_item_overlay);

			// The cell's parent is a grid, so it takes AbsListView layout params; this is set only
			// when a cell is created, and recycled cells keep it.
			android.widget.AbsListView.LayoutParams params = new android.widget.AbsListView.LayoutParams(
					cellSideSize, cellSideSize);
			convertView.setLayoutParams(params);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		if (file.getType() == FFileType.VIDEO) {
			vh.duration.setText(getDurationString(file.getDuration()));
			// INVISIBLE rather than GONE in the other branch keeps the label's space, so cell
			// layouts match.
			vh.duration.setVisibility(View.VISIBLE);
		}
		else {
			// only videos show a duration label
			vh.duration.setVisibility(View.INVISIBLE);
		}

		File thumbFile = new File(file.getThumbPath());
		if (!thumbFile.exists()) {
			vh.thumbnail.setTag(null); // a recycled cell: drop the thumbnail shown or loading for its former file
			vh.thumbnail.setImageDrawable(null);
			vh.thumbnail.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.file_icon_video));
		} else {
			imageLoader.loadBitmap(file.getThumbPath(), vh.thumbnail);
		}

		// The overlay is cleared when a file is not selected, so a recycled cell doesn't keep its
		// former selection mark.
		if (selection.contains(file)) {
			vh.overlay.setImageResource(R.drawable.gridview_selected);
		} else {
			vh.overlay.setImageDrawable(null);
		}


		return convertView;
	}

	/**
	 * Logs the names of the selected files, each preceded by a space; an empty selection logs an
	 * empty string.
	 */
	public void listSelection() {
		String selectionS = "";
		for (FFile item : selection) {
			selectionS += " " + item.getName();
		}
		Log.d(TAG, selectionS);
	}

	static class ViewHolder {
		TextView duration;
		ImageView thumbnail;
		ImageView overlay;
		FrameLayout container;
		FrameLayout durationBg;
	}

}
