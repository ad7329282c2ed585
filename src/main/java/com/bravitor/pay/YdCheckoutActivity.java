package com.bravitor.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravitor.common.listener.HttpResponseHandler;
import com.bravitor.common.net.ErrorCode;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.pay.common.AmountUtils;
import com.bravitor.pay.common.PayResult;
import com.bravitor.pay.net.YdPayHttpUsage;
import com.bravitor.pay.ui.InfoDialog;
import com.bravitor.pay.ui.TipsDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YdCheckoutActivity extends Activity {
	/**
	 * Only intents with this action reach payResultBroadcastReciver, which onCreate registers and
	 * onDestroy unregisters.
	 */
	private static final String ACTION = "com.bravitor.pay.YdCheckoutActivity.action";
	/**
	 * Request codes for startActivityForResult; codeToPayWayName names only 2, 4, 8 and 16, so 32
	 * and 64 map to an empty pay way.
	 */
	private static final int REQ_PAY_ZFB = 2;
	private static final int REQ_PAY_WX = 4;
	private static final int REQ_PAY_QQ = 8;
	private static final int REQ_PAY_CUP = 16;
	private static final int REQ_PAY_WX_NATIVE_ACTIVITY = 32;
	private static final int REQ_PAY_WX_GL = 64;
	/**
	 * msg.what for the result maps that sendCallbackMessage posts to mHandler.
	 */
	private static final int SDK_PAY_FLAG = 1;

	private TextView titleTv, priceTv,orderNameTv,noticeTv;
	private Button payButton;
	private ListView paylist;
	private MyAdapter adapter;
	private String channel;
	/**
	 * Code of the selected channel row, set by the adapter's default choice or by a row click and
	 * sent with submitOrder.
	 */
	private String pcode;
	private String orderId,orderName,userId,productNo,userpara,callbackUrl;
	private static ProgressDialog dialog;
	private static Handler dialogHandler;
	private static Handler queryHandler;
	private static Context ctx;
	/**
	 * Starts as the intent's price and is replaced by the server's amount; units are hundredths,
	 * so 1999 shows as 19.99.
	 */
	private int price = 0;
	/**
	 * statusCode of the last channel-list response, passed to onFailure when that response is
	 * rejected.
	 */
	private int code;
	private BroadcastReceiver payResultBroadcastReciver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// WX_OK, WX_FAIL and WX_CANCEL map to 9000, 7000 and 6001; any other PAY_RESULT value
			// sends nothing.
			if (intent.getAction().equals(ACTION)) {
				String result = intent.getStringExtra("PAY_RESULT");
				if (result.equals("WX_OK")) {
					sendCallbackMessage("9000",codeToPayWayName(REQ_PAY_WX));
				}else if(result.equals("WX_FAIL")){
					sendCallbackMessage("7000",codeToPayWayName(REQ_PAY_WX));
				}else if(result.equals("WX_CANCEL")){
					sendCallbackMessage("6001",codeToPayWayName(REQ_PAY_WX));
				}
			}
		}
	};
	
	//获取所有渠道监听器
	HttpResponseHandler getAllChannelListener = new HttpResponseHandler(
			Looper.getMainLooper()) {

		// A non-200 status shows statusInfo in noticeDialog, which finishes the activity once
		// closed. An amount of zero or less, or any parse exception, goes to onFailure. The
		// finally block asks dialogHandler to dismiss the progress dialog on every path, including
		// the early returns.
		@Override
		public void onSuccess(String response) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				code = jsonObject.getInt("statusCode");
				if (code != 200) {
					String statusInfo = jsonObject.getString("statusInfo");
					if(!TextUtils.isEmpty(statusInfo)) {
						noticeDialog(statusInfo);
					}
					return;
				} else {
					// From here on the server amount replaces the intent price for both display
					// and submitOrder.
					price = jsonObject.optInt("amount");
					if(price<=0) {
						onFailure(code);
						return;
					}
					// Raw JSON array text; buildData parses it when initView builds the list.
					channel = jsonObject.getString("content");
					initView();
				}
				 
			} catch (Exception e) {
				onFailure(code);
				return;
			} finally {
				if (dialogHandler != null) {
					dialogHandler.sendEmptyMessage(0);
				}
			}
		}

		@Override
		public void onFailure(int errorCode) {
			ResUtils.setPkgName("com.bravitor.pay.basic");
			Toast.makeText(ctx, ResUtils.getString("skypay_launch_checkout_failure_notice"), Toast.LENGTH_SHORT).show();
			if (dialogHandler != null) {
				dialogHandler.sendEmptyMessage(0);
			}
			
			// Any failure before the list appears closes checkout, because there is nothing to
			// choose from.
			YdCheckoutActivity.this.finish();
		}

		@Override
		public void onStart() {
			// what = 1 with a "dialogMsg" bundle makes dialogHandler set the text and show the
			// progress dialog; onCreate creates dialogHandler before this request starts.
			if (dialogHandler != null) {
				ResUtils.setPkgName("com.bravitor.pay.basic");
				Message msg = dialogHandler.obtainMessage();
				msg.what = 1;
				Bundle bundle = new Bundle();
				String dialogMsg = YdCheckoutActivity.this.getString(ResUtils.getString("skypay_checkout_launching_notice"));
				bundle.putString("dialogMsg", dialogMsg);
				msg.setData(bundle);
				dialogHandler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * Handles one order-result query. With a success code and a non-empty orders array, only the
	 * first order goes to dealWithPayResult; other outcomes are just logged, so no further query
	 * is scheduled from here.
	 */
	final HttpResponseHandler glWXHandler = new HttpResponseHandler(Looper.getMainLooper()){
		@Override
		public void onSuccess(String response) {
			Log.e("YD", "glWXHandler response : " + response);
			try{
				JSONObject result = new JSONObject(response);
				if(result.getInt("statusCode") == ErrorCode.SUCCESS_CODE){
						JSONArray orders = result.getJSONArray("orders");
						if(orders.length()>0) {
							JSONObject order = orders.getJSONObject(0);
							dealWithPayResult(order);
						}
				}else{
					Log.e("YD", "GL WX Query Pay Result Failure!");
				}
			}catch (Exception e){
				Log.e("YD", "GL WX Query Pay Result Failure! e:" + e);
			}
		}

		@Override
		public void onFailure(int errorCode) {
			Log.e("YD", "glWXHandler onFailure errorCode:" + errorCode);
		}
		
		@Override
		public void onStart() {
			
		}
	};
	
	/**
	 * Routes the submit response. APP with Z hands reqParam to doAliPayV2. WAP with Z or B opens
	 * YdWebPayActivity under REQ_PAY_ZFB. WXWAP opens either a weixin link or the web page.
	 */
	final HttpResponseHandler submitOrderHandler = new HttpResponseHandler(Looper.getMainLooper()) {
		@Override
		public void onSuccess(String response) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				
				int code = jsonObject.getInt("statusCode");
				// The screen stays open after a rejected order, so the user can pick another
				// channel and press pay again.
				if (code != 200) {
					String info = jsonObject.getString("statusInfo");
					if(!TextUtils.isEmpty(info)) {
						Toast.makeText(YdCheckoutActivity.this, "错误码:" + code + "  " + info, Toast.LENGTH_SHORT).show();
					}
					return;
				} else {
					// This local variable hides the channel-list field; pay_channel only decides
					// whether the GLWX request code is used.
					String channel = jsonObject.getString("pay_channel");
					String payWay = jsonObject.getString("payWay");
					String wapOrApp = jsonObject.getString("wapOrApp");
					if(wapOrApp.equalsIgnoreCase("APP")) {
						if(payWay.equalsIgnoreCase("Z")) {
							String para = jsonObject.getString("reqParam");
							doAliPayV2(para);
						}else if(payWay.equalsIgnoreCase("W")) {
						}
						
					}else if(wapOrApp.equalsIgnoreCase("WAP")) {
						if(payWay.equalsIgnoreCase("Z")||payWay.equalsIgnoreCase("B")) {
							String url = jsonObject.getString("url");
							Intent intent = new Intent(YdCheckoutActivity.this,YdWebPayActivity.class);
							intent.putExtra("url", url);
							intent.putExtra("payWay", payWay);
							intent.putExtra("action", "pay");
							startActivityForResult(intent,REQ_PAY_ZFB);
						}
					}else if(wapOrApp.equalsIgnoreCase("QR")) {
						if(payWay.equalsIgnoreCase("Z")||payWay.equalsIgnoreCase("W")) {
						}else if(payWay.equalsIgnoreCase("Q")) {
						}
					}else if(wapOrApp.equalsIgnoreCase("WXAPP")) {
					}else if(wapOrApp.equalsIgnoreCase("WXWAP")) {
						String url = jsonObject.getString("url");
						if(url.startsWith("weixin://wap/pay")) {
							try{
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(url));
								startActivityForResult(intent, REQ_PAY_WX);
							}catch (Exception e) {
								// 无法打开微信支付链接时提示
								int resid = ResUtils.getString("com.bravitor.pay.basic", "skypay_goto_pay_failure_notice");
								Toast.makeText(YdCheckoutActivity.this, resid, Toast.LENGTH_SHORT).show();
							}
						}else{
							Intent intent = new Intent(YdCheckoutActivity.this,YdWebPayActivity.class);
							intent.putExtra("url", url);
							intent.putExtra("payWay", payWay);
							intent.putExtra("action", "pay");
							// GLWX uses REQ_PAY_WX_GL, so onActivityResult finishes without a
							// callback and the delayed query reports the outcome.
							if(channel.equals("GLWX")){
								startActivityForResult(intent, REQ_PAY_WX_GL);
							}else{
								startActivityForResult(intent, REQ_PAY_WX);
							}
						}
					}
					
				}
				 
			} catch (Exception e) {
				
				// Reached whenever a required key such as pay_channel, payWay or url is missing,
				// because getString throws JSONException.
				int resid = ResUtils.getString("com.bravitor.pay.basic", "skypay_goto_pay_failure_notice");
				Toast.makeText(YdCheckoutActivity.this, resid, Toast.LENGTH_SHORT).show();
				return;
			
			}
		}
		
		@Override
		public void onStart() {
		}
		
		@Override
		public void onFailure(int errorCode) {
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Turns the posted map into a PayResult; only resultStatus 9000 finishes the activity,
			// and other statuses leave the screen as is.
			case SDK_PAY_FLAG: {
				// 返回结果
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultInfo = payResult.getResult();

				String resultStatus = payResult.getResultStatus();
				
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					YdCheckoutActivity.this.finish();

				}
				break;
			}
			default:
				break;
			}
		};
	};

	/**
	 * what = 0 dismisses and what = 1 shows the shared progress dialog. Both steps first check
	 * that ctx is not finishing, because showing or dismissing a dialog on a finishing activity
	 * can throw. Any exception is logged.
	 */
	private static void initDialogHandler() {
		dialogHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == 0) {
						if (ctx != null
								&& ((Activity) ctx).isFinishing() != true
								&& dialog != null 
								&& dialog.isShowing()) {
							dialog.dismiss();
						}
						return;
					}
					if (msg.what == 1) {
						if (dialog == null) {
							return;
						}
						Bundle bundle = msg.getData();
						if (bundle != null) {
							String dialogMsg = bundle.getString("dialogMsg");
							if (ctx != null
									&& ((Activity) ctx).isFinishing() != true
									&& dialog != null) {
								dialog.setMessage(dialogMsg);
								dialog.show();
							}
						}
						return;
					}
				} catch (Exception e) {
					Log.e("YD", "dialogHandler showDialog or dismissDialog is failure!");
				}
			}
		};
	}
	
	
	/**
	 * msg.obj carries the order number; each message sends exactly one orderResultQuery, and its
	 * answer arrives in glWXHandler.
	 */
	private void initResultQueryHandler() {
		queryHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String orderNo = (String) msg.obj;
				try {
					Log.e("YD", "Start Query :" + orderNo);
					YdPayHttpUsage.orderResultQuery(YdPay.APPID,YdPay.DEVELOPER_KEY,orderNo,glWXHandler);
					
				} catch (Exception e) {
					Log.e("YD", "orderResultQuery error:" + e);
				}
			}
		};
	}
	
	
	/**
	 * Status 0 (pending) sends 6001 and may schedule another query, status 1 sends 9000 and
	 * removes the stored counter, and status 2 sends 7000. Any other status sends nothing.
	 */
	public void dealWithPayResult(JSONObject order) {
		int status = order.optInt("status");
		String orderNo = order.optString("outTradeNo");
		int needCallBall = order.optInt("needCallBall");
		int price = order.optInt("amount");
		if (status == 0) {
			sendCallbackMessage("6001", codeToPayWayName(REQ_PAY_WX));
			// The retry counter lives in the "pay_order" JSON under the order number.
			// onActivityResult stores 1 and queries after 10 s; a pending result at 1 stores 2 and
			// queries after 30 s, and at 2 stores 3 and queries after 120 s. At 3 the chain stops,
			// giving at most three queries per started chain.
			String jsonStr = SharedPreferencesUtil.getStringValue("pay_order", "{}");
			try {
				JSONObject jsonobj = new JSONObject(jsonStr);
				// getInt throws if this order has no stored counter, so the catch ends the chain
				// without a retry.
				int times = jsonobj.getInt(orderNo);
				Message msg = new Message();
				msg.obj = orderNo;
				if (times == 1) {
					SharedPreferencesUtil.setJsonIntValue("pay_order", orderNo,
							times + 1);
					queryHandler.sendMessageDelayed(msg, 30 * 1000);
				}else if(times == 2) {
					SharedPreferencesUtil.setJsonIntValue("pay_order", orderNo,
							times + 1);
					queryHandler.sendMessageDelayed(msg, 120 * 1000);
				}
			} catch (Exception e) {
				Log.e("YD", "dealWithPayResult error :" + e);
			}
		} else if (status == 1) {
			sendCallbackMessage("9000", codeToPayWayName(REQ_PAY_WX));
			if (needCallBall == 1) {
				// Converts hundredths to whole units for the log line, e.g. 1999 becomes 19.99.
				float yuanPrice = (float) (price * 0.01);
				Log.e("YD", "Tracking.setPayment price = " + yuanPrice);
			}
			// 删除本地化订单信息
			deleteOrder(orderNo);
		} else if (status == 2) {
			sendCallbackMessage("7000", codeToPayWayName(REQ_PAY_WX));
		}
	}

	public void deleteOrder(String orderNo) {
		SharedPreferencesUtil.removeJsonKey("pay_order", orderNo);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The order matters: setFullScreen runs before any content is set, and ctx must be set
		// before the dialog and handlers that read it. dialogHandler must exist before
		// getAllPayWay, whose onStart and onSuccess post to it, and queryHandler is needed later
		// by onActivityResult.
		super.onCreate(savedInstanceState);
		setFullScreen();
		ResUtils.setPkgName("com.bravitor.pay.basic");
		ctx = this;
		if(!YdPay.checkSdkInit()) {
			Toast.makeText(this, ResUtils.getString("skypay_launch_checkout_failure_init_notice"), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		if(!checkExtra()){
			Toast.makeText(this, ResUtils.getString("skypay_launch_checkout_failure_param_notice"), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		dialog = new ProgressDialog(ctx);
		initDialogHandler();
		initResultQueryHandler();
		try {
			YdPayHttpUsage.getAllPayWay(YdPay.APPID,productNo,price,YdPay.DEVELOPER_KEY,getAllChannelListener);
		} catch (Exception e) {
			Log.e("YD", "exception", e);
		}
		//注册支付结果广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION);
		// From API 33 a runtime receiver must declare whether it is exported. Older versions
		// instead require senders to hold the package-named permission string.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(payResultBroadcastReciver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(payResultBroadcastReciver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	private void setFullScreen() {
        //去掉Activity上面的状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Shows the server's statusInfo; closing the dialog by the button or by an outside touch
	 * finishes checkout. The tip link opens a second dialog with the skypay_realname_notice text.
	 */
	public void noticeDialog(String info)
	{
		final InfoDialog myDialog = new InfoDialog(ctx);
		Window window = myDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		myDialog.setMessage(info);
		myDialog.setCanceledOnTouchOutside(true);
		myDialog.setYesOnclickListener("确  认", new InfoDialog.onYesOnclickListener() {

			@Override
			public void onYesOnclick()
			{
				myDialog.dismiss();
			}
		});
		myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				YdCheckoutActivity.this.finish();
			}	
		});
		myDialog.setTipOnclickListener(new InfoDialog.onTipOnclickListener() {
			@Override
			public void onTipOnclick() {
				ResUtils.setPkgName("com.bravitor.pay.basic");
				String tInfo = ctx.getResources().getString(ResUtils.getString("skypay_realname_notice"));
				showTipDialog(tInfo);	
			}
				
		});
		
		myDialog.show();
	}
	
	/**
	 * Closing this tip dialog leaves both the notice dialog and the checkout screen open.
	 */
	public void showTipDialog(String info) {
		final TipsDialog myDialog = new TipsDialog(ctx);
		
		Window window = myDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		myDialog.setMessage(info);
		myDialog.setNoOnclickListener(new TipsDialog.onNoOnclickListener() {
			@Override
			public void onNoClick() {
				myDialog.dismiss();
			}
			
		});
		myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				myDialog.dismiss();
			}	
		});
		myDialog.show();
	}

	private void initView()
	{
		// Called only after a 200 response with a positive amount, so the checkout layout is set
		// only at that point; until then only the progress dialog is visible.
		ResUtils.setPkgName("com.bravitor.pay.basic");
		setContentView(ResUtils.getLayout("skypay_checkout_activity"));
		//获取组件
		titleTv = (TextView) findViewById(ResUtils.getId("skypay_title"));
		payButton = (Button) findViewById(ResUtils.getId("skypay_button"));
		
		priceTv = (TextView) findViewById(ResUtils.getId("skypay_order_price"));
		try {
			// If the conversion or the unit lookup throws, the price field falls back to the
			// exception notice string.
			String orderPrice = AmountUtils.changeF2Y(Long.valueOf(price));
			priceTv.setText(orderPrice+getString(ResUtils.getString("skypay_rmb_unit")));
		} catch (Exception e) {
			priceTv.setText(ResUtils.getString("skypay_rmb_exception_notice"));
		}
		
		orderNameTv = (TextView) findViewById(ResUtils.getId("skypay_order_name"));
		orderNameTv.setText("" + orderName);
		noticeTv = (TextView) findViewById(ResUtils.getId("skypay_agreement_info"));
		
		//创建listview内容
		JSONArray itemData = buildData();

		//适配
		paylist = (ListView) findViewById(ResUtils.getId("skypay_list"));
		adapter = new MyAdapter(YdCheckoutActivity.this, itemData);
		paylist.setAdapter(adapter);
		
		//两个事件处理
		paylist.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The map holds one entry per row, set in the adapter constructor, so this clears
				// every row before checking the clicked one, keeping a single selection.
				for (int j = 0; j < adapter.stateCheckedMap.size(); j++){
					adapter.stateCheckedMap.append(j, false);
				}
				adapter.stateCheckedMap.append(position, true);
				//给支付方式赋值
				try {
					JSONObject json = adapter.adata.getJSONObject(position);
					pcode = json.getString("pcode");
				} catch (Exception e) {
					Log.e("YD", "exception", e);
				}
				adapter.notifyDataSetChanged();
			}
		});

		payButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try {
					// Sends the current pcode and the server amount as a string. pcode is saved
					// right away, so the next checkout preselects the same channel even if this
					// order fails.
					YdPayHttpUsage.submitOrder(YdPay.APPID,YdPay.DEVELOPER_KEY,orderId,userId,productNo,orderName,"" + price,pcode,userpara,callbackUrl,submitOrderHandler);
					SharedPreferencesUtil.setStringValue("pay_pcode", pcode);
				} catch (Exception e) {
					Log.e("YD", "exception", e);
				}
			}
		});
	}
	//适配器
	public class MyAdapter extends BaseAdapter
	{
		/**
		 * Holder of the most recent getView call.
		 */
		ViewHolder holder;
		JSONArray adata = null;
		private boolean isShowCheckBox = false;
		private Context mContext;
		// CheckBox被选中为true 未被选中为false
		private SparseBooleanArray stateCheckedMap = new SparseBooleanArray();
		/**
		 * Preselects the row whose pcode equals the cached "pay_pcode", or row 0 when nothing is
		 * cached. Example: rows Z, W, Q with W cached check row 1 and set pcode to "W". A cached
		 * code that matches no row leaves every row unchecked and pcode unchanged.
		 */
		public MyAdapter(Context ctx, JSONArray data)
		{
			adata = data;
			mContext = ctx;
			for (int i = 0; i < adata.length(); i++) {
				try {
					//给默认位置赋值
					String pcode = adata.getJSONObject(i).getString("pcode");
					String cacheCode = SharedPreferencesUtil.getStringValue("pay_pcode", "");
					if(!TextUtils.isEmpty(cacheCode)) {
						if(cacheCode.equals(pcode)) {
							YdCheckoutActivity.this.pcode = pcode;
							stateCheckedMap.append(i, true);
						}else {
							stateCheckedMap.append(i, false);
						}
					}else {
						if(i == 0) {
							YdCheckoutActivity.this.pcode = pcode;
							stateCheckedMap.append(i, true);
						}else {
							stateCheckedMap.append(i, false);
						}
					}
					
				} catch (Exception e) {
					Log.e("YD", "exception", e);
				}
			}
		}

		@Override
		public int getCount()
		{
			return adata.length();
		}

		@Override
		public Object getItem(int position)
		{
			// Row data is read straight from adata by the click handler and getView, so this
			// lookup is not used for it.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ResUtils.setPkgName("com.bravitor.pay.basic");
			
			// Reuses the holder from the view's tag, but the child views are looked up again on
			// every call.
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = View.inflate(mContext, ResUtils.getLayout("skypay_item_checkout_channel"), null);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.imgTv = (ImageView) convertView.findViewById(ResUtils.getId("skypay_channel_item_icon"));
			holder.nameTv = (TextView) convertView.findViewById(ResUtils.getId("skypay_channel_item_name"));
			holder.checkBox = (CheckBox) convertView.findViewById(ResUtils.getId("skypay_right_checkbox"));
			
			// Checkbox state comes only from stateCheckedMap, so rebinding a recycled row cannot
			// carry over an old check.
			if (stateCheckedMap.get(position)) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}

			try
			{
				JSONObject json = adata.getJSONObject(position);
				holder.pcode = json.getString("pcode");
				int id = YdCheckoutActivity.this.selectImage(holder.pcode);
				// A pcode that selectImage cannot map gives -1; the thrown exception is logged and
				// that row's icon and name are skipped.
				if(id == -1) {
					//图片没有获取到
					throw new Exception(getString(ResUtils.getString("skypay_launch_checkout_failure_pic")));
				}
				holder.imgTv.setBackgroundResource(id);
				holder.nameTv.setText(json.getString("name"));
				holder.nameTv.setTextColor(Color.BLACK);
			}
			catch (Exception e)
			{
				Log.e("YD", "exception", e);
			}
			return convertView;
		}

		public class ViewHolder{
	        public CheckBox checkBox;
	        public ImageView imgTv;
	        public TextView nameTv;
	        public String pcode;
	    }
	}

	//根据payWay选择图片
	private int selectImage(String payWay)
	{
		//变更资源包名
		ResUtils.setPkgName("com.bravitor.pay.basic");
		// Letters match case-insensitively; any other code keeps -1, which getView treats as a
		// missing image.
		int id = -1;
		if (payWay.equalsIgnoreCase("Z"))
		{
			id = ResUtils.getDrawable("skypay_alipay");
		}
		else if (payWay.equalsIgnoreCase("W"))
		{
			id = ResUtils.getDrawable("skypay_wechatpay");
		}
		else if (payWay.equalsIgnoreCase("U"))
		{
			id = ResUtils.getDrawable("skypay_app");
		}
		else if (payWay.equalsIgnoreCase("B"))
		{
			id = ResUtils.getDrawable("skypay_bankpay");
		}
		else if (payWay.equalsIgnoreCase("Q"))
		{
			id = ResUtils.getDrawable("skypay_qqpay");
		}
		else if (payWay.equalsIgnoreCase("C"))
		{
			id = ResUtils.getDrawable("skypay_czkpay");
		}
		return id;
	}

	private JSONArray buildData()
	{
		// Stays null when channel is not valid JSON array text.
		JSONArray array = null;
		try
		{
			array = new JSONArray(channel);
		}
		catch (Exception e)
		{
			Log.e("YD", "exception", e);
		}
		return array;
	}
	
	private boolean checkExtra(){
		// orderId, orderName, userId and productNo must be non-empty. A missing price defaults to
		// 0 and passes, because only a negative price is rejected here; the server amount must
		// still be positive later. userpara and callbackUrl are optional and stay null when
		// absent.
		Intent intent = getIntent();
		orderId = intent.getStringExtra("orderId");
		if(TextUtils.isEmpty(orderId)) {
			return false;
		} 
		orderName = intent.getStringExtra("orderName");
		if(TextUtils.isEmpty(orderName)) {
			return false;
		} 
		userId = intent.getStringExtra("userId");
		if(TextUtils.isEmpty(userId)) {
			return false;
		} 
		productNo = intent.getStringExtra("productNo");
		if(TextUtils.isEmpty(productNo)) {
			return false;
		} 
		price = intent.getIntExtra("price", 0);
		
		if(price<0) {
			return false;
		} 
		userpara = intent.getStringExtra("userpara");
		if(intent.hasExtra("callbackUrl")){
			callbackUrl = intent.getStringExtra("callbackUrl");
		}
		return true;
	}
	
	/**
	 * Returns the localized name for codes 2, 4, 8 and 16, and an empty string for any other code.
	 */
	private String codeToPayWayName(int code) {
		ResUtils.setPkgName("com.bravitor.pay.basic");
		String payway = "";
		if(code ==REQ_PAY_ZFB) {
			payway = getApplicationContext().getResources().getString(ResUtils.getString("skypay_sdk_checkout_activity_zhifubao"));
		}else if(code == REQ_PAY_WX) {
			payway = getApplicationContext().getResources().getString(ResUtils.getString("skypay_sdk_checkout_activity_weixin"));
		}else if(code == REQ_PAY_QQ) {
			payway = getApplicationContext().getResources().getString(ResUtils.getString("skypay_sdk_checkout_activity_qqphone"));
		}else if(code == REQ_PAY_CUP) {
			payway = getApplicationContext().getResources().getString(ResUtils.getString("skypay_sdk_checkout_activity_yinlian"));
		}
		return payway;
	}
	
	private void sendCallbackMessage(String status,String payway) {
		// Example: ("9000", name) posts what = SDK_PAY_FLAG with resultStatus "9000" and result
		// set to JSON text holding price, productNo, orderId, userId and payWay.
		Map<String, Object> retResult = new HashMap<String, Object>();
		retResult.put("resultStatus", status);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("price", this.price);
			jsonObject.put("productNo", this.productNo);
			jsonObject.put("orderId", this.orderId);
			jsonObject.put("userId", this.userId);
			jsonObject.put("payWay", payway);
		} catch (JSONException e) {
			Log.e("YD", "YdCheckoutActivity onActivityResult JSONObject Failure!");
		}
		retResult.put("result", jsonObject.toString());
		Message msg = new Message();
		msg.what = SDK_PAY_FLAG;
		msg.obj = retResult;
		mHandler.sendMessage(msg);
	}

	//支付页面结束，回调此方法
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every return from a pay page starts the query chain: the counter is stored as 1 under
		// orderId and the first query runs after 10 s, before any branch finishes the activity.
		super.onActivityResult(requestCode, resultCode, data);
		String payway = codeToPayWayName(requestCode);
		SharedPreferencesUtil.setJsonIntValue("pay_order", orderId, 1);
		Message msg = new Message();
		msg.obj = orderId;
		queryHandler.sendMessageDelayed(msg, 10*1000);
		// The GLWX route sends no callback here; dealWithPayResult reports it from the query
		// answer.
		if(requestCode == REQ_PAY_WX_GL){
			finish();
			return;
		}
		// RESULT_PAY_FINISH from one of the four named request codes counts as success.
		if ((requestCode == REQ_PAY_ZFB||requestCode == REQ_PAY_WX||requestCode == REQ_PAY_QQ||requestCode == REQ_PAY_CUP)&&resultCode == YdWebPayActivity.RESULT_PAY_FINISH) {
			sendCallbackMessage("9000", payway);
			finish();
			return;
		}
		// With no result data the activity finishes without a callback, and the queued query still
		// runs.
		if (data == null) {
			finish();
			return;
		}
		Bundle bundle = data.getExtras();
		// "success" in any letter case gives 9000; any other value, or a missing one, gives 6001.
		String result = bundle != null ? bundle.getString("resultCode") : null;
		if (!TextUtils.isEmpty(result)) {
            if (result.equalsIgnoreCase("success")) {
            	sendCallbackMessage("9000",payway);
			}else {
            	sendCallbackMessage("6001", payway);
            }
		} else {
			sendCallbackMessage("6001", payway);
		}
		finish();
	}

	@Override
	public void onBackPressed()
	{
		// super already finishes the activity; the 6001 callback with an empty pay way does not
		// finish it again, because mHandler finishes only on 9000.
		super.onBackPressed();
		sendCallbackMessage("6001","");
	}
	
	@Override
	public void onDestroy() {
		// Dismissing here keeps the dialog window from outliving the activity. Clearing
		// dialogHandler and its queue drops pending show and dismiss messages. queryHandler is
		// left in place, so queries already posted still run.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
		if (dialogHandler != null) {
			dialogHandler.removeCallbacksAndMessages(null);
			dialogHandler = null;
		}
		try {
			unregisterReceiver(payResultBroadcastReciver);
		} catch (IllegalArgumentException e) {
			// onCreate 提前结束时未注册
		}
		super.onDestroy();
	}
	
	/**
	 * Receives the reqParam text from the APP route with payWay Z.
	 */
	public void doAliPayV2(final String payInfo) {
	}
}
