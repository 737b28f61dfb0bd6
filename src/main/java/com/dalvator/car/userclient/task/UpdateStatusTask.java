/*
 * Asks the server for the status of the orders in strIds and returns them keyed by "order_id" to
 * the listener on the UI thread. doInBackground posts "id=" plus the ids and reads "retcode", then
 * parseRetData turns the "data" array into a map.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.datastruct.OrderStatusDataStruct;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateStatusTask extends AsyncTask<Void, Void, Map<String, OrderStatusDataStruct>> {
	private static final String TAG = "UpdateStatusTask";
	private INotifyCommon listener;
	private String strIds;
	/**
	 * Stays -1 until a response "retcode" is read, and becomes -2 when the response cannot be
	 * parsed as JSON.
	 */
	private int iRetCode = -1;
	
	public UpdateStatusTask(INotifyCommon listener, String strIds) {
		this.listener = listener;
		this.strIds = strIds;
	}
	
	private Map<String, OrderStatusDataStruct> parseRetData(JSONArray jsonArray) {
		Map<String, OrderStatusDataStruct> retData = new HashMap<String, OrderStatusDataStruct>();
		// An item that fails to parse is skipped and the rest are kept, and a repeated "order_id"
		// replaces the earlier entry. For [{"order_id":"7",…},{}] the map holds only "7".
		for (int i=0; i<jsonArray.length(); i++) {
			try {
				JSONObject item = (JSONObject) jsonArray.get(i);
				String id = item.getString("order_id");
				retData.put(id, OrderStatusDataStruct.parseFromJson(item));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return retData;
	}

	@Override
	protected Map<String, OrderStatusDataStruct> doInBackground(Void... params) {
		// Starts as an empty map, so on failure the listener receives an empty map rather than
		// null.
		Map<String, OrderStatusDataStruct> statusList = new HashMap<String, OrderStatusDataStruct>();
		try {
			String strParam = "id="+strIds;
			Log.i(TAG, "strParam:" + strParam);
			String retData = HttpUtils.sendPost(Constants.STATUS_UPDATE_POST_URL, strParam);
			JSONObject jsonData = new JSONObject(retData);
			iRetCode = jsonData.getInt("retcode");
			statusList = parseRetData(jsonData.getJSONArray("data"));
		} catch (JSONException e) {
			iRetCode = -2;
		}
		return statusList;
	}
	
	@Override
	protected void onPostExecute(Map<String, OrderStatusDataStruct> result) {
		if (!isCancelled() && null != listener)
			listener.notifyChange(result, iRetCode);
	}
}
