/*
 * Binds a school by posting a learner card number and an ID card number on a background thread.
 * The retcode goes into a field, and onPostExecute passes it to the INotifyCommon listener. On
 * success the data is a UserProfileInfo parsed from the whole reply; otherwise it is the server's
 * info text.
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

public class BindSchoolTask extends AsyncTask<Void, Void, Object>
{
	private static final String TAG = "BindSchoolTask";
	
	private INotifyCommon listener;
	private String strIdCard;
	private String strLearnCard;
	private int retCode;
	
	/**
	 * Arguments come as learn card first, then ID card. The form body sends them in that same
	 * order, even though the fields are assigned the other way round.
	 */
	public BindSchoolTask(INotifyCommon listener, String learnCard, 
			String idCard) 
	{
		this.listener = listener;
		strIdCard = idCard;
		strLearnCard = learnCard;
	}
	
	@Override
	protected Object doInBackground(Void... arg0) 
	{
		Object retData = null;
		String strUrl = Constants.BIND_SCHOOL_POST_URL;
		String strParam = "learn_card_num=" + HttpUtils.encode(strLearnCard) + "&id_card_num=" + HttpUtils.encode(strIdCard);
		// This call uses the three-argument sendPost overload, with 1 as the extra argument.
		String strData = HttpUtils.sendPost(strUrl, strParam, 1);
		Log.i(TAG, "retData:" + strData);
		try {
			JSONObject retObj = new JSONObject(strData);
			retCode = retObj.getInt("retcode");
			if(Constants.TASK_SUCCESS == retCode) {
				retData = UserProfileInfo.parseFromJson(retObj);
			} else {
				retData = retObj.getString("info");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retData;
	}
	
	@Override
	protected void onPostExecute(Object result) 
	{
		listener.notifyChange(result, retCode);
	}
}
