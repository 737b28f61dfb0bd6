/*
 * Fetches the current user's profile with an empty POST on a background thread and reports to an
 * INotifyCommon listener. On success it delivers a UserProfileInfo parsed from the reply;
 * otherwise it delivers the server's info text. Unparseable replies are marked with retcode -2 and
 * null data.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.datastruct.UserProfileInfo;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** 获取个人信息 接口 */
public class GetProfileTask extends AsyncTask<Void, Void, Object> {
	private static final String TAG = "GetProfileTask";
	
	private INotifyCommon listener;
	/**
	 * Starts at -1 so a task that never reached the server can be told apart from real codes.
	 */
	private int iRetCode = -1;

	/**个人信息 */
	public GetProfileTask(INotifyCommon listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Void... arg0) {
		Object result = null;
		try {
			String strParam = "";
			String strUrl = Constants.GET_PROFILE_POST_URL;
			String retData = HttpUtils.sendPost(strUrl, strParam);
			Log.i(TAG, "retData:" + retData);
			
			JSONObject jsonData = new JSONObject(retData);
			iRetCode = jsonData.getInt("retcode");
			if(Constants.TASK_SUCCESS == iRetCode) {
				result = UserProfileInfo.parseFromJson(jsonData);
			} else {
				result = jsonData.getString("info");
			}
		} catch (JSONException e) {
			// Set to -2 here, and the result stays null, unless the success parse had already
			// finished before the exception.
			iRetCode = -2;
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(final Object userInfo) {
		// A cancelled task exits here without notifying the listener.
		if(isCancelled()) {
			return;
		}
		
		if(null != listener) {
			listener.notifyChange(userInfo, iRetCode);
		}
	}
}
