/*
 * Binds a phone number by posting the phone and verification code, both URL-encoded, on a
 * background thread. The parsed retcode is kept in a field, and onPostExecute hands it to the
 * INotifyCommon listener with the result. The result is null on success or the server's info text
 * on failure.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** 绑定手机号 */
public class BindPhoneTask extends AsyncTask<Void, Void, Object>
{
	private static final String TAG = "BranchListTask";
	private INotifyCommon listener;
	private String strPhone;
	private String strVerCode;
	/**
	 * Written in doInBackground and read in onPostExecute. It stays 0 if the reply cannot be
	 * parsed as JSON.
	 */
	private int retCode;
	
	public BindPhoneTask(INotifyCommon listener, String phone, String verCode) 
	{
		this.listener = listener;
		strPhone = phone;
		strVerCode = verCode;
	}

	@Override
	protected Object doInBackground(Void... arg0) 
	{
		String strData;
		Object result = null;
		
		String strUrl = Constants.BIND_PHONE_POST_URL;
		String strParam = "phone=" + HttpUtils.encode(strPhone) + "&code=" + HttpUtils.encode(strVerCode);
		strData = HttpUtils.sendPost(strUrl, strParam);
		Log.i(TAG, "retData:" + strData);
		try {
			JSONObject retObj = new JSONObject(strData);
			retCode = retObj.getInt("retcode");
			// Success leaves result null, so callers must judge the outcome by retCode alone and
			// not by the data.
			if(Constants.TASK_SUCCESS != retCode) {
				result = retObj.getString("info");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Object result) 
	{
		listener.notifyChange(result, retCode);
	}
}
