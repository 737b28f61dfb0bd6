/*
 * Lets the user edit and submit two identifiers, the 意讯号 and the ID-card number, prefilled from
 * CarApplication.userProfileInfo, and binds them through BindSchoolTask. Confirm reads both fields
 * and validates them, then shows the progress view and disables confirm until finishListener
 * reports back. On success the returned profile replaces the global one, and a BROAD_LOGIN intent
 * is both set as the RESULT_OK result and broadcast. Cancel and the back key both set
 * RESULT_CANCELED and finish; when the activity was opened with bind_extra_after_register true,
 * they first broadcast BROAD_BIND_SCHOOL_CANCEL.
 */
package com.dalvator.car.userclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.datastruct.UserProfileInfo;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.task.BindSchoolTask;
import com.dalvator.car.userclient.ui.ProgressView;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.MathUtils;
import com.dalvator.car.userclient.utils.UiUtils;

import java.util.Map;

/**
 * 绑定校验信息
 */
public class BindSchoolActivity extends BaseActivity {


    // 提示状态组件
    private ProgressView pgView;

    private LinearLayout contentView;

    // 意讯号
    private EditText etYiXun;

    // 身份证号
    private EditText etId;

    private TextView tvCancel;

    private TextView tvConfirm;

    // 意讯号
    private String strYiXunId = "";

    // 身份证号
    private String strId = "";

    /**
     * Read once from the bind_extra_after_register extra; when true, leaving without binding
     * broadcasts BROAD_BIND_SCHOOL_CANCEL.
     */
    private boolean bAfterRegister = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_school);
        bAfterRegister = getIntent().getBooleanExtra(
                "bind_extra_after_register", false);
        setContentData();
    }

    private void setContentData() {
        pgView = (ProgressView) findViewById(R.id.car_progress_pv);
        contentView = (LinearLayout) findViewById(R.id.content_view);
        tvCancel = (TextView) findViewById(R.id.car_title_cancel_tv);
        tvConfirm = (TextView) findViewById(R.id.activity_edit_school_confirm_tv);
        etYiXun = (EditText) findViewById(R.id.activity_edit_school_yixun_id_et);
        etId = (EditText) findViewById(R.id.activity_edit_school_id_et);

        // Both strings come from the shared profile and their lengths are read right after, so
        // they must be non-null here; the cursor is then placed at the end of each prefilled text.
        strId = CarApplication.userProfileInfo.strIdCardId;
        strYiXunId = CarApplication.userProfileInfo.strLearnCardId;

        etId.setText(strId);
        etId.setSelection(strId.length());
        etYiXun.setText(strYiXunId);
        etYiXun.setSelection(strYiXunId.length());

        // The progress view starts hidden and confirm starts clickable; confirm is unclickable
        // only while a bind request is in flight.
        pgView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        tvConfirm.setClickable(true);

        // 弹出键盘
        showKeyboard();

        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel hides the keyboard first, then follows the same exit path as the back
                // key.
                UiUtils.hideKeyboard(etYiXun);
                setResult(RESULT_CANCELED);
                if (bAfterRegister) {
                    Intent intent = new Intent(
                            Constants.BROAD_BIND_SCHOOL_CANCEL);
                    sendBroadcast(intent);
                }
                finish();
            }
        });

        tvConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Fields are re-read on each click so validation sees the current text rather than
                // the prefilled values.
                strYiXunId = etYiXun.getText().toString();
                strId = etId.getText().toString();
                if (checkIdLegal() && checkYiXunId()) {
                    // Disabling confirm blocks a second task while one runs; finishListener turns
                    // it back on after either outcome.
                    tvConfirm.setClickable(false);
                    pgView.setVisibility(View.VISIBLE);
                    pgView.initView();
                    UiUtils.hideKeyboard(etYiXun);

                    BindSchoolTask bindSchoolTask = new BindSchoolTask(
                            finishListener, strYiXunId, strId);
                    bindSchoolTask.execute();
                } else {
                    Toast.makeText(mContext, "请检查输入是否正确", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the ACTION_DOWN of back is handled here, returning true so the default back
        // handling does not run as well; other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                setResult(RESULT_CANCELED);
                if (bAfterRegister) {
                    Intent intent = new Intent(Constants.BROAD_BIND_SCHOOL_CANCEL);
                    sendBroadcast(intent);
                }
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private INotifyCommon finishListener = new INotifyCommon() {

        @Override
        public void notifyChange(Object obj, int iRetCode) {
            if (Constants.TASK_SUCCESS == iRetCode) {
                UserProfileInfo info = (UserProfileInfo) obj;
                if (info == null) {
                    Toast.makeText(BindSchoolActivity.this, "异常！绑定成功,但参数为空",
                            Toast.LENGTH_SHORT).show();
                    // Throwing here skips the reset of pgView and tvConfirm at the end of this
                    // method.
                    throw new IllegalArgumentException(
                            "illegal_argment_exception");
                }
                Toast.makeText(BindSchoolActivity.this, "绑定成功",
                        Toast.LENGTH_SHORT).show();

                // The same intent is both the activity result and the broadcast, so the caller and
                // any BROAD_LOGIN receivers learn of the new profile.
                CarApplication.userProfileInfo = info;
                Intent intent = new Intent(Constants.BROAD_LOGIN);
                setResult(RESULT_OK, intent);
                sendBroadcast(intent);
                finish();
            } else {
                String strMessage = (String) obj;
                // A message that fails isStringLegal is not shown, but the progress view is still
                // hidden and confirm re-enabled.
                if (MathUtils.isStringLegal(strMessage)) {
                    Toast.makeText(BindSchoolActivity.this, strMessage,
                            Toast.LENGTH_SHORT).show();
                }
            }
            pgView.setVisibility(View.GONE);
            tvConfirm.setClickable(true);
        }

        @Override
        public void notifyChange(Map<String, Object> mData, int iRetCode) {
        }

    };

    /**
     * Accepts an ID of 15 characters that also passes isStringLegal, or any ID of exactly 18
     * characters; lengths such as 16 or 17 fail.
     */
    private boolean checkIdLegal() {
        return (MathUtils.isStringLegal(strId) && strId.length() == 15)
                || (strId.length() == 18);
    }

    /**
     * The 意讯号 only has to pass isStringLegal; its length is not checked.
     */
    private boolean checkYiXunId() {
        return MathUtils.isStringLegal(strYiXunId);
    }

}
