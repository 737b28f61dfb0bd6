/*
 * Handles three account operations chosen by strOpType: registration, password change and
 * forgotten password, each posted to its own URL with URL-encoded fields. The reply becomes a
 * UserProfileInfo on TASK_SUCCESS, the server's "info" text for any other code, or a fixed message
 * when isStringLegal rejects the response. That result is passed with "retcode" to the listener on
 * the UI thread.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.datastruct.RegisterRequestParam;
import com.dalvator.car.userclient.datastruct.UserProfileInfo;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;
import com.dalvator.car.userclient.utils.MathUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegisterTask extends AsyncTask<Void, Void, Object> {

	private static final String TAG = "UserRegisterTask";
	private INotifyCommon listener;
	private RegisterRequestParam param;
	private String strOpType;
	private int retCode;
	
	public UserRegisterTask(INotifyCommon listener, RegisterRequestParam data, String opType) {
		this.listener = listener;
		this.param = data;
		this.strOpType = opType;
	}
	
	@Override
	protected Object doInBackground(Void... args) {
		Object result = null;
		// getRequestUrl runs before getRequestParam because Java evaluates arguments left to
		// right. An unrecognised strOpType throws IllegalArgumentException there, which is not
		// caught in this method.
		String strData = HttpUtils.sendPost(getRequestUrl(), getRequestParam(), 1);
		Log.i(TAG, "retData:" + strData);
		if (! MathUtils.isStringLegal(strData)) {
			result = "服务器异常，请重试";
		} else {
			try {
				JSONObject retObj = new JSONObject(strData);
				retCode = retObj.getInt("retcode");
				result = UserProfileInfo.parseFromJson(retObj);
				if (Constants.TASK_SUCCESS == retCode) {
					result = UserProfileInfo.parseFromJson(retObj);
				} else {
					result = retObj.getString("info");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		listener.notifyChange(result, retCode);
	}
	
	/**
	 * Registration also sends role and nick. The two password operations send the same three
	 * fields and differ only in the URL chosen by getRequestUrl.
	 */
	private String getRequestParam() {
		String strParam = "";
		if (strOpType.equals("注册")) {
			strParam = "username=" + HttpUtils.encode(param.strUsername) + "&password=" + HttpUtils.encode(param.strPassword) +
					"&role=" + param.strRole + "&code=" + HttpUtils.encode(param.strCode) + "&nick=" + HttpUtils.encode(param.strNick);
		} else if (strOpType.equals("修改密码") || strOpType.equals("忘记密码")) {
			strParam = "username=" + HttpUtils.encode(param.strUsername) + "&password=" + HttpUtils.encode(param.strPassword) +
					"&code=" + HttpUtils.encode(param.strCode);
		} else {
			throw new IllegalArgumentException("illegal_argment_exception");
		}
		return strParam;
	}
	
	private String getRequestUrl() {
		String strUrl = "";
		if (strOpType.equals("注册")) {
			strUrl = Constants.USER_REGISTER_POST_URL;
		} else if (strOpType.equals("修改密码")) {
			strUrl = Constants.CHANGE_PASSWORD_POST_URL;
		} else if (strOpType.equals("忘记密码")){
			strUrl = Constants.FORGET_PASSWORD_POST_URL;
		} else {
			throw new IllegalArgumentException("illegal_argment_exception");
		}
		Log.i(TAG, "url:" + strUrl);
		return strUrl;
	}

}
