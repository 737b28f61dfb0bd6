/*
 * Registers the device with XGPush under an account string derived from the signed-in user's id,
 * then uploads the returned device token with UserUploadTokenTask. The public startPush builds the
 * account string and supplies the callback, and the private overload adapts XGPush's callback to
 * OnRegisterInterface. stopPush unregisters the device and stops the push service.
 */
package com.dalvator.car.userclient.utils;

import android.content.Context;
import android.content.Intent;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.task.UserUploadTokenTask;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;

public class PushUtils {

	/** 推送回调 */
	public interface OnRegisterInterface {
		void onSuccess(String deviceToken);
		void onError();
	}

	// 用补零到64位的用户id注册推送, 成功后上传token
	public static void startPush(Context context) {
		// CarApplication.userProfileInfo must already be set, so call this after login.
		long lUserId = CarApplication.userProfileInfo.lId;
		String strUserId = "0000000000000000000000000000000000000000000000000000000000000000";
		String strId = String.valueOf(lUserId);
		// The id is left-padded with zeros to 64 characters by dropping as many zeros as the id
		// has characters. For example, id 12345 gives 59 zeros followed by 12345.
		strUserId = strUserId.substring(strId.length()) + strId;
		
		PushUtils.startPush(context, strUserId, new OnRegisterInterface() {			
				@Override
				public void onSuccess(String strToken) {
					// The upload gets a null listener, so its outcome is not reported here, and
					// registration failure is likewise ignored.
					UserUploadTokenTask uploadTokenTask = new UserUploadTokenTask(null, strToken);
	                uploadTokenTask.execute(new Void[0]);
				}

				@Override
				public void onError() {
					
				}
		});
	}
	
	private static void startPush(Context mContext, String strHxId, final OnRegisterInterface registerInterface) {
		// 注册接口
        final Context context = mContext.getApplicationContext();
        XGPushManager.registerPush(context, strHxId,
                new XGIOperateCallback() {
        			@Override
                    public void onSuccess(Object data, int flag) {
                        // The token arrives as data. When registerInterface is null, results are
                        // dropped.
                        if (registerInterface != null)
                        	registerInterface.onSuccess((String)data);
                    }

                    @Override
                    public void onFail(Object data, int errCode, String msg) {
                        if (registerInterface != null)
                        	registerInterface.onError();
                    }
                });
	}
	
	public static void stopPush(Context mContext) {
		final Context context = mContext.getApplicationContext();	
		XGPushManager.unregisterPush(context);
		// After unregistering, XGPushService is also stopped through an explicit intent.
		Intent service = new Intent(context, XGPushService.class);
        context.stopService(service);
	}
}
