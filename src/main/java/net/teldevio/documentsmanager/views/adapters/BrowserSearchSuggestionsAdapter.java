/*
 * Shows search suggestions as title and URL rows, with each typed word bolded in white wherever it
 * appears. The typed text comes from setPattern, which must be called before any row is drawn
 * because getView splits it. setItems replaces the items list. Both fonts are loaded from assets
 * once in the constructor and applied only when a row is first inflated.
 */
package net.teldevio.documentsmanager.views.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.browser.WebPageItem;

public class BrowserSearchSuggestionsAdapter extends BaseAdapter {
    public final static String TAG = BrowserSearchSuggestionsAdapter.class.getSimpleName();

    private Context context;

    private ArrayList<WebPageItem> items;
    private String pattern;

    static class ViewHolder {
        TextView title;
        TextView url;
    }

    private Typeface regular;
    private Typeface italic;

    public BrowserSearchSuggestionsAdapter(Context c, ArrayList<WebPageItem> items) {
        this.items = items;
        context = c;

        regular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        italic = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-LightItalic.ttf");
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public void setItems(ArrayList<WebPageItem> items) {
        this.items = items;
    }

    public ArrayList<WebPageItem> getItems() {
        return this.items;
    }

    public void setPattern(String patt) {
        pattern = patt;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        WebPageItem i = items.get(position);
        ViewHolder holder;

        if (view == null) {
            holder = new ViewHolder();

            view = LayoutInflater.from(context).inflate(R.layout.browser_search_suggestions_item, null);
            holder.title = (TextView) view.findViewById(R.id.browser_autocomplete_title);
            holder.title.setTypeface(regular);
            holder.url = (TextView) view.findViewById(R.id.browser_autocomplete_url);
            holder.url.setTypeface(italic);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        String title = i.getTitle();
        String url = i.getUrl();

        // highlight every typed word longer than one character
        String[] words = pattern.split("\\s+");
        try {
            for (String word : words) {
                if (word.length() > 1) {
                    // Quoting makes the word match literally, and "(?i)" ignores case. The
                    // lookahead rejects any match that is followed by a ">" with no "<" in
                    // between, which skips text inside tags inserted for earlier words. For the
                    // input "go color", once "go" is wrapped in a font tag, the "color" attribute
                    // inside that tag is followed by "'>" and is left alone.
                    String regex = "(?i)" + Pattern.quote(word) + "(?![^<]*>)";
                    // $0 reinserts the matched text itself, keeping its original case.
                    String replacement = "<font color='#ffffff'><b>$0</b></font>";
                    title = title.replaceAll(regex, replacement);
                    url = url.replaceAll(regex, replacement);
                }
            }
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
        }

        // The strings are parsed as HTML, so the inserted font and bold tags render as styling.
        holder.title.setText(Html.fromHtml(title));
        holder.url.setText(Html.fromHtml(url));

        return view;
    }
}
