/*
 * Drives the product list screen under Robolectric against a local ProductServer. Every test
 * begins with the first page of four rows on screen, so the catalogue's order matters. The tests
 * cover the row text, the tap that opens a product, pulling down and up, the retry prompt,
 * DynamicListView's busy flag on its own and the balance reply.
 */
package net.ralrovo.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.vip186.mm_neteye.R;

import net.ralrovo.iap_pay.Keys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoodsListActivityTest {

	private GoodsListActivity activity;
	private DynamicListView list;

	@Before
	public void openTheList() throws Exception {
		TestHost.start();
		activity = Robolectric.buildActivity(GoodsListActivity.class).setup().get();
		list = activity.findViewById(R.id.main_lv_list);
		// getChildCount counts rows that have been laid out, so this also waits for layout.
		TestHost.waitFor(() -> list.getChildCount() == 4);
	}

	@Test
	public void showsTheFirstPageOfTheServer() {
		assertEquals("西湖龙井", TestHost.text(list.getChildAt(0), android.R.id.text1));
		assertEquals("优惠价：￥258.5", TestHost.text(list.getChildAt(0), android.R.id.text2));
		assertEquals("2024年新茶明前特级西湖龙井绿茶半斤装礼盒", TestHost.text(list.getChildAt(3), android.R.id.text1));
	}

	@Test
	public void tappingARowOpensThatProduct() {
		list.performItemClick(list.getChildAt(2), 2, 2);

		assertEquals("选中记录：2", ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(GoodsDetailListActivity.class.getName(), next.getComponent().getClassName());
		// The default of -1 tells a missing extra apart from row 0.
		assertEquals(2, next.getIntExtra("position", -1));
	}

	@Test
	public void pullingDownRefreshes() throws Exception {
		// 200 px down from near the top edge, beyond the 40 dp threshold at Robolectric's density.
		TestHost.drag(list, 200);

		TestHost.waitFor(() -> "下拉刷新数据".equals(ShadowToast.getTextOfLatestToast()));
		// A refresh fetches the first page again and replaces the list, so the count stays at four
		// instead of growing to eight.
		assertEquals(4, list.getCount());
	}

	@Test
	public void pullingUpAppendsTheNextPage() throws Exception {
		TestHost.drag(list, -200);

		// The second page appends four more rows, so four plus four.
		TestHost.waitFor(() -> list.getCount() == 8);
		assertEquals("上拉加载更多", ShadowToast.getTextOfLatestToast());
		assertTrue(Keys.mMT_ProductList.get(4).contains("六安瓜片"));

		// A page that arrives after Reflash_Down has been handled still reaches the list.
		activity.Post_Info(activity, "Login", 2);
		// Page 2 holds two products, so 8 becomes 10.
		TestHost.waitFor(() -> list.getCount() == 10);
	}

	@Test
	public void anUnreachableServerPromptsAndTryingAgainLoads() throws Exception {
		GoodsListActivity again = TestHost.unreachableThenRetry(
				() -> Robolectric.buildActivity(GoodsListActivity.class).setup().get());
		DynamicListView rows = again.findViewById(R.id.main_lv_list);
		TestHost.waitFor(() -> rows.getCount() > 0);
		// The first screen already holds the first page; this one shows it once.
		assertEquals(4, rows.getCount());
	}

	@Test
	public void aSecondRefreshWaitsForTheFirst() {
		// A bare view with no adapter has no rows, so it counts as at its top and any long enough
		// drag reaches the listener.
		DynamicListView view = new DynamicListView(activity);
		int[] calls = {0};
		// The first refresh stays under way; from the second on the listener is done at once.
		view.setOnRefreshListener((dynamicListView, isRefresh) -> ++calls[0] > 1);

		TestHost.drag(view, 200);
		TestHost.drag(view, 200);
		// The second drag is dropped because the first refresh is still marked busy.
		assertEquals(1, calls[0]);

		// After this clears the flag, the third call returns true and clears it again, which lets
		// the fourth through as well: three calls in all.
		view.doneRefresh();
		TestHost.drag(view, 200);
		TestHost.drag(view, 200);
		assertEquals(3, calls[0]);
	}

	@Test
	public void balanceReply() {
		activity.Load_Balance_Finish("{\"DeviceID\":\"d-1\",\"eMoney\":35}");
		assertEquals(35, Keys.eMoney);

		// A reply without DeviceID is expected to bring up the retry prompt and leave the balance
		// at 35.
		activity.Load_Balance_Finish("{\"eMoney\":50}");
		// Runs the work posted to the main looper, so the dialog is shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("读取数据超时", shadowOf(dialog).getMessage());
		assertEquals("再试一次", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		assertEquals(35, Keys.eMoney);
	}
}
