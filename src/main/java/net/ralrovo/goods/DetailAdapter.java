/*
 * Adapts the shared detail list for a list view, one platform one-line row per string.
 */
package net.ralrovo.goods;

import android.content.Context;
import android.widget.ArrayAdapter;

import net.ralrovo.iap_pay.Keys;

/**
 * The detail entries of a product, Keys.mMTDetailist, one row of text an entry.
 */
public class DetailAdapter extends ArrayAdapter<String> {

	public DetailAdapter(Context context, DynamicListView listView) {
		// Holds Keys.mMTDetailist itself as its data rather than a copy.
		super(context, android.R.layout.simple_list_item_1, Keys.mMTDetailist);
	}
}
