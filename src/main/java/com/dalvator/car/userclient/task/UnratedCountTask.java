/*
 * Fetches a count from the server on a worker thread by posting an empty body, reads the integer
 * "count" inside the response's "data" object, and hands it with the response's "retcode" to the
 * listener on the UI thread.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;
import com.dalvator.car.userclient.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UnratedCountTask extends AsyncTask<Void, Void, Object> {
	
	private static final String TAG = "UnratedCountTask";
	private int retCode;
	private INotifyCommon listener;
	
	public UnratedCountTask(INotifyCommon listener) {
		this.listener = listener;
	}
	
	@Override
	protected Object doInBackground(Void... params) {
		String strData = HttpUtils.sendPost(Constants.UNRATED_COUNT_POST_URL, "");
		Object retData = null;
		Log.i(TAG, "retData:" + strData);
		try {
			JSONObject retObj = new JSONObject(strData);
			retCode = retObj.getInt("retcode");
			// If parsing fails, the result stays null and retCode stays 0 unless "retcode" was
			// read before the failure.
			retData = JsonUtils.getInt(retObj.getJSONObject("data"), "count");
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
