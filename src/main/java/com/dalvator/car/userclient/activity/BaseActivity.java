/*
 * Base screen that records each activity on the AppManager stack for its lifetime and offers a
 * close that plays the slide-out animation.
 */
package com.dalvator.car.userclient.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.dalvator.car.userclient.AppManager;
import com.dalvator.car.userclient.CarApplication;

public class BaseActivity extends FragmentActivity {
    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself, so subclasses have a context that can start activities and show
        // dialogs.
        mContext = this;
        AppManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().removeActivity(this);
    }

    /** 页面打开时弹出软键盘 */
    protected void showKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /** 关闭当前页面，保留已设置的结果 */
    public void finishActivity() {
        finish();
        // Called after finish so this exit animation replaces the default one.
        CarApplication.animExitRightToLeft(this);
    }
}
