/*
 * Requests a verification code for a phone number on a worker thread, posting the URL-encoded
 * phone and the type as given. It passes the server's "info" text with its "retcode" to the
 * listener on the UI thread.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCodeTask extends AsyncTask<Void, Void, Object> {
	
	private final static String TAG = "VerifyCodeTask";
	private INotifyCommon listener;
	private String phone;
	private String type;
	private int retCode;
	
	public VerifyCodeTask(INotifyCommon listener, String phone, String type) {
		this.listener = listener;
		this.phone = phone;
		this.type = type;
	}
	
	@Override
	protected Object doInBackground(Void... params) {
		String requestParam = "phone=" + HttpUtils.encode(phone) + "&type=" + type;
		Log.i(TAG, "request param:" + requestParam);
		String strData = HttpUtils.sendPost(
				Constants.VERIFY_CODE_POST_URL, requestParam);
		Log.i(TAG, "retData:" + strData);
		// An empty string, not null, is returned when parsing fails; retCode then stays 0 unless
		// "retcode" was read before the failure.
		String retData = "";
		JSONObject retObj;
		try {
			retObj = new JSONObject(strData);
			retCode = retObj.getInt("retcode");
			retData = retObj.getString("info");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retData;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		listener.notifyChange(result, retCode);
	}

}
