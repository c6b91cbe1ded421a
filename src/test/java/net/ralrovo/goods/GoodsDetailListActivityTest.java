/*
 * Drives the product detail screen under Robolectric against a local ProductServer. It always
 * reaches the screen the way a user does: it opens the product list, taps a row and builds the
 * detail from the intent that the tap started. Each test therefore depends on the catalogue's
 * first page and on its order. The checks cover the header fields and their styling, paging of the
 * detail entries, the retry prompt, the cart and its screen, buy-now and the back control.
 */
package net.ralrovo.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vip186.mm_neteye.R;

import net.ralrovo.shoppingcart.ShopCartActivity;
import net.ralrovo.shoppingcart.ShoppingCanst;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoodsDetailListActivityTest {

	@Before
	public void pointAtTheServer() throws Exception {
		// The lists and the server address are static, so they are reset before every test to keep
		// one test's data out of the next.
		TestHost.start();
	}

	/** Taps the list's row, and gives the intent that it starts. */
	private Intent tap(int position) throws Exception {
		// A fresh list screen on every call; setup() takes it through create, start and resume.
		GoodsListActivity goods = Robolectric.buildActivity(GoodsListActivity.class).setup().get();
		ListView list = goods.findViewById(R.id.main_lv_list);
		// Four rows is the server's first page, so the tap waits until that page has been laid
		// out.
		TestHost.waitFor(() -> list.getChildCount() == 4);
		list.performItemClick(list.getChildAt(position), position, position);
		// Robolectric records the started intent without launching it, so the caller builds the
		// next screen from it.
		return shadowOf(goods).getNextStartedActivity();
	}

	/** Opens the detail as the list does, by tapping its row, and waits for its entries. */
	private GoodsDetailListActivity open(int position) throws Exception {
		// Building from the tapped intent keeps the extras the list put in it, such as position.
		GoodsDetailListActivity detail = Robolectric.buildActivity(GoodsDetailListActivity.class, tap(position)).setup().get();
		ListView entries = detail.findViewById(R.id.main_lv_list);
		TestHost.waitFor(() -> entries.getChildCount() > 0);
		return detail;
	}

	@Test
	public void showsTheProductItWasOpenedWith() throws Exception {
		// Row 1 of the first page is the product whose fields are checked below.
		GoodsDetailListActivity detail = open(1);
		View screen = detail.getWindow().getDecorView();

		TextView name = detail.findViewById(R.id.product_name);
		assertEquals("明前特级碧螺春绿茶礼盒装", name.getText().toString());
		// Row 3 is expected at 10 where this product gets 12.
		assertEquals(12f, name.getTextSize(), 0.01f);
		assertEquals("条索纤细，卷曲成螺", TestHost.text(screen, R.id.tv_Describe));
		assertEquals("满百包邮", TestHost.text(screen, R.id.tv_special_tips));
		TextView orgPrice = detail.findViewById(R.id.tv_OrgPrice);
		assertEquals("原价：￥238.0", orgPrice.getText().toString());
		// The original price must be struck through, not only shown.
		assertTrue((orgPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		TextView disPrice = detail.findViewById(R.id.tv_DisPrice);
		assertEquals("优惠价：￥199.0", disPrice.getText().toString());
		assertEquals(Color.RED, disPrice.getCurrentTextColor());
		assertEquals("200克/盒", TestHost.text(screen, R.id.tv_Spec));
		assertEquals("￥6.5", TestHost.text(screen, R.id.tv_TestPrice));
		assertEquals("8克/袋", TestHost.text(screen, R.id.tv_TestSpec));

		ListView entries = detail.findViewById(R.id.main_lv_list);
		// Only two entries, fewer than a page of four, so this product's detail has no second
		// page.
		assertEquals(2, entries.getCount());
		assertEquals("产地：江苏苏州洞庭山", TestHost.text(entries.getChildAt(0), android.R.id.text1));

		ImageView picture = detail.findViewById(R.id.imageView_product);
		// Polled rather than asserted at once, so a scale type set later, on the main looper,
		// still passes.
		TestHost.waitFor(() -> picture.getScaleType() == ImageView.ScaleType.FIT_XY);
	}

	@Test
	public void aNameOfTwentyOrMoreIsSmaller() throws Exception {
		TextView name = open(3).findViewById(R.id.product_name);
		assertEquals(10f, name.getTextSize(), 0.01f);
	}

	@Test
	public void pullingUpShowsTheNextEntries() throws Exception {
		GoodsDetailListActivity detail = open(0);
		ListView entries = detail.findViewById(R.id.main_lv_list);
		// Product 0 fills a whole first page of four detail entries.
		assertEquals(4, entries.getCount());

		// 400 px upward, from near the bottom edge, is well beyond the 40 dp threshold.
		TestHost.drag(entries, -400);

		// The next page is appended, not swapped in: entry 0 is still the first page's, and entry
		// 4 is the second page's first.
		TestHost.waitFor(() -> entries.getCount() == 8);
		assertEquals("产地：浙江杭州西湖", entries.getItemAtPosition(0));
		assertEquals("保质期：18个月", entries.getItemAtPosition(4));

		// A page that arrives after Reflash_Down has been handled still reaches the list.
		detail.Post_Info(detail, "Login", 2);
		// Page 2 of this product holds one entry, which takes the count from 8 to 9.
		TestHost.waitFor(() -> entries.getCount() == 9);
	}

	@Test
	public void anUnreachableServerPromptsAndTryingAgainLoads() throws Exception {
		// The intent is taken while the server is still reachable, because tap itself needs the
		// list's first page.
		Intent intent = tap(0);
		GoodsDetailListActivity detail = TestHost.unreachableThenRetry(
				() -> Robolectric.buildActivity(GoodsDetailListActivity.class, intent).setup().get());
		ListView entries = detail.findViewById(R.id.main_lv_list);
		TestHost.waitFor(() -> entries.getCount() == 4);
	}

	@Test
	public void addingTwiceCountsTwoAndTheCartListsThem() throws Exception {
		GoodsDetailListActivity detail = open(2);
		// Two clicks on the same product, which the cart keeps as two entries.
		detail.findViewById(R.id.btn_add_to_cart).performClick();
		detail.findViewById(R.id.btn_add_to_cart).performClick();
		// The cart button's label is expected to show the cart's size.
		assertEquals("2", TestHost.text(detail.getWindow().getDecorView(), R.id.btn_shop_cart));

		detail.findViewById(R.id.btn_shop_cart).performClick();
		Intent next = shadowOf(detail).getNextStartedActivity();
		ShopCartActivity cart = Robolectric.buildActivity(ShopCartActivity.class, next).setup().get();
		ListView rows = cart.findViewById(R.id.lv_shop_cart);
		TestHost.waitFor(() -> rows.getChildCount() == 2);
		// Row 1 is the second copy of the product, drawn by GoodsAdapter from its JSON, where 108
		// reads as 108.0.
		assertEquals("黄山毛峰", TestHost.text(rows.getChildAt(1), android.R.id.text1));
		assertEquals("优惠价：￥108.0", TestHost.text(rows.getChildAt(1), android.R.id.text2));
	}

	@Test
	public void buyingNowAddsTheProductAndOpensTheCart() throws Exception {
		GoodsDetailListActivity detail = open(0);
		detail.findViewById(R.id.btn_buy_now).performClick();

		// start() emptied the cart, so buy-now alone put this entry there.
		assertEquals(1, ShoppingCanst.ShopCart_List.size());
		assertTrue(ShoppingCanst.ShopCart_List.get(0).contains("西湖龙井"));
		assertEquals(ShopCartActivity.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theTitleGoesBack() throws Exception {
		GoodsDetailListActivity detail = open(0);
		detail.findViewById(R.id.title_left).performClick();
		// isFinishing turns true once finish() has been called.
		assertTrue(detail.isFinishing());
	}
}
