/*
 * Abstract fragment contract: reports whether selection mode is active and updates multiple-item
 * selection either for an archive entry or for a single file.
 */
package net.teldevio.documentsmanager.views;

import android.support.v4.app.Fragment;

import net.teldevio.documentsmanager.archive.Archive;
import net.teldevio.documentsmanager.archive.Entry;
import net.teldevio.documentsmanager.filemanager.FFile;

public abstract class AbstractFilesFragment extends Fragment {
	public abstract boolean isSelectionMode();
	public abstract void updateMultipleItemsSelection(Archive archive,Entry entry);
	public abstract void updateMultipleItemsSelection(FFile file);
}
