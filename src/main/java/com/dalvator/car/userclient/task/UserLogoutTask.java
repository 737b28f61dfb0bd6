/*
 * Posts a logout request on a worker thread and passes only the response's "retcode" to the
 * listener; the result is always null.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;

import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import org.json.JSONObject;

public class UserLogoutTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "UserLogoutTask";
	private INotifyCommon listener;
	private int iRetCode = -1;
	
	public UserLogoutTask(INotifyCommon listener) {
		this.listener = listener;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			String jsonUserLogoutRetObject = HttpUtils.sendPost(Constants.USER_LOGOUT_POST_URL, "");
			JSONObject json = new JSONObject(jsonUserLogoutRetObject);
			iRetCode = json.getInt("retcode");
		} catch (Exception e) {
			iRetCode = -2;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (!isCancelled() && null != listener)
			listener.notifyChange(null, iRetCode);
	}

}
