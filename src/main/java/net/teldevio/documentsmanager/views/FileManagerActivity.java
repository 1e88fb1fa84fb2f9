/*
 * Hosts a FileManagerFragement for the folder passed in the launching intent and builds the
 * managed dialogs its actions need: new folder, rename, move and delete confirmation. Each dialog
 * reads the fragment's current state when it is built and calls back into the fragment (newFolder,
 * rename, move, delete) on confirmation. Afterwards removeDialogs drops the cached dialogs so the
 * next request builds them afresh. Resume re-checks the passcode preference, start and stop
 * bracket analytics tracking, and back presses go to the fragment first.
 */
package net.teldevio.documentsmanager.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.crittercism.app.Crittercism;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import net.teldevio.documentsmanager.DMApplication;
import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.filemanager.FFile;
import net.teldevio.documentsmanager.filemanager.FFileType;
import com.elrilor.front.CheckPasscodeActivity;
import com.elrilor.front.SessionFragmentActivity;
import net.teldevio.documentsmanager.utils.ToastUtils;

public class FileManagerActivity extends SessionFragmentActivity {
    private FileManagerFragement fileManagerFragement;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	Crittercism.initialize(getApplicationContext(), getResources().getString(R.string.crittercism_app_id));
	setContentView(R.layout.activity_file_manager);

	Bundle extras = getIntent().getExtras();
	// The launching intent is expected to carry extras with an FFile under "file". It is handed on
	// unchanged as the fragment's "file" argument.
	FFile file = (FFile) extras.get("file");

	fileManagerFragement = new FileManagerFragement();
	Bundle bundle = new Bundle();

	bundle.putSerializable("file", file);
	fileManagerFragement.setArguments(bundle);

	android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
	// The fragment is kept in a field because every dialog handler and onBackPressed call into it
	// directly.
	fragmentTransaction.add(R.id.main, fileManagerFragement);
	fragmentTransaction.commit();

	prefs = getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);

    }

    @Override
    protected void onResume() {

	// The preference is read on every resume, so toggling passcodeLock takes effect the next time
	// the screen returns. The choice is made before super.onResume runs.
	if (prefs.getBoolean("passcodeLock", false)) {
	    // show the login activity listener
	    setLoginActivity(new CheckPasscodeActivity());
	} else {
	    // hide the login activity listener
	    setLoginActivity(null);
	}
	super.onResume();
    }

    @Override
    protected void onStart() {
	super.onStart();
	// Start the analytics tracking for this activity
	EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
	super.onStop();
	// Stop the analytics tracking
	EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * The activity calls onCreateDialog once per id and caches the result until removeDialog. That
     * is why the handlers end in removeDialogs: values baked in at build time, such as the rename
     * text or the delete count, are then taken from the current selection next time. Unknown ids
     * fall back to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
	Dialog dialog;
	switch (id) {
	case FileManagerFragement.DIALOG_NEW_FOLDER: {
	    // generate the dialog asking for creating the new folder
	    LayoutInflater factory = LayoutInflater.from(this);
	    final View newFolderLayout = factory.inflate(R.layout.dialog_new_folder, null);

	    final EditText folderEntry = (EditText) newFolderLayout.findViewById(R.id.new_folder_name);
	    folderEntry.setText("");
	    folderEntry.requestFocus();

	    dialog = new AlertDialog.Builder(this).setTitle(R.string.new_folder_dialog_title).setView(newFolderLayout)
		    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			    // The keyboard is requested before validation. removeDialogs then runs whether or
			    // not the name was accepted; an invalid name only produces a toast.
			    DMApplication.showKeyboard(folderEntry, true);
			    if (!FFile.isValidName(folderEntry.getText().toString())) {
				ToastUtils.displayShort(getApplicationContext(), R.string.file_manager_name_cannot_be_empty);
			    } else {
				System.out.println("homeFilesFragement=" + fileManagerFragement);
				System.out.println("folderEntry=" + folderEntry);
				System.out.println("folderEntry.getText()=" + folderEntry.getText());
				fileManagerFragement.newFolder(folderEntry.getText().toString());
				DMApplication.showKeyboard(folderEntry, false);
			    }
			    removeDialogs();
			}
		    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			    DMApplication.showKeyboard(folderEntry, false);
			    removeDialogs();
			}
		    }).create();

	    // Showing the keyboard as soon as the dialog appears lets typing start without tapping the
	    // field first.
	    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		@Override
		public void onShow(DialogInterface arg0) {
		    DMApplication.showKeyboard(folderEntry, true);
		}
	    });
	    break;
	}
	case FileManagerFragement.DIALOG_RENAME: {
	    LayoutInflater factory = LayoutInflater.from(this);
	    final View renameLayout = factory.inflate(R.layout.dialog_new_folder, null);

	    final EditText renameText = (EditText) renameLayout.findViewById(R.id.new_folder_name);
	    // Takes the first element of the selection, so the dialog needs at least one selected
	    // file. With several selected, the one used depends on the selection's iteration order.
	    FFile file = fileManagerFragement.getSelection().iterator().next();

	    // Audio files are prefilled with their title rather than their file name. selectAll then
	    // lets the first keystroke replace the whole text.
	    renameText.setText(file.getType() == FFileType.AUDIO ? file.getTitle() : file.getName());

	    renameText.selectAll();

	    dialog = new AlertDialog.Builder(this).setTitle(R.string.rename_dialog_title).setView(renameLayout)
		    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			    // newName is read once for the confirmation toast. On an invalid name only a toast
			    // appears and removeDialogs is skipped.
			    String newName = renameText.getText().toString();	
			    if (!FFile.isValidName(renameText.getText().toString())) {
				ToastUtils.displayShort(getApplicationContext(), R.string.file_manager_name_cannot_be_empty);
			    } else {
				fileManagerFragement.rename(renameText.getText().toString());
				DMApplication.showKeyboard(renameText, false);
				String confirm = getResources().getString(R.string.file_manager_rename_confirmation, newName);
				ToastUtils.display(FileManagerActivity.this, confirm);
				removeDialogs();
			    }
			    
			}
		    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			    DMApplication.showKeyboard(renameText, false);
			    removeDialogs();
			}
		    }).create();
	    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		@Override
		public void onShow(DialogInterface arg0) {
		    DMApplication.showKeyboard(renameText, true);
		}
	    });
	    break;
	}
	case FileManagerFragement.DIALOG_MOVE: {
	    // The destinations offered are getSiblings(false) of the manager's current folder.
	    final ArrayList<FFile> folders = FFile.Manager.getInstance(this, null).current().getSiblings(false);

	    dialog = new AlertDialog.Builder(this).setTitle(R.string.move_dialog_title)
		    .setItems(getFoldersNamesArray(folders), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    FFile destination = folders.get(which);
			    // move the selection into the chosen folder
			    fileManagerFragement.move(destination);

			    removeDialogs();
			}
		    }).create();
	    break;
	}
	case FileManagerFragement.DIALOG_CONFIRM_DELETE: {
	    LayoutInflater factory = LayoutInflater.from(this);
	    final View confirmDeleteLayout = factory.inflate(R.layout.dialog_confirm_delete, null);

	    int count = fileManagerFragement.getSelection().size();
	    // The plural form is chosen by the selection count, then String.format fills that same
	    // count into it. For example, 3 selected files use the form for 3 with 3 inserted.
	    String message = getResources().getQuantityString(R.plurals.file_manager_delete_are_you_sure, count);
	    message = String.format(message, count);
	    dialog = new AlertDialog.Builder(this).setTitle(R.string.file_manager_delete_are_you_sure_title).setMessage(message)
		    .setIcon(android.R.drawable.ic_dialog_info).setView(confirmDeleteLayout)
		    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			    fileManagerFragement.delete();
			    removeDialogs();
			}
		    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			    removeDialogs();
			}
		    }).create();
	    break;
	}
	default:
	    dialog = super.onCreateDialog(id);
	    break;
	}
	return dialog;
    }

    /**
     * Removes all four ids whatever dialog was shown, so each of them is rebuilt from fresh state
     * on its next request.
     */
    void removeDialogs() {
	removeDialog(FileManagerFragement.DIALOG_CONFIRM_DELETE);
	removeDialog(FileManagerFragement.DIALOG_MOVE);
	removeDialog(FileManagerFragement.DIALOG_RENAME);
	removeDialog(FileManagerFragement.DIALOG_NEW_FOLDER);
    }

    /**
     * Keeps index i of the result aligned with index i of folders; an empty list gives an empty
     * array.
     */
    private CharSequence[] getFoldersNamesArray(ArrayList<FFile> folders) {
	CharSequence[] names = new CharSequence[folders.size()];
	for (int i = 0; i < folders.size(); i++) {
	    names[i] = folders.get(i).getName();
	}
	return names;
    }

    @Override
    public void onBackPressed() {
	// The fragment gets the first chance at the back press. The default handling, which finishes
	// the activity, runs only when the fragment returns false.
	if (!fileManagerFragement.onBackPressed())
	    super.onBackPressed();

    }

    @Override
    public void onPause() {
	// Each pause sets both static Home flags to true, the same as the bookmarks screen does.
	super.onPause();
	Home.isAdShowenNewLogic = true;
	Home.isInterruptionThirdLogic = true;
    }
}
