/*
 * Shows each product's JSON entry as a two-line row, the name above its discounted price. The rows
 * come either from the shared product list or from any list that is passed in, such as the cart.
 */
package net.ralrovo.goods;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.ralrovo.iap_pay.Keys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Products, one JSON entry each, shown a row each with the product's name and its price.
 */
public class GoodsAdapter extends ArrayAdapter<String> {

	protected static final String TAG = "GoodsAdapter";

	public GoodsAdapter(Context context, DynamicListView listView) {
		this(context, Keys.mMT_ProductList);
	}

	public GoodsAdapter(Context context, List<String> products) {
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, products);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass inflates or reuses the row and puts the raw JSON string in text1; both
		// lines are overwritten below.
		View row = super.getView(position, convertView, parent);
		String Product = getItem(position);
		String DisPrice = "";
		// If the entry is not JSON, the row shows the raw string and an empty price; if only
		// DisPrice fails, it shows the name with no price.
		try {
			JSONObject jsonObject = new JSONObject(Product);
			Product = jsonObject.getString("Product");
			// getDouble turns a price of 199 into 199.0, so the row reads 优惠价：￥199.0.
			DisPrice = "优惠价：￥" + jsonObject.getDouble("DisPrice");
		} catch (JSONException e) {
			Log.w(TAG, "解释商品Json数据出错：" + e.toString());
		}
		((TextView) row.findViewById(android.R.id.text1)).setText(Product);
		((TextView) row.findViewById(android.R.id.text2)).setText(DisPrice);
		return row;
	}
}
