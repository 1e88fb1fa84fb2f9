/*
 * Feeds a list of file search suggestions. Each row shows the file name with the current search
 * pattern in bold, the parent path as a breadcrumb, and a thumbnail. Callers replace the items and
 * the pattern through setItems and setPattern. Neither method calls notifyDataSetChanged, so the
 * list redraws only when the caller asks for it. The two typefaces are loaded once in the
 * constructor and applied only when a row is first inflated. The breadcrumb is computed by a
 * BreadcrumbTask started for every bind, which writes its result into the row's TextView when it
 * finishes.
 */
package net.teldevio.documentsmanager.views.adapters;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrilor.graphics.ImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.teldevio.documentsmanager.DMApplication;
import net.teldevio.documentsmanager.R;
import net.teldevio.documentsmanager.filemanager.FFile;

public class FilemanagerSearchSuggestionsAdapter extends BaseAdapter {

	public static final String TAG = FilemanagerSearchSuggestionsAdapter.class
			.getSimpleName();

	private Context context;
	private ArrayList<FFile> items;
	private String pattern;

	Typeface regular, italic;
	@SuppressLint("ParserError")
	private LayoutInflater inflater;
	private ImageLoader imageLoader;

	public FilemanagerSearchSuggestionsAdapter(Context c,
			ArrayList<FFile> items) {
		this.items = items;
		context = c;
		regular = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Regular.ttf");
		italic = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-LightItalic.ttf");
		inflater = LayoutInflater.from(context);

		int memClass = ((ActivityManager) context.getSystemService(
				Context.ACTIVITY_SERVICE)).getMemoryClass();
		final int cacheSize = 1024 * 1024 * memClass / 8;

		imageLoader = new ImageLoader(context, ImageLoader.BitmapSource.LOCAL);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell suggestions apart.
		return 0;
	}

	public void setItems(ArrayList<FFile> items) {
		this.items = items;
	}

	public ArrayList<FFile> getItems() {
		return items;
	}

	/**
	 * The pattern may stay null; getView turns it into the text "null" through String.valueOf
	 * before highlighting.
	 */
	public void setPattern(String patt) {
		pattern = patt;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FFile item = items.get(position);
		ViewHolder vh;

		if (convertView == null) {
			vh = new ViewHolder();
            if (!DMApplication.isPremium()) {
                convertView = inflater.inflate(
                        R.layout.filemanager_search_suggestions_item, null);
            } else {
                convertView = inflater.inflate(
                        R.layout.filemanager_search_suggestions_item_premium, null);
            }

			vh.filename = (TextView) convertView
					.findViewById(R.id.filemanager_autocomplete_filename);
			vh.breadcrumb = (TextView) convertView
					.findViewById(R.id.filemanager_autocomplete_breadcrumb);
			vh.thumb = (ImageView) convertView
					.findViewById(R.id.search_results_icon);

			vh.filename.setTypeface(regular);
			vh.breadcrumb.setTypeface(italic);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// highlight the search pattern (case-insensitive) in bold
		String literal = String.valueOf(pattern);
		// Pattern.quote makes characters such as '.' match literally, and quoteReplacement
		// protects '$' and '\'. The inserted text is the pattern itself, not the matched text, so
		// with pattern "rep" the name "Report.pdf" becomes "<b>rep</b>ort.pdf".
		vh.filename.setText(Html.fromHtml(item.getName().replaceAll(
				"(?i)" + Pattern.quote(literal), "<b>" + Matcher.quoteReplacement(literal) + "</b>")));

		// A new task starts on every bind, including rebinds of a recycled row. The thread pool
		// lets the breadcrumbs of several rows load in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new BreadcrumbTask(vh.breadcrumb).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, item);
		}
		else {
			new BreadcrumbTask(vh.breadcrumb).execute(item);
		}

		File thumbFile = new File(item.getThumbPath());
		if (!thumbFile.exists()) {
			vh.thumb.setTag(null); // a recycled row: drop the thumbnail shown or loading for its former item
			vh.thumb.setImageDrawable(null);
			// With no thumbnail, the row shows a plain background drawable instead of an image.
			vh.thumb.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.background_download_fragment_2));
		} else {
			imageLoader.loadBitmap(item.getThumbPath(), vh.thumb);
		}

		return convertView;
	}

	static class ViewHolder {
		TextView filename;
		TextView breadcrumb;
		ImageView thumb;
	}

	/**
	 * Finds the item's parent and turns it into a string off the main thread. It holds the row's
	 * TextView only through a WeakReference, so a pending task does not keep a discarded row
	 * alive.
	 */
	private class BreadcrumbTask extends AsyncTask<FFile, Void, String> {

		private WeakReference<TextView> mTextView;

		public BreadcrumbTask(TextView textView) {
			mTextView = new WeakReference<TextView>(textView);
		}

		@Override
		protected String doInBackground(FFile... params) {
			// A null item or an item without a parent gives an empty breadcrumb instead of an
			// error.
			if (params[0] == null)
				return "";

			FFile parent = params[0].getParent();
			if (parent == null)
				return "";

			return parent.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			// If the TextView has already been collected, the result is dropped.
			if (mTextView != null) {
				TextView tv = mTextView.get();
				if (tv != null) {
					tv.setText(result);
				}
			}
		};

	}

}
