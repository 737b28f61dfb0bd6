/*
 * Loads one coach's detail on a background thread and passes it to a weakly held
 * INotifyCoachDetail listener on the UI thread. The reply is parsed into a CoachDetailDataStruct
 * whatever the retcode, and the retcode travels alongside it through a field. A listener that has
 * been collected gets no callback.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;

import com.dalvator.car.userclient.datastruct.CoachDetailDataStruct;
import com.dalvator.car.userclient.datastruct.CoachDetailRequestParam;
import com.dalvator.car.userclient.interfaces.INotifyCoachDetail;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class CoachDetailTask extends AsyncTask<CoachDetailRequestParam, Void, CoachDetailDataStruct> 
{
	private static final String TAG = "CoachDetailTask";
	private WeakReference<INotifyCoachDetail> listener;
	private int retCode;
	
	public CoachDetailTask(INotifyCoachDetail listener) 
	{
		this.listener = new WeakReference<INotifyCoachDetail>(listener);
	}

	@Override
	protected CoachDetailDataStruct doInBackground(
			CoachDetailRequestParam... params) 
	{
		String strUrl = Constants.COACH_DETAIL_POST_URL;
		// Only the first request parameter is read, and its id is sent unencoded as a number.
		String strParam = "coach_id=" + params[0].lId;
		String strData = HttpUtils.sendPost(strUrl, strParam); 
		
		CoachDetailDataStruct coachDetail = null;
		try {
			JSONObject jsonData = new JSONObject(strData);
			retCode = jsonData.getInt("retcode");
			// The parser runs even on a failure retcode, so callers should check retCode before
			// trusting the detail fields.
			coachDetail = CoachDetailDataStruct.parseJsonData(strData);
		} catch (JSONException e) {
			// On malformed JSON the detail stays null, and retCode keeps any value it had already
			// read.
			e.printStackTrace();
		}
		
		return coachDetail;
	}

	@Override
	protected void onPostExecute(CoachDetailDataStruct coachDetail) 
	{
		INotifyCoachDetail listener = this.listener.get();
		// Delivery happens only while the weakly referenced listener is still reachable.
		if (null != listener)
			listener.NotifyChange(coachDetail, retCode);
	}
}
