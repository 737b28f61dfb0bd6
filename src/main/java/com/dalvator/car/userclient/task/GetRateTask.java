/*
 * Loads ratings for a type and id on a background thread and passes a RateDataStruct plus the
 * retcode to an INotifyCommon listener. The reply is parsed whatever the retcode. Any exception,
 * including one from the network call, is only logged, leaving the result null.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.datastruct.GetRateRequestParam;
import com.dalvator.car.userclient.datastruct.RateDataStruct;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import org.json.JSONObject;

public class GetRateTask extends AsyncTask<Void, Void, RateDataStruct>
{
	private String TAG = "GetRateTask";
	private GetRateRequestParam param;
	private INotifyCommon finishListener;
	private int retCode;
	
	public GetRateTask(INotifyCommon listener, GetRateRequestParam param)
	{
		finishListener = listener;
		this.param = param;
	}

	@Override
	protected RateDataStruct doInBackground(Void... arg0) 
	{
		/* 向服务器发送获取评价的接口命令 */
		RateDataStruct result = null;
		try {
			String strUrl = Constants.GET_RATE_POST_URL;
			// Both values are appended as-is without URL encoding, so the type string must already
			// be form-safe.
			String strParam = "type=" + param.strType + "&id=" + param.lId;
			Log.i(TAG, "param: " + strParam);
			String strRetData = HttpUtils.sendPost(strUrl, strParam);
			Log.i(TAG, "ret:" + strRetData);
			JSONObject jsonData = new JSONObject(strRetData);
			retCode = jsonData.getInt("retcode");
			// Parsing is not gated on success, so callers should check retCode before using the
			// rating data.
			result = RateDataStruct.parseFromJson(jsonData);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onPostExecute(RateDataStruct result) 
	{
	    // Calls the Object overload of notifyChange, since RateDataStruct is not a Map.
	    finishListener.notifyChange(result, retCode);
	}

}
