/*
 * Runs a background download manager that keeps one persisted record per download and runs at most
 * a configured number of HTTP transfers at once. Clients bind and use the binder to start, pause,
 * resume, cancel, delete, clear and list downloads. Each request gets a stored record, an empty
 * target file named from its id, and a NetFileTask kept under that id. nextDownload starts pending
 * tasks while the running count is below the limit. Each task callback updates and persists the
 * record's status, frees a slot, starts the next task and reports to the listener registered for
 * that id.
 */
package net.teldevio.documentsmanager.download;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.elrilor.io.NetFileTask;
import com.elrilor.io.NetTask;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.filemanager.FFile;
import net.teldevio.documentsmanager.filemanager.FileWriter;
import net.teldevio.documentsmanager.utils.Storage;
import net.teldevio.documentsmanager.views.Home;

import org.apache.http.client.methods.HttpGet;

/**
 * Implements the preference listener so that changes to the download limit, storage root,
 * vibration or notification switches take effect while the service is running.
 */
public class DownloadService extends Service implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Absolute path of the current storage folder, used as the parent directory of new downloads;
	 * it is set in onCreate and set again on every preference change.
	 */
	public static String ROOT;
	private DownloadingFileProvider downloadingFileProvider;
	/**
	 * Client callbacks keyed by download id; a null entry means nobody is told about that
	 * download's changes.
	 */
	private SparseArray<IDownloadingListener> listenersSparseArray;
	/**
	 * Tasks waiting to run or running, keyed by download id; an entry is removed when its download
	 * succeeds, fails, is paused for lack of space, or is paused or cancelled by a client.
	 */
	private SparseArray<NetFileTask> fileQueriesSparseArray;
	/**
	 * In-memory list of every download record loaded from the provider; new downloads are put at
	 * index 0, so the newest comes first.
	 */
	private List<DownloadingFile> downloads;
	private NotificationManager mNotificationManager;
	private Vibrator vibrator;

	/**
	 * Number of tasks started and not yet finished, compared with simultaneousDownloads before
	 * each start and reported to countChangeListener on every change.
	 */
	private int currentDownloadsCount = 0;

	private boolean isVidrateOptionSet;

	private boolean isNotificationsOptionSet;

	/**
	 * Time of the last posted notification or vibration, or -1 if there has been none; both
	 * canShowNotification and canVibrate read it.
	 */
	private long lastNotificationTime = -1;
	private SharedPreferences prefs;
	private int simultaneousDownloads;
	private IDownloadingCountChangeListener countChangeListener;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service after it is killed; onCreate then reloads the
		// stored downloads through initDownloads.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("DMS", "service onCreate");
		Crittercism.initialize(getApplicationContext(), getResources()
				.getString(R.string.crittercism_app_id));
		File sdcard = Storage.getCurrentStorageFolder(getApplicationContext());
		ROOT = sdcard.getAbsolutePath();
		Log.i("DMS",
				"ROOT directory=" + Environment.getExternalStorageDirectory());
		fileQueriesSparseArray = new SparseArray<NetFileTask>();
		listenersSparseArray = new SparseArray<IDownloadingListener>();
		downloadingFileProvider = new DownloadingFileProvider(
				getApplicationContext());
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		prefs = getSharedPreferences("dm_preferences", MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		isVidrateOptionSet = prefs.getBoolean("vibrate", true);
		isNotificationsOptionSet = prefs.getBoolean("notifications", false);
		simultaneousDownloads = prefs.getInt("simultaneousDownloads", 4);
		// Must run after the provider, preferences and ROOT are set, because restarting downloads
		// reads simultaneousDownloads and the provider.
		initDownloads();

	}

	/**
	 * Rebuilds the list from the provider and starts from a count of zero, since no task survives
	 * a restart; records with any status other than 5 or 0 stay in the list without a task.
	 */
	public void initDownloads() {
		downloads = downloadingFileProvider.getAllDownloadingFiles();
		currentDownloadsCount = 0;
		// Restart files that were running (status 5) before the queued ones (status 0)
		for (DownloadingFile df : downloads) {
			if (df.getStatus() == 5) {
				addDownloadingFile(df);
			}
		}
		for (DownloadingFile df : downloads) {
			if (df.getStatus() == 0) {
				addDownloadingFile(df);
			}
		}
	}

	/**
	 * Creates the target file if needed, builds one notification and PendingIntent for this
	 * download, and wires a NetFileTask whose callbacks drive all later status changes; it then
	 * queues the task and tries to start it.
	 */
	private void addDownloadingFile(final DownloadingFile downloadingFile) {
		File file = new File(downloadingFile.getParentPath() + "/"
				+ downloadingFile.getFileName());
		// An existing file is left as it is, so a resumed download reuses the same path.
		if (!file.exists()) {
			try {
				file.createNewFile();
				Log.i("DownloadService", "new file");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		int icon = R.drawable.ic_stat_download_media_center;
		CharSequence tickerText = downloadingFile.getName();
		long when = System.currentTimeMillis();
		// This one notification object is shared by the success and failure callbacks, which
		// replace its text before posting it under the download id.
		final Notification notification = new Notification(icon, tickerText,
				when);

		final Intent notificationIntent = new Intent(getApplicationContext(),
				Home.class);
		notificationIntent.putExtra("show_downloads", true);
		final PendingIntent pendingIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		CharSequence contentText = getApplicationContext().getResources()
				.getString(
						R.string.download_service_notification_downloading);
		CharSequence contentTitle = downloadingFile.getName();
		notification.setLatestEventInfo(getApplicationContext(), contentTitle,
				contentText, pendingIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The anonymous callbacks capture downloadingFile, notification and pendingIntent, so
		// every update goes to the same record object that is held in downloads.
		final NetFileTask task = new NetFileTask(file, new NetTask.OnProcessListener() {

			@Override
			public void onSuccess(Object response) {
				File file = new File(downloadingFile.getParentPath() + "/"
						+ downloadingFile.getFileName());
				// A transfer that ends with fewer bytes on disk than the length recorded at start
				// is treated as a failure; for example, 900 of 1000 bytes goes to onFailure and
				// the download gets status 4.
				if (file.length() < downloadingFile.getLength()) {
					Exception e = new Exception("file not completed");
					onFailure(e);
				} else {
					SharedPreferences.Editor editor = prefs.edit();
					// Writes the value 1 under this key on every successful download; it does not
					// add up completions.
					editor.putInt("DOWNLOADS_COUNT_PREFS_NAME", 1);
					editor.commit();
					Log.i("DMS", "success id=" + downloadingFile.getId());
					try {
						EasyTracker easyTracker = EasyTracker
								.getInstance(getApplicationContext());
						easyTracker.send(MapBuilder.createEvent("downloads",
								"download_completed", downloadingFile.getType(),
								Long.valueOf(0)).build());
					} catch (Exception e) {
						e.printStackTrace();
					}
					downloadingFile.setStatus(2);
					downloadingFile.setProgress(100);
					String currentPath = downloadingFile.getParentPath()
							+ File.separator + downloadingFile.getFileName();
					// Hands the finished file to FileWriter.write; the returned FFile's full path
					// then replaces the record's url, and its toString replaces parentPath.
					FFile ffile = FileWriter.write(DownloadService.this,
							downloadingFile.getName(), currentPath,
							downloadingFile.getType(), true, -1);
					Log.i("DMS", "contentType=" + downloadingFile.getType());
					downloadingFile.setUrl(ffile.getFullPath());
					downloadingFile.setParentPath(ffile.toString());
					downloadingFileProvider.update(downloadingFile);
					fileQueriesSparseArray.remove(downloadingFile.getId());
					decrimentCurrentDownloadsCount();
					nextDownload();
					notifyClients(downloadingFile);
					// Read before the notification branch, because a posted notification resets
					// lastNotificationTime and would otherwise suppress the vibration for the same
					// event.
					boolean vibrate = canVibrate();
					// With notifications on and the last alert 6 minutes ago, the completion
					// notification is posted; if the last alert was 2 minutes ago, nothing is
					// posted.
					if (canShowNotification()) {
						notificationIntent.putExtra("destination", 2);
						PendingIntent pendingIntent = PendingIntent
								.getActivity(getApplicationContext(), 99,
										notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
						notification
								.setLatestEventInfo(
										getApplicationContext(),
										downloadingFile.getName(),
										getApplicationContext()
												.getResources()
												.getString(
														R.string.download_service_notification_complete),
										pendingIntent);
						mNotificationManager.notify(downloadingFile.getId(),
								notification);
					    lastNotificationTime = System.currentTimeMillis();
					}
					
					if (vibrate) {
						vibrator.vibrate(500);
						lastNotificationTime = System.currentTimeMillis();	
					}
					
					
				}

			}

			@Override
			public void onFailure(Throwable e) {
				Log.i("DMS", "failure id=" + downloadingFile.getId());
				// Status 4 marks failure; clear() later deletes the partial file of records in
				// this state.
				downloadingFile.setStatus(4);
				downloadingFileProvider.update(downloadingFile);
				// Evaluated before the notification updates lastNotificationTime, for the same
				// reason as in onSuccess.
				boolean vibrate = canVibrate();
				if (canShowNotification()) {
				CharSequence contentText = getApplicationContext()
						.getResources()
						.getString(
								R.string.download_service_notification_failed);
				notification.setLatestEventInfo(getApplicationContext(),
						downloadingFile.getName(), contentText, pendingIntent);
				mNotificationManager.notify(downloadingFile.getId(),
						notification);
				lastNotificationTime = System.currentTimeMillis();
				}
				if (vibrate) {
					vibrator.vibrate(500);
					lastNotificationTime = System.currentTimeMillis();
				}
				fileQueriesSparseArray.remove(downloadingFile.getId());
				decrimentCurrentDownloadsCount();
				nextDownload();
				notifyClients(downloadingFile);
				try {
					EasyTracker easyTracker = EasyTracker
							.getInstance(getApplicationContext());
					// The value is the progress divided by 100 and truncated, so 45 percent
					// reports 0 and only a full 100 reports 1.
					easyTracker.send(MapBuilder.createEvent("downloads",
							"download_failed", e.getMessage(), (long) (downloadingFile
									.getProgress() / 100.0))
							.build());
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				e.printStackTrace();
			}
		});
		// Runs when the transfer begins and the response is known: the record gets status 5, a
		// content type taken from the response if none was given, and the total length.
		task.setOnStartListener(new NetTask.OnStartListener() {

			@Override
			public void onStart() {
				Log.i("DMS", "start id=" + downloadingFile.getId());
				EasyTracker easyTracker = EasyTracker
						.getInstance(getApplicationContext());
				easyTracker.send(MapBuilder.createEvent("downloads",
						"download_start", "download_start", Long.valueOf(0))
						.build());
				downloadingFile.setStatus(5);
				downloadingFileProvider.update(downloadingFile);
				// A content type given by the caller takes priority; the response header is used
				// only when the record has none.
				if (downloadingFile.getType() == null && task.getEntity().getContentType() != null) {
					downloadingFile.setType(task.getEntity().getContentType()
							.getValue());
				}
				// The total length is cast to int, so a value above Integer.MAX_VALUE does not
				// keep its size after the cast.
				downloadingFile.setLength((int) task.getTotalLength());

				// Pause the download when the storage can't hold the whole file
				if (task.getTotalLength() > Storage
						.getFreeSpace(Storage
								.getCurrentStorageFolder(DownloadService.this))) {
					Toast toast = Toast.makeText(
							getApplicationContext(),
							getApplicationContext().getResources()
									.getString(
											R.string.file_manager_archive_notenoughspace),
							Toast.LENGTH_LONG);
					toast.show();
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.setDuration(3000);
					// Lack of space pauses the download with status 1 and frees its slot, so the
					// user can resume it after freeing storage.
					task.cancel(true);
					downloadingFile.setStatus(1);
					downloadingFileProvider.update(downloadingFile);
					fileQueriesSparseArray.get(downloadingFile.getId()).cancel(
							true);
					if (isNotificationsOptionSet) {
						mNotificationManager.cancel(downloadingFile.getId());
					}
					fileQueriesSparseArray.remove(downloadingFile.getId());
					decrimentCurrentDownloadsCount();
					nextDownload();
					notifyClients(downloadingFile);
				}

			}
		});
		// Each progress report updates the in-memory record and goes to the client; it is not
		// persisted until the next provider update.
		task.setOnProgressListener(new NetTask.OnProgressListener() {

			@Override
			public void onProgress(final int p) {
				downloadingFile.setProgress(p);
				notifyClients(downloadingFile);
			}
		});
		task.setOnCancelListener(new NetTask.OnCancelListener() {

			@Override
			public void onCancel() {
				Log.i("DMS", "cancel id=" + downloadingFile.getId());

			}
		});
		// The task is queued under the download id before nextDownload, which only starts tasks
		// found in this array.
		fileQueriesSparseArray.put(downloadingFile.getId(), task);
		nextDownload();
		notifyClients(downloadingFile);
	}

	private boolean canShowNotification() {
		// Allows a notification only when the option is on and either there has been no alert yet
		// or at least 300000 ms (5 minutes) have passed since the last one.
		return isNotificationsOptionSet && (lastNotificationTime == -1 || (System.currentTimeMillis() - lastNotificationTime) >= 5 * 60 * 1000);
	}

	private boolean canVibrate() {
		// Uses the same 5-minute window as canShowNotification, so a vibration or a notification
		// blocks both kinds of alert for that period.
		return isVidrateOptionSet && (lastNotificationTime == -1 || (System.currentTimeMillis() - lastNotificationTime) >= 5 * 60 * 1000);
	}

	private void cancel(DownloadingFile downloadingFile, NetFileTask task) {
		task.cancel(true);
		downloadingFile.setStatus(7);
		decrimentCurrentDownloadsCount();
		nextDownload();
	}
		
	@SuppressLint("NewApi")
	protected void nextDownload() {
		for (int i = 0; i < fileQueriesSparseArray.size(); i++) {
			int id = fileQueriesSparseArray.keyAt(i);
			// The limit is checked before each entry; once the running count reaches
			// simultaneousDownloads, the loop stops.
			if (currentDownloadsCount < simultaneousDownloads) {
				try {
					// AsyncTask throws IllegalStateException when asked to execute a task that is
					// already running or finished; the empty catch below skips such entries
					// without counting them, so only pending tasks take a slot.
					NetFileTask task = fileQueriesSparseArray.get(id);
					if (task != null) {
						// From Honeycomb on, plain execute runs tasks one at a time, so the thread
						// pool executor is needed for downloads to run in parallel.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							task.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new HttpGet(findDownloadingFileById(id)
											.getUrl()));
						} else {
							task.execute(new HttpGet(
									findDownloadingFileById(id).getUrl()));
						}

						currentDownloadsCount++;

						if (countChangeListener != null) {

							try {
								countChangeListener
										.onCountChange(currentDownloadsCount);
							} catch (RemoteException e) {
								e.printStackTrace();
							}

						}
					}
				} catch (Exception e) {
				}
			} else {
				break;

			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Takes the part after the last slash, drops any query string and URL-decodes it; for example,
	 * a URL ending in /docs/My%20File.pdf?x=1 gives "My File.pdf". A URL with no slash is used
	 * whole.
	 */
	public static String getFileNameFromUrl(String downloadURL) {
		String filename = downloadURL.substring(downloadURL.lastIndexOf('/') + 1);
		if (filename.contains("?")) {
			filename = filename.substring(0, filename.indexOf("?"));
		}
		try {
			filename = URLDecoder.decode(filename, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return filename;
	}

	/**
	 * Binder handed to bound clients; its methods change the same list, arrays and counter as the
	 * task callbacks.
	 */
	private final IDownloadService.Stub mBinder = new IDownloadService.Stub() {

		@Override
		public void resume(int id) throws RemoteException {
			Log.i("DMS", "resume id=" + id);
			Log.i("DMS",
					"resume fileQueriesMap.get(id)="
							+ fileQueriesSparseArray.get(id));
			// Only a download with no queued or running task is resumed; a second resume while one
			// exists does nothing.
			if (fileQueriesSparseArray.get(id) == null) {
				DownloadingFile downloadingFile = findDownloadingFileById(id);
				if (downloadingFile != null) {
					Log.i("DMS",
							"resume downloadingFile="
									+ downloadingFile.getId());
					// The record is reset to queued status and given a fresh task;
					// addDownloadingFile reuses the existing file path.
					downloadingFile.setStatus(0);

					downloadingFileProvider.update(downloadingFile);
					addDownloadingFile(downloadingFile);
					notifyClients(downloadingFile);
					EasyTracker easyTracker = EasyTracker
							.getInstance(getApplicationContext());
					easyTracker.send(MapBuilder.createEvent("downloads",
							"download_resume", "download_resume", Long.valueOf(0))
							.build());
				}
			}
		}

		@Override
		public void pause(int id) throws RemoteException {
			Log.i("DMS", "pause id=" + id);
			Log.i("DMS",
					"pause fileQueriesMap.get(id)="
							+ fileQueriesSparseArray.get(id));
			// Pausing needs a live task; for a download that is not queued or running, the call
			// does nothing.
			if (fileQueriesSparseArray.get(id) != null) {

				DownloadingFile downloadingFile = findDownloadingFileById(id);
				downloadingFile.setStatus(1);
				downloadingFileProvider.update(downloadingFile);
				fileQueriesSparseArray.get(id).cancel(true);
				if (isNotificationsOptionSet) {
					mNotificationManager.cancel(id);
				}
				fileQueriesSparseArray.remove(id);
				decrimentCurrentDownloadsCount();
				nextDownload();
				notifyClients(downloadingFile);
				EasyTracker easyTracker = EasyTracker
						.getInstance(getApplicationContext());
				easyTracker.send(MapBuilder.createEvent("downloads",
						"download_pause", "download_paused", Long.valueOf(0))
						.build());
			}
		}

		@Override
		public void cancel(int id) throws RemoteException {
			Log.i("DMS", "cancel id=" + id);

			DownloadingFile downloadingFile = findDownloadingFileById(id);
			if (downloadingFile != null) {

				// Status 6 marks cancellation; notifyClients sends an extra cancelled callback for
				// it, and clear() deletes the partial file.
				downloadingFile.setStatus(6);
				downloadingFileProvider.update(downloadingFile);

				if (fileQueriesSparseArray.get(id) != null) {
					// Only a running task holds a slot, so the count drops only in that case; a
					// task that is still queued was never counted.
					if (fileQueriesSparseArray.get(id).getStatus() == AsyncTask.Status.RUNNING) {
						decrimentCurrentDownloadsCount();
					}
					fileQueriesSparseArray.get(id).cancel(true);
				}
				if (isNotificationsOptionSet) {
					mNotificationManager.cancel(id);
				}
				fileQueriesSparseArray.remove(id);
				nextDownload();
				notifyClients(downloadingFile);
				EasyTracker easyTracker = EasyTracker
						.getInstance(getApplicationContext());
				easyTracker.send(MapBuilder.createEvent("downloads",
						"download_cancel", "download_cancel", Long.valueOf(0)).build());
			}
		}

		@Override
		public DownloadingFile getItem(int id) throws RemoteException {
			Log.i("DMS", "getItem id=" + id);

			return findDownloadingFileById(id);
		}

		@Override
		public int getDownloadsSize() throws RemoteException {
			Log.i("DMS", "getDownloadsSize =" + downloads.size());
			return downloads.size();
		}

		@Override
		public int downloadWithContentType(String url, String contentType)
				throws RemoteException {
			Log.i("DMS", "downloadWithContentType download url=" + url);
			DownloadingFile df = new DownloadingFile();
			df.setType(contentType);

			return innerDownload(url, df, null);
		}

		@Override
		public int downloadWithNameAndContentType(String url, String name,
				String contentType) throws RemoteException {
			Log.i("DMS", "download url=" + url);
			DownloadingFile df = new DownloadingFile();
			df.setName(name);
			df.setType(contentType);
			downloadingFileProvider.update(df);

			return innerDownload(url, df, null);
		}

		@Override
		public int download(String url) throws RemoteException {
			Log.i("DMS", "download url=" + url);
			DownloadingFile df = new DownloadingFile();

			return innerDownload(url, df, null);
		}

		@Override
		public int downloadWithListener(String url,
				IDownloadingListener downloadingListener)
				throws RemoteException {
			Log.i("DMS", "downloadWithListener url=" + url);
			DownloadingFile df = new DownloadingFile();

			return innerDownload(url, df, downloadingListener);
		}

		// Stores the record first to get its id, then uses the id to name the file and to key the
		// task and listener; for example, id 17 is saved as "17_dm" under ROOT.
		private int innerDownload(String url, DownloadingFile downloadingFile,
				IDownloadingListener downloadingListener) {
			downloadingFile.setUrl(url);
			if (downloadingFile.getName() == null) {
				downloadingFile.setName(getFileNameFromUrl(url));
			}

			int id = (int) downloadingFileProvider
					.putDownloadingFile(downloadingFile);
			downloadingFile.setId(id);
			downloadingFile.setFileName(id + "_dm");
			downloadingFile.setParentPath(ROOT);
			downloadingFileProvider.update(downloadingFile);
			downloads.add(0, downloadingFile);
			addDownloadingFile(downloadingFile);

			listenersSparseArray.put(id, downloadingListener);

			return id;
		}

		@Override
		public void clear() {
			// Removed entries are collected first and taken out after the loop, so the indexed
			// walk over downloads is not disturbed.
			List<DownloadingFile> listToRemove = new ArrayList<DownloadingFile>();
			Log.i("DMS", "Clear Downloaded, cancelled and failed");
			downloadingFileProvider.clear();
			for (int i = 0; i < downloads.size(); i++) {
				DownloadingFile df = downloads.get(i);
				int status = df.getStatus();
				if (status == 6 || status == 4) {
					File file = new File(df.getParentPath() + "/" + df.getFileName());
					if (file.exists()) {
						file.delete();
					}
					listToRemove.add(df);
				} else if (status == 2) {
					listToRemove.add(df);
				}
			}
			downloads.removeAll(listToRemove);

		}

		@Override
		public List<DownloadingFile> getAllFile() throws RemoteException {
			return downloads;
		}

		@Override
		public void delete(int id) throws RemoteException {

			downloadingFileProvider.deleteDownloadingFileById(id);
			// If no record has this id, remove receives null and the list is unchanged.
			downloads.remove(findDownloadingFileById(id));
			if (isNotificationsOptionSet) {
				mNotificationManager.cancel(id);
			}

		}

		@Override
		public void setDownloadingListener(
				IDownloadingListener downloadingListener, int id)
				throws RemoteException {
			listenersSparseArray.put(id, downloadingListener);
		}

		@Override
		public int downloadOnNormalMode(String url,
				IDownloadingListener downloadingListener)
				throws RemoteException {
			Log.i("DMS", "download url=" + url);
			DownloadingFile df = new DownloadingFile();

			return innerDownload(url, df, downloadingListener);
		}

		@Override
		public int downloadOnProtectedMode(String url,
				IDownloadingListener downloadingListener)
				throws RemoteException {
			Log.i("DMS", "download url=" + url);
			DownloadingFile df = new DownloadingFile();

			return innerDownload(url, df, downloadingListener);
		}

		@Override
		public void setOnDownloadCountChangeListener(
				IDownloadingCountChangeListener countChangeListener)
				throws RemoteException {
			DownloadService.this.countChangeListener = countChangeListener;

		}

		@Override
		public int getActiveDownloadsCount() throws RemoteException {
			return currentDownloadsCount;
		}

	};

	/**
	 * Linear search of the in-memory list; returns null for an unknown id, and several binder
	 * methods check for that null.
	 */
	private DownloadingFile findDownloadingFileById(final int id) {
		for (DownloadingFile downloadingFile : downloads) {
			if (downloadingFile.getId() == id) {
				return downloadingFile;
			}
		}
		return null;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Log.i("DMS", "onPreferenceChange");
		// Every key change re-reads all settings from prefs; a new limit takes effect the next
		// time nextDownload runs.
		simultaneousDownloads = prefs.getInt("simultaneousDownloads", 4);
		isVidrateOptionSet = prefs.getBoolean("vibrate", true);
		isNotificationsOptionSet = prefs.getBoolean("notifications", false);
		// Downloads already created keep their own parentPath; only new downloads use the new
		// root.
		ROOT = Storage.getCurrentStorageFolder(getApplicationContext())
				.getAbsolutePath();
		// Turning notifications off also removes all notifications already shown by this service.
		if (!isNotificationsOptionSet) {

			mNotificationManager.cancelAll();
		}

	}

	/**
	 * Sends the record to the listener registered for its id, if any; a RemoteException from a
	 * client that has gone away is logged and does not stop the caller's work.
	 */
	private void notifyClients(DownloadingFile downloadingFile) {
		IDownloadingListener downloadingListener = listenersSparseArray
				.get(downloadingFile.getId());
		if (downloadingListener != null) {
			try {

				downloadingListener.onValuesChange(downloadingFile);
				if (downloadingFile.getStatus() == 6) {

					downloadingListener
							.onDownloadingFileCancelled(downloadingFile);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The guard keeps the count from going below zero; the listener is told the count even when it
	 * did not change.
	 */
	private void decrimentCurrentDownloadsCount() {
		if (currentDownloadsCount > 0) {

			currentDownloadsCount--;
		}

		if (countChangeListener != null) {

			try {
				countChangeListener.onCountChange(currentDownloadsCount);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Returns true only when a mobile network is connected or connecting; a device with no mobile
	 * network info returns false.
	 */
	public static boolean isInMobileNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isMobile = false;
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (ni != null) {
			isMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
					.isConnectedOrConnecting();
		} else {
			isMobile = false;
		}

		return isMobile;
	}

}
