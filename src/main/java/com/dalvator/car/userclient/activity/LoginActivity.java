/*
 * Login screen that signs the user in by username and password or through WeChat or Weibo, and
 * closes once a login succeeds. Manual and Weibo logins run through LoginUtils, which reports back
 * to loginListener. WeChat returns an authorization code in an in-app broadcast. CustomReceiver
 * passes that code to getUserInfo, which calls startLogin3rd and then posts message 0 so the
 * handler runs ThirdPartyLoginTask. That task reports to loginTaskListener, which forwards to
 * loginListener. The login type and third-party identity fields are shared between these callbacks
 * and must be set before the success handler reads them.
 */
package com.dalvator.car.userclient.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.datastruct.UserProfileInfo;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.task.ThirdPartyLoginTask;
import com.dalvator.car.userclient.third.sharesdk.WeChatUtils;
import com.dalvator.car.userclient.ui.ProgressView;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.LoginUtils;
import com.dalvator.car.userclient.utils.MathUtils;
import com.dalvator.car.userclient.utils.PushUtils;
import com.dalvator.car.userclient.utils.TitleUtils;
import com.dalvator.car.userclient.utils.UiUtils;

import java.util.Map;

/**
 * 登录Activity，支持微信登录、微博登录和手动登录，同时提供注册和忘记密码入口
 */
public class LoginActivity extends BaseActivity {
    private static final String TAG = "LoginActivity";
    /**
     * Built in onCreate with loginListener, before any click handler can call weixinLogin,
     * weiboLogin or manualLogin.
     */
    private LoginUtils loginUtils;

    private TextView tvRight;
    private LinearLayout contentView;

    private ProgressView pgView;

    private Handler mHandler;
    private CustomReceiver receiver ;
    /**
     * Written by each login click handler before the login starts. It chooses which credentials
     * onLoadSuccess stores, and whether a failure shows a fixed toast or the server's message.
     */
    private String strLoginType;
    /**
     * Filled by startLogin3rd. Read by handler case 0 to build ThirdPartyLoginTask, and again by
     * onLoadSuccess to save the third-party login.
     */
    private String strOpenId;
    private String strNickName;
    private String strPhotoUrl;
    /**
     * Captured from the text fields when the login button is pressed, and saved by onLoadSuccess
     * only for MANUAL_LOGIN.
     */
    private String strUserName;
    private String strPassWord;
    // GetWeChatUserInfoTask holds its listener weakly, so the screen keeps the helper alive
    private WeChatUtils weUtils;

    //登录监听
    private INotifyCommon loginTaskListener = new INotifyCommon(){
        // Receives the ThirdPartyLoginTask result. Any result other than Constants.TASK_SUCCESS
        // shows a toast and then goes to onLoadError, which restores the form. Success passes
        // resInfo on as the user profile.
        @Override
        public void notifyChange(Object resInfo, int iResultType) {
            Log.i(TAG, "resultCode:"+iResultType);
            if(iResultType != Constants.TASK_SUCCESS) {
                if(loginListener != null){
                   if(strLoginType.equals("THIRD_LOGIN_WEIBO")){
                       Toast.makeText(mContext, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show();
                   }else{
                       // For non-Weibo failures the payload is used as the message text. Nothing
                       // is shown when MathUtils.isStringLegal rejects it.
                       String strMsg = (String)resInfo;
                       if (MathUtils.isStringLegal(strMsg)){
                           Toast.makeText(mContext, strMsg, Toast.LENGTH_SHORT).show();
                       }
                   }
                }

                loginListener.onLoadError(iResultType, resInfo);
            } else {
                if (loginListener != null) {
                    loginListener.onLoadSuccess((UserProfileInfo)resInfo);
                }
            }
        }

        @Override
        public void notifyChange(Map<String, Object> map, int resultCode) {
                    //do nothing
        }

    };

    /**
     * Shared end point for every login path: LoginUtils calls it directly, and the third-party
     * task reaches it through loginTaskListener.
     */
    private LoginUtils.OnLoginListener loginListener = new LoginUtils.OnLoginListener(){
        @Override
        public void onLoadSuccess(UserProfileInfo userInfo) {
            Log.i(TAG, "login ok!");
            if (userInfo != null) {
                CarApplication.userProfileInfo = userInfo;
                // A manual login saves the typed username and password. Any other type saves the
                // type, openid, nickname and photo URL captured by startLogin3rd.
                if (strLoginType.equals("MANUAL_LOGIN")){
                    LoginUtils.setLoginInfo(strUserName, strPassWord);

                }else {
                    LoginUtils.setLoginInfo(strLoginType, strOpenId, strNickName,
                                            strPhotoUrl);

                }

                // Login state and the profile are kept in static CarApplication fields, and push
                // starts only after they are set.
                CarApplication.bLogin = true;

                //开启推送任务
                PushUtils.startPush(getApplicationContext());
              } else {
                Log.i(TAG, "没有获得有效的用户信息");
            }

            if (pgView.isShowing()) {
                pgView.loadSuccess();
            }
            // Runs whether or not userInfo was null. setResult comes before finish so the caller
            // receives RESULT_OK. This activity's own receiver also listens for BROAD_LOGIN.
            Intent intent = new Intent(Constants.BROAD_LOGIN);
            setResult(RESULT_OK);
            sendBroadcast(intent);
            finish();
            CarApplication.animExitTopToBottom(LoginActivity.this);
        }

        @Override
        public void onLoadError(int iLoginErrorType, Object resInfo) {
            Log.i(TAG, "login fail!");
            pgView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadCancel() {
                 //donothing
        }

        // Only shows a toast; the form and progress views keep whatever visibility they had.
        @Override
        public void onLoadNoNetwork() {
            Toast.makeText(mContext, "网络状况不佳，请稍后重试", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void startLogin3rd(String strOpenId, String strPlatform, String strNickName, String strPhotoUrl) {
            Log.i(TAG, "startLogin3rd, openid=" + LoginActivity.this.strOpenId + ", platform = " + strPlatform + ", nickname=" + strNickName
                       + ", photo=" + strPhotoUrl);

            LoginActivity.this.strOpenId    = strOpenId;
            LoginActivity.this.strNickName  = strNickName;
            LoginActivity.this.strPhotoUrl  = strPhotoUrl;

            mHandler.sendEmptyMessage(0);
        }

    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loginUtils = new LoginUtils(LoginActivity.this, loginListener);

        initTitle();
        initView();
        initReceiver();
        initHandler();
        ShareSDK.initSDK(getApplicationContext());
    }

    private void initHandler() {
        // A Handler built with no arguments binds to the looper of the thread that creates it. It
        // is created in onCreate on the main thread, so case 0 may change views.
        mHandler = new Handler(){
            @Override public void handleMessage(Message msg) {
                switch (msg.what) {
                    // 第三方登录
                    case 0:
                        // The form is replaced by the progress view. Its retry button only brings
                        // the form back and does not restart the task.
                        pgView.setVisibility(View.VISIBLE);
                        contentView.setVisibility(View.GONE);
                        pgView.initView();
                        pgView.setOnLoadProgressListener(new ProgressView.OnLoadProgressListener() {
                            @Override
                            public void onRetry() {
                                contentView.setVisibility(View.VISIBLE);
                                pgView.setVisibility(View.GONE);
                            }
                        });

                        // The constructor takes nickname, openid, photo in that order, which
                        // differs from startLogin3rd's parameter order.
                        ThirdPartyLoginTask thirdPartyLoginTask = new ThirdPartyLoginTask(loginTaskListener, strNickName,
                                                                                          strOpenId, strPhotoUrl);
                        thirdPartyLoginTask.execute();
                        break;

                }
            }
        };
    }


    private void initTitle() {
        TitleUtils titleUtils = new TitleUtils(LoginActivity.this);
        titleUtils.showTitle(true);
        titleUtils.hideAll();
        titleUtils.showLeftImage(true);
        titleUtils.showCenterText(true);
        titleUtils.showRightText(true);
        titleUtils.setLeftImageSrc(R.drawable.back_icon);
        titleUtils.setCenterText("登录");
        titleUtils.setRightText("注册");
        titleUtils.setOnClickBack();
        // The right title text opens RegisterActivity in register mode. The forgot-password link
        // opens the same activity with a different register_extra_type value.
        tvRight = (TextView) findViewById(R.id.car_title_right_text);

        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                intent.putExtra("register_extra_type", "注册");
                startActivity(intent);
            }
        });
    }

    /**
     * 初始化界面UI
     */
    private void initView() {
        pgView      = (ProgressView) findViewById(R.id.car_progress_pv);
        contentView = (LinearLayout) findViewById(R.id.content_layout);

        setWeiXinLogin();
        setWeiBoLogin();
        setManualLogin();
        setForgetPassword();
    }


    private void setWeiXinLogin() {
        ImageView imgWeiXinView = (ImageView) findViewById(R.id.login_activity_weixin_img);
        imgWeiXinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "正在跳转……", Toast.LENGTH_SHORT).show();
                strLoginType = "THIRD_LOGIN_WEIXIN";
                // The WeChat result does not come through loginListener here. It arrives later as
                // the com.dalvator.car.userclient.wechat broadcast handled by CustomReceiver.
                loginUtils.weixinLogin();
            }
        });
    }

    private void setWeiBoLogin() {
        ImageView imgWeiBoView = (ImageView) findViewById(R.id.login_activity_weibo_img);
        imgWeiBoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "正在跳转……", Toast.LENGTH_SHORT).show();
                strLoginType = "THIRD_LOGIN_WEIBO";
                // The type is set before the call so that loginTaskListener shows its fixed Weibo
                // failure message.
                loginUtils.weiboLogin();
            }
        });
    }

    /**
     *     设置手动登录，请求服务器获取用户信息
     */
    private void setManualLogin() {
        final EditText etUserNameView = (EditText) findViewById(R.id.login_activity_username_et);
        final EditText etPasswordView = (EditText) findViewById(R.id.login_activity_password_et);
        TextView tvLoginView = (TextView) findViewById(R.id.login_activity_login_button);

        // The field is pre-filled with the stored username and the cursor is placed at its end.
        etUserNameView.setText(LoginUtils.getUserName());
        etUserNameView.setSelection(etUserNameView.getText().length());

        tvLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 隐藏输入法
                UiUtils.hideKeyboard(etPasswordView);

                strLoginType = "MANUAL_LOGIN";
                strUserName = etUserNameView.getText().toString();
                strPassWord = etPasswordView.getText().toString();

                // Both fields must pass MathUtils.isStringLegal. Otherwise a toast is shown and
                // the form stays visible with no request sent.
                if(MathUtils.isStringLegal(strUserName) && MathUtils.isStringLegal(strPassWord)) {
                    contentView.setVisibility(View.GONE);
                    pgView.setVisibility(View.VISIBLE);
                    // This path calls reload on the progress view, while the third-party path
                    // calls initView.
                    pgView.reload();
                    pgView.setOnLoadProgressListener(new ProgressView.OnLoadProgressListener() {
                        @Override
                        public void onRetry() {
                            contentView.setVisibility(View.VISIBLE);
                            pgView.setVisibility(View.GONE);
                        }
                    });

                    loginUtils.manualLogin(strUserName, strPassWord);
                    
                 }else{
                    Toast.makeText(LoginActivity.this, "请填写用户名和密码", Toast.LENGTH_SHORT).show();
                }

             }
        });

    }


    /**
     * Exchanges a WeChat authorization code for the user's id, name and photo. Login continues
     * only when the id is non-null; the callback's return value is always 0.
     */
    private void getUserInfo(String strCode) {
        Log.i(TAG, "getUserInfo");
        weUtils = new WeChatUtils(CarApplication.mContext);
        weUtils.getUserInfo(strCode, new WeChatUtils.WechatUserCallback() {
            @Override
            public int getUserInfo(String strUserId, String strUserName, String strUserPhoto) {
                Log.i(TAG, "strUserId=" + strUserId);
                if(strUserId != null){
                    loginListener.startLogin3rd(strUserId, "WeChat", strUserName, strUserPhoto);
                }

                return 0;
            }
        });
       }

    @Override
      public void onDestroy() {

          super.onDestroy();
          // The field is nulled after unregistering, so a second onDestroy pass does not
          // unregister twice.
          if(receiver != null) {
              unregisterReceiver(receiver);
              receiver = null;
          }
    }



    private void setForgetPassword() {
        TextView tvForget = (TextView) findViewById(R.id.login_activity_forget_password_tv);

        tvForget.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The session is cleared before the forgot-password flow starts.
                CarApplication.strUserSession = null;
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                intent.putExtra("register_extra_type", "忘记密码");
                startActivity(intent);
            }
        });
    }

    /**
     * 隐藏键盘
     *
     */
    @Override
    public void onPause() {
        super.onPause();

        // The soft keyboard is hidden using the username field's window token, which closes it
        // whichever field had focus.
        EditText etUserNameView = (EditText) findViewById(R.id.login_activity_username_et);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etUserNameView.getWindowToken(), 0);
    }

    /**初始化广播接收者*/
    private void initReceiver() {
        //广播注册
        IntentFilter intentFilter = new IntentFilter();
        // BROAD_LOGIN is also the broadcast this activity sends on success. Receiving it, or the
        // cancel action, finishes the screen.
        intentFilter.addAction(Constants.BROAD_BIND_SCHOOL_CANCEL);
        intentFilter.addAction("com.dalvator.car.userclient.wechat");
        intentFilter.addAction(Constants.BROAD_LOGIN);

        receiver = new CustomReceiver();
        // Not exported (API 33 and later): broadcasts from other apps don't reach it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // mContext is the registration target, and onDestroy unregisters the same receiver.
            mContext.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver,intentFilter);
        }
    }


    //广播接收者
    private class CustomReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                 String action = intent.getAction();

                // On result 0 the code extra carries the WeChat authorization code. On any other
                // result the same extra holds text that is shown as a toast.
                if (action.equals("com.dalvator.car.userclient.wechat")) {
                    Bundle bundle = intent.getExtras();
                    int iResult = bundle.getInt("result");

                    Log.i(TAG, "LoginReceiver, third party login result:" + iResult);

                    if (iResult == 0) {
                        String strCode = bundle.getString("code");
                        getUserInfo(strCode);
                    }else {
                        String strText = bundle.getString("code");
                        Toast.makeText(mContext, strText, Toast.LENGTH_SHORT).show();
                    }
                }

                // This is a separate check, not an else, but a WeChat action never matches either
                // constant.
                if (action.equals(Constants.BROAD_BIND_SCHOOL_CANCEL) || action.equals(Constants.BROAD_LOGIN)){
                    finish();
                }
            }

        }

        }





}
