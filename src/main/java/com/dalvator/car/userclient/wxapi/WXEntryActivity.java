/*
 * Receives WeChat SDK callbacks when WeChat opens this activity, turns each response into a
 * broadcast inside this app, then closes the activity. onCreate builds the API object and hands it
 * the launching intent, which leads to onResp with this activity as handler. onResp maps the
 * response's error code to a result of 0 or 1 and passes it to sendWechatBroadcast.
 */
package com.dalvator.car.userclient.wxapi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.activity.BaseActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler, Handler.Callback
{

	private static final String TAG = "WXEntryActivity";
	private Context mContext;
	private IWXAPI api;
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		handler = new Handler(this);
		
		api = WXAPIFactory.createWXAPI(this,CarApplication.WX_APPID, false);
        // handleIntent reads what WeChat put on the launching intent and dispatches it to onReq or
        // onResp here.
        api.handleIntent(getIntent(), this);
	}
	
	@Override
	public void onReq(BaseReq req) 
	{

	}

	@Override
	public void onResp(BaseResp resp) 
	{
		
		// On success the auth code is taken from this launching intent's extra, not from the
		// response object.
		Intent intent = getIntent();
		// Any other errCode (send failure, communication error, unsupported) ends as a failed login.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			sendWechatBroadcast(1, "授权失败");
			finish();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			sendWechatBroadcast(1, "用户取消");
			finish();
			break;
		case BaseResp.ErrCode.ERR_OK:
			// If the extra is absent, getStringExtra returns null, and null is broadcast as the
			// code with result 0.
			String strCode = intent.getStringExtra("_wxapi_sendauth_resp_token");
			sendWechatBroadcast(0, strCode);
			Log.i(TAG, "wx onResp:" + strCode);
			finish();
			break;
		default:
			sendWechatBroadcast(1, "登录失败");
			finish();
			break;
		}
	}

	@SuppressWarnings("deprecation")
	private void showNotification(long cancelTime, String text)
	{
		try
		{
			// 得到Notification服务
			Context context = getApplicationContext();
			final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears every notification this app has posted before adding the new one.
			nm.cancelAll();
			int icon = R.drawable.back_icon; // 图标
			CharSequence tickerText = text; // 第一次出现在状态栏显示的文字
			CharSequence contentTitle = getString(R.string.app_name); // 扩展栏里的标题
			long when = System.currentTimeMillis();

			final int notificationId = 195225787;
			Notification notification = new Notification(icon, tickerText, when);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					new Intent(), 0);
			notification.setLatestEventInfo(context, contentTitle, text, contentIntent);
			notification.flags = notification.FLAG_AUTO_CANCEL;
			nm.notify(notificationId, notification);

			// A cancelTime of zero or less leaves the notification until tapped or cleared. 3000
			// removes it after three seconds through the handler built in onCreate.
			if (cancelTime > 0)
			{
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (nm != null)
							nm.cancel(notificationId);
					}
				}, cancelTime);
			}
		}
		catch (Exception e)
		{
			// 通知失败时忽略
		}
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// Returning false means this callback handles no message.
		return false;
	}
	
	private void sendWechatBroadcast(int iResult, String strCode)
	{
		Intent intent = new Intent();
		intent.setAction("com.dalvator.car.userclient.wechat");
		// Limiting the intent to this app's own package keeps the auth code away from other apps.
		intent.setPackage(getPackageName());
		// The value is 0 for success with the auth code, or 1 with a failure message in code.
		intent.putExtra("result", iResult);
		intent.putExtra("code", strCode);
		sendBroadcast(intent);
		
	}
}
