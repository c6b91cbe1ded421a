/*
 * Lists the cart's entries with the same two-line name-and-price rows as the product list.
 */
package net.ralrovo.shoppingcart;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.vip186.mm_neteye.R;

import net.ralrovo.goods.GoodsAdapter;

/**
 * The cart screen: each product of ShoppingCanst.ShopCart_List with its name and price.
 */
public class ShopCartActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_cart);

		ListView mListview = (ListView) findViewById(R.id.lv_shop_cart);
		// The adapter wraps ShopCart_List itself, so any later change to that list must be
		// followed by notifyDataSetChanged.
		mListview.setAdapter(new GoodsAdapter(this, ShoppingCanst.ShopCart_List));
	}
}
