/*
 * Fetches app settings with an empty POST on a background thread and notifies an INotifyCommon
 * listener on the UI thread. Success yields an AppSettingInfo parsed from the whole reply. A
 * server failure yields the info text.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.datastruct.AppSettingInfo;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSettingTask extends AsyncTask<Void, Void, Object>
{
	private static final String TAG = "GetSettingTask";
	private INotifyCommon listener;
	private int retCode;
	
	public GetSettingTask(INotifyCommon listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Void... arg0) {
		Object retData = null;
		String strUrl = Constants.GET_SETTING_POST_URL;
		String strParam = "";
		String strData = HttpUtils.sendPost(strUrl, strParam);
		Log.i(TAG, "retData:" + strData);
		try {
			JSONObject retObj = new JSONObject(strData);
			retCode = retObj.getInt("retcode");
			if(Constants.TASK_SUCCESS == retCode) {
				retData = AppSettingInfo.parseFromJson(retObj);
			} else {
				retData = retObj.getString("info");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed replies still give the caller displayable text, a fixed server-error
			// message, while retCode keeps any value already read.
			retData = "服务器异常，请稍后重试";
		}
		return retData;
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.notifyChange(result, retCode);
	}
}
