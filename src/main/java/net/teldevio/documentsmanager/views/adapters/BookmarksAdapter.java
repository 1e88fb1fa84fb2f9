/*
 * Lists the browser's bookmarks with a title, a URL, a fixed icon and a selection checkbox. Rows
 * are fetched by position from the Bookmarks collection loaded in the constructor or supplied
 * through setBookmarks. The row layout depends on whether the app is premium. The checkbox is
 * visible only in the fragment's selection mode, and it takes its state from a selection set
 * shared with the fragment. User check changes are reported through the fragment's clickOnItem.
 */
package net.teldevio.documentsmanager.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;

import net.teldevio.documentsmanager.DMApplication;
import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.browser.Bookmarks;
import net.teldevio.documentsmanager.browser.Browser;
import net.teldevio.documentsmanager.views.FragmentBookmarks;

public class BookmarksAdapter extends BaseAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public final static String TAG = BookmarksAdapter.class.getSimpleName();
    private Context context;
    private Bookmarks bookmarks;
    private FragmentBookmarks fragment;

    private HashSet<Bookmarks.BookmarkItem> selection;
    private boolean onCheckedChangeDontTriggerAction = false;

    public BookmarksAdapter(FragmentBookmarks fragment, HashSet<Bookmarks.BookmarkItem> selection) {
        this.context = fragment.getActivity();
        this.fragment = fragment;
        bookmarks = Browser.getBookmarks();
        this.selection = selection;
    }

    @Override
    public int getCount() {
        // Zero rows when no bookmarks collection is loaded.
        return bookmarks != null? bookmarks.size() : 0;
    }

    @Override
    public Object getItem(int bookmarkItemId) {
        return bookmarks.findById(bookmarkItemId);
    }

    public Bookmarks getItems() {
        return bookmarks;
    }

    public void setBookmarks(Bookmarks bookmarks) {
        this.bookmarks = bookmarks;
    }

    @Override
    public long getItemId(int i) {
        // Uses the bookmark's own id, narrowed to int, so row ids follow the bookmarks rather than
        // their positions; a bookmark with id 7 yields 7.
        return (bookmarks.findByPosition(i)).getId().intValue();
    }

    static class ViewHolder {
        TextView title;
        TextView url;
        ImageView favicon;
        CheckBox selected;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final Bookmarks.BookmarkItem item = bookmarks.findByPosition(position);
        ViewHolder holder;

        if (view == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is chosen only when a row is first created; recycled rows keep the layout
            // they were inflated with.
            if (!DMApplication.isPremium()) {
                view = inflater.inflate(R.layout.bookmark_item, null);
            } else {
                view = inflater.inflate(R.layout.bookmark_item_premium, null);
            }
            holder.title = (TextView) view.findViewById(R.id.bookmarks_item_title);
            holder.url = (TextView) view.findViewById(R.id.bookmarks_item_url);
            holder.favicon = (ImageView) view.findViewById(R.id.bookmarks_item_favicon);
            holder.selected = (CheckBox) view.findViewById(R.id.bookmark_item_select);

            // Fixes both the minimum and maximum favicon size at 32 pixels each way, so the icon
            // set below always shows at that size.
            holder.favicon.setMinimumHeight(32);
            holder.favicon.setMinimumWidth(32);
            holder.favicon.setMaxHeight(32);
            holder.favicon.setMaxWidth(32);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.selected.setVisibility(fragment.getSelectionMode() ? View.VISIBLE : View.GONE);
        // Installed anew on each bind and captures this row's item, so a recycled row never
        // reports the bookmark it showed before.
        holder.selected.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!onCheckedChangeDontTriggerAction) {
                    fragment.clickOnItem(item);
                }
            }
        });

        // Setting the checkbox from the selection set fires the listener above. With the flag
        // raised the listener skips clickOnItem, and lowering it afterwards lets real taps
        // through.
        onCheckedChangeDontTriggerAction = true;
        if (selection.contains(item)) {
            holder.selected.setChecked(true);
        } else {
            holder.selected.setChecked(false);
        }
        onCheckedChangeDontTriggerAction = false;

        holder.title.setText(item.getTitle());
        holder.url.setText(item.getUrl());
        // Every row shows the launcher icon, whatever its URL.
        holder.favicon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_launcher));

        return view;
    }

    public void setSelection(HashSet<Bookmarks.BookmarkItem> selection) {
        this.selection = selection;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

    }

}
