/*
 * A plain ArrayAdapter of suggestion strings, each shown with the given row layout resource.
 */
package com.jalvedex.cache;

import android.content.Context;
import android.widget.ArrayAdapter;

final class EmailSuggestAdapter extends ArrayAdapter<String> {
	EmailSuggestAdapter(Context context,
			int resource, String[] objects) {
		super(context, resource, objects);
	}
}
