/*
 * Fetches the branch list for one school on a background thread and posts the outcome to an
 * INotifyBranchList listener. The listener is held weakly, so a destroyed screen is not kept alive
 * by the running task. doInBackground records the retcode, and onPostExecute delivers either
 * parsed branch data or the server's info text.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.datastruct.BranchListDataStruct;
import com.dalvator.car.userclient.datastruct.BranchListRequestParam;
import com.dalvator.car.userclient.interfaces.INotifyBranchList;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/** 获取驾校网点列表 交给相应的ui 处理
 *
 */
public class BranchListTask extends AsyncTask<BranchListRequestParam, Void, Object>
{
	private static final String TAG = "BranchListTask";
	/**
	 * Weak so that a listener collected while the request runs simply gets no callback.
	 */
	private WeakReference<INotifyBranchList> listener;
	private int retCode;

	public BranchListTask(INotifyBranchList listener) 
	{
		this.listener = new WeakReference<INotifyBranchList>(listener);
	}

	@Override
	protected Object doInBackground(BranchListRequestParam... params) 
	{
		String strUrl = Constants.BRANCH_LIST_POST_URL;
		// Only the first request parameter is used. Calling execute with no arguments would fail
		// on this index.
		String strParam = "school_id=" + params[0].lId;
		String strData = HttpUtils.sendPost(strUrl, strParam);
		Log.i(TAG, "retdata:" + strData);
		
		Object result = null;
		try {
			JSONObject jsonData = new JSONObject(strData);
			retCode = jsonData.getInt("retcode");
			if(Constants.TASK_SUCCESS == retCode) {
				// Branch data is parsed again from the raw reply string, not from jsonData, so the
				// parser reads the full envelope itself.
				result = BranchListDataStruct.parseJsonData(strData);
			} else {
				result = jsonData.getString("info");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(Object lBranchInfo) 
	{
		INotifyBranchList listener = this.listener.get();
		// A null here means the listener was garbage-collected, and the result is silently
		// dropped.
		if (null != listener)
			listener.NotifyChange(lBranchInfo, retCode);
	}
}
