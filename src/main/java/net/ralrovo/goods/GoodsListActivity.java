/*
 * Loads a paged product list from a server by HTTP POST and shows it in a pull-to-refresh list.
 * onCreate asks for page 0, and Post_Info does the request on its own thread. Post_Info puts the
 * '#'-separated reply into the shared Keys.mMT_ProductList through the handler, then posts
 * Init_Down for page 0, which builds the list views, or LoadData_Down for later pages. A failed
 * request posts -1, which opens a dialog offering to try again or cancel. Every message is handled
 * on the UI thread, so the views and dialogs change only in handleMessage.
 */
package net.ralrovo.goods;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.vip186.mm_neteye.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.ralrovo.iap_pay.Keys;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class GoodsListActivity extends Activity implements DynamicListView.DynamicListViewListener {

	protected static final String TAG = "GoodsListActivity";

	private DynamicListView mListview;
	GoodsAdapter adapter;

	private Context mContext;
	/**
	 * Codes for handler messages; 0 (show the progress dialog) and -1 (request failed) are used as
	 * literals.
	 */
	private static final int Reflash_Down= 11;
	private static final int Reflash_Begin = 10;
	private static final int LoadData_Down = 12;

	ArrayList<String> data;
	
	/**
	 * Number of the last page asked for: bottom pull-ups raise it, and the retry button resends it
	 * unchanged.
	 */
	private int myOffset = 0;
	public static GoodsListActivity _instance = null;
	private static final int Init_Down = 1;

	private static AlertDialog m_AlertDlg;
	/**
	 * Set only by message 0, and onCreate never sends it, so it can still be null when the first
	 * Init_Down arrives; hence the null checks before dismiss.
	 */
	public ProgressDialog myDialog = null;
	public String PK_Name;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.goods_list);

		// Static reference to the latest instance; it is replaced on each onCreate and cleared
		// when that instance is destroyed.
		_instance = this;

		mContext = this;
		
		// Sent as the PK_Name form field in every request.
		PK_Name = getPackageName();

		data = new ArrayList<String>();
		for (int i = 1; i < 10; i++) {
			data.add("原始数据" + i);
		}

        // The list views don't exist until this reply posts Init_Down, or until the user cancels
        // the timeout dialog.
        Post_Info(this, "Login", 0);

	}

	@Override
	protected void onDestroy() {
		if (_instance == this) {
			_instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Can run more than once (after a retry or on cancel), and each run builds a new adapter for
	 * the same list view.
	 */
	private void setupViews() {
		mListview = (DynamicListView) findViewById(R.id.main_lv_list);

		// 添加并且显示
		adapter = new GoodsAdapter(this, mListview);
		mListview.setAdapter(adapter);

		// 添加点击
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked position indexes Keys.mMT_ProductList directly and is passed on to
				// the detail screen with UrlType "tea".
				Log.i(TAG, Keys.mMT_ProductList.get(position));
				Toast.makeText(mContext, "选中记录：" + position, Toast.LENGTH_SHORT)
						.show();
				Intent intent = new Intent(mContext, GoodsDetailListActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("UrlType", "tea");
				startActivity(intent);
			}
		});

		// 设置底部不自动加载更多
		mListview.setDoMoreWhenBottom(false);

		// Both pull gestures reach onRefreshOrMore, and only after setupViews has created the
		// adapter that it uses.
		mListview.setOnRefreshListener(this);
		mListview.setOnMoreListener(this);
	}




	// 下拉刷新及加载更多数据响应
	@Override
	public boolean onRefreshOrMore(DynamicListView listview, boolean isRefresh) {

		// A pull-down sends no request; it only redraws the current list and closes the header
		// through Reflash_Begin.
		if (isRefresh) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "顶端向下拉，刷新数据");
					Message message = new Message();
					message.what = Reflash_Begin;
					handler.sendMessage(message);
				}
			}).start();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "底部向上拉，加载更多");
					// Pre-increment asks for the page after the last one loaded. Post_Info returns
					// as soon as its thread starts, so Reflash_Down is queued before the reply
					// arrives.
					Post_Info(mContext, "Login",++myOffset);
					handler.sendEmptyMessage(Reflash_Down);
				}
			}).start();
		}
		return false;
	}
		
	/**
	 * Built during construction on the main thread without a Looper argument, so it is bound to
	 * the main looper; background threads use it to reach the views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Init_Down:
				Log.e(TAG, "收到消息：Init_Down初始化数据完成");
				setupViews();
				if (myDialog != null)
					myDialog.dismiss();
				break;
			case 0:
				myDialog = ProgressDialog.show(GoodsListActivity.this, null,
						"连接服务器，请稍后……", true);
				break;
			// Posted by Post_Info on a non-200 status or an IOException, and by
			// Load_Balance_Finish when parsing fails.
			case -1:	
				ShowLog("读取数据超时", "读取数据超时");
				if (myDialog != null)
					myDialog.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(
						GoodsListActivity.this);
				builder.setIcon(R.drawable.icon32);
				builder.setTitle("提示");
				builder.setMessage("读取数据超时");

				// 设置一个PositiveButton
				builder.setPositiveButton("再试一次",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Shows the progress dialog again, so the next Init_Down,
								// LoadData_Down or -1 dismisses it.
								handler.sendEmptyMessage(0);
								// Asks again for the page that failed.
								Post_Info(mContext, "Login", myOffset);
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
                                // Builds the list from whatever Keys.mMT_ProductList already
                                // holds, which may be empty.
                                setupViews();
							}
						});
				builder.show();
				break;			
			case Reflash_Begin:
				adapter.notifyDataSetChanged();
				mListview.doneRefresh();
				Log.e(TAG, "Reflash_Begin");
				
				Toast.makeText(mContext, "下拉刷新数据", Toast.LENGTH_LONG).show();
				break;

			// Usually handled before the requested page has arrived; the later LoadData_Down
			// redraws the list again.
			case Reflash_Down:
				Toast.makeText(mContext, "上拉加载更多", Toast.LENGTH_LONG).show();

				adapter.notifyDataSetChanged();
				mListview.doneMore();

				Log.e(TAG, "Reflash_Down");
				break;

			case LoadData_Down:
				adapter.notifyDataSetChanged();
				if (myDialog != null)
					myDialog.dismiss();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * For {"DeviceID":"x","eMoney":5}, Keys.eMoney becomes 5 and Init_Down is posted. DeviceID is
	 * read only so that a missing key throws. If a key is missing, -1 is posted and Init_Down
	 * follows anyway.
	 */
	public void Load_Balance_Finish(String JsonResult){
		try {
			
			JSONObject jsonObject = new JSONObject(JsonResult);
			jsonObject.getString("DeviceID");
			Keys.eMoney=jsonObject.getInt("eMoney");

		} catch (Exception e){
			Log.e(TAG, "Load_Balance_Finish Error" + e.toString());
			handler.sendEmptyMessage(-1);
			e.printStackTrace();
		}
		handler.sendEmptyMessage(Init_Down);			
	}

	public void ShowLog(String Tag, String msg) {
	}

	/**
	 * Returns at once; the request, parsing and all messages happen on the new thread.
	 */
	public void Post_Info(final Context mContext, final String Option,final int Offset) {
	
		new Thread() {
			public void run() {
				String url = Keys.Master_Server + "/data_store/get_tea_product.php";

				Log.i(TAG, "Post_Info:" + url);

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("Option", Option));
				params.add(new BasicNameValuePair("Channel", Keys.Channel));
				params.add(new BasicNameValuePair("Offset", String.valueOf(Offset)));
				params.add(new BasicNameValuePair("PK_Name", PK_Name));

				for (int index = 0; index < params.size(); index++) {
					Log.i("Post_Info： ", String.valueOf(params.get(index)));
				}

				try {

					UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(
							params, HTTP.UTF_8);

					HttpPost httpRequest = new HttpPost(url);

					// 添加实体对象
					httpRequest.setEntity(p_entity);

					// A new client is made for each call. It allows 3000 ms to connect and 3000 ms
					// between reads, and a timeout surfaces as an IOException, which posts -1.
					HttpClient httpclient = new DefaultHttpClient();
					httpclient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);

					httpclient.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT, 3000);

					HttpResponse response = httpclient.execute(httpRequest);

					// Only a 200 reply posts its data; other status codes, like a failed
					// connection, post -1.
					if (response.getStatusLine().getStatusCode() == 200) {

						String RetStr = "";

						HttpEntity het = response.getEntity();
						InputStream is = het.getContent();
						BufferedReader br = new BufferedReader(
								new InputStreamReader(is));

						String s;
						// readLine strips line breaks, so lines are joined with no separator;
						// "a#b" and "#c" become "a#b#c".
						while ((s = br.readLine()) != null) {
							RetStr += s;
						}

						is.close();
						br.close();

						// The reply is a '#'-separated list; empty pieces are dropped, so "a##b#"
						// adds only "a" and "b". Entries are appended to the shared
						// Keys.mMT_ProductList; the first page replaces it.
						String[] MyList = RetStr.split("#");
						final List<String> Page = new ArrayList<String>();

						for (int i = 0; i < MyList.length; i++) {
							if (!MyList[i].equals("")) {
								Page.add(MyList[i]);
							}
						}
						// The adapter shows Keys.mMT_ProductList, so it changes on the UI thread,
						// before the message below is handled.
						handler.post(new Runnable() {
							public void run() {
								if (Offset == 0) {
									Keys.mMT_ProductList.clear();
								}
								Keys.mMT_ProductList.addAll(Page);
							}
						});

						// Runs before the posted Runnable, so the size logged may still be the
						// count before this page.
						Log.i(TAG, "服务器返回数据，Offset：" +Offset+",缓存列表数："
								+ Keys.mMT_ProductList.size());

						// Sent after the Runnable above, so the list is already updated when these
						// messages are handled.
						if (Offset==0) {
							Message m = new Message();
							m.what = Init_Down;
							handler.sendMessage(m);

						} 
						else
						{
							handler.sendEmptyMessage(LoadData_Down);
						}	

					} else {
						handler.sendEmptyMessage(-1);
					}

				} catch (IOException e) {
					Log.e("IOException 出错", String.valueOf(e.getMessage()));
					handler.sendEmptyMessage(-1);
					e.printStackTrace();
				}

			}

		}.start();
	}	
	
	
}
