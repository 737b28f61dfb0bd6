/*
 * Binds a coach by posting an encoded code on a background thread, then reports to an
 * INotifyCommon listener on the UI thread. doInBackground stores the reply's retcode in a field,
 * and onPostExecute passes it on with the result. On success the result is a BindCoachRetData;
 * otherwise it is the server's info text.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.datastruct.BindCoachRetData;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** 绑定教练 */
public class BindCoachTask extends AsyncTask<Void, Void, Object> {
	private static final String TAG = "BindCoachTask";

	/** 接收后台数据的对象 */
	private INotifyCommon listener;
	/** post 数据 */
	private String strCode;
	/** 返回码 */
	private int iRetCode;

	/** 执行绑定教练操作
	 * @param code  教练备案码
	 */
	public BindCoachTask(INotifyCommon listener, String code) {
		this.listener = listener;
		strCode = code;
	}

	@Override
	protected Object doInBackground(Void... arg0) {
		Object result = null;
		String strUrl = Constants.BIND_COACH_POST_URL;
		String strParam = "data=" + HttpUtils.encode(strCode) + "&hq_encoded=1";
		String strData = HttpUtils.sendPost(strUrl, strParam);
		Log.i(TAG, "retData:" + strData);
		try {
			JSONObject jsonData = new JSONObject(strData);
			iRetCode = jsonData.getInt("retcode");
			// The reply is always parsed first. On a non-success retcode that object is dropped
			// and replaced by the info message.
			result = BindCoachRetData.parseFromJson(jsonData);
			if(Constants.TASK_SUCCESS != iRetCode) {
				result = jsonData.getString("info");
			}
		} catch (JSONException e) {
			// A malformed reply keeps whatever result was already set, so the listener can get
			// null with a retcode of 0.
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.notifyChange(result, iRetCode);
	}
}
