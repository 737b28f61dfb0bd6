/*
 * Lets the user change their nickname: the field starts with the cached nick, and tapping the
 * title's right text sends the new name through UpdateProfileTask. That text stays hidden while
 * the request runs, and changeListener shows it again. On success the listener stores the returned
 * nick in CarApplication.userProfileInfo, returns RESULT_OK and closes the screen. Pausing the
 * screen hides the soft keyboard.
 */
package com.dalvator.car.userclient.activity;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvator.car.userclient.AppManager;
import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.datastruct.UpdateProfileRetData;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.task.UpdateProfileTask;
import com.dalvator.car.userclient.utils.ButtonClickUtils;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.MathUtils;
import com.dalvator.car.userclient.utils.TitleUtils;

import java.util.Map;

/**
 * 修改昵称界面
 * 
 */
public class EditNickActivity extends BaseActivity {
	private ImageView imgBack;
	private TextView tvTitleRight;
	private EditText etName;
	private String strName;

	private INotifyCommon changeListener = new INotifyCommon() {
		@Override
		public void notifyChange(Object data, int resultCode) {
			tvTitleRight.setVisibility(View.VISIBLE);
			if (Constants.TASK_SUCCESS == resultCode) {
				// A success that carries no data is treated as an error: the toast is shown, then
				// IllegalArgumentException is thrown from the callback.
				if (data == null) {
					Toast.makeText(mContext, "异常！返回成功，但数据为空",
							Toast.LENGTH_SHORT).show();
					throw new IllegalArgumentException(
							"illegal_argment_exception");
				} else {
					Toast.makeText(mContext, "修改成功", Toast.LENGTH_SHORT).show();
					UpdateProfileRetData profile = (UpdateProfileRetData) data;
					// The cached profile is updated from the server's reply rather than from the
					// typed text.
					CarApplication.userProfileInfo.strNick = profile.strNick;
					setResult(RESULT_OK);

					finish();
					CarApplication.animExitRightToLeft(AppManager
							.getAppManager().currentActivity());
				}

			} else {
				// On failure the data is cast to String, and a message is shown only when
				// MathUtils accepts it as a legal string.
				String info = (String) data;
				if (MathUtils.isStringLegal(info)) {
					Toast.makeText(mContext, info, Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void notifyChange(Map<String, Object> mData, int resultCode) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_nick);

		initTitle();
		showKeyboard();
	}

	/**
	 * 初始化头部
	 */
	private void initTitle() {
		etName = (EditText) findViewById(R.id.activity_edit_name_et);
		imgBack = (ImageView) findViewById(R.id.car_title_left_img);
		tvTitleRight = (TextView) findViewById(R.id.car_title_right_tv);
		tvTitleRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A fast repeated tap is ignored, so one press starts at most one request.
				if (!ButtonClickUtils.isFastDoubleClick()) {
					changeName();
				}
			}
		});
		TitleUtils titleUtils = new TitleUtils(this);
		titleUtils.setOnClickBack();

		// 用当前用户的昵称初始化原昵称输入框
		etName.setText(CarApplication.userProfileInfo.strNick);
		// 光标转到最后
		etName.setSelection(etName.getText().length());
	}

	/**
	 * 修改用户昵称函数
	 */
	protected void changeName() {
		strName = etName.getText().toString();
		// An empty name sends nothing and leaves the button visible. Only the name and the
		// UPDATE_PROFILE_NICK type are passed; the other arguments are null or -1.
		if (strName.length() > 0) {
			tvTitleRight.setVisibility(View.GONE);
			UpdateProfileTask updateProfileTask = new UpdateProfileTask(
					changeListener, null, null, strName, -1, Constants.UPDATE_PROFILE_NICK);
			updateProfileTask.execute();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The field is looked up again by id, and the soft keyboard is hidden for its window each
		// time the activity pauses.
		EditText etUserNameView = (EditText) findViewById(R.id.activity_edit_name_et);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etUserNameView.getWindowToken(), 0);
	}
}
