/*
 * Base list adapter over a list of files with a shared selection set. It counts, fetches and
 * identifies rows, but its getView returns null. The constructor derives sizing and memory values
 * and keeps them in protected fields: screen density relative to a 160 baseline, a thumbnail size,
 * and a cache size based on the device memory class.
 */
package net.teldevio.documentsmanager.views.adapters;

import android.app.ActivityManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashSet;

import net.teldevio.documentsmanager.DMApplication;
import net.teldevio.documentsmanager.filemanager.FFile;
import net.teldevio.documentsmanager.filemanager.ThumbnailsManager;
import net.teldevio.documentsmanager.views.AbstractFilesFragment;

public class FileManagerAdapter extends BaseAdapter {
    public final static String TAG = FileManagerAdapter.class.getSimpleName();

    protected Integer listViewHeight;

    protected ArrayList<FFile> files;

    protected int depth;

    protected Context context;

    protected ThumbnailsManager tManager;

    protected LayoutInflater inflater;

    protected HashSet<FFile> selection;

    protected AbstractFilesFragment fragment;

    protected boolean onCheckedChangeDontTriggerAction = false;

    protected DMApplication app;

    protected float density;

    protected int memClass;

    protected int cacheSize;

    protected int thumbSize;

    public FileManagerAdapter(AbstractFilesFragment fragment, ArrayList<FFile> files,
            HashSet<FFile> selection) {
        this.files = files;
        this.selection = selection;

        this.context = fragment.getActivity();

        // Depth comes from the first file only; an empty or null list leaves it at 0.
        if (files != null && files.size() > 0) {
            this.depth = files.get(0).depth();
        }

        tManager = new ThumbnailsManager(context);
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;

        app = (DMApplication) context.getApplicationContext();
        // Divides by 160, the baseline density: a value of 320 gives 2.0 and a thumbnail size of
        // 120 pixels.
        density = DMApplication.getScreenDensity() / 160f;
        memClass = ((ActivityManager) (context
                .getSystemService(Context.ACTIVITY_SERVICE))).getMemoryClass();
        // The memory class is in megabytes, so this is one eighth of it in bytes; a class of 64
        // gives 8388608.
        cacheSize = 1024 * 1024 * memClass / 8;
        thumbSize = (int) (60 * density);
    }

    @Override
    public Object getItem(int i) {
        return files.get(i);
    }

    public ArrayList<FFile> getItems() {
        return files;
    }

    public void setSelection(HashSet<FFile> selection) {
        this.selection = selection;
    }

    @Override
    public int getCount() {
        // Zero rows for a null list.
        return files != null ? files.size() : 0;
    }

    @Override
    public long getItemId(int i) {
        return files.get(i).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        return null;
    }

    public void setListViewHeight(int listViewHeight) {
        this.listViewHeight = listViewHeight;
    }

    public String getDurationString(int duration) {
        // Minutes are padded with a space to two places and seconds with a zero, so 125 seconds
        // becomes " 2:05".
        return String.format("%2d:%02d", duration / 60, duration % 60);
    }
}
