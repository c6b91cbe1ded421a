/*
 * Keeps the cart as one static list of product JSON strings that every screen shares.
 */
package net.ralrovo.shoppingcart;

import android.content.Context;

import java.util.ArrayList;

/**
 * The shopping cart: the JSON entries of the products added to it, one entry an add.
 */
public class ShoppingCanst {

	public static ArrayList<String> ShopCart_List = new ArrayList<String>();

	public static void AddToShopCart(Context mContext, String Product) {
		// Duplicates are kept, so adding a product twice gives two cart rows.
		ShopCart_List.add(Product);
	}
}
