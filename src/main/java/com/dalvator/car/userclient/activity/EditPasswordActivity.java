/*
 * Collects a nickname (only for registration) and a password entered twice, validates them, and
 * submits them with the phone number and verification code from the launching intent through a
 * UserRegisterTask. The type string from the intent sets the title, decides whether the nickname
 * field is used, and is passed on to the task. While the task runs, the form is hidden behind a
 * ProgressView, and registerListener handles the task's callback by storing the returned profile
 * and login state in CarApplication, saving the credentials through LoginUtils and moving on. A
 * broadcast receiver registered in onCreate and removed in onDestroy closes the screen on login or
 * bind-school-cancel broadcasts.
 */
package com.dalvator.car.userclient.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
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
import com.dalvator.car.userclient.datastruct.RegisterRequestParam;
import com.dalvator.car.userclient.datastruct.UserProfileInfo;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.task.UserRegisterTask;
import com.dalvator.car.userclient.ui.ProgressView;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.LoginUtils;
import com.dalvator.car.userclient.utils.MathUtils;
import com.dalvator.car.userclient.utils.TitleUtils;

import java.util.Map;

/**
 * 设置密码界面
 * 
 *
 */
public class EditPasswordActivity extends BaseActivity
{
    private static final String TAG = "EditPasswordActivity";
    
    /**
     * Created and registered in initReceiver, then unregistered and nulled in onDestroy.
     */
    private CustomReceiver receiver;
    private LinearLayout contentView;
    private ProgressView pgView;
    
    /**
     * strType, strPhone and strCode are filled from intent extras in getIntentData; strPassword is
     * set on the finish click and read again by registerListener when it saves the login info.
     */
    private String strType;
    private String strPhone;
    private String strCode;
    private String strPassword;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_password);
        // Must run before the title and content setup, because setCenterText and setContentData
        // both read strType; a missing type extra would throw at strType.equals.
        getIntentData();
        TitleUtils titleUtils = new TitleUtils(this);
        titleUtils.hideAll();
        titleUtils.showCenterText(true);
        titleUtils.showLeftImage(true);
        titleUtils.setLeftImageSrc(R.drawable.back_icon);
        titleUtils.setOnClickBack();
        titleUtils.setCenterText(strType);
        initReceiver();
        setContentData();
        showKeyboard();
    }
    
    private void getIntentData()
    {
        Intent intent = this.getIntent();
        strPhone = intent.getStringExtra("register_extra_phone");
        strCode = intent.getStringExtra("register_extra_code");
        strType = intent.getStringExtra("register_extra_type");
    }
    
    private void setContentData()
    {
        final EditText etNick = (EditText)findViewById(R.id.edit_password_activity_nick_et);
        // Only the registration type ("注册") shows the nickname; for any other type the field is
        // hidden and skipped during validation.
        if (!strType.equals("注册"))
            etNick.setVisibility(View.GONE);
        final EditText etPassword = (EditText)findViewById(R.id.edit_password_activity_password_et);
        final EditText etAgain = (EditText)findViewById(R.id.edit_password_activity_again_et);
        TextView tvFinish = (TextView)findViewById(R.id.edit_password_activity_finish_tv);
        pgView = (ProgressView)findViewById(R.id.car_progress_pv);
        contentView = (LinearLayout)findViewById(R.id.content_layout);
        tvFinish.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                // One call on the password field's window token hides the keyboard for all fields,
                // since they share the window.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
                strPassword = etPassword.getText().toString();
                String strAgain = etAgain.getText().toString();
                // Stays empty for non-registration types, and that empty nickname is still passed
                // into the request.
                String strNick = "";
                if (strType.equals("注册"))
                {
                    strNick = etNick.getText().toString();
                    if (!MathUtils.isStringLegal(strNick))
                    {
                        Toast.makeText(mContext, "昵称输入不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A nickname of 11 characters is rejected here, while one of exactly 10
                    // passes.
                    if (strNick.length() > 10)
                    {
                        Toast.makeText(mContext, "昵称长度不能超过10位", Toast.LENGTH_SHORT).show();
                        return;
                    }   
                }
                // Checks run in order: presence, a minimum length of 6, then a match with the
                // repeat field, and only the first failure is shown; for example, "12345" typed
                // twice gets the length message.
                if (!MathUtils.isStringLegal(strPassword))
                    Toast.makeText(mContext, "请输入密码", Toast.LENGTH_SHORT).show();
                else if (strPassword.length() < 6)
                    Toast.makeText(mContext, "密码长度不能小于6位", Toast.LENGTH_SHORT).show();
                else if (!strAgain.equals(strPassword))
                    Toast.makeText(mContext, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
                else
                {
                    // The role is always sent as "STUDENT"; the type decides which request the
                    // task makes.
                    RegisterRequestParam param = new RegisterRequestParam(strPhone, strPassword, "STUDENT", strCode, strNick);
                    UserRegisterTask userRegisterTask = new UserRegisterTask(registerListener, param, strType);
                    userRegisterTask.execute();
                    // The form is swapped for the progress view after the task starts; the
                    // listener swaps it back on failure.
                    contentView.setVisibility(View.GONE);
                    pgView.setVisibility(View.VISIBLE);
                    pgView.initView();
                    // On retry the form is restored so the user can edit the fields and submit
                    // again.
                    pgView.setOnLoadProgressListener(new ProgressView.OnLoadProgressListener() {
                        
                        @Override
                        public void onRetry() 
                        {
                            contentView.setVisibility(View.VISIBLE);
                            pgView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // The nickname field stays in the layout even when it is GONE, so its window token still
        // serves to close the keyboard.
        EditText etNick = (EditText)findViewById(R.id.edit_password_activity_nick_et);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etNick.getWindowToken(), 0);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The null check together with the reset below keeps a second onDestroy from unregistering
        // twice.
        if (receiver != null)
        {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }
    
    private void initReceiver() 
    {
        // Either action finishes this screen through CustomReceiver.
        IntentFilter ifi = new IntentFilter();
        ifi.addAction(Constants.BROAD_BIND_SCHOOL_CANCEL);
        ifi.addAction(Constants.BROAD_LOGIN);

        receiver = new CustomReceiver();

        // Not exported (API 33 and later): broadcasts from other apps don't reach it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver, ifi, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, ifi);
        }
    }
    
    private class CustomReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                String action = intent.getAction();
                // Both actions lead to the same result, finish().
                if (action.equals(Constants.BROAD_BIND_SCHOOL_CANCEL) || action.equals(Constants.BROAD_LOGIN))
                    finish();
            }
        }
    }
    
    /**
     * 注册回调
     * 
     */
    private INotifyCommon registerListener = new INotifyCommon()
    {
        @Override
        public void notifyChange(Map<String, Object> data, int resultCode)
        {
            // On success with data, it stores the profile, marks the user logged in, saves phone
            // and password, broadcasts BROAD_LOGIN and finishes. On failure it only shows a
            // "<type>失败" toast.
            if (Constants.TASK_SUCCESS == resultCode)
            {
                Log.i(TAG, "register ok");
                if (data != null)
                {
                    CarApplication.userProfileInfo = (UserProfileInfo)data;
                    CarApplication.bLogin = true;
                    LoginUtils.setLoginInfo(strPhone, strPassword);
                    Intent intent = new Intent(Constants.BROAD_LOGIN);
                    sendBroadcast(intent);
                    finish();
                }
            }
            else
            {
                Toast.makeText(EditPasswordActivity.this, strType + "失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void notifyChange(Object data, int resultCode) 
        {
            // On failure, data is cast to String and shown as the message, then the form is
            // restored for another try.
            if (Constants.TASK_SUCCESS != resultCode)
            {
                Log.i(TAG, strType + "失败, 请重试");
                Toast.makeText(EditPasswordActivity.this, (String)data, Toast.LENGTH_SHORT).show();
                pgView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
            }
            else
            {
                // The progress view is completed only if it is still showing, and the form is made
                // visible again.
                if (pgView.isShowing())
                    pgView.loadSuccess();
                contentView.setVisibility(View.VISIBLE);
                Log.i(TAG, "register ok");
                if (data != null)
                {
                    CarApplication.userProfileInfo = (UserProfileInfo)data;
                    CarApplication.bLogin = true;
                    LoginUtils.setLoginInfo(strPhone, strPassword);
                    Intent intent = new Intent();
                    Class<?> target;
                    // A profile whose id card id passes isStringLegal goes to BindSchoolActivity
                    // with the after-register flag, and any other profile goes to MainActivity.
                    // This overload starts the next screen without calling finish().
                    if (MathUtils.isStringLegal(CarApplication.userProfileInfo.strIdCardId))
                    {
                        target = BindSchoolActivity.class;
                        intent.putExtra("bind_extra_after_register", true);
                    }
                    else 
                        target = MainActivity.class;
                    intent.setClass(EditPasswordActivity.this, target);
                    startActivity(intent);
                }
            }
        }
    };
}
