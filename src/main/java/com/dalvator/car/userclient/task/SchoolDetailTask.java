/*
 * Loads one school's detail record by id and hands it to an INotifySchoolDetail listener on the UI
 * thread. The id comes from the SchoolDetailRequestParam given to execute. The reply is first
 * checked for "retcode" and then parsed again from the raw text into a SchoolDetailDataStruct. The
 * listener is held through a WeakReference, so the callback is skipped once the listener has been
 * collected.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.datastruct.SchoolDetailDataStruct;
import com.dalvator.car.userclient.datastruct.SchoolDetailRequestParam;
import com.dalvator.car.userclient.interfaces.INotifySchoolDetail;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SchoolDetailTask extends AsyncTask<SchoolDetailRequestParam, Void, SchoolDetailDataStruct> {
    private static final String TAG = "SchoolDetailTask";
    private WeakReference<INotifySchoolDetail> listener;
    /**
     * Stays 0 unless "retcode" was read.
     */
    private int retCode;

    public SchoolDetailTask(INotifySchoolDetail listener) {
        this.listener = new WeakReference<INotifySchoolDetail>(listener);
    }

    @Override
    protected SchoolDetailDataStruct doInBackground(SchoolDetailRequestParam... params) {
        // Only the first parameter is used, so execute needs at least one.
        String strParam = "school_id=" + params[0].lId;

        String strData = HttpUtils.sendPost(Constants.SCHOOL_DETAIL_POST_URL, strParam);


        Log.i(TAG, "ret:" + strData);

        // 解析数据
        SchoolDetailDataStruct schoolDetail = null;
        try {
            JSONObject jsonData = new JSONObject(strData);
            retCode = jsonData.getInt("retcode");

            // Parsing works on the raw string, so jsonData serves only to read the retcode.
            schoolDetail = SchoolDetailDataStruct.parseJsonData(strData);

        } catch (JSONException e) {
            // On failure schoolDetail stays null, and the listener receives null.
            e.printStackTrace();
        }

        return schoolDetail;
    }

    @Override
    protected void onPostExecute(SchoolDetailDataStruct result) {
        INotifySchoolDetail listener = this.listener.get();
        if (null != listener)
            listener.NotifyChange(result, retCode);
    }
}
