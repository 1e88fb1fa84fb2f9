/*
 * Callback that receives prompt text together with its associated TextView.
 */
package net.teldevio.documentsmanager.views.adapters;

import android.widget.TextView;

public interface SuggestionUpdateListener {

	public void onUpdate(String promptText, TextView textView);
}
