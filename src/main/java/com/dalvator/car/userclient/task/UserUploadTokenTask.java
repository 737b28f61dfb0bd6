/*
 * Uploads a device token with a fixed platform value on a worker thread and reports only the
 * resulting code to the listener; the data map passed on is always null.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;

import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserUploadTokenTask extends AsyncTask<Void, Void, Map<String, Object>> {
	
	/**
	 * Held weakly so a pending task does not keep the listener reachable; onPostExecute skips the
	 * callback once the listener has been collected.
	 */
	private WeakReference<INotifyCommon> listener;
	private String strUserToken;
	private int iRetCode = -1;
	
	public UserUploadTokenTask(INotifyCommon listener, String strUserToken) {
		this.listener = new WeakReference<INotifyCommon>(listener);
		this.strUserToken = strUserToken;
	}

	@Override
	protected Map<String, Object> doInBackground(Void... params) {
		Map<String, String> mParam = new HashMap<String, String>();
		mParam.put("device_token", strUserToken);
		mParam.put("platform", "1");
		String jsonRetObject = HttpUtils.sendPost(Constants.USER_UPLOAD_TOKEN, mParam);
		Map<String, Object> mData = null;
		// 1 stands until parseData overwrites it with the response's "retcode"; 2 replaces it when
		// the response is not valid JSON.
		iRetCode = 1;
		
		try {
			mData = parseData(jsonRetObject);
		} catch (JSONException e) {
			iRetCode = 2;
		}
		return mData;
	}

	// Only the return code is read from the response; no data is extracted.
	private Map<String, Object> parseData(String strData) throws JSONException {
		Map<String, Object> mData = null;
		JSONObject json = new JSONObject(strData);
		iRetCode = json.getInt("retcode");
		return mData;
	}
	
	@Override
	protected void onPostExecute(Map<String, Object> mData) {
		if (!isCancelled() && null != listener && null != listener.get())
			listener.get().notifyChange(mData, iRetCode);
	}
}
