/*
 * Browses a database-backed tree of typed media folders (audio, documents, images, archives,
 * video), lists each folder in a list or grid adapter, and runs file operations on a set of
 * selected items: new folder, rename, move, delete, export, import and archive extraction.
 * onAttach stores the host activity. onCreate seeds the tree through an IFFile callback and builds
 * the back icons. onCreateView inflates the layout, starts filling the search index and shows the
 * folder passed under the "file" argument. Navigation and every finished operation end in
 * displayFolderContent, refresh or updateMenuBarOptions, which set button visibility from the
 * folder's depth and type, the selectionMode and archiveMode flags and selectionFiles. Long jobs
 * run as AsyncTasks that share the one progress dialog field, and onDestroy cancels the import,
 * delete and extraction tasks.
 */
package net.teldevio.documentsmanager.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.teldevio.documentsmanager.DMApplication;
import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.archive.Archive;
import net.teldevio.documentsmanager.archive.Entry;
import net.teldevio.documentsmanager.archive.UnsupportedArchiveException;
import net.teldevio.documentsmanager.filemanager.FFile;
import net.teldevio.documentsmanager.filemanager.FFileDB;
import net.teldevio.documentsmanager.filemanager.FFileType;
import net.teldevio.documentsmanager.filemanager.FileWriter;
import net.teldevio.documentsmanager.filemanager.IFFile;
import net.teldevio.documentsmanager.utils.InvertedIndex;
import net.teldevio.documentsmanager.utils.Storage;
import net.teldevio.documentsmanager.utils.ToastUtils;
import net.teldevio.documentsmanager.viewers.AudioPlayerActivity;
import net.teldevio.documentsmanager.viewers.ImageViewerActivity;
import net.teldevio.documentsmanager.viewers.Song;
import net.teldevio.documentsmanager.viewers.VideoPlayerActivity;
import net.teldevio.documentsmanager.views.adapters.ArchiveAdapter;
import net.teldevio.documentsmanager.views.adapters.FileManagerAdapter;
import net.teldevio.documentsmanager.views.adapters.FileManagerAudioListAdapter;
import net.teldevio.documentsmanager.views.adapters.FileManagerGridAdapter;
import net.teldevio.documentsmanager.views.adapters.FileManagerListAdapter;
import net.teldevio.documentsmanager.views.adapters.FilemanagerSearchSuggestionsAdapter;

/**
 * The fragment is its own click, item-click and long-click listener, so every header button,
 * bottom-bar button and list tap is dispatched from the three listener methods below by view id or
 * by the flags.
 */
public class FileManagerFragement extends AbstractFilesFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	public static final String TAG = FragmentFiles.class.getSimpleName();
	
	/**
	 * Created on the first getInstance call and returned on every later call, so all callers share
	 * one fragment object along with its selection and mode state.
	 */
	private static FileManagerFragement instance = null;

	public static FileManagerFragement getInstance() {
		if (instance == null) {
			instance = new FileManagerFragement();
		}
		return instance;
	}
	
	/**
	 * Indexed by FFileType.value(): the five type slots hold the type-specific back icons used
	 * inside folders deeper than depth 1, and slot 5 holds the generic icon. Type values must
	 * therefore fall in 0..4, or they would overwrite slot 5 or fall outside the array.
	 */
	private Drawable[] backIcons ;
	/**
	 * Request code passed to startActivityForResult in importFiles; onActivityResult only handles
	 * results that carry this code.
	 */
	public static final int REQUEST_CODE = 4;
	// views
	private FileManagerActivity fileManagerActivity;
	private View viewer;	
	private View header_bar;
	private TextView headerDone;
	private TextView headerEdit;
	private ImageView headerBack;
	private TextView headerTitle;
	private TextView btnDelete;
	private TextView btnMove;
	private TextView btnExport;
	private TextView btnRename;
	private TextView btnNewFolder;
	private TextView btnImport;
	private TextView btnUncompress;
	/**
	 * Shared by the move, export, import, delete and extract tasks. Each task makes a new dialog
	 * in onPreExecute, then dismisses it and nulls the field when it finishes or is cancelled, so
	 * two tasks running at once would both write to this field.
	 */
	private ProgressDialog progress;
	
	private View headerDivider;
	private View btnImportDivider;
	
	private LinearLayout bottomBar;
	
	private LinearLayout bannerView;
	private AdView adView;
	
	// attributes
	private boolean selectionMode = false;
	/**
	 * When true, the list shows ArchiveAdapter entries, so taps are cast to Entry rather than
	 * FFile and the uncompress button replaces the new-folder and edit buttons.
	 */
	private boolean archiveMode = false;
	private FFile.Manager filemanager;
	private DMApplication app;
	private InvertedIndex searchIndex;
	private FileManagerAdapter adapter;
	private ArchiveAdapter archiveAdapter;
	/**
	 * The files picked in selection mode. Adapters receive this same set so they can draw the
	 * checked state. It is cleared whenever selection mode is switched off.
	 */
	private HashSet<FFile> selectionFiles;
	/**
	 * Created on first use in displayArchiveContent and null before any archive is opened, which
	 * is why enableSelectionMode checks it for null before clearing it.
	 */
	private HashSet<Entry> selectionEntries;
	@SuppressWarnings("deprecation")
	private AbsListView gridlist;
	/**
	 * These task references are kept so onDestroy can cancel any that are still running. The move
	 * and export tasks are local to their methods and are not cancelled there.
	 */
	private AsyncTask<Void, Integer, Boolean> importTask;
	private AsyncTask<String, Integer, Boolean> deleteTask;
	/**
	 * Registered in onResume and unregistered in onPause, so it only refreshes the list while the
	 * fragment is in the foreground.
	 */
	private BroadcastReceiver newFileReceiver;
	// Compression
	private AsyncTask<List<Entry>, Integer, String> uncompressTask;
	   
    // ---------------------------------------------------------------------------------------------
    // DIALOGS
    // ---------------------------------------------------------------------------------------------
	public static final int DIALOG_NEW_FOLDER = 0;
	public static final int DIALOG_RENAME = 1;
	public static final int DIALOG_MOVE = 2;
	public static final int DIALOG_CONFIRM_DELETE = 3;

    // ---------------------------------------------------------------------------------------------
    // LIFECYCLE OVERRIDES
    // ---------------------------------------------------------------------------------------------
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// onAttach runs before onCreate, so fileManagerActivity is already set when its
		// application is cast to DMApplication below.
		super.onCreate(savedInstanceState);
		// load inited search index
        app = (DMApplication) fileManagerActivity.getApplication();
		// The index is owned by the application object. InitSearchIndexTask fills it in the
		// background each time the view is created.
		searchIndex = app.getFileManagerIndex();
		
		// Six slots: five for the folder types, filled in the branch below, and slot 5 for the
		// plain back icon shown at depth 0 and 1.
		backIcons = new Drawable[6];
		backIcons[5] = getResources().getDrawable(R.drawable.icon_back_selector);
		// Only the drawable set differs between the two branches; the slot layout is the same.
		if(!DMApplication.isPremium()) {
			backIcons[FFileType.AUDIO.value()] = getResources().getDrawable(R.drawable.icon_back_audio_selector);
			backIcons[FFileType.VIDEO.value()] = getResources().getDrawable(R.drawable.icon_back_video_selector);
			backIcons[FFileType.IMAGE.value()] = getResources().getDrawable(R.drawable.icon_back_images_selector);
			backIcons[FFileType.DOCUMENT.value()] = getResources().getDrawable(R.drawable.icon_back_documents_selector);
			backIcons[FFileType.ARCHIVE.value()] = getResources().getDrawable(R.drawable.icon_back_zips_selector);
		}
		else {
			backIcons[FFileType.AUDIO.value()] = getResources().getDrawable(R.drawable.premium_audioplayer_icon_audio_back);
			backIcons[FFileType.VIDEO.value()] = getResources().getDrawable(R.drawable.premium_videoplayer_icon_video_back);
			backIcons[FFileType.IMAGE.value()] = getResources().getDrawable(R.drawable.premium_icon_back_images);
			backIcons[FFileType.DOCUMENT.value()] = getResources().getDrawable(R.drawable.premium_icon_back_documents);
			backIcons[FFileType.ARCHIVE.value()] = getResources().getDrawable(R.drawable.premium_icon_back_zips);			
		}
		// init filemanager
		filemanager = FFile.Manager.getInstance(fileManagerActivity,
				new IFFile() {
					// Receives a database and seeds it with five typed folders that have a null
					// parent id. Each gets a locked "default" subfolder created with the parent's
					// id and type, and all writes go through the given db handle.
					@Override
					public void onCreate(SQLiteDatabase db) {
						// root folder
						FFile vid = new FFile(null, fileManagerActivity.getResources().getString(R.string.file_manager_video), null, 
								false, null, null, FFileType.VIDEO).create(db);
						FFile img = new FFile(null, fileManagerActivity.getResources().getString(R.string.file_manager_images), null,
								false, null, null, FFileType.IMAGE).create(db);
                        FFile aud = new FFile(null, fileManagerActivity.getResources().getString(R.string.file_manager_audio), null,
                                false, null, null, FFileType.AUDIO).create(db);
                        FFile arc = new FFile(null, fileManagerActivity.getResources().getString(R.string.file_manager_archives), null,
                                false, null, null, FFileType.ARCHIVE).create(db);
                        FFile doc = new FFile(null, fileManagerActivity.getResources().getString(R.string.file_manager_documents), null,
                                false, null, null, FFileType.DOCUMENT).create(db);
                        // base file weights
                        aud.setWeight(1, db);
                        // The weights 1 to 5 fix the order of the top listing, because setAdapter
                        // lists depth 0 by FFileDB.WEIGHT ascending: audio, documents, images,
                        // archives, video. Locking keeps these folders out of selection (see
                        // updateMultipleItemsSelection and onItemLongClick), so they cannot be
                        // renamed, moved or deleted from here.
                        aud.setLocked(true, db);
                        doc.setWeight(2, db);
                        doc.setLocked(true, db);
                        img.setWeight(3, db);
                        img.setLocked(true, db);
                        arc.setWeight(4, db);
                        arc.setLocked(true, db);
                        vid.setWeight(5, db);
                        vid.setLocked(true, db);
                        // default folders
                        FFile defVid = new FFile(vid.getId(),
                                fileManagerActivity.getResources().getString(R.string.file_manager_default), null,
                                false, null, null, vid.getType()).create(db);
                        FFile defImg = new FFile(img.getId(),
                                fileManagerActivity.getResources().getString(R.string.file_manager_default), null,
                                false, null, null, img.getType()).create(db);
                        FFile defAud = new FFile(aud.getId(),
                                fileManagerActivity.getResources().getString(R.string.file_manager_default), null,
                                false, null, null, aud.getType()).create(db);
                        FFile defArc = new FFile(arc.getId(),
                                fileManagerActivity.getResources().getString(R.string.file_manager_default), null,
                                false, null, null, arc.getType()).create(db);
                        FFile defDoc = new FFile(doc.getId(),
                                fileManagerActivity.getResources().getString(R.string.file_manager_default), null,
                                false, null, null, doc.getType()).create(db);
                        // default file weights
                        defVid.setWeight(0, db);
                        // Weight 0 and a lock keep the default folders unselectable, just like
                        // their parents.
                        defVid.setLocked(true, db);
                        defImg.setWeight(0, db);
                        defImg.setLocked(true, db);
                        defAud.setWeight(0, db);
                        defAud.setLocked(true, db);
                        defArc.setWeight(0, db);
                        defArc.setLocked(true, db);
                        defDoc.setWeight(0, db);
                        defDoc.setLocked(true, db);
					}
				});
		// Must exist before onCreateView, because displayFolderContent reads its size on the first
		// display.
		selectionFiles = new HashSet<FFile>();
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The free layout gets a banner ad view that is created in code and put into bannerView.
		// The premium layout has no banner.
		if(!DMApplication.isPremium()){

			viewer = inflater.inflate(R.layout.fragment_file_manager,container,false);

			bannerView = (LinearLayout) viewer.findViewById(R.id.bannerView);
			// This branch only runs when isPremium() is false, so the expression yields VISIBLE
			// here.
			bannerView.setVisibility(DMApplication.isPremium() ? View.GONE : View.VISIBLE);

			adView = new AdView(getActivity());
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(getResources().getString(R.string.AD_UNIT_ID));

			bannerView.removeAllViews();
			bannerView.addView(adView);

			// The request registers the device id from resources as a test device.
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(getResources().getString(R.string.adMobTestDeviceID)).build();
			adView.loadAd(adRequest);

		}
		else
			viewer = inflater.inflate(R.layout.fragment_file_manager_premium, container,false);

		
		// initView looks every view up in viewer, so it has to run after inflation and before
		// displayFolderContent uses headerBack, headerTitle and gridlist.
		initView();
		
		// show items
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb on, execute() runs tasks one after another on a single thread. The
			// thread pool lets the index build run alongside the move, delete and other tasks
			// instead of queuing with them.
			new InitSearchIndexTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new InitSearchIndexTask().execute();
		}
		// The fragment must be created with an argument bundle holding an FFile under "file".
		// Without one, getArguments() returns null and this line throws.
		FFile file = (FFile)getArguments().get("file");
		displayFolderContent(file);
		
		return viewer;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Every resource lookup, dialog, broadcast and receiver call in this class goes through
		// this reference, so it must be set before onCreate.
		fileManagerActivity = (FileManagerActivity) activity;
	}
	
	// ---------------------------------------------------------------------------------------------
	// INIT VIEW
	// ---------------------------------------------------------------------------------------------

	private void initView() {
		// headers
		header_bar =  viewer.findViewById(R.id.header_bar);
		// The lookups below bind the header views. The IDs must exist in both the premium and free
		// layouts.
		headerTitle = (TextView) viewer.findViewById(R.id.file_manager_title);
		headerBack =  (ImageView) viewer.findViewById(R.id.file_manager_back);
		btnUncompress = (TextView) viewer.findViewById(R.id.btn_uncompress);
		headerEdit = (TextView) viewer.findViewById(R.id.file_manager_edit);
		headerDone = (TextView) viewer.findViewById(R.id.done);
		// bottom actions
		bottomBar = (LinearLayout) viewer.findViewById(R.id.file_manager_bottom_bar);
		// Starts as the list. setAdapter swaps it for the grid when an image or video folder is
		// shown.
		gridlist = (ListView) viewer.findViewById(R.id.list_folders); // default
		btnDelete = (TextView) viewer.findViewById(R.id.btn_delete);
		btnMove = (TextView) viewer.findViewById(R.id.btn_move);
		btnExport = (TextView) viewer.findViewById(R.id.btn_export);
		btnRename = (TextView) viewer.findViewById(R.id.btn_rename);
		btnNewFolder = (TextView) viewer.findViewById(R.id.btn_new_folder);
		btnImport = (TextView) viewer.findViewById(R.id.btn_import_file);
		// dividers
		headerDivider = viewer.findViewById(R.id.header_divider);
		btnImportDivider = viewer.findViewById(R.id.btn_import_divider);
		// init action buttons
		showUncompressBtn(false);
		// The uncompress button is hidden first because showUncompressBtn also changes
		// headerDivider, which showNewFolderBtn then sets again from the edit button's visibility.
		headerBack.setOnClickListener(this);
		showNewFolderBtn(true);
		btnDelete.setOnClickListener(this);
		btnNewFolder.setOnClickListener(this);
		btnImport.setOnClickListener(this);
		btnRename.setOnClickListener(this);
		btnMove.setOnClickListener(this);
		headerEdit.setOnClickListener(this);
		headerDone.setOnClickListener(this);
		btnUncompress.setOnClickListener(this);		
		btnExport.setOnClickListener(this);
		// Sets the starting header and bottom-bar state. It calls updateMenuBarOptions on
		// filemanager.current(), so filemanager must already be set by onCreate. The adapter is
		// still null here, and enableSelectionMode checks for that.
		enableSelectionMode(false);
	}
	 
	
	// ---------------------------------------------------------------------------------------------
	// FUNCTIONS
	// ---------------------------------------------------------------------------------------------
	
	public void newFolder(String name) {
		// The duplicate check and mkdir both use the trimmed name, so "Trips " and "Trips" count
		// as the same folder.
		String s = name.trim();
		// folder already exists?
		if (filemanager.current().contains(s)) { 
			String m = getResources().getString(R.string.foldername_already_exists,s);
			Toast.makeText(getActivity(),m,Toast.LENGTH_SHORT).show();
		} else {
			// If mkdir returns null, the list and menu are left as they were and no message is
			// shown.
			FFile newFolder = filemanager.current().mkdir(s);
			if (newFolder != null) {
				adapter.notifyDataSetChanged();
				updateMenuBarOptions(filemanager.current());
			}
		}
	}
	
	public void rename(String name) {
		// audio files with a title get the title changed, others are renamed
		String s = name.trim();
		// Only acts when exactly one file is selected. With zero or several, the call changes
		// nothing and keeps the selection.
		if (selectionFiles.size() == 1) {
			FFile file = selectionFiles.iterator().next();
			// An audio file that already has a title gets a new title and keeps its file name.
			// Every other file, including audio without a title, is renamed.
			if (file.getType() == FFileType.AUDIO && file.getTitle() != null) {
				file.setTitle(s);
			} else {
				file.renameTo(s);
			}
			// The selection is cleared before refresh so the rebuilt adapter shows nothing as
			// checked.
			selectionFiles.clear();
			refresh();
		}
	}
	
	@SuppressLint("NewApi")
	public void move(final FFile destination) {
		
		// The destination is passed to execute and read back as params[0]. The selection set is
		// read in the background loop and again in onPostExecute, so it must not change while the
		// task runs.
		final AsyncTask<FFile, Integer, Boolean> moveTask = new  AsyncTask<FFile, Integer, Boolean>(){
			
			@Override
			protected void onPreExecute() {

				disableAllButtons();

				progress = new ProgressDialog(fileManagerActivity);
				// One progress step per selected file: moving 4 files sets the maximum to 4, and
				// each f.move publishes one step.
				progress.setMax(selectionFiles.size());
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progress.setMessage(fileManagerActivity.getResources().getString(R.string.file_manager_move_progress, destination.toString()));
				progress.setCancelable(false);
				progress.setProgressDrawable(fileManagerActivity.getResources().getDrawable(R.drawable.progress_bar_background));
				progress.show();
			}

			@Override
			protected Boolean doInBackground(FFile... params) {
				for (FFile f : selectionFiles) {
					f.move(params[0]);
					this.publishProgress(1);
				}
				return true;
			}


			@Override
			protected void onProgressUpdate(Integer... values) {
				if (progress != null && progress.isShowing())
					progress.incrementProgressBy(1);
			}

			protected void onPostExecute(Boolean result) {
				// Moved files leave the current folder, so they are dropped from the adapter's
				// list instead of reloading the folder from the database.
				adapter.getItems().removeAll(selectionFiles);
				notifyDataSetChanged();
				updateMenuBarOptions(filemanager.current());
				
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
					progress = null;
				}
				
				// The plural form is chosen from the selection size before the set is cleared a
				// few lines below. Clearing first would always pick the zero form.
				String confirm = fileManagerActivity.getResources().getQuantityString(R.plurals.file_manager_move_confirmation, selectionFiles.size());

				confirm = String.format(confirm, destination.toString());
				Toast.makeText(fileManagerActivity, Html.fromHtml(confirm), Toast.LENGTH_LONG).show();
				selectionFiles.clear();
				// Same rule as setAdapter's showHeaderEdit calls. At depth 1 the locked default
				// folder is always listed, so editing needs more than one item. Deeper, one item
				// is enough. For example, depth 1 with 1 item left gives false, and depth 2 with 1
				// item left gives true.
				int depth = getDepth();
				boolean canEditSomething = true;
				if ((depth == 1 && adapter.getCount() > 1) || (depth >= 2 && adapter.getCount() > 0)) {
					canEditSomething = true;
				} else {
					canEditSomething = false;
				}
				showHeaderEdit(canEditSomething);
				// Selection mode stays on after a move when there is still something to select,
				// and ends when nothing is left.
				enableSelectionMode(canEditSomething);
			}

			@Override
			protected void onCancelled() {
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
					progress = null;
				}
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			moveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, destination);
		} else {
			moveTask.execute(destination);
		}	
	}
	
	@SuppressLint("NewApi")
	public void exportFiles() {

		final AsyncTask<Void, Integer, Boolean> exportTask = new AsyncTask<Void, Integer, Boolean>() {
			
			// Holds the target of the latest copy. The media-scan broadcast after each loop pass
			// reads it, so it is a task field rather than a local in the try block.
			File file = null;

			@Override
			protected void onPreExecute() {

				disableAllButtons();

				progress = new ProgressDialog(fileManagerActivity);
				// The maximum is in KiB. For example, 3 MiB of selected files gives 3,145,728 /
				// 1024 = 3072. Each 1024-byte buffer copied adds one step, so the bar tracks KiB
				// written; short reads add a full step for fewer bytes.
				progress.setMax((int) (getSelectedFilesSize()/1024));
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// An empty number format hides the "x/y" counter, since the units are KiB steps
				// rather than files.
				progress.setProgressNumberFormat("");
				progress.setMessage(fileManagerActivity.getResources().getString(R.string.file_manager_exporting));
				progress.setCancelable(false);
				progress.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				File path = null;
				// The target is a public directory chosen from the current folder's type: music
				// for audio, movies for video, and pictures for every other type.
				if (filemanager.current().getType() == FFileType.AUDIO) {
					path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
				} else if (filemanager.current().getType() == FFileType.VIDEO) {
					path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
				} else { // default image
					path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				}
				
				if (!path.exists()) {
					path.mkdirs();
				}       
				// Each pass turns the HashSet into an array and takes index i. This gives a
				// consistent order only as long as the set is not changed during the loop.
				for (int i = 0; i < selectionFiles.size(); i++) {

					InputStream in = null;
					OutputStream out = null;
					try {
						// The exported copy keeps the FFile's name. FileOutputStream overwrites
						// any file of that name already in the target directory.
						String name = ((FFile) selectionFiles.toArray()[i]).getName();
						file =  new File(path.toString(), name);
						
						in = new FileInputStream(((FFile) selectionFiles.toArray()[i]).getFullPath());
						out = new FileOutputStream(file);

						byte[] buffer = new byte[1024];
						int read;
						while ((read = in.read(buffer)) != -1) {
							out.write(buffer, 0, read);
							publishProgress(1);
						}
						in.close();
						in = null;
						out.flush();
						out.close();
						out = null;

					} catch (FileNotFoundException fnfe1) {
						Log.e("tag", fnfe1.getMessage());
					} catch (Exception e) {
						Log.e("tag", e.getMessage());
					} finally { // a failed copy leaves its streams open
						try {
							if (in != null) in.close();
							if (out != null) out.close();
						} catch (IOException e) {
						}
					}
					// The media scanner is told about each target file so that gallery and music
					// apps list it without waiting for a full rescan.
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri contentUri = Uri.fromFile(file);
					mediaScanIntent.setData(contentUri);
					fileManagerActivity.sendBroadcast(mediaScanIntent);
				}
				return true;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				if (progress != null && progress.isShowing())
					progress.incrementProgressBy(1);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				updateMenuBarOptions(filemanager.current());
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
					progress = null;
				}
				Toast toast = Toast.makeText(fileManagerActivity, fileManagerActivity.getResources().getString(R.string.files_successfully_exported), Toast.LENGTH_LONG);
				toast.show();
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(3000);
			}

			@Override
			protected void onCancelled() {
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
					progress = null;
				}
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			exportTask.execute();
		}
	}
	
	@SuppressLint("InlinedApi")
	public void importFiles(){
		Intent intent = new Intent(Intent.ACTION_PICK);
		
		// The MIME filter follows the current folder's type. Document and archive folders set no
		// type, and updateMenuBarOptions only shows the import button for audio, image and video
		// folders.
		if (filemanager.current().getType() == FFileType.IMAGE) {
			intent.setType("image/*");
		} else if (filemanager.current().getType() == FFileType.VIDEO) {
			intent.setType("video/*");
		} else if (filemanager.current().getType() == FFileType.AUDIO) {
			intent.setType("audio/*");
		}		
		// only pick local files
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true); 
		// This replaces the ACTION_PICK set above, so the chooser lists ACTION_GET_CONTENT
		// handlers filtered by the MIME type and limited to local content.
		intent.setAction(android.content.Intent.ACTION_GET_CONTENT);
		// The result comes back to onActivityResult with REQUEST_CODE.
		startActivityForResult(Intent.createChooser(intent,fileManagerActivity.getResources().getString(R.string.select_file)), REQUEST_CODE); 

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {

		// Cancelled picks and results for other request codes are ignored.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE) {

				final Uri selectedFileUri = data.getData();
				String pathFile = null;
				// Asks the content provider for the DATA column to get a file-system path to copy
				// from.
				String[] projection = { MediaStore.Images.Media.DATA };
				Cursor cursor = fileManagerActivity.managedQuery(selectedFileUri, projection, null, null, null);

				// A provider that returns no cursor cannot give a path, so the pick is reported as
				// unsupported.
				if (cursor == null) {
					Toast.makeText(fileManagerActivity, fileManagerActivity.getResources().getString(R.string.file_manager_media_not_supported), Toast.LENGTH_LONG).show();
				} else {
					//NOT IN REMOTE CASE
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();

					// When the DATA column is empty, the URI's own path is used as the file path
					// instead.
					if(cursor.getString(column_index) != null)
						pathFile = cursor.getString(column_index);
					else // IS IN REMOTE CASE
						pathFile = selectedFileUri.getPath();

					// The file's length is compared with the free space of the storage folder
					// before any copying starts, so an import that cannot fit is refused up front.
					final File importingFile = new File(pathFile);

					// if the file is too big
					if(importingFile.length() > Storage.getFreeSpace(Storage.getCurrentStorageFolder(fileManagerActivity))){
						Toast toast = Toast.makeText(fileManagerActivity, fileManagerActivity.getResources().getString(R.string.file_manager_archive_notenoughspace), Toast.LENGTH_LONG);
						toast.show();
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.setDuration(3000);
					}
					else {
						// check extension
						String fileName = importingFile.getName();
						// Takes the text after the last dot: "clip.mp4" gives "mp4". A name with
						// no dot gives lastIndexOf -1, so the substring starts at 0 and the whole
						// name becomes the extension.
						String extension = fileName.substring(fileName.lastIndexOf(".")+1);

						// Only files whose extension maps to the current folder's type are
						// imported. For example, a picked .mp3 is refused inside an image folder.
						if (filemanager.current().getType() == FFileType.getFileTypeFromExtension(extension)) {
							startImporting(importingFile); 
						} else {
							Toast.makeText(fileManagerActivity, fileManagerActivity.getResources().getString(R.string.file_manager_media_not_supported), Toast.LENGTH_LONG).show();
						}
					}					
				}
			}
		}
	}

	@SuppressLint("NewApi")
	public void startImporting(final File importingFile) {
		// The task is stored in importTask so onDestroy can cancel a copy still in progress.
		importTask = new  AsyncTask<Void, Integer, Boolean>(){

			@Override
			protected void onPreExecute() {

				disableAllButtons();

				progress = new ProgressDialog(fileManagerActivity);
				// The progress maximum is the file size in KiB, stepped once per 1024-byte buffer,
				// the same way as in export.
				progress.setMax((int) (importingFile.length()/1024));
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progress.setMessage(fileManagerActivity.getResources().getString(R.string.file_manager_importing));
				progress.setProgressNumberFormat("");
				progress.setCancelable(false);
				progress.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				InputStream in = null;
				OutputStream out = null;
				try {
					String fileName = importingFile.getName();
					in = new FileInputStream(importingFile);
					// The target path is the storage folder and the file name joined as strings,
					// and an existing file with that name is overwritten.
					out = new FileOutputStream(Storage.getCurrentStorageFolder(fileManagerActivity) + fileName);

					byte[] buffer = new byte[1024];
					int read;
					// Cancellation is checked between buffers, so cancel(true) from onDestroy
					// stops the copy after the current write.
					while ((read = in.read(buffer)) != -1 && !isCancelled()) {
						out.write(buffer, 0, read);
						publishProgress(1);
					}
					in.close();
					in = null;

					out.flush();
					out.close();
					out = null;

					// A cancelled copy returns before FileWriter.write is called, so the partly
					// copied file is not handed to the database.
					if (isCancelled()) {
						return false;
					}
					// FileWriter.write receives the name, the copied path, a MIME type guessed
					// from the source name, and the current folder's id as the parent.
					FileWriter.write(fileManagerActivity, fileName, Storage.getCurrentStorageFolder(fileManagerActivity) + fileName, 
							URLConnection.guessContentTypeFromName(importingFile.getPath()), true, filemanager.current().getId());

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally { // a failed copy leaves its streams open
					try {
						if (in != null) in.close();
						if (out != null) out.close();
					} catch (IOException e) {
					}
				}
				return true;
			}

			protected void onPostExecute(Boolean result) {
				updateMenuBarOptions(filemanager.current());
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
					progress = null;
				}
				// Reloads the current folder so the imported file shows up in the list.
				refresh();
				Toast toast = Toast.makeText(fileManagerActivity, fileManagerActivity.getResources().getString(R.string.files_successfully_imported), Toast.LENGTH_LONG);
				toast.show();
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(3000);
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				if (progress != null && progress.isShowing())
					progress.incrementProgressBy(1);
			}


			@Override
			protected void onCancelled() {
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
					progress = null;
				}
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			importTask.execute();
		}
	}
	
	@Override
    public void onDestroy() {
        
        // The ad view is destroyed along with the fragment.
        if(adView != null)
            adView.destroy();
        
        // Only tasks that have not finished are cancelled; cancel(true) also interrupts their
        // worker thread.
        if(importTask != null && importTask.getStatus() != AsyncTask.Status.FINISHED)
   	     importTask.cancel(true);
        
        if(deleteTask != null && deleteTask.getStatus() != AsyncTask.Status.FINISHED)
   	     deleteTask.cancel(true);
        // Compression
        if(uncompressTask != null && uncompressTask.getStatus() != AsyncTask.Status.FINISHED)
        	 uncompressTask.cancel(true);
        
        // Dismisses a progress dialog that is still showing, so no dialog window is left attached
        // to an activity that is going away.
        if (progress != null){
       	 progress.dismiss();
       	 progress = null;
        }
        super.onDestroy();
	}
	
	@SuppressLint("NewApi")
	public void delete() {
		deleteTask = new AsyncTask<String, Integer, Boolean>() {

			@Override
			protected void onPreExecute() {
				String msg = fileManagerActivity.getResources().getString(R.string.file_manager_delete_progress);
				progress = new ProgressDialog(fileManagerActivity);
				// One progress step per selected file, as in move.
				progress.setMax(selectionFiles.size());
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progress.setMessage(msg);
				progress.setCancelable(false);
				progress.setProgressDrawable(fileManagerActivity.getResources().getDrawable(R.drawable.progress_bar_background));
				progress.show();
			}

			@Override
			protected Boolean doInBackground(String... s) {
				// The loop runs over a copy of the selection, so the shared set is not iterated on
				// the worker thread while the UI thread may read it.
				HashSet<FFile> deleteFiles = new  HashSet<FFile>();
				deleteFiles.addAll(selectionFiles);
				Iterator<FFile> it = deleteFiles.iterator();
				// Stops between files when the task is cancelled. Files already deleted stay
				// deleted, and the task returns false.
				while (it.hasNext() && !isCancelled()) {
					FFile file = it.next();
					file.delete();
					publishProgress(1);
				}

				return isCancelled() ? false : true;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				if (progress != null && progress.isShowing())
					progress.incrementProgressBy(1);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				adapter.getItems().removeAll(selectionFiles); // the list is the view's: changed on the UI thread only
				adapter.notifyDataSetChanged();
				updateMenuBarOptions(filemanager.current());
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
					progress = null;
				}
				
				// The plural form is chosen from the selection size before it is cleared below.
				String confirm = fileManagerActivity.getResources().getQuantityString(R.plurals.file_manager_delete_confirmation, selectionFiles.size());
				
				ToastUtils.display(fileManagerActivity, confirm);
				selectionFiles.clear();
				int depth = getDepth();
				boolean canEditSomething = true;
				// Same editability rule as after a move: at depth 1 more than one item, at depth 2
				// and deeper at least one.
				if ((depth == 1 && adapter.getCount() > 1) || (depth >= 2 && adapter.getCount() > 0)) {
					canEditSomething = true;
				} else {
					canEditSomething = false;
				}
				showHeaderEdit(canEditSomething);
				enableSelectionMode(canEditSomething);
			}

			@Override
			protected void onCancelled() {
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
					progress = null;
				}
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
		} else {
			deleteTask.execute("");
		}
	}
	
	/**
	 * Returns the total size in bytes of the selected files.
	 */
	private double getSelectedFilesSize() {
		double fileSize = 0;
		// Sums FFile.length() over the selection. A double is used so that large totals are added
		// without integer overflow.
		for (int i = 0; i < selectionFiles.size(); i++) {
			fileSize += ((FFile) selectionFiles.toArray()[i]).length();
		}
		return fileSize;
	}

	public int getDepth() {
		// Reads the depth from FFile.Manager.getInstance() rather than the filemanager field.
		return FFile.Manager.getInstance().current().depth();
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		// Canonical paths resolve "." and ".." segments and symbolic links before the two paths
		// are compared.
		String base = folder.getCanonicalPath();
		// A trailing separator stops a sibling with a longer name from matching. For example,
		// "/data/tmp2/x" does not start with "/data/tmp/", while a plain prefix "/data/tmp" would
		// match.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		// For example, an entry named "../x" in temp folder "/data/tmp" resolves to "/data/x",
		// which does not start with "/data/tmp/", so the method returns false.
		return file.getCanonicalPath().startsWith(prefix);
	}
	
	/**
	 * Uncompresses every selected archive.
	 */
	public void uncompress(HashSet<FFile> selection) {
		// Each archive starts its own extraction task. uncompressTask ends up holding only the
		// last one, so that is the one onDestroy can cancel.
		for (FFile f: selection) {
			try {
				// Archives that cannot be opened, or whose format is unsupported, are logged and
				// skipped. The other archives in the selection are still processed.
				Archive archive = new Archive(f.getFullPath(), f.getMime());
				uncompress(archive, archive.getAllFiles());
			} catch (IOException e) {
				e.printStackTrace();
			} catch (UnsupportedArchiveException e) {
				e.printStackTrace();
			}
		}
	}
	
	@SuppressLint("NewApi")
	public void uncompress(final Archive archive, final List<Entry> entries) {
		uncompressTask = new AsyncTask<List<Entry>, Integer, String>() {
			@Override
			protected void onPreExecute() {
				String msg = fileManagerActivity.getResources().getString(R.string.file_manager_archive_extracting);
				progress = new ProgressDialog(fileManagerActivity);
				
				// The maximum is the number of entries, but progress only advances for entries
				// that were extracted and whose file exists.
				progress.setMax(entries.size());
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progress.setMessage(msg);
				progress.setCancelable(false);
				progress.setProgressDrawable(fileManagerActivity.getResources().getDrawable(R.drawable.progress_bar_background));
				progress.show();
			}
			
			@Override
			protected String doInBackground(List<Entry>... params) {
				// This shadows the outer entries parameter with the same list, which was passed to
				// execute.
				List<Entry> entries = params[0];
                // The sizes of all entries are added up first, so nothing is extracted unless the
                // whole set fits in the free space.
                long size = 0;  // Let's count all entries (to check if we have enough space)
                for (Entry e: entries)
                	size += e.getSize();
            	long freespace = Storage.getFreeSpace(Storage.getCurrentStorageFolder(fileManagerActivity));
            	String confirm;
            	// Free space equal to the total still counts as enough. For example, 500 bytes
            	// free and entries totalling 500 bytes goes ahead.
            	if (freespace >= size) { // we have enough space
            		int skipped = 0;
            		for (Entry e: entries) {
            			// Cancellation is checked before each entry, so entries already written
            			// stay written.
            			if (isCancelled()) break;
	                    if (e != null) {
	                    	File tempFolder = Storage.getTempFolder(fileManagerActivity);
	                    	// Every entry goes into the temp folder under its display name, which
	                    	// can contain path segments. That is why the check below comes first.
	                    	String temp = tempFolder.getPath() + File.separator + e.getDisplayName();
	                        try {
								// An entry whose path resolves outside the temp folder is counted
								// as skipped and never extracted.
								if (!isInsideFolder(tempFolder, new File(temp))) {
									skipped++;
									continue;
								}
								// Entries with no MIME type known from their full name are neither
								// extracted nor counted as skipped.
								String mime = FileWriter.getMimeType(e.getFullName());
								if (mime != null && mime.length() > 0) {
									archive.extract(e, temp);
									File f = new File(temp);
									if (f.exists()) {
										// The extracted file is passed to FileWriter.write with
										// false and -1 as the last two arguments; a null result
										// counts the entry as skipped.
										if (FileWriter.write(fileManagerActivity, e.getDisplayName(), temp, mime, false, -1) == null)
											skipped++;
										publishProgress(1);
									}
								}
							} catch (IOException e1) {
								e1.printStackTrace();
							}
	                    }
            		}
                	// The reported count is the entry total minus skipped entries. For example, 10
                	// entries with 2 skipped reports 8, and the skipped sentence for 2 is added
                	// after it.
                	confirm = String.format(getResources().getQuantityString(R.plurals.file_manager_archive_extraction_confirmation, entries.size()-skipped), 
                    		entries.size()-skipped);
                	if (skipped > 0) {
                		confirm += String.format(getResources().getQuantityString(R.plurals.file_manager_archive_extraction_skipped, skipped),skipped);
                	}
            	} else {
            		// When the archive does not fit, no entry is extracted and the result message
            		// says there is not enough space.
            		confirm = fileManagerActivity.getResources().getString(R.string.file_manager_archive_notenoughspace);
            	}

				return confirm;
			}
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				if (progress != null && progress.isShowing())
					progress.incrementProgressBy(1);
			}
			
			@Override
			protected void onPostExecute(String result) {
				// The message built in the background is shown on the UI thread, and selection
				// mode is turned off.
				ToastUtils.display(fileManagerActivity, result);
				// Turning selection mode off also clears selectionFiles and selectionEntries.
				enableSelectionMode(false);
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
					progress = null;
				}
			}

			@Override
			protected void onCancelled() {
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
					progress = null;
				}
			}			
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			uncompressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entries);
		} else {
			uncompressTask.execute(entries);
		}
	}
	
	// ---------------------------------------------------------------------------------------------
    // ADAPTER
    // ---------------------------------------------------------------------------------------------
	
	public void refresh() {
		// Fetches the manager without the seeding callback if it was never set, then redraws the
		// current folder.
		if (filemanager == null) {
			filemanager = FFile.Manager.getInstance(fileManagerActivity);
		}
		displayFolderContent(filemanager.current());		
	}
	
	/**
	 * list files of current folder / root
	 * @param f 
	 */
	public void displayFolderContent(FFile f) {
		
		// Showing a normal folder always leaves archive mode, which restores the edit and
		// new-folder buttons and hides uncompress.
		if (archiveMode) {
			enableArchiveMode(false);
		}

		// An empty selection ends selection mode. A non-empty one keeps the mode and its checked
		// items across the redraw.
		if (selectionFiles.size() == 0) {
			enableSelectionMode(false);
		}
		
		// Folders deeper than depth 1 get their type's back icon. Depth 0 and 1 get the generic
		// icon in slot 5.
		if (f.depth() > 1) {
			headerBack.setImageDrawable(backIcons[f.getType().value()]);
		} else {
			headerBack.setImageDrawable(backIcons[5]);
		}
		
		headerTitle.setText(f.getName());
		
		// drop current listeners
		gridlist.setOnItemClickListener(null);
		// Listeners are removed while the adapter is swapped, so no tap reaches a half-built list.
		gridlist.setOnItemLongClickListener(null);
		// set the new adapter while hidden
		gridlist.setVisibility(View.GONE);
		// setAdapter can replace gridlist with a different view. The VISIBLE call and the new
		// listeners below apply to that new view.
		setAdapter(f);
		gridlist.setVisibility(View.VISIBLE);
		// set listeners
		gridlist.setOnItemClickListener(this);
		gridlist.setOnItemLongClickListener(this);
		updateMenuBarOptions(f);
	}
	
	public void displayArchiveContent(FFile f) {
		displayArchiveContent(f, null);
	}
	
	public void displayArchiveContent(FFile f, Entry entry) {
		headerTitle.setText(f.getName());
		
		if (selectionEntries == null) {
			selectionEntries = new HashSet<Entry>();
		}
		gridlist = (ListView) viewer.findViewById(R.id.list_folders);
		
		// The adapter is reused when the same archive is still open. A non-null entry moves into
		// that directory without reopening the archive.
		if (archiveAdapter != null && archiveAdapter.getFile().equals(f)) {
			if (entry != null) {
				archiveAdapter.setEntry(entry);
			}
		} else {		
			try {
				// The new adapter shares selectionEntries, so selection toggles made here are
				// visible to it.
				archiveAdapter = new ArchiveAdapter(this, f, selectionEntries);
				((ListView) gridlist).setAdapter(archiveAdapter);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (UnsupportedArchiveException e) {
				// An unsupported format shows a message, leaves archive mode and goes back to the
				// archive's parent folder.
				ToastUtils.display(getActivity(), R.string.file_manager_unsupported_archive);
				enableArchiveMode(false);
				displayFolderContent(f.getParent());
			}
		}
	}
	/**
	 * Set adapter for Grid / List view
	 * @param f
	 */
	private void setAdapter(FFile f) {
		int depth = f.depth();
		ArrayList<FFile> files;
		// Depth 0 is listed by weight ascending, which gives the seeded order of the type folders.
		// Other depths use the default order of ls.
		if (depth == 0) {
			files = f.ls(false, FFileDB.WEIGHT, FFile.Sort.ASC);
		} else { 
			files = f.ls(false);
		}
		// Image and video folders at depth 2 and deeper use the grid. Audio gets its own list
		// adapter, and every other case uses the plain list.
		if ((depth >= 2 && ( f.getType() == FFileType.IMAGE || f.getType() == FFileType.VIDEO))) {
			gridlist = (GridView) viewer.findViewById(R.id.grid_videos);
			adapter = new FileManagerGridAdapter(this, files, selectionFiles);
			((GridView) gridlist).setAdapter(adapter);
			showHeaderEdit(adapter.getCount() > 0);
		} else if (depth >= 2 && f.getType() == FFileType.AUDIO) {
			gridlist = (ListView) viewer.findViewById(R.id.list_folders);
			adapter = new FileManagerAudioListAdapter(this, files, selectionFiles);
			((ListView) gridlist).setAdapter(adapter);		
			showHeaderEdit(adapter.getCount() > 0);
		} else if (depth >= 2 && f.getType() == FFileType.DOCUMENT) {
			gridlist = (ListView) viewer.findViewById(R.id.list_folders);
			adapter = new FileManagerListAdapter(this, files, selectionFiles);
			((ListView) gridlist).setAdapter(adapter);
			showHeaderEdit(adapter.getCount() > 0);
		} else if (depth >= 2 && f.getType() == FFileType.ARCHIVE) {
			gridlist = (ListView) viewer.findViewById(R.id.list_folders);
			adapter = new FileManagerListAdapter(this, files, selectionFiles);
			((ListView) gridlist).setAdapter(adapter);
			showHeaderEdit(adapter.getCount() > 0);
		} else { // default
			gridlist = (ListView) viewer.findViewById(R.id.list_folders);
			adapter = new FileManagerListAdapter(this, files, selectionFiles);
			((ListView) gridlist).setAdapter(adapter);
			// In the default branch the edit button needs more than one item, since at depth 1 the
			// locked default folder is always listed and cannot be selected.
			showHeaderEdit(adapter.getCount() > 1 ? true : false);
		}
	}

	
	public void showParentFolder() {
		// The selection is dropped before going up. When the current folder has no parent, the
		// view stays where it is.
		selectionMode = false;
		selectionFiles.clear();
		FFile f = filemanager.current().getParent();
		if (f != null) {
			displayFolderContent(f);
		}
	}

	@SuppressWarnings("unchecked")
	public void notifyDataSetChanged() {
		// Passes the live selection set to the adapter before asking it to redraw.
		adapter.setSelection(selectionFiles);
		adapter.notifyDataSetChanged();
	}
	
	private void enableArchiveMode(boolean state) {
		archiveMode = state;
		// Archive mode hides the edit and new-folder buttons and shows uncompress. Turning archive
		// mode off does the reverse.
		showHeaderEdit(!state);
		showUncompressBtn(state);
		showNewFolderBtn(!state);
		if (false) {
			//Compression
		} else {
			updateArchiveMenuBar();
		}
	}
	
	private void enableSelectionMode(boolean state) {
		selectionMode = state;
		// Delete, move and rename are hidden first. For normal folders, updateMenuBarOptions then
		// shows whichever apply to the current depth and selection.
		showDeleteBtn(false);
		showMoveBtn(false);
		showRenameBtn(false);
		showDone(selectionMode);
		showNewFolderBtn(!selectionMode);
		// Leaving selection mode clears both selection sets and restores the normal header
		// background, which differs for premium. Entering it uses the edit background.
		if (!selectionMode) {
			selectionFiles.clear();
			if (selectionEntries != null) {
				selectionEntries.clear();
			}
			if(DMApplication.isPremium())
				header_bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.browser_bottom_bar_premium));
			else
				header_bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.browser_bottom_bar));
		} else {
			header_bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_top_bar_bg));
		}		
		// In archive mode the archive adapter and the uncompress button are refreshed. Otherwise
		// the file buttons and file adapter are.
		if (archiveMode) {
			if (archiveAdapter != null) {
				archiveAdapter.notifyDataSetChanged();
			}
			updateArchiveMenuBar();
		} else {
			updateMenuBarOptions(filemanager.current());
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		// In selection mode the title and back button are hidden, so the header shows Done and the
		// action buttons instead.
		showTitle(!selectionMode);
		showHomeBack(!selectionMode);
	}	

	public void updateMenuBarOptions(FFile f) {
		// The switch on depth sets the header buttons. Depths above 2 leave them as they were.
		Integer depth = f.depth();
		// The siblings are only used to decide whether move is offered. A null list hides the move
		// button.
		ArrayList<FFile> siblings = f.getSiblings(false);
		switch(depth) {
		// Top listing: no new folder, no edit and no import.
		case 0:
			showNewFolderBtn(false);
			showHeaderEdit(false);
			showImportFileBtn(false);
			break;
		// At depth 1 folders can be created, but not while selecting.
		case 1:
			showNewFolderBtn(!selectionMode);
			showImportFileBtn(false);
			break;
		// Import is offered at depth 2 for audio, image and video folders, judged by the current
		// folder's type rather than f's.
		case 2:
			showNewFolderBtn(false);
			showImportFileBtn((filemanager.current().getType() == FFileType.AUDIO || 
					filemanager.current().getType() == FFileType.IMAGE || 
					filemanager.current().getType() == FFileType.VIDEO));
			break;
		default:
			break;
		}
		showMoveBtn(false);
		// In selection mode, rename needs exactly one file above depth 0, delete needs any
		// selection, move needs depth 2 or deeper plus a sibling list, and export needs depth 2 or
		// deeper in an audio, image or video folder.
		if (selectionMode) {
			showRenameBtn(depth > 0 && selectionFiles.size() == 1);
			showDeleteBtn(selectionFiles.size() > 0);
			showMoveBtn((depth >= 2) && selectionFiles.size() > 0 && siblings != null);
			showExportBtn((depth >= 2) && selectionFiles.size() >= 1 && 
					(filemanager.current().getType() == FFileType.AUDIO || filemanager.current().getType() == FFileType.IMAGE
					|| filemanager.current().getType() == FFileType.VIDEO));
		}
	}
	
	private void showDeleteBtn(boolean state) {
		btnDelete.setVisibility(state ? View.VISIBLE : View.GONE);		
		// showDeleteBtn and showMoveBtn drive the same divider view, so whichever runs last
		// decides whether it is shown.
		viewer.findViewById(R.id.file_manager_delete_divider).setVisibility(state ? View.VISIBLE : View.GONE);
		updateBottomBar();
	}
	
	private void showMoveBtn(boolean state) {
		btnMove.setVisibility(state ? View.VISIBLE : View.GONE);
		viewer.findViewById(R.id.file_manager_delete_divider).setVisibility(state ? View.VISIBLE : View.GONE);
		updateBottomBar();
	}
	
	private void showExportBtn(boolean state) {		
		btnExport.setVisibility(state ? View.VISIBLE : View.GONE);
		viewer.findViewById(R.id.file_manager_rename_divider).setVisibility(state ? View.VISIBLE : View.GONE);
		updateBottomBar();
	}
	
	private void showRenameBtn(boolean state) {
		btnRename.setVisibility(state ? View.VISIBLE : View.GONE);
		viewer.findViewById(R.id.file_manager_move_divider).setVisibility(state ? View.VISIBLE : View.GONE);
		updateBottomBar();
	}
	
	private void updateBottomBar() {
		if (btnDelete.getVisibility() == View.GONE && btnMove.getVisibility() == View.GONE && btnRename.getVisibility() == View.GONE) {
			bottomBar.setVisibility(View.GONE); // no functions => no bottom bar needed
		} else {
			bottomBar.setVisibility(View.VISIBLE); // default		
		}
	}
	
	private void showNewFolderBtn(boolean state) {
		btnNewFolder.setVisibility(state ? View.VISIBLE : View.GONE);
		// The header divider only appears when both new folder and edit are visible.
		// showHeaderEdit applies the same rule from the other side.
		headerDivider.setVisibility(state && headerEdit.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
	}
	
	private void showImportFileBtn(boolean state) {
		btnImport.setVisibility(state ? View.VISIBLE : View.GONE);
		btnImportDivider.setVisibility(state && headerEdit.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
	}
	
	private void showTitle(boolean state) {
		headerTitle.setVisibility(state ? View.VISIBLE : View.GONE);
	}
	
	private void showHomeBack(boolean state) {
		headerBack.setVisibility(state ? View.VISIBLE : View.GONE);
		viewer.findViewById(R.id.file_manager_back_label).setVisibility(state ? View.VISIBLE : View.GONE);
	}
	
	private void showDone(boolean state) {
		headerDone.setVisibility(state ? View.VISIBLE : View.GONE);
	}
	
	private void showHeaderEdit(boolean state) {
		headerEdit.setVisibility(state ? View.VISIBLE : View.GONE);
		headerDivider.setVisibility(state && btnNewFolder.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
	}
	
	private void showUncompressBtn(boolean state) {
		btnUncompress.setVisibility(state ? View.VISIBLE : View.GONE);
		ImageView divider = (ImageView) viewer.findViewById(R.id.file_manager_uncompress);
		divider.setVisibility(state ? View.VISIBLE : View.GONE);
		// The uncompress button hides the header divider while it is shown, and shows the divider
		// again when it is hidden.
		headerDivider.setVisibility(state ? View.GONE : View.VISIBLE);
	}

	/**
	 * The button stays visible but greyed out and ignores taps.
	 */
	private void enableUncompressBtn(boolean state) {
		btnUncompress.setClickable(state);
		btnUncompress.setEnabled(state);
	}
	
	/**
	 * Called when a task starts. Delete and rename are left as they are, and updateMenuBarOptions
	 * in each task's onPostExecute restores the buttons it hid.
	 */
	private void disableAllButtons(){
		showMoveBtn(false);
		showExportBtn(false);
		showNewFolderBtn(false);
		showImportFileBtn(false);
		enableUncompressBtn(false);
	}
	
	
	// ---------------------------------------------------------------------------------------------
	// SELECTION
	// ---------------------------------------------------------------------------------------------
	
	public void updateMultipleItemsSelection(FFile file) {
		// A tap toggles the file in or out of the selection. Locked files are never added, which
		// keeps the seeded folders out of every bulk action.
		if (selectionFiles.contains(file)) {		
			selectionFiles.remove(file);
		} else {
			if (!file.isLocked()) {
				selectionFiles.add(file);				
			}
		}		
		notifyDataSetChanged();		
		// The menu is recomputed for the tapped file's parent, which is the folder being shown.
		updateMenuBarOptions(file.getParent());
	}
	
	public void updateMultipleItemsSelection(Archive archive, Entry entry) {
		String message = "";
		// The file count inside the tapped entry is computed on every tap and used to pick the
		// plural form of the folder message.
		int count = archive.getAllFilesInDir(entry).size();
		if (selectionEntries.contains(entry)) {		
			selectionEntries.remove(entry);
			if (entry.isDirectory()) {
				message = getResources().getQuantityString(R.plurals.file_manager_archive_removefolder, count);
			}
		} else {
			selectionEntries.add(entry);
			if (entry.isDirectory()) {
				message = getResources().getQuantityString(R.plurals.file_manager_archive_addfolder, count);
			}
		}	
		
		ToastUtils.displayShort(fileManagerActivity, String.format(message, count));
		// The adapter gets the updated set, then the uncompress button state is refreshed.
		archiveAdapter.setSelection(selectionEntries);
		archiveAdapter.notifyDataSetChanged();
		updateArchiveMenuBar();
	}
	
	/**
	 * Extraction via the button is only allowed outside selection mode.
	 */
	public void updateArchiveMenuBar() {
		enableUncompressBtn(!selectionMode); // Only if it is not in selectionMode
	}
	
	public boolean isSelectionMode() {
		return selectionMode;
	}

	/**
	 * Only sets the flag. Unlike enableSelectionMode, it changes no buttons, header or selection
	 * sets.
	 */
	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
	}
	
	// ---------------------------------------------------------------------------------------------
	// LIFECYCLE
	// ---------------------------------------------------------------------------------------------

	@Override
	public void onResume() {
		// The menu is rebuilt on return, since the folder may have changed while the fragment was
		// paused.
		super.onResume();	
		updateMenuBarOptions(filemanager.current());
		// register for new file events
		newFileReceiver = new BroadcastReceiver() {
            // Reloads the list when a "new_file" broadcast arrives, except in archive mode or
            // while an archive-type folder at depth 2 or deeper is shown, so an open archive
            // listing is not replaced.
            @Override
            public void onReceive(Context context, Intent intent) {
               // refresh files list
            	FFile current = filemanager.current();
            	if (!archiveMode && (current.depth() < 2 || current.getType() != FFileType.ARCHIVE)) {
            		refresh();
            	}
            }
        };
        // Paired with unregisterReceiver in onPause. A new receiver is created on each resume.
        fileManagerActivity.registerReceiver(newFileReceiver, new IntentFilter("new_file"));
	}
	
	@Override
	public void onPause() {
		
		// Sets two static flags on Home before pausing.
		Home.isAdShowenNewLogic = true;
        Home.isInterruptionThirdLogic  = true;        
        
		if(adView != null)
        	adView.pause();       
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so any
        // failure here is ignored.
        try { 
        	fileManagerActivity.unregisterReceiver(newFileReceiver);
        } catch(Exception e) { }
		super.onPause();
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

	// ---------------------------------------------------------------------------------------------
	// OVERRIDDEN INTERFACES
	// ---------------------------------------------------------------------------------------------
	
	@Override
	public void onClick(View v) {
		// Each button is matched by view id and dispatched to one action.
		if (v.getId() == headerBack.getId()) {
			fileManagerActivity.onBackPressed();
		} else if (v.getId() == headerEdit.getId()) {
			enableSelectionMode(true);
		} else if (v.getId() == headerDone.getId()) {
			enableSelectionMode(false);
		} else if (v.getId() == btnDelete.getId()) {
			View confirmDeleteLayout = LayoutInflater.from(fileManagerActivity).inflate(R.layout.dialog_confirm_delete, null);
			
			// The count shown in the confirmation is the size of the live selection set.
			int count = getSelection().size();
			String message = getResources().getQuantityString(R.plurals.file_manager_delete_are_you_sure, count);
			message = String.format(message, count);
			AlertDialog deleteDialog = new AlertDialog.Builder(fileManagerActivity)
            .setTitle(R.string.file_manager_delete_are_you_sure_title)
            .setMessage(message)
            .setIcon(android.R.drawable.ic_dialog_info)
			.setView(confirmDeleteLayout)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                // Deletion only starts after the user confirms with OK.
                public void onClick(DialogInterface dialog, int whichButton) {
               		delete();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    /* User clicked Cancel */
                }
            })
            .create();
			deleteDialog.show();
		} else if (v.getId() == btnNewFolder.getId()) {
			EasyTracker.getInstance(fileManagerActivity).send(MapBuilder.createEvent("file_system", "new_folder",
					"new_folder", 0L).build());
			// The host activity builds and shows the dialog for this id.
			fileManagerActivity.showDialog(DIALOG_NEW_FOLDER);
		} else if (v.getId() == btnRename.getId()) {
			fileManagerActivity.showDialog(DIALOG_RENAME);
		} else if (v.getId() == btnMove.getId()) {
			fileManagerActivity.showDialog(DIALOG_MOVE);
		} else if (v.getId() == btnUncompress.getId()) {
			// In archive mode this extracts every file of the open archive, without checking
			// selectionEntries. Outside it, each selected archive file is extracted in full.
			if (archiveMode) {
				if (archiveAdapter != null) {
					Archive archive = archiveAdapter.getArchive();
					if (archive != null) {
						List<Entry> files = archive.getAllFiles();
						if (files != null) {
							uncompress(archive, files);
						}
					}
				}			
            } else {
			    uncompress(selectionFiles);
            }
		} else if (v.getId() == btnExport.getId()) {
			
			EasyTracker.getInstance(fileManagerActivity).send(MapBuilder.createEvent("file_system", "export",
					"export", 0L).build());
			
			// check free space
			double selectedFilesize = getSelectedFilesSize();
			// The total selected size is compared with the free space reported for the current
			// storage folder before the export task starts.
			if(selectedFilesize > Storage.getFreeSpace(Storage.getCurrentStorageFolder(fileManagerActivity))){
				Toast toast = Toast.makeText(fileManagerActivity, fileManagerActivity.getResources().getString(R.string.file_manager_archive_notenoughspace), Toast.LENGTH_LONG);
				toast.show();
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(3000);
			}
			else {
				exportFiles();
			}			
		} else if (v.getId() == btnImport.getId()) {
			importFiles();
			EasyTracker.getInstance(fileManagerActivity).send(MapBuilder.createEvent("file_system", "import",
					"import", 0L).build());
		}
	
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {		
		// Outside selection mode a tap opens the item. In selection mode it toggles the item's
		// selection.
		if (!selectionMode) {
			if (archiveMode) {				
				Entry e = (Entry) listView.getAdapter().getItem(position);
				// Directory entries open inside the archive view. Taps on file entries do nothing.
				if (e.isDirectory()) {
					displayArchiveContent(archiveAdapter.getFile(), e);
				}
			} else {
				// search result
				if (listView.getAdapter() instanceof FilemanagerSearchSuggestionsAdapter) { 
					EasyTracker.getInstance(fileManagerActivity).send(MapBuilder.createEvent("file_system", "search",
							"clickonresult", 0L).build());
				}
				FFile f = (FFile) listView.getAdapter().getItem(position);
				if (f != null) {
					// Items at depth 2 or less are always opened as folders. Deeper items open as
					// folders only when they are directories, and everything else is played or
					// viewed.
					if (f.depth() <= 2) {
						displayFolderContent(f);
					} else if (f.isDirectory()) {
						displayFolderContent(f);
					} else {
						// open the file
						playFile(f);
					}
				}
			}
		} else {
			// Archive taps toggle entries and folder taps toggle files, each with its own
			// selection set.
			if (archiveMode) {
				Entry e = (Entry) listView.getAdapter().getItem(position);
				updateMultipleItemsSelection(archiveAdapter.getArchive(), e);
			} else {
				updateMultipleItemsSelection((FFile) listView.getAdapter().getItem(position));
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> listView, View view, int position, long id) {
		// In archive mode a long press toggles selection mode.
		if (archiveMode) {
			enableSelectionMode(!selectionMode);
		} else {
			FFile current = (FFile) adapter.getItem(position);
			// For files, a long press only starts selection mode on an unlocked item deeper than
			// depth 1. A long press while already selecting ends selection mode.
			enableSelectionMode(current.depth() > 1 && !selectionMode && !current.isLocked());
		}
		// After entering selection mode, the long-pressed item becomes the first selected item by
		// running the normal tap handling.
		if (selectionMode) {
			onItemClick(listView, view, position, id);
		}
		// Returning true consumes the long press, so no ordinary click follows it.
		return true;		
	}
	
	// ---------------------------------------------------------------------------------------------
	// FILES
	// ---------------------------------------------------------------------------------------------
	

	public void playFile(FFile file) {
		
		EasyTracker.getInstance(fileManagerActivity).send(MapBuilder.createEvent("file_system", "open_file",
				"open_file", 0L).build());
		
		// Audio opens the player with the whole parent folder as a playlist, the tapped file's
		// index, and the parent folder's name as the collection title.
		if (file.getType() == FFileType.AUDIO) {
			// get parent folder
			ArrayList<FFile> files = file.getParent().ls(false, false);
			ArrayList<Song> songs = new ArrayList<Song>(files.size());
			for (FFile f: files) {
				songs.add(new Song(f));
			}
			// The Song list is sent as an extra, so Song has to be serializable or parcelable for
			// the intent to carry it.
			Intent intent = new Intent(fileManagerActivity, AudioPlayerActivity.class);
			intent.putExtra("songs", songs);	
			intent.putExtra("current", files.indexOf(file));
			intent.putExtra("collectionName", files.get(0).getParent().getName());
			startActivity(intent);
			return;
			
		} else if (file.getType() == FFileType.IMAGE) {
			Intent intent = new Intent(fileManagerActivity, ImageViewerActivity.class);
			intent.putExtra("file", file);
			startActivity(intent);
		} else if (file.getType() == FFileType.VIDEO) {
			Intent intent = new Intent(fileManagerActivity, VideoPlayerActivity.class);
			intent.putExtra("file", file);
			startActivity(intent);
		} else if (file.getType() == FFileType.ARCHIVE) {
			// refresh runs displayFolderContent, which turns archive mode off, so archive mode
			// must be switched on after it and before the archive is displayed.
			refresh();
			updateMenuBarOptions(file);
			enableArchiveMode(true);
			displayArchiveContent(file);
		} else {
				// Other types are passed to any app that handles ACTION_VIEW for the file URI and
				// stored MIME type. startActivity throws ActivityNotFoundException when no app
				// matches.
				Intent i = new Intent();
				i.setAction(android.content.Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(new File(file.getFullPath()));
				i.setDataAndType(uri, file.getMime()); 		  
				startActivity(i);			
		}
	}

	/**
	 * Returns the live set, not a copy, so changes made by callers affect the selection directly.
	 */
	public HashSet<FFile> getSelection() {
		return selectionFiles;
	}
	
	public boolean onBackPressed() {
		// returns false when not handled
		if (archiveMode) {			
			// Inside an archive, back goes up one directory until the archive root is reached.
			if (archiveAdapter != null && !archiveAdapter.isRoot()) {
				archiveAdapter.showParent();
				return true;
			} else {
				// At the archive root, displayFolderContent leaves archive mode and shows the
				// folder that holds the archive.
				displayFolderContent(FFile.Manager.getInstance().current());
				// Clearing the adapter makes the next archive open build a fresh one instead of
				// reusing this one.
				archiveAdapter = null;
				return true;
			}
		} else if (filemanager.current().depth() > 1) {
			showParentFolder();
			return true;			
		} else {
			// The parent is listed and the result is discarded before returning false.
			FFile parent = filemanager.current().getParent();
			if (parent != null) {
				parent.ls(false, FFileDB.WEIGHT, FFile.Sort.ASC);
			}
			// False tells the caller that back was not handled here.
			return false;
		}
	}
	
	/**
	 * Runs in the background and adds every non-root file to the shared search index.
	 */
	private class InitSearchIndexTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Loads every file known to the manager in one call.
			ArrayList<FFile> files = filemanager.getAll();
			for (FFile file : files) {
				// Root folders are left out of the index, so search results only contain folders
				// and files below them.
				if (file.isRoot()) { 
					continue;
				}
				try {		
					// Each file is indexed by its name, title, artist and album. add declares
					// reflection exceptions, which are swallowed per file so one failure does not
					// stop the rest.
					searchIndex.add(file, new String[] {"name", "title", "artist", "album"});
				} catch (SecurityException e) {
				} catch (IllegalArgumentException e) {
				} catch (NoSuchFieldException e) {
				} catch (IllegalAccessException e) {
				}
			}			
			return null;
		}
    };


}
