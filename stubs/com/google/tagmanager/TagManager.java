// Stand-in for Google Tag Manager v3 (com.google.tagmanager.TagManager): there is no Tag Manager
// service here; the containers it opens are empty.
package com.google.tagmanager;

import android.content.Context;

public class TagManager {

	private static TagManager instance;

	private TagManager() {
	}

	public static synchronized TagManager getInstance(Context context) {
		if (instance == null)
			instance = new TagManager();
		return instance;
	}
}
