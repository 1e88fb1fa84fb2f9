/*
 * Shows a bookmark list in a container that slides in from the top, over a layout chosen by the
 * premium flag. In browse mode a tap opens the bookmark in Home through an ACTION_VIEW intent. The
 * edit button or a long press switches to selection mode, where taps toggle items in a HashSet
 * shared with the adapter, and a bottom bar offers delete and edit for the current selection. One
 * slide-down panel serves two purposes: adding the browser's current page (addNewBookmarkMode) and
 * editing the single selected bookmark. Deletion runs on an AsyncTask with a progress dialog, then
 * reloads the adapter from the shared Bookmarks object.
 */
package net.teldevio.documentsmanager.views;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.HashSet;

import net.teldevio.documentsmanager.DMApplication;
import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.browser.Bookmarks;
import net.teldevio.documentsmanager.browser.Browser;
import net.teldevio.documentsmanager.utils.Animations;
import net.teldevio.documentsmanager.utils.ToastUtils;
import net.teldevio.documentsmanager.views.adapters.BookmarksAdapter;

import org.apache.commons.validator.routines.UrlValidator;

public class FragmentBookmarks extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener
{
    public static final String TAG = FragmentBookmarks.class.getSimpleName();

    private BookmarksAdapter adapter;
    private ListView bookmarksList;
    private TextView btnDelete, btnEdit, add;
    private View btnEditOk;
    private BookmarksActivity activity;
    private TextView edit, done, title;
    private ImageButton close;
    private ViewGroup container;
    private EditText editUrl, editTitle;
    /**
     * When false, a tap on an item opens its URL; when true, a tap adds or removes the item in
     * selection. Only enableSelectionMode changes it.
     */
    private boolean selectionMode = false;
    /**
     * True while the edit panel is open to add the current page. The OK button checks it to choose
     * between adding a new bookmark and updating editedBookmark.
     */
    private boolean addNewBookmarkMode = false;
    /**
     * True only between onResume and onPause; isActive() reports it to callers.
     */
    private boolean isActive;

    /**
     * This same set is passed to the adapter's constructor and to setSelection, so the adapter
     * marks rows from the live set that this fragment mutates.
     */
    private HashSet<Bookmarks.BookmarkItem> selection;
    private Bookmarks bookmarks;
    /**
     * Holds the item last loaded into the edit fields by updateEditViewWithBookmarkDetails;
     * editBookmark does nothing while it is null.
     */
    private Bookmarks.BookmarkItem editedBookmark;

    private View editContainer, bottomBar;
    private ViewGroup view;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The two layouts must define the same view ids, because initView looks up identical ids
        // whichever layout was inflated.
        if (!DMApplication.isPremium())
        {
            view = (ViewGroup) inflater.inflate(R.layout.bookmarks, container, false);
        }
        else
        {
            view = (ViewGroup) inflater.inflate(R.layout.bookmarks_premium, container, false);
        }

        activity = (BookmarksActivity) getActivity();
        bookmarks = Browser.getBookmarks();
        // Must be created before initView, because initView hands this set to the adapter, and
        // updateButtonsBar reads both selection and bookmarks.size().
        selection = new HashSet<Bookmarks.BookmarkItem>();

        initView();

        // setLayerType exists only from API 11, so older devices skip this call and keep the
        // default layer type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        return view;
    }

    /**
     * Needs view, selection and bookmarks already set by onCreateView. It wires every listener,
     * starts the container's slide-in, and ends by syncing the bottom bar and the edit button with
     * the empty selection and the adapter's item count.
     */
    public void initView()
    {
        container = (ViewGroup) view.findViewById(R.id.bookmarks_container);
        Animation.AnimationListener listener = new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The container is made visible only once the slide-in animation finishes.
                getContainer().setVisibility(View.VISIBLE);
            }
        };

        Animations.slideInFromTop(container, listener, 300);

        bookmarksList = (ListView) view.findViewById(R.id.bookmarks_list);
        adapter = new BookmarksAdapter(this, selection);
        bookmarksList.setAdapter(adapter);
        bookmarksList.setOnItemClickListener(this);
        bookmarksList.setOnItemLongClickListener(this);

        edit = (TextView) view.findViewById(R.id.bookmarks_edit);
        done = (TextView) view.findViewById(R.id.done);
        title = (TextView) view.findViewById(R.id.bookmarks_title);
        add = (TextView) view.findViewById(R.id.bookmarks_add);
        close = (ImageButton) view.findViewById(R.id.bookmarks_close);

        close.setOnClickListener(this);

        add.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The add button toggles the edit panel: the first press fills it from the current
                // page, and a second press closes it without saving.
                if (addNewBookmarkMode == false)
                {
                    EasyTracker tracker = EasyTracker.getInstance(activity);
                    tracker.send(MapBuilder.createEvent("browser", "bookmarks", "click_add_button", 0l).build());

                    // The prefix test "http" covers both http and https pages. Any other page, or
                    // no page at all, only shows a toast and leaves the panel closed.
                    if (Browser.getCurrentUrl() != null && Browser.getCurrentUrl().startsWith("http"))
                    {
                        showEdit();
                        editTitle.setText(Browser.getCurrentTitle());
                        editUrl.setText(Browser.getCurrentUrl());
                        addNewBookmarkMode = true;
                    }
                    else
                    {
                        Toast.makeText(activity, R.string.file_manager_no_url, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    hideEdit();
                    addNewBookmarkMode = false;
                }
            }
        });

        edit.setOnClickListener(this);
        done.setOnClickListener(this);

        btnDelete = (TextView) view.findViewById(R.id.bookmarks_btn_delete);
        btnEdit = (TextView) view.findViewById(R.id.bookmarks_btn_edit);

        btnDelete.setOnClickListener(this);
        btnEdit.setOnClickListener(this);

        editContainer = view.findViewById(R.id.bookmarks_edit_container_include);
        bottomBar = view.findViewById(R.id.bookmarks_bottom_bar);
        showbottomBar(false);

        editTitle = (EditText) editContainer.findViewById(R.id.bookmarks_edit_title);
        editUrl = (EditText) editContainer.findViewById(R.id.bookmarks_edit_url);

        btnEditOk = editContainer.findViewById(R.id.edit_done);

        btnEditOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // In add mode the panel is closed before saving. The list is then refreshed and
                // notified, and updateEditButton runs, so the header's edit button appears once
                // the first bookmark exists.
                if (addNewBookmarkMode)
                {
                    hideEdit();
                    addNewBookmarkMode = false;
                    Browser.addCurrentToBookmarks(editTitle.getText().toString(), editUrl.getText().toString());
                    bookmarks.refresh();
                    adapter.notifyDataSetChanged();
                    updateEditButton();

                    EasyTracker tracker = EasyTracker.getInstance(activity);
                    tracker.send(MapBuilder.createEvent("browser", "bookmarks", "create", 0l).build());
                }
                else
                {
                    // In edit mode the panel closes and selection mode ends only when editBookmark
                    // succeeds. On a validation failure the toast is shown and the panel stays
                    // open with the corrected URL.
                    if (editBookmark())
                    {
                        enableSelectionMode(false);
                        hideEdit();

                        EasyTracker tracker = EasyTracker.getInstance(activity);
                        tracker.send(MapBuilder.createEvent("browser", "bookmarks", "edit", 0l).build());
                    }
                }
            }
        });

        updateButtonsBar();
        updateEditButton();
    }

    public void showEdit()
    {
        Animation.AnimationListener listener = new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The keyboard is requested only after the panel has finished sliding in, so it
                // opens for a field that is already on screen.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editTitle, InputMethodManager.SHOW_IMPLICIT);
            }
        };

        view.invalidate();
        editContainer.setVisibility(View.VISIBLE);
        Animations.slideInFromTop(editContainer, listener, 400);
    }

    public void hideEdit()
    {
        Animation.AnimationListener listener = new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                editContainer.setVisibility(View.GONE);
            }
        };

        // The keyboard is hidden at once. The panel is set to GONE only when the slide-out ends,
        // so it stays visible while it animates.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTitle.getWindowToken(), 0);

        view.invalidate();
        Animations.slideOutToTop(editContainer, listener, 400);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        isActive = true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        isActive = false;
    }

    public boolean isActive()
    {
        return isActive;
    }

    /**
     * Slides the container out and, once the animation ends, hides it and removes this fragment in
     * a transaction. The removal therefore happens after the exit animation, not before.
     */
    public void closeBookmarks()
    {
        Animation.AnimationListener listener = new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                getContainer().setVisibility(View.GONE);

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(FragmentBookmarks.this).commit();
            }
        };

        view.invalidate();
        Animations.slideOutToTop(getContainer(), listener, 400);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

    }

    /**
     * Empties the shared set and passes it to the adapter again. It does not call
     * notifyDataSetChanged itself; callers such as enableSelectionMode rely on updateButtonsBar to
     * do that.
     */
    public void clearSelection()
    {
        selection.clear();
        adapter.setSelection(selection);
    }

    /**
     * Toggles the item in the set. Whenever exactly one item remains, that item's title and URL
     * are loaded into the edit fields. Example: select A (size 1, A loaded), select B (size 2,
     * fields still show A), deselect A (size 1, B loaded).
     */
    public void updateMultipleItemsSelection(Bookmarks.BookmarkItem item)
    {
        bookmarksList.invalidate();

        if (selection.contains(item))
        {
            selection.remove(item);
        }
        else
        {
            selection.add(item);
        }

        if (selection.size() == 1)
        {
            updateEditViewWithBookmarkDetails(selection.iterator().next());
        }

        updateButtonsBar();
    }

    /**
     * Returns false as soon as one item is not private. An empty selection returns true, because
     * the loop never runs.
     */
    public boolean allElementsInSelectionAreProtected()
    {
        for (Bookmarks.BookmarkItem item : selection)
        {
            if (!item.isPrivate())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps the selection size to the buttons: 0 hides both, 1 shows delete and edit, and larger
     * sizes show only delete. The size-1 test runs first, so selecting the only bookmark of a
     * one-item list still enables edit.
     */
    private void updateButtonsBar()
    {
        if (selection.size() == 0)
        {
            // Browse mode
            enableDelete(false);
            enableEdit(false);
        }
        else if (selection.size() == 1)
        {
            // One item selected
            enableDelete(true);
            enableEdit(true);
        }
        else if (selection.size() == bookmarks.size())
        {
            // All items selected
            enableDelete(true);
            enableEdit(false);
        }
        else
        {
            // Multiple items selected but not all
            enableDelete(true);
            enableEdit(false);
        }

        adapter.setSelection(selection);
        adapter.notifyDataSetChanged();
    }

    private void updateEditViewWithBookmarkDetails(Bookmarks.BookmarkItem item)
    {
        editedBookmark = item;
        editTitle.setText(item.getTitle());
        editUrl.setText(item.getUrl());
    }

    private void showAddBtn(boolean state)
    {
        add.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    private void showbottomBar(boolean visible)
    {
        if (visible)
        {
            bottomBar.setVisibility(View.VISIBLE);
        }
        else
        {
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * enableEdit and enableDelete both set the same divider, so the later call wins.
     * updateButtonsBar calls enableEdit last, which makes the divider follow the edit button's
     * state.
     */
    private void enableEdit(boolean state)
    {
        btnEdit.setVisibility(state ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.divider_delete).setVisibility(!state ? View.GONE : View.VISIBLE);
        updateBottomBar();
    }

    private void enableDelete(boolean state)
    {
        btnDelete.setVisibility(state ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.divider_delete).setVisibility(!state ? View.GONE : View.VISIBLE);
        updateBottomBar();
    }

    /**
     * Derives the bar's visibility from its two buttons: the bar is hidden only when both are
     * GONE.
     */
    private void updateBottomBar()
    {
        if (btnDelete.getVisibility() == View.GONE && btnEdit.getVisibility() == View.GONE)
        {
            bottomBar.setVisibility(View.GONE);
        }
        else
        {
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the selection first, so both entering and leaving selection mode start with nothing
     * selected. updateButtonsBar then hides both buttons and, with them, the bar. When entering,
     * showbottomBar(true) shows the bar again, empty, while the add, close and title views give
     * way to the done button.
     */
    private void enableSelectionMode(boolean state)
    {
        clearSelection();
        selectionMode = state;
        updateButtonsBar();
        if (!state)
        {
            showbottomBar(false);
            enableDelete(false);
            enableEdit(false);
            showAddBtn(true);
            close.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
            edit.setVisibility(View.VISIBLE);
            done.setVisibility(View.GONE);

            if (!DMApplication.isPremium())
            {
                // The header background follows the same premium split as the layout chosen in
                // onCreateView. Selection mode always uses the edit-bar background.
                container.findViewById(R.id.bookmarks_header).setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.browser_bottom_bar));
            }
            else
            {
                container.findViewById(R.id.bookmarks_header).setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.browser_bottom_bar_premium));
            }

            container.findViewById(R.id.header_divider).setVisibility(View.VISIBLE);
        }
        else
        {
            showbottomBar(true);
            showAddBtn(false);
            close.setVisibility(View.GONE);
            edit.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            done.setVisibility(View.VISIBLE);
            container.findViewById(R.id.bookmarks_header).setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.edit_top_bar_bg));
            container.findViewById(R.id.header_divider).setVisibility(View.GONE);
        }
    }

    /**
     * Deletes every selected item on a background thread, with one progress step per item. When
     * the task finishes, it reloads the adapter from bookmarks, clears the set and shows a
     * confirmation toast. It does not leave selection mode.
     */
    @SuppressLint("NewApi")
    public void delete()
    {
        AsyncTask<String, Integer, Boolean> asyncTask = new AsyncTask<String, Integer, Boolean>()
        {
            ProgressDialog progress;

            @Override
            protected void onPreExecute()
            {
                String msg = getActivity().getResources().getString(R.string.bookmarks_delete_progress);
                progress = new ProgressDialog(getActivity());
                // The bar's maximum equals the number of items. Each deletion publishes a step of
                // 1, so with three selected items the bar moves 0, 1, 2, 3.
                progress.setMax(selection.size());
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.setMessage(msg);
                progress.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progress_bar_background));
                progress.show();
            }

            @Override
            protected Boolean doInBackground(String... params)
            {
                for (Bookmarks.BookmarkItem item : selection)
                {
                    item.delete();
                    publishProgress(1);
                }

                return true;
            }

            @Override
            protected void onProgressUpdate(Integer... values)
            {
                progress.incrementProgressBy(1);
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                adapter.setBookmarks(bookmarks);
                adapter.notifyDataSetChanged();
                selection.clear();
                progress.dismiss();
                String confirm = getActivity().getResources().getString(R.string.bookmarks_delete_confirmation);
                ToastUtils.display(getActivity(), confirm);
            }
        };

        // From API 11 the task is put on the shared thread pool explicitly. Older versions use
        // execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
        else
        {
            asyncTask.execute("");
        }
    }

    public ViewGroup getContainer()
    {
        return container;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId)
    {
        // The adapter's item id is cast to int and looked up. clickOnItem ignores a null result.
        clickOnItem(bookmarks.findById((int) itemId));
    }

    public void clickOnItem(Bookmarks.BookmarkItem item)
    {
        if (item != null)
        {
            if (!selectionMode)
            {
                EasyTracker tracker = EasyTracker.getInstance(activity);
                tracker.send(MapBuilder.createEvent("browser", "bookmarks", "open_page_from_bookmarks", 0l).build());

                // Opens Home with ACTION_VIEW and the bookmark's URL as the intent data.
                Intent intent = new Intent(activity, Home.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(item.getUrl()));

                activity.startActivity(intent);
            }
            else
            {
                updateMultipleItemsSelection(item);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long itemId)
    {
        // A long press toggles selection mode. Outside it, the mode is entered and the pressed
        // item becomes the first selection. Inside it, the mode is left and the selection is
        // cleared.
        Bookmarks.BookmarkItem item = bookmarks.findById((int) itemId);

        if (!selectionMode)
        {
            enableSelectionMode(true);
            updateMultipleItemsSelection(item);
        }
        else
        {
            selection.clear();
            enableSelectionMode(false);
        }
        return true;
    }

    public boolean editBookmark()
    {
        boolean ret = false;
        if (editedBookmark != null)
        {
            String url = editUrl.getText().toString().trim();
            String title = editTitle.getText().toString();

            if (!(url.equals("") || title.equals("")))
            {
                if (!(url.startsWith("http://") || url.startsWith("https://") || url
                .startsWith("ftp://")))
                {
                    url = "http://" + url;
                }

                editUrl.setText(url);

                UrlValidator validator = new UrlValidator();

                if (!validator.isValid(url))
                {
                    ToastUtils.display(getActivity(), R.string.bookmarks_edit_invalid_url);
                }
                else
                {
                    if (!editedBookmark.update(title, url))
                    {
                        ToastUtils.display(getActivity(), R.string.bookmarks_edit_url_already_bookmarked);
                    }
                    else
                    {
                        ret = true;
                    }
                }
            }
            else
            {
                ToastUtils.display(getActivity(), R.string.bookmarks_edit_fields_cannot_be_empty);
            }
        }

        return ret;
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == edit.getId())
        {
            enableSelectionMode(true);
            // enableSelectionMode(true) has just shown the bar while both buttons are GONE, so
            // this call hides it again until a selection makes a button visible.
            updateBottomBar();
        }
        else if (v.getId() == done.getId())
        {
            enableSelectionMode(false);
            updateEditButton();
        }
        else if (v.getId() == close.getId()) {
            activity.finish();
        }
        else if (selectionMode)
        {
            if (v.getId() == btnDelete.getId())
            {
                delete();
            }
            else if (v.getId() == btnEdit.getId())
            {
                showEdit();
            }
            else if (v.getId() == btnEditOk.getId())
            {
                if (editBookmark())
                {
                    enableSelectionMode(false);
                    hideEdit();
                }
            }
        }
    }

    /**
     * With no bookmarks in the adapter, the header's edit button and its divider are hidden, so
     * selection mode cannot be entered on an empty list.
     */
    private void updateEditButton()
    {
        if (adapter.getCount() == 0)
        {
            edit.setVisibility(View.GONE);
            view.findViewById(R.id.header_divider).setVisibility(View.GONE);
        }
        else
        {
            edit.setVisibility(View.VISIBLE);
            view.findViewById(R.id.header_divider).setVisibility(View.VISIBLE);
        }
    }

    public BookmarksAdapter getAdapter()
    {
        return adapter;
    }

    public boolean getSelectionMode()
    {
        return selectionMode;
    }
}
