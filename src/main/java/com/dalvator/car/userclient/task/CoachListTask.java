/*
 * Fetches one page of coaches for a school on a background thread and hands it to a weakly held
 * INotifyCoachList listener on the UI thread. The retcode is stored in a field before the data
 * array is parsed. The listener therefore always receives the retcode, even when the list itself
 * is null.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.datastruct.CoachListDataStruct;
import com.dalvator.car.userclient.datastruct.CoachListRequestParam;
import com.dalvator.car.userclient.interfaces.INotifyCoachList;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CoachListTask extends AsyncTask<CoachListRequestParam, Void, List<CoachListDataStruct>> 
{
	private static final String TAG = "CoachListTask";
	private WeakReference<INotifyCoachList> listener;
	private int retCode;
	
	public CoachListTask(INotifyCoachList listener) 
	{
		this.listener = new WeakReference<INotifyCoachList>(listener);
	}

	@Override
	protected List<CoachListDataStruct> doInBackground(CoachListRequestParam... params) 
	{
		String strUrl = Constants.COACH_LIST_POST_URL;
		// Builds the paging form from the first parameter. For example, offset 20, limit 10 and
		// school 5 give "offset=20&limit=10&school_id=5", which requests the third page of ten.
		String strParam = "offset=" + params[0].iOffset
			 + "&limit=" + params[0].iLimit
			 + "&school_id=" + params[0].lSchoolId;
		String strData = HttpUtils.sendPost(strUrl, strParam);
		Log.i(TAG, "retData:" + strData);
		
		List<CoachListDataStruct> lCoachInfo = null;
		try {
			JSONObject jsonData = new JSONObject(strData);
			retCode = jsonData.getInt("retcode");
			// Reads the data array whatever the retcode. A failure reply without data throws here,
			// leaving the list null but retCode already set.
			lCoachInfo = CoachListDataStruct.parseJsonData(jsonData.getJSONArray("data"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		return lCoachInfo;
	}

	@Override
	protected void onPostExecute(List<CoachListDataStruct> lCoachInfo) 
	{	
		INotifyCoachList listener = this.listener.get();
		// If the listener has been collected, the page is dropped and no one is notified.
		if (null != listener)
			listener.NotifyChange(lCoachInfo, retCode);
	}
}
