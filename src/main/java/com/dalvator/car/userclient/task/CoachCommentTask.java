/*
 * Submits a coach comment on a background thread and reports the outcome to an INotifyCommon
 * listener. The result is null on success, or a message on failure. Server failures pass along the
 * server's info text. An unparseable reply sets retcode -2 and a fixed server-error message, so
 * callers always get text to show when the call fails.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.datastruct.CoachCommentDataStruct;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CoachCommentTask extends AsyncTask<Void, Void, Object>
{
	private static final String TAG = "CoachCommentTask";
	/**
	 * Starts at -1, so a value that is never overwritten is still distinct from the server's
	 * success code and from the -2 parse failure.
	 */
	private int iRetCode = -1;
	private CoachCommentDataStruct param;
	private INotifyCommon listener;
	
	public CoachCommentTask(INotifyCommon listener, CoachCommentDataStruct commentParam) 
	{
		this.listener = listener;
		this.param = commentParam;
	}

	@Override
	protected Object doInBackground(Void... params) 
	{
		String retData;
		Object info = null;
		
		try 
		{
			String strUrl = Constants.COACH_COMMENT_POST_URL;
			// Only the comment text is URL-encoded. Score, tags and exam type are appended as
			// their string forms, so their values must already be form-safe.
			String strParam = "comment=" + HttpUtils.encode(param.strContent) + "&score=" + param.fScore +
					"&tag=" + param.lTags + "&exam_type=" + param.iExamType;
			
			Log.i(TAG, "strParam:" + strParam);
			retData = HttpUtils.sendPost(strUrl, strParam);
			Log.i(TAG, "retData:" + retData);
			JSONObject jsonData = new JSONObject(retData);
			iRetCode = jsonData.getInt("retcode");
			if(Constants.TASK_SUCCESS != iRetCode) {
				info = jsonData.getString("info");
			}
		} 
		catch (JSONException e) 
		{
			// Replaces any retcode already read, so a reply that parsed but lacked info also ends
			// up as -2.
			iRetCode = -2;
			info = "服务器异常，请稍后重试";
		}
		
		return info;
	}

	@Override
	protected void onPostExecute(Object result) 
	{
		// Skips notifying once the task has been cancelled, so a closed screen gets no callback.
		if(isCancelled()) {
			return;
		}
		
		// The listener is null-checked because the constructor accepts any value.
		if(null != listener) {
			listener.notifyChange(result, iRetCode);
		}
	}
}
