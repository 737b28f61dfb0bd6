/*
 * Requests the city list with an empty form body on a background thread. It then notifies an
 * INotifyCommon listener on the UI thread with the parsed city data on success, or the server's
 * info text otherwise. The retcode is carried from doInBackground to onPostExecute through a
 * field.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.datastruct.CityInfoDataStruct;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CityListTask extends AsyncTask<Void, Void, Object>
{
	private static final String TAG = "CityListTask";
	private INotifyCommon listener;
	private int retCode;
	
	public CityListTask(INotifyCommon listener) 
	{
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Void... arg0) 
	{
		Object retData = null;
		String strUrl = Constants.CITY_LIST_POST_URL;
		// The endpoint takes no parameters, so the POST body is empty.
		String strParam = "";
		String strData = HttpUtils.sendPost(strUrl, strParam);
		Log.i(TAG, "retData:" + strData);
		try {
			JSONObject retObj = new JSONObject(strData);
			retCode = retObj.getInt("retcode");
			// The whole reply object is given to the parser, which picks out the city entries
			// itself.
			if(Constants.TASK_SUCCESS == retCode) {
				retData = CityInfoDataStruct.parseFromJson(retObj);
			} else {
				retData = retObj.getString("info");
			}
		} catch (JSONException e) {
			// A JSON failure only logs, so the listener receives null with retCode still at 0.
			e.printStackTrace();
		}
		return retData;
	}

	@Override
	protected void onPostExecute(Object cityList) 
	{
		/* 通知用户界面更新城市列表信息 */
		listener.notifyChange(cityList, retCode);
	}
}
