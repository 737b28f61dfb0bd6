/*
 * Runs a phone-number and SMS-code screen whose flow is picked by the title string passed in the
 * intent. The send button runs VerifyCodeTask and starts a 60-second countdown that blocks
 * resending, and the code-response listener ends that countdown. The next button checks that both
 * fields are filled. It then either forwards phone, code and type to EditPasswordActivity, or, for
 * binding, runs BindPhoneTask, then GetProfileTask, updates CarApplication.userProfileInfo and
 * opens MainActivity. A broadcast receiver closes the page on two actions, and onDestroy
 * unregisters it and stops the timer.
 */
package com.dalvator.car.userclient.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.MainActivity;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.datastruct.UserProfileInfo;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.task.BindPhoneTask;
import com.dalvator.car.userclient.task.GetProfileTask;
import com.dalvator.car.userclient.task.VerifyCodeTask;
import com.dalvator.car.userclient.ui.ProgressView;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.TitleUtils;
import com.dalvator.car.userclient.utils.ToastUtils;
import com.dalvator.car.userclient.utils.UiUtils;

import java.util.Map;

public class RegisterActivity extends BaseActivity {

	private static String TAG = "RegisterActivity";
	/**
	 * Shared by every instance and reset to 60 in onFinish or when a page leaves with its countdown
	 * running. It keeps onTick from rewriting the label more than once per whole second.
	 */
	private static long oldSeconds = 60;
	/**
	 * Serves both as the title text and as the flow selector; setContentData, getRequestType and
	 * the next button call equals on it, so the intent must carry this extra.
	 */
	public String strType; //注册类型
	private LinearLayout contentView;
	private EditText etPhone;
	private TextView tvSend;
	private EditText etCode;
	private TextView tvNext;
	private ProgressView pgView;
	private CustomReceiver receiver;
	/**
	 * Kept as a field because bindPhoneListener later copies it into the profile, so the number
	 * recorded is the one submitted, not whatever is typed afterwards.
	 */
	public  String strPhone; //输入的手机号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		//最先拿到获取数据
		getIntentData();
		//设置title
		TitleUtils ttUtils = new TitleUtils(this);
		ttUtils.hideAll();
		ttUtils.showCenterText(true);
		ttUtils.showLeftImage(true);
		ttUtils.setLeftImageSrc(R.drawable.back_icon);
		ttUtils.setOnClickBack();
		// Both this title and setContentData read strType, which is why getIntentData runs before
		// them in onCreate.
		ttUtils.setCenterText(strType);
		initReceiver();
		//设置页面数据
		setContentData();
		showKeyboard();
    }
	
	@SuppressWarnings("deprecation")
	private void getIntentData() {
		// 判断当前是点击哪一个：注册、忘记密码、修改密码、绑定手机号
		Intent intent = getIntent();
		strType = intent.getStringExtra("register_extra_type");
	}
	
	
	private void setContentData() {
		//初始化
		pgView = (ProgressView) findViewById(R.id.car_progress_pv);
		contentView = (LinearLayout) findViewById(R.id.content_layout);
		//初始化手机号输入box
		etPhone = (EditText) findViewById(R.id.register_activity_phone_et);
		//设置发送验证码  
		tvSend = (TextView) findViewById(R.id.register_activity_send_tv);
		//设置获取验证码
		etCode = (EditText) findViewById(R.id.register_activity_code_et);
		//设置下一步按钮
		tvNext = (TextView) findViewById(R.id.register_activity_next_tv);
		// 设置客服电话
		if(CarApplication.appSettingInfo!= null){
			// When appSettingInfo is null, this line is skipped and the service-phone text keeps
			// whatever the layout gives it.
			TextView tvServicePhone = (TextView) findViewById(R.id.register_activity_service_phone_tv);
			tvServicePhone.setText("请联系客服  "+CarApplication.appSettingInfo .strPhone);
		}
		
		tvSend.setOnClickListener(clickSendListener);
		
		//修改密码时使用当前手机号，且不可编辑
		if(strType.equals("修改密码")){
			// Needs CarApplication.userProfileInfo to be set; removing the key listener keeps the
			// number shown but stops typing into it.
			etPhone.setText(CarApplication.userProfileInfo.strPhone);
			etPhone.setKeyListener(null);
		}
		
		//根据类型设置按钮文字
		if(strType.equals("绑定手机号")){
			tvNext.setText("完成绑定");
		}else{
			tvNext.setText("下一步");
		}
		
		tvNext.setOnClickListener(nextClickListener);
	}
	
	//发送的
	private View.OnClickListener clickSendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//点击完成后变为不可点击的背景和字体颜色
			tvSend.setBackgroundResource(R.drawable.car_round_corner_bg_gray);
			// Disabled before the request so a second tap can't send again; it becomes clickable
			// again in onFinish or when the response arrives.
			tvSend.setClickable(false);
			//隐藏键盘
			UiUtils.hideKeyboard(etPhone);
			//网络请求
			VerifyCodeTask codeTask = new VerifyCodeTask(verifyCodeListener,etPhone.getText().toString(),getRequestType());
			codeTask.execute();
			//更新发送文本
			updateSendText();
		}
	};
	
	private CountDownTimer countDownTimer;
	private void updateSendText() {
		// Runs 60 seconds with a tick every second; the label is written only from onTick and
		// onFinish.
		countDownTimer = new CountDownTimer(60*1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division floors, so a tick at 59,800 ms gives 59, which is below the
				// starting 60, so the label becomes "(59s)重新获取"; a later tick still at 59,xxx ms
				// gives 59 again and is skipped.
				long lSeconds = millisUntilFinished/ 1000;
				if(lSeconds<oldSeconds){
						tvSend.setText("(" + (lSeconds) + "s)"+"重新获取");	
						oldSeconds = lSeconds;
				}
			}
				
			@Override
			public void onFinish() {
				Log.i(TAG, "onFinish");
				// Without this reset, the next countdown would compare against a stale low value
				// and skip labels until it fell below it.
				oldSeconds = 60;
				tvSend.setClickable(true);
				tvSend.setText("重新发送");
				tvSend.setBackgroundResource(R.drawable.car_orange_round_corner_bg);
			}
		};
		countDownTimer.start();
	}
	/*
	 * 获取验证码响应的监听
	 */
	private INotifyCommon verifyCodeListener = new INotifyCommon() {
		@Override
		public void notifyChange(Object data, int result) {
			// Any response, whatever the result, calls onFinish directly to restore the label,
			// background and shared counter, then cancels so the timer doesn't finish again by
			// itself; the countdown therefore only lasts until the server answers.
			if(countDownTimer!= null){
				countDownTimer.onFinish();
				countDownTimer.cancel();
			}
			tvSend.setClickable(true);
			ToastUtils.showRetInfo(mContext,data);
		}
		
		@Override
		public void notifyChange(Map<String, Object> mData, int result) {}
	};
	
	//首先需要先检测是否输入合格的手机号和验证码
	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			strPhone = etPhone.getText().toString();
			// Only emptiness is checked; the phone number and code are not validated here.
			if(strPhone.equals("")){
				Toast.makeText(RegisterActivity.this, "请填手机号", Toast.LENGTH_SHORT).show();
			}else{
				String strCode = etCode.getText().toString();
				if(strCode.equals("")){
					Toast.makeText(RegisterActivity.this, "请填验证码", Toast.LENGTH_SHORT).show();
				}else{
					if(strType.equals("绑定手机号")){
						//走绑定流程
						BindPhoneTask bindPhoneTask = new BindPhoneTask(bindPhoneListener,strPhone,strCode);
						// The form is hidden behind the progress view while the bind request runs;
						// onRetry brings the form back.
						bindPhoneTask.execute();
						
						contentView.setVisibility(View.GONE);
						pgView.setVisibility(View.VISIBLE);
						pgView.initView();
						
						pgView.setOnLoadProgressListener(new ProgressView.OnLoadProgressListener() {
							@Override
							public void onRetry() {
								contentView.setVisibility(View.VISIBLE);
								pgView.setVisibility(View.GONE);
							}
						});
						
					}else{
						//将手机号码和验证码传给下一页面
						Intent intent = new Intent(RegisterActivity.this, EditPasswordActivity.class);
						// For the other flows the code is not checked on this page; it is
						// forwarded with the phone and type to EditPasswordActivity.
						intent.putExtra("register_extra_phone", strPhone);
						intent.putExtra("register_extra_code", strCode);
						intent.putExtra("register_extra_type", strType);
						startActivity(intent);
					}
				}
			}
		}
	};
	
	/*
	 * 绑定手机号请求的监听
	 */
	private INotifyCommon bindPhoneListener = new INotifyCommon() {
		@Override
		public void notifyChange(Object data, int result) {
			// On success the profile gets the submitted phone, and the status loses its
			// verification marker, before a fresh profile is fetched; on failure the form replaces
			// the progress view.
			if(Constants.TASK_SUCCESS == result){
				if(pgView.isShowing())
					pgView.loadSuccess();
				Log.i(TAG, "绑定成功");
				//更新userprofileInfo的手机号和状态
				CarApplication.userProfileInfo.strPhone = strPhone;
				// String.replace removes every occurrence, so a status of exactly
				// "PHONE_TO_BE_VERIFIED" becomes an empty string.
				CarApplication.userProfileInfo.strUserStatus = CarApplication.userProfileInfo.strUserStatus.replace("PHONE_TO_BE_VERIFIED", "");
				//请求接口
				getProfileInfo();
			}else{
				Toast.makeText(RegisterActivity.this, "绑定失败,请重试", Toast.LENGTH_SHORT).show();
				pgView.setVisibility(View.GONE);
				contentView.setVisibility(View.VISIBLE);
			}
		}
		@Override
		public void notifyChange(Map<String, Object> mData, int result) {
			if(Constants.TASK_SUCCESS == result){
				Log.i(TAG, "绑定成功");
				CarApplication.userProfileInfo.strUserStatus = "SCHOOL_TO_BE_BOUND";
				//结束页面
				finishActivity();
			}
		};
		
	};
	
	/*
	 * 用于请求获取账户详情
	 */
	private void getProfileInfo() {
		GetProfileTask task = new GetProfileTask(getProfileListener);
		task.execute();
	}
	/*
	 * 响应获取账户详情
	 */
	private INotifyCommon getProfileListener = new INotifyCommon() {
		@Override
		public void notifyChange(Object data, int result) {
			if(Constants.TASK_SUCCESS == result) {
				// With no profile yet, the returned object is kept whole; otherwise only phone and
				// status are copied, so the other fields of the existing profile stay as they
				// were.
				if(CarApplication.userProfileInfo == null){ 
					CarApplication.userProfileInfo = (UserProfileInfo) data;
				}else{		 
					CarApplication.userProfileInfo.strPhone = ((UserProfileInfo) data).strPhone;
					CarApplication.userProfileInfo.strUserStatus = (((UserProfileInfo) data).strUserStatus);
				}
			}
			// Reached whatever the result, so a failed fetch still moves on to MainActivity with
			// the values written by bindPhoneListener.
			Intent intent = new Intent(RegisterActivity.this,MainActivity.class);
			startActivity(intent);
			finishActivity();
		}
		
		@Override
		public void notifyChange(Map<String, Object> mData, int resultCode) {};
	};
	
	//根据页面类型得到请求类型
	private String getRequestType() {
		String strRequestType;
		// Any title other than the three matched here, including the binding title, maps to
		// "GENERAL".
		if(strType.equals("注册")){
			strRequestType = "REGISTER";
		}else if(strType.equals("忘记密码")){
			strRequestType = "FORGET_PASSWORD";
		}else if(strType.equals("修改密码")){
			strRequestType = "MODIFY_PASSWORD";
		}else{
			strRequestType = "GENERAL";
		}
		return strRequestType;
	}
	
	/**
	 * 立即隐藏键盘
	 */
	@Override
	public void onPause() {
		// Uses the phone field's window token so the soft keyboard is dismissed whenever the page
		// leaves the foreground.
		super.onPause();
		//立即隐藏键盘
		 ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(etPhone.getWindowToken(),
						0);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Nulling after unregistering keeps a second onDestroy from unregistering the same
		// receiver twice.
		if(receiver != null){
			unregisterReceiver(receiver);
			receiver = null;
		}
		if(countDownTimer != null){
			countDownTimer.cancel();
			// A cancelled CountDownTimer never calls onFinish, so the shared counter has to be
			// reset here for the next page.
			oldSeconds = 60;
		}
	}
	
	private void initReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.BROAD_BIND_SCHOOL_CANCEL);
		filter.addAction(Constants.BROAD_LOGIN);
		// Registered on mContext with both actions, and unregistered in onDestroy.
		receiver = new CustomReceiver();
		// Not exported (API 33 and later): broadcasts from other apps don't reach it
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(receiver, filter);
		}
	}
	
	private class CustomReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent!=null){
				String action = intent.getAction();
				// Either action closes only this page, without touching the profile or timer.
				if(action.equals(Constants.BROAD_BIND_SCHOOL_CANCEL)||action.equals(Constants.BROAD_LOGIN)){
					finish();
				}
			}
		}
	}
}
