package net.teldevio.documentsmanager.download;

import android.content.Context;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.views.FragmentDownloads;

/**
 * Rows of the downloads page: name, state and progress of each file, with
 * pause/resume, cancel and delete sent to the DownloadService.
 */
public class DownloadingFileAdapter extends ArrayAdapter<DownloadingFile> {

	private int layout;

	public DownloadingFileAdapter(Context context, int layout,
			List<DownloadingFile> files) {
		super(context, layout, files);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(layout, parent,
					false);
		}
		final DownloadingFile downloadingFile = getItem(position);
		final int status = downloadingFile.getStatus();
		// queued, paused and running files can still be paused/resumed or cancelled
		boolean active = status == 0 || status == 1 || status == 5;

		TextView info = (TextView) view.findViewById(R.id.downloadingInfo);
		info.setText(downloadingFile.getName() + "\n" + getStatusText(downloadingFile));

		ProgressBar progressBar = (ProgressBar) view
				.findViewById(R.id.progressBar);
		progressBar.setVisibility(active ? View.VISIBLE : View.GONE);
		progressBar.setProgress(downloadingFile.getProgress());

		ImageView resume = (ImageView) view.findViewById(R.id.resume);
		resume.setVisibility(active ? View.VISIBLE : View.GONE);
		resume.setImageResource(status == 1 ? android.R.drawable.ic_media_play
				: android.R.drawable.ic_media_pause);
		resume.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (status == 1) {
						FragmentDownloads.mService.resume(downloadingFile.getId());
					} else {
						FragmentDownloads.mService.pause(downloadingFile.getId());
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				notifyDataSetChanged();
			}
		});

		ImageView cancel = (ImageView) view.findViewById(R.id.cancel);
		cancel.setVisibility(active ? View.VISIBLE : View.GONE);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					FragmentDownloads.mService.cancel(downloadingFile.getId());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				notifyDataSetChanged();
			}
		});

		ImageView delete = (ImageView) view.findViewById(R.id.delete);
		delete.setVisibility(active ? View.GONE : View.VISIBLE);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					FragmentDownloads.mService.delete(downloadingFile.getId());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				notifyDataSetChanged();
			}
		});

		return view;
	}

	private String getStatusText(DownloadingFile downloadingFile) {
		switch (downloadingFile.getStatus()) {
		case 0:
			return getContext().getString(R.string.download_pending);
		case 1:
			return getContext().getString(R.string.download_paused);
		case 2:
			return getContext().getString(R.string.download_done);
		case 4:
			return getContext().getString(R.string.download_failed);
		case 5:
			return getContext().getString(R.string.download_downloading,
					downloadingFile.getProgress());
		default:
			return getContext().getString(R.string.download_canceled);
		}
	}
}
