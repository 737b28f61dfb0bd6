/*
 * Picks one of three layouts for an index tab from global CarApplication state each time the view
 * is created. On the activity tab it shows a login prompt when logged out. When logged in it shows
 * a bind-school screen with the user's photo, nickname and gender, and registers a callback with
 * MainActivity so that profile updates redraw those views. On the order tab it shows a login
 * prompt. The settings icon chooses its target screen from the login state at the moment of the
 * click.
 */
package com.dalvator.car.userclient.index;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.MainActivity;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.activity.BindSchoolActivity;
import com.dalvator.car.userclient.activity.ProfileSettingActivity;
import com.dalvator.car.userclient.activity.ProfileSettingLoginActivity;
import com.dalvator.car.userclient.interfaces.INotifyChange;
import com.dalvator.car.userclient.ui.CircleImageView;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.LoginUtils;
import com.dalvator.car.userclient.utils.UiUtils;

public class IndexLoginFragment extends Fragment {
	private static final String TAG = "IndexLoginFragment";
	private View rootView;
	private TextView tvLogin;
	private Activity mContext;
	private TextView tvName;
	private CircleImageView imgPhoto;
	private ImageView imgSetting;
	private ImageView imgGender;
	/**
	 * Set to true only when the logged-in bind-school layout is inflated; nothing shown here sets
	 * it back to false.
	 */
	public boolean bBind = false;

	/**
	 * Stores the position in the arguments bundle under the key "position".
	 */
	public static IndexLoginFragment newInstance(int position) {
		IndexLoginFragment fragment = new IndexLoginFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		// The layout is chosen once per view creation, so a later login or logout does not swap it
		// until the view is created again.
		if (CarApplication.iCurrentIndex == Constants.POSITION_ACTIVITY) {
			if (!CarApplication.bLogin) {
				rootView = inflater.inflate(
						R.layout.activity_index_activity_fragemnt_login,
						container, false);
				tvLogin = (TextView) rootView
						.findViewById(R.id.activity_index_login_fragment_tv);
				// Both login layouts use the same TextView id, so this lookup works in either
				// branch.
				LoginUtils.clickLogin(tvLogin, getActivity());
			} else {
				rootView = inflater
						.inflate(
								R.layout.activity_index_activity_fragment_bind_school,
								container, false);
				bBind = true;
				((MainActivity) getActivity())
						.initNotifyInterface(changeInterface);
				clickBindSchool();
				setUserInfo();
			}
			// Runs for both activity-tab layouts, so each must contain the setting image id; the
			// order-tab layout gets no settings handler.
			setClickSetting();
		} else if (CarApplication.iCurrentIndex == Constants.POSITION_ORDER) {
			rootView = inflater.inflate(
					R.layout.activity_index_order_login_fragment, container,
					false);
			tvLogin = (TextView) rootView
					.findViewById(R.id.activity_index_login_fragment_tv);
			LoginUtils.clickLogin(tvLogin, getActivity());
		}
		return rootView;
	}

	/**
	 * Needs rootView to be the bind-school layout, because it looks up all three views there on
	 * every call. Gender maps iSex == 2 to the woman icon and any other value, such as 1, to the
	 * man icon.
	 */
	public void setUserInfo() {
		imgPhoto = (CircleImageView) rootView
				.findViewById(R.id.activity_index_activity_fragment_photo_img);
		tvName = (TextView) rootView
				.findViewById(R.id.activity_index_activity_fragment_name_tv);
		imgGender = (ImageView) rootView
				.findViewById(R.id.activity_index_activity_fragment_gender_img);
		UiUtils.setImageSrc(CarApplication.userProfileInfo.strPhoto,
				R.drawable.frame_index_order_content_face_default, imgPhoto);
		tvName.setText(CarApplication.userProfileInfo.strNick);
		imgGender.setImageResource((CarApplication.userProfileInfo.iSex == 2) ? R.drawable.frame_index_my_content_woman
				: R.drawable.frame_index_my_content_man);
	}

	private void clickBindSchool() {
		TextView tvBind = (TextView) rootView
				.findViewById(R.id.activity_index_bind_fragment_tv);
		tvBind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, BindSchoolActivity.class);
				// Started through the activity, so the BIND_SCHOOL_REQUEST result goes to the host
				// activity's onActivityResult.
				mContext.startActivityForResult(intent, Constants.BIND_SCHOOL_REQUEST);
				CarApplication.animEnterBottomToTop(mContext);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
	}

	private void setClickSetting() {
		imgSetting = (ImageView) rootView
				.findViewById(R.id.activity_index_activity_fragment_setting_img);
		imgSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Class<?> target;
				// Login is checked when the icon is clicked, not when the view is created.
				if (!CarApplication.bLogin) {
					target = ProfileSettingLoginActivity.class;
				} else {
					target = ProfileSettingActivity.class;
				}
				Intent intent = new Intent(getActivity(), target);
				getActivity().startActivity(intent);
				CarApplication.animEnterLeftToRight(mContext);
			}
		});
	}

	/**
	 * Of the four callbacks, only the profile update acts; the other three are empty.
	 */
	private INotifyChange changeInterface = new INotifyChange() {
		@Override
		public void notifyLocation(Intent extras) {
		}

		@Override
		public void notifyTime(Intent extras) {
		}

		@Override
		public void notifyRefresh() {
		}

		@Override
		public void notifyProfileUpdate() {
			setUserInfo();
		}
	};
}
