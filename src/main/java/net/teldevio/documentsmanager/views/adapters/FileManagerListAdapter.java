/*
 * Builds file list rows whose layout depends on the inherited depth: depth 1 gives a folder row
 * with an item count, and depth 2 or more gives a collection row with a selection checkbox. Each
 * call inflates a new view and does not reuse convertView. A folder's count comes from rootCount.
 * When the quick call returns -1, an AsyncTask computes the count in the background and shows it
 * when it finishes. Both kinds of row then get the file name and an icon: the thumbnail file
 * loaded through ImageLoader, or else a drawable from tManager converted to a bitmap.
 */
package net.teldevio.documentsmanager.views.adapters;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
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
import net.teldevio.documentsmanager.utils.DrawableBitmapUtils;
import net.teldevio.documentsmanager.views.AbstractFilesFragment;

public class FileManagerListAdapter extends FileManagerAdapter {

	public static final String TAG = FileManagerListAdapter.class
			.getSimpleName();

	private ImageLoader imageLoader;

	public FileManagerListAdapter(AbstractFilesFragment fragment,
			ArrayList<FFile> files, HashSet<FFile> selection) {
		super(fragment, files, selection);

		imageLoader = new ImageLoader(fragment.getActivity(), ImageLoader.BitmapSource.LOCAL);
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FFile file = files.get(position);
		ImageView icon = null;

		if (depth == 1) {
            if (!DMApplication.isPremium()) {
                convertView = inflater.inflate(R.layout.file_manager_folder_item, null);
            } else {
                convertView = inflater.inflate(R.layout.file_manager_folder_item_premium, null);
            }

			final TextView count = (TextView) convertView
					.findViewById(R.id.count);
			// The count stays hidden until a value is known, so a row never shows an empty or
			// placeholder number.
			count.setVisibility(View.GONE);

			AsyncTask<FFile, Void, String> asyncTask = new AsyncTask<FFile, Void, String>() {

				@Override
				protected String doInBackground(FFile... params) {
					// This runs on a worker thread and calls rootCount with true as its second
					// argument, unlike the quick check below. The number is turned into text
					// there, so onPostExecute only has to set it.
					return String.valueOf(params[0]
							.rootCount(false, true));
				}

				@Override
				protected void onPostExecute(String result) {
					count.setText(result);
					count.setVisibility(View.VISIBLE);
				};

			};
			// -1 means the count isn't known yet, so compute it in the background
			if (file.rootCount(false, false) == -1) {
				// From Honeycomb on, plain execute runs tasks one after another on a single
				// thread. The thread pool lets the counts for several visible folders be computed
				// in parallel.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
				}
				else {
					asyncTask.execute(file);
				}
			} else {
				// The count is already known, so it is shown at once with no task.
				count.setText(Integer.toString(file.rootCount(false,
						false)));
				count.setVisibility(View.VISIBLE);
			}

			icon = (ImageView) convertView.findViewById(R.id.filetype_icon);
		} else if (depth >= 2) {
            if (!DMApplication.isPremium()) {
			    convertView = inflater.inflate(R.layout.file_manager_collection_item, null);
            } else {
                convertView = inflater.inflate(R.layout.file_manager_collection_item_premium, null);
            }

			CheckBox check = (CheckBox) convertView
					.findViewById(R.id.file_item_select);
			// Locked files never get a visible checkbox, even in selection mode.
			check.setVisibility(fragment.isSelectionMode()
					&& !file.isLocked() ? View.VISIBLE : View.GONE);

			icon = (ImageView) convertView.findViewById(R.id.filetype_icon);
			// Only collection rows are resized to thumbSize; folder icons keep the size from their
			// layout.
			icon.getLayoutParams().height = icon.getLayoutParams().width = thumbSize;

			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (!onCheckedChangeDontTriggerAction) {
						fragment.updateMultipleItemsSelection(file);
					}
				}
			});

			// Raising the flag around setChecked stops the listener above from sending the bind
			// itself to the fragment as a user toggle.
			onCheckedChangeDontTriggerAction = true;
			boolean selected = selection.contains(file);
			check.setChecked(selected);
			onCheckedChangeDontTriggerAction = false;
		}

		// Both the folder and the collection layouts must contain folder_name and filetype_icon,
		// because this code runs for either kind of row.
		TextView filename = (TextView) convertView.findViewById(R.id.folder_name);
		filename.setText(file.getName());

		File thumbFile = new File(file.getThumbPath());
		if (!thumbFile.exists()) {
			Drawable d = tManager.getFileThumb(file, depth);
			// The drawable is drawn into a bitmap at its own intrinsic width and height.
			icon.setImageBitmap(DrawableBitmapUtils.convertDrawableToBitmap(d, d.getIntrinsicWidth(), d.getIntrinsicHeight()));
		} else {
			imageLoader.loadBitmap(file.getThumbPath(), icon);
		}

		return convertView;
	}

	static class ViewHolder {
		RelativeLayout rowLayout;
		TextView filename;
		TextView count;
		ImageView icon;

	}

}
