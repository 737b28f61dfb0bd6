/*
 * Logs a user in on a worker thread by posting the URL-encoded username and password. It then
 * hands the listener either a parsed UserProfileInfo or a message string, together with the
 * response's "retcode".
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.datastruct.UserProfileInfo;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;
import com.dalvator.car.userclient.utils.MathUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginTask extends AsyncTask<Void, Void, Object> {
	
	private final static String TAG = "UserLoginTask";
	private INotifyCommon listener;
	private String strUserName;
	private String strUserPass;
	/**
	 * Stays -1 when isStringLegal rejects the response or the response is not valid JSON. The
	 * result is then the fixed message string or null.
	 */
	private int iRetCode = -1;
	
	public UserLoginTask(INotifyCommon listener, String strUserName, String strUserPass) {
		this.listener = listener;
		this.strUserName = strUserName;
		this.strUserPass = strUserPass;
	}

	@Override
	protected Object doInBackground(Void... params) {
		Object result = null;
		try {
			String strParam = "username=" + HttpUtils.encode(strUserName) + "&password=" + HttpUtils.encode(strUserPass);
			String retData = HttpUtils.sendPost(Constants.USER_LOGIN_POST_URL, strParam, 1);
			Log.i(TAG, "retData:" + retData);
			
			if (!MathUtils.isStringLegal(retData)) {
				result = "服务器异常，请重试";
			} else {
				JSONObject jsonData = new JSONObject(retData);
				iRetCode = jsonData.getInt("retcode");
				// On TASK_SUCCESS the whole response object goes to UserProfileInfo.parseFromJson;
				// any other code returns the server's "info" text instead.
				if (Constants.TASK_SUCCESS==iRetCode) {
					result = UserProfileInfo.parseFromJson(jsonData);
				} else {
					result = jsonData.getString("info");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Object userInfo) {
		if (!isCancelled() && null != listener)
			listener.notifyChange(userInfo, iRetCode);
	}
}
