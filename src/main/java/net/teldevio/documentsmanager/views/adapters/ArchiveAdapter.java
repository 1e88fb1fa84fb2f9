/*
 * Lists the entries of one folder inside an archive file for a list view, with type icons and
 * optional selection checkboxes. The constructor opens the archive from the file's path and MIME
 * type, which can throw, and starts at the archive's root directory. setEntry and showParent
 * switch to another folder and refresh the list. The selection set is shared with the caller. Rows
 * read it to set their checkbox, and user check changes are passed to the fragment's
 * updateMultipleItemsSelection with the archive and the entry.
 */
package net.teldevio.documentsmanager.views.adapters;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.teldevio.documentsmanager.DMApplication;
import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.archive.Archive;
import net.teldevio.documentsmanager.archive.Entry;
import net.teldevio.documentsmanager.archive.UnsupportedArchiveException;
import net.teldevio.documentsmanager.filemanager.FFile;
import net.teldevio.documentsmanager.filemanager.FFileType;
import net.teldevio.documentsmanager.filemanager.ThumbnailsManager;
import net.teldevio.documentsmanager.views.AbstractFilesFragment;

public class ArchiveAdapter extends BaseAdapter {
    public static final String TAG = ArchiveAdapter.class.getSimpleName();

    private FFile archiveFile;

    private Archive archive;

    /**
     * Entries of the folder being shown; getCount, getItem and getView all index into this list.
     */
    private List<Entry> currentFolder;

    private HashSet<Entry> selection;

    /**
     * Folder being shown. It is null until setEntry is first called, and isRoot treats that as the
     * root.
     */
    private Entry currentEntry;

    private AbstractFilesFragment fragment;

    private LayoutInflater inflater;

    private Drawable iconZipFolder;
    private Drawable iconUnknown;

    private int rowHeight;

    private ThumbnailsManager tManager;

    /**
     * Set while getView restores a checkbox from the selection set, so the check listener can tell
     * that change apart from a user tap.
     */
    private boolean onCheckedChangeDontTriggerAction = false;

    static class ViewHolder {
        RelativeLayout container;
        TextView entryName;
        ImageView icon;
        CheckBox check;
    }

    public ArchiveAdapter(AbstractFilesFragment fragment, FFile archiveFile, HashSet<Entry> selection)
            throws IOException, UnsupportedArchiveException {
        this.fragment = fragment;
        this.archiveFile = archiveFile;
        this.selection = selection;

        this.iconZipFolder = fragment.getActivity().getResources()
                .getDrawable(R.drawable.files_home_icon_zip);
        this.iconUnknown = fragment.getActivity().getResources()
                .getDrawable(R.drawable.file_icon_unknown);

        // Row height is fixed at 60 units scaled by the density ratio; a ratio of 2.0 gives 120
        // pixels.
        this.rowHeight = (int) (60f * DMApplication.getScreenDensityRatio());
        this.archive = new Archive(archiveFile.getFullPath(), archiveFile.getMime());

        tManager = new ThumbnailsManager(fragment.getActivity());

        currentFolder = archive.getRootDir();
        inflater = LayoutInflater.from(fragment.getActivity());
    }

    /**
     * Needs a non-null entry, because its full name is logged before the folder is loaded.
     * notifyDataSetChanged makes the list redraw from the new folder.
     */
    public void setEntry(Entry e) {
        currentEntry = e;

        Log.d(TAG, currentEntry.getFullName());
        currentFolder = archive.getDir(e);

        notifyDataSetChanged();
    }

    public Entry getParentEntry() {
        return archive.getParent(currentEntry);
    }

    public void showParent() {
        setEntry(getParentEntry());
    }

    /**
     * Counts the slashes in the current entry's full name: "docs/" has one and returns true, while
     * "docs/sub/" has two and returns false. With no entry set the root is shown, so it returns
     * true.
     */
    public boolean isRoot() {
        if (currentEntry != null) {
            Pattern p = Pattern.compile("/");
            Matcher m = p.matcher(currentEntry.getFullName());

            int count = 0;
            while (m.find()) {
                count++;
            }
            Log.d(TAG, currentEntry.getFullName() + " " + count);

            return count > 1 ? false : true;
        } else {
            return true;
        }
    }

    public void setSelection(HashSet<Entry> selection) {
        this.selection = selection;
    }

    public FFile getFile() {
        return archiveFile;
    }

    public Archive getArchive() {
        return archive;
    }

    public List<Entry> getItems() {
        return currentFolder;
    }

    @Override
    public int getCount() {
        return currentFolder.size();
    }

    @Override
    public Object getItem(int position) {
        return currentFolder.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final Entry entry = currentFolder.get(position);

        ViewHolder holder;

        if (view == null) {
            holder = new ViewHolder();

            // Inflated without a parent, so the row gets explicit list layout params below, using
            // the fixed row height.
            view = inflater.inflate(R.layout.file_manager_archive_entry_item, null);

            holder.container = (RelativeLayout) view.findViewById(R.id.archive_row_layout);
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight);
            holder.container.setLayoutParams(lp);

            holder.entryName = (TextView) view.findViewById(R.id.archive_entry_name);
            holder.icon = (ImageView) view.findViewById(R.id.archive_filetype_icon);

            holder.check = (CheckBox) view.findViewById(R.id.archive_item_select);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.entryName.setText(entry.getDisplayName());

        // Checkboxes appear only while the fragment is in selection mode.
        holder.check.setVisibility(fragment.isSelectionMode() ? View.VISIBLE : View.GONE);

        final String filename = entry.getDisplayName();

        Drawable icon = null;
        // Folders get the archive-folder icon. Files get an icon from the text after the last dot:
        // "report.pdf" looks up type "pdf" for its default thumbnail, and a name with no dot gets
        // the unknown icon.
        if (entry.isDirectory()) {
            icon = iconZipFolder;
        } else {
            if (filename.lastIndexOf(".") > -1) {
                String extension = filename.substring(filename.lastIndexOf(".") + 1);
                FFileType type = FFileType.getFileTypeFromExtension(extension);

                icon = tManager.getDefaultThumb(type);
            } else {
                icon = iconUnknown;
            }
        }
        holder.icon.setImageDrawable(icon);

        // Replaced on every bind, so a recycled row reports the entry it now shows, not the one it
        // showed before.
        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                if (!onCheckedChangeDontTriggerAction) {
                    fragment.updateMultipleItemsSelection(archive, entry);
                }
            }
        });

        // restoring the checked state must not be reported as a user selection
        onCheckedChangeDontTriggerAction = true;
        boolean selected = selection.contains(entry) ? true : false;
        holder.check.setChecked(selected);
        onCheckedChangeDontTriggerAction = false;

        return view;
    }
}
