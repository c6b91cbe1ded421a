/*
 * Shows one product's details, taken from the JSON string in Keys.mMT_ProductList at the position
 * passed in the Intent, loads its picture, and wires buttons to the cart list in ShoppingCanst. It
 * then POSTs the product ID and a page offset to the server on a background thread, splits the
 * reply on "#" into Keys.mMTDetailist, and reports back through a Handler. The Handler's message
 * codes drive list setup, refresh and load-more completion, the progress dialog and a retry
 * dialog. The list view is built when the first page (offset 0) arrives or when the retry dialog
 * is cancelled. DynamicListView calls back into onRefreshOrMore, and myOffset counts the pages
 * requested.
 */
package net.ralrovo.goods;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.vip186.mm_neteye.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.ralrovo.iap_pay.Keys;
import net.ralrovo.shoppingcart.ShopCartActivity;
import net.ralrovo.shoppingcart.ShoppingCanst;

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

public class GoodsDetailListActivity extends Activity implements
DynamicListView.DynamicListViewListener{
	/**
	 * Set in onCreate to the newest instance and cleared in onDestroy.
	 */
	public static GoodsDetailListActivity _instance = null;	
	private Context mContext;
	public ProgressDialog myDialog = null;
	private DynamicListView mListview;
	/**
	 * Created in setupViews; the handler's refresh and load cases call it, so they rely on
	 * setupViews having run.
	 */
	DetailAdapter adapter;
	public String PK_Name;
	private ImageButton BtnGoBack;
	private ImageButton BtnReload;
	private ImageButton BtnClose;
	private TextView title_center;
	private ImageLoader imageLoader;
	private TextView title_left;
	private TextView mTextView_Describe;
	private TextView mTextView_Product;    
    private TextView mTextView_Special_tips;
    private TextView mTextView_OrgPrice;
    private TextView mTextView_DisPrice;
    private TextView mTextView_Spec;
    private TextView mTextView_TestPrice;
    private Button Btn_ShopCart;
    private Button Btn_Collection;
    private Button Btn_Add_to_cart;    
    private Button Btn_Buy_now;
    private TextView mTextView_TestSpec;
    private Animation animation;
    String SellerID = "";
    String ProductID = "";
    String Product = "";
    String Special_Tips = "";
    String Sub_Path = "";
    String Pic_File = "";
    String Depiction = "";
    String Type = "";
    String Level = "";
    String Spec = "";
    String TestSpec = "";
    String Brand = "";
    int Banner = 0;
    
    double TestPrice = 0.00d;
	double OrgPrice = 0.00d;
	double DisPrice = 0.00d;
    
    private String UrlType = "";
    private int ProductPosition = 0;
    private String Img_Sub_Path = "/mt_market/";
    /**
     * Page number sent as Offset. 0 asks for the first page, which replaces the list, and each
     * load-more increments it before its request.
     */
    private int myOffset = 0;
    
    protected static final String TAG = "GoodsDetail";
    private static AlertDialog m_AlertDlg = null;
    
    public void ShowLog(String Tag,String Msg)//调试用 
    {
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires this before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //设置窗口无标题
        setContentView(R.layout.goods_list_detail);
        _instance = this;
        mContext = this;
        
        PK_Name=getPackageName();
        Bundle bundle = getIntent().getExtras();        
        UrlType = bundle.getString("UrlType");
        // Index into Keys.mMT_ProductList; the add and buy buttons read the same entry again.
        ProductPosition = bundle.getInt("position");
        
        animation = AnimationUtils.loadAnimation(mContext, R.anim.loading);		        
        LinearInterpolator lin = new LinearInterpolator();
        // A linear interpolator keeps the loading animation at an even rate; it stays on the image
        // until a load completes.
        animation.setInterpolator(lin);
        imageLoader = ImageLoader.getInstance();

        title_center = (TextView) this.findViewById(R.id.title_center);
        
        title_left = (TextView) this.findViewById(R.id.title_left);
        title_left.setText(R.string.detail);
        title_left.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {  
             finish();
           }  
       }); 
        
      
        
        mTextView_Product = (TextView) this.findViewById(R.id.product_name);
        mTextView_Describe = (TextView) this.findViewById(R.id.tv_Describe);
        mTextView_Special_tips = (TextView) this.findViewById(R.id.tv_special_tips);
        mTextView_DisPrice = (TextView) this.findViewById(R.id.tv_DisPrice);
        mTextView_OrgPrice = (TextView) this.findViewById(R.id.tv_OrgPrice);
        mTextView_Spec = (TextView) this.findViewById(R.id.tv_Spec);
        mTextView_TestPrice = (TextView) this.findViewById(R.id.tv_TestPrice);   
        mTextView_TestSpec = (TextView) this.findViewById(R.id.tv_TestSpec);
        
        
        // Read outside the try, so ProductPosition must be a valid index into the list.
        String productJson = Keys.mMT_ProductList.get(ProductPosition);
		// getString and getDouble throw on a missing key, so parsing stops there: fields read
		// before it keep their values and later ones keep their defaults.
		try {
  			JSONObject jsonObject = new JSONObject(productJson);
  			ProductID = jsonObject.getString("ProductID");
  			Product = jsonObject.getString("Product");
  			Special_Tips = jsonObject.getString("Special_Tips");
  			Depiction = jsonObject.getString("Depiction");
  			Sub_Path = jsonObject.getString("Sub_Path");			
  			Pic_File = jsonObject.getString("Pic");	
  			Type = jsonObject.getString("Type");  				
  			Level = jsonObject.getString("Level");		
  			Spec = jsonObject.getString("Spec");	
  			TestSpec = jsonObject.getString("TestSpec");	
  			Brand = jsonObject.getString("Brand");	
  			TestPrice = jsonObject.getDouble("TestPrice");
  			OrgPrice = jsonObject.getDouble("OrgPrice");
  			DisPrice = jsonObject.getDouble("DisPrice");
	     	}
		catch (Exception e) {
			Log.w("GoodsDetail","解释 Agent Json数据出错");
			e.printStackTrace();
			}
	Log.i("GoodsDetail","Product = "+Product+",UrlType = "+UrlType+",ProductPosition = "+ProductPosition);
	 Log.i("GoodsDetail","规格 = "+Spec+",TestPrice = "+TestPrice+",TestSpec = "+TestSpec);
	 ImageView mImageView_square = (ImageView) this.findViewById(R.id.imageView_product);
     // With Sub_Path "a" and Pic "b.jpg" this gives Master_Server + "/mt_market//a/b.jpg".
     String full_url = Keys.Master_Server + Img_Sub_Path +"/" + Sub_Path +"/"+ Pic_File;
     mImageView_square.setVisibility(View.VISIBLE);
     // The URL is the tag, so the listener below can find the view by the URI it is given.
     mImageView_square.setTag(full_url);
     mImageView_square.setAnimation(animation); 
     
     imageLoader.displayImage(full_url, mImageView_square,Keys.DownLoadImgOptions, 
     		new SimpleImageLoadingListener() {
     	@Override
         public void onLoadingComplete(String imageUri, View view,
                                       Bitmap loadedImage) {
            
                 // findViewWithTag also checks the view itself, so it returns this image view
                 // while its tag still equals the URI.
                 ImageView imageView = (ImageView)view.findViewWithTag(imageUri);
                 if (imageView != null) {                                
                   // Only onLoadingComplete is overridden, so the animation is cleared only after
                   // a successful load.
                   imageView.clearAnimation();
                	 imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                 }             
         }      
     },new ImageLoadingProgressListener() {            
         @Override
         public void onProgressUpdate(String imageUri, View view, int current,
                 int total) {
         	
         }
     }); 
	     mTextView_Product.setText(Product); 
	     int Product_name_len = Product.length();
	     Log.i(TAG,"名称长度："+Product_name_len+","+Product);
	     // Names up to 10 characters keep the layout size. 11 to 19 characters get 12, and 20 or
	     // more get 10; a 15-character name gets 12.
	     if(Product_name_len >10 && Product_name_len < 20)
			{
				mTextView_Product.setTextSize(12);
			}
			else if(Product_name_len >=20)
			{
				mTextView_Product.setTextSize(10);
			}
	     mTextView_Describe.setText(Depiction);
	     mTextView_Special_tips.setText(Special_Tips);
	     // The double is appended as Java prints it, so 12.0 shows as "12.0" and 12.5 as "12.5".
	     mTextView_OrgPrice.setText("原价：￥"+OrgPrice); 
	     // setFlags replaces all paint flags, so anti-aliasing is set again alongside the
	     // strike-through.
	     mTextView_OrgPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
	     mTextView_DisPrice.setText("优惠价：￥"+DisPrice ); 
	     mTextView_DisPrice.setTextColor(Color.RED);
	     
	     mTextView_Spec.setText(Spec );    
	     mTextView_TestPrice.setText("￥"+TestPrice); 
	     mTextView_TestSpec.setText( TestSpec);
	     
	     
        Btn_ShopCart = (Button) findViewById(R.id.btn_shop_cart);
        Btn_Collection = (Button) findViewById(R.id.btn_collection);        
        Btn_Add_to_cart= (Button) findViewById(R.id.btn_add_to_cart);
        Btn_Buy_now= (Button) findViewById(R.id.btn_buy_now);
        
        // The badge shows the cart list size; it is set here and updated by the add and buy
        // buttons.
        Btn_ShopCart.setText( String.valueOf(ShoppingCanst.ShopCart_List.size()));
        
        Btn_ShopCart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG,"点击购物车");
				Intent Intent_Shoppingcart = new  Intent();
				Intent_Shoppingcart.setClass(mContext, ShopCartActivity.class);
				Bundle Bundle_Shoppingcart = new Bundle();
				Intent_Shoppingcart.putExtras(Bundle_Shoppingcart);
				startActivity(Intent_Shoppingcart);	
			}
		});
        Btn_Collection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
        
        Btn_Add_to_cart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//添加到购物车，不跳转到购物车界面
				ShoppingCanst.AddToShopCart(mContext,Keys.mMT_ProductList.get(ProductPosition));
				
				// The badge shows the list size after AddToShopCart, whatever that did with a
				// product already in the cart.
				int buys = ShoppingCanst.ShopCart_List.size();
				Btn_ShopCart.setText( String.valueOf(buys)); 
				
			}
		});
        Btn_Buy_now.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG,"立刻购买，先添加到购物车，再转入购物车界面");	
				// Same add step as the add-to-cart button, followed by opening the cart screen.
				ShoppingCanst.AddToShopCart(mContext,Keys.mMT_ProductList.get(ProductPosition));
				
				int buys = ShoppingCanst.ShopCart_List.size();
				Btn_ShopCart.setText( String.valueOf(buys)); 
				
//于此同时跳转到购物车界面				
				Intent Intent_Shoppingcart = new  Intent();
				Intent_Shoppingcart.setClass(mContext, ShopCartActivity.class);
				
				startActivity(Intent_Shoppingcart);	
			}
		});     
//连接服务器读取数据
Post_Info(GoodsDetailListActivity.this,"Login",0);
	}

	@Override
	protected void onDestroy() {
		// The check keeps an older instance being destroyed from clearing a newer one.
		if (_instance == this) {
			_instance = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Each call makes a new adapter for the list and registers this activity for both refresh and
	 * load-more callbacks. It runs on every Init_Down and when the retry dialog is cancelled.
	 */
	private void setupViews(){
		mListview = (DynamicListView)findViewById(R.id.main_lv_list);
		 adapter = new DetailAdapter(this,mListview);
		mListview.setAdapter(adapter);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
			
		});
		
		mListview.setDoMoreWhenBottom(false);
		mListview.setOnRefreshListener(this);
		mListview.setOnMoreListener(this);
		
	}
	
	/**
	 * Handler codes: Reflash_Begin ends a refresh, Reflash_Down ends a load-more, Init_Down and
	 * LoadData_Down mark a first or later page. 0 shows the progress dialog and -1 reports a
	 * failed request.
	 */
	private static final int Reflash_Begin = 10;
	private static final int Reflash_Down = 11;
	private static final int Init_Down=1;
	private static final int LoadData_Down = 12;
//更多 跟刷新一样 用参数区分
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case Init_Down: //表示加载完毕
				setupViews();
				if (myDialog != null) {
					myDialog.dismiss();
				}
				break;
				
			case Reflash_Begin:
				// A refresh fetches nothing; it redraws the current Keys.mMTDetailist and closes
				// the refresh header.
				adapter.notifyDataSetChanged();
				mListview.doneRefresh();
				break;
			case Reflash_Down:
				adapter.notifyDataSetChanged();
				mListview.doneMore();
				break;
			case LoadData_Down:
				adapter.notifyDataSetChanged();
				if (myDialog != null) {
					myDialog.dismiss();
				}
				break;
			case -1://表示连接服务器超时
				Log.e(TAG,"读取数据超时");
				if (myDialog != null) {
					myDialog.dismiss();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(GoodsDetailListActivity.this);  
	            builder.setIcon(R.drawable.icon32);  
	            builder.setTitle("提示");
	            builder.setMessage("读取数据超时");  
	            builder.setPositiveButton("再试一次", new DialogInterface.OnClickListener() {                   
	            public void onClick(DialogInterface dialog, int whichButton) {  
	            	// Shows the progress dialog and asks again for the page that failed.
	            	handler.sendEmptyMessage(0);
	            	// After a failed load-more, myOffset was already incremented, so this asks for
	            	// that same page again.
	            	Post_Info(GoodsDetailListActivity.this,"Login",myOffset);
	               }  
	           });      
	           builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {                   
	            public void onClick(DialogInterface dialog, int whichButton) {  
	            	// Builds the list from whatever Keys.mMTDetailist already holds.
	            	setupViews();
	                }                                                               
	           });     
	           builder.show();
				break;
			case 0:
	            // Indeterminate dialog, kept in myDialog so the Init_Down, LoadData_Down and -1
	            // cases can dismiss it.
	            myDialog = ProgressDialog.show(GoodsDetailListActivity.this, null,"连接服务器，请稍后……", true);
				break;
			}
			super.handleMessage(msg);
		}
		
	};


	@Override
	public boolean onRefreshOrMore(DynamicListView dynamicListView,
			boolean isRefresh) {
		if(isRefresh){
				// Runs on a new thread but only posts Reflash_Begin back to the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						msg.what = Reflash_Begin;
						handler.sendMessage(msg);
					}
				}).start();
			
		}else{
			//后台读取数据 数据偏移
				new Thread(new Runnable() {
					@Override
					public void run() {
// ++myOffset asks for the page after the last one loaded. Post_Info starts its own thread and
// returns at once, so Reflash_Down is posted before the response arrives.
Post_Info(GoodsDetailListActivity.this,"Login",++myOffset);						
						handler.sendEmptyMessage(Reflash_Down);
					}
				}).start();
				
			}
		return false;
	}
	/**
	 * Runs the POST on a new thread and posts Init_Down to the handler for Offset 0, otherwise
	 * LoadData_Down; a failed request posts -1.
	 */
	public void  Post_Info(final Context mContext,final String Option,final int Offset){      //数据处理
	  //post 方式提交数据
		new Thread() { 
			public void run() { 
			String url = Keys.Master_Server+"/data_store/get_mt_product_detailed.php";
			Log.i(TAG,"Post_Info: "+url);	
			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
			params.add(new BasicNameValuePair("Option",Option));
			params.add(new BasicNameValuePair("Channel",Keys.Channel));
			// Offset 0 requests the first page; the reply handling below branches on the same
			// value.
			params.add(new BasicNameValuePair("Offset",String.valueOf( Offset)));
			params.add(new BasicNameValuePair("PK_Name",PK_Name));
			params.add(new BasicNameValuePair("ProductID",ProductID));
			try { 
				UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(params, HTTP.UTF_8); 
				HttpPost httpPost = new HttpPost(url); 
				httpPost.setEntity(uefe); 
				HttpClient httpClient = new DefaultHttpClient(); 
				  //设置连接超时和 Socket 超时
				httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,3000);
				httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,3000);	                
				HttpResponse response = httpClient.execute(httpPost); 

				int StatusCode = response.getStatusLine().getStatusCode();
				// Any status other than 200, like a failed connection, posts -1.
				if (StatusCode == 200) { 
					 HttpEntity het = response.getEntity();
				    InputStream is = het.getContent();
				    // InputStreamReader uses the platform default charset to decode the body.
				    BufferedReader br = new BufferedReader(new InputStreamReader(is));
				    String return_str = "";
				    String str = null;
				    while ((str = br.readLine()) != null){
				        // readLine drops line breaks, so lines are joined with nothing between
				        // them: "a\nb#c" becomes "ab#c", then the pieces "ab" and "c".
				        return_str += str;
				    }
				    is.close();
				    br.close();
					// "#" has no special meaning in a regex, so it splits literally, and split
					// drops trailing empty pieces: "x#y#" gives "x" and "y".
					String[] MyList=return_str.split("#"); // 分割关键字“#”
					final List<String> Page = new ArrayList<String>();
					for(int i=0;i<MyList.length;i++)
					{
						// Empty pieces from "##" or an empty body are skipped, so an empty body
						// adds nothing.
						if(!MyList[i].equals(""))
						{
							Page.add(MyList[i]);
						}						
					}
					// The adapter shows Keys.mMTDetailist, so it changes on the UI thread, before
					// the message below is handled. The first page replaces the whole list; later
					// pages are appended to it.
					handler.post(new Runnable() {
						public void run() {
							if (Offset == 0) {
								Keys.mMTDetailist.clear();
							}
							Keys.mMTDetailist.addAll(Page);
						}
					});
					
					if(Offset == 0)
					{
						Message m = new Message();
						m.what =Init_Down;
						handler.sendMessage(m);
					}
					else
					{
						handler.sendEmptyMessage(LoadData_Down);
					}				
				}
				else
				{
					handler.sendEmptyMessage(-1);
				}
			} 
			catch (IOException e) 
			{
				// String.valueOf turns a null message into "null" instead of throwing.
				Log.e("IOException 出错",String.valueOf(e.getMessage()));
				// Any IOException, not just a timeout, shows the retry dialog.
				handler.sendEmptyMessage(-1);
				if(Option.equals("Login"))
				{//用户登录验证
				}
				else if(Option.equals("Reload"))
				{//刷新列表

				}
				else 
				{//读取更多列表

				}
				e.printStackTrace();
				} 
			} 
		}.start();
	}
}
