/*
 * Hosts three tab fragments in one container and switches between them by hiding and showing,
 * creating each fragment on first use. Every path that may change login state goes through
 * showTab: onResume, login or bind results, and login and logout broadcasts. showTab compares a
 * login-state string with the one the tabs were built for. When the two differ, it drops the two
 * login-dependent tabs so they are rebuilt with the right fragment. Fragments register an
 * INotifyChange callback while being created, and results from child screens and profile
 * broadcasts are forwarded to those callbacks.
 */
package com.dalvator.car.userclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalvator.car.userclient.activity.BaseActivity;
import com.dalvator.car.userclient.index.IndexActivityFragment;
import com.dalvator.car.userclient.index.IndexLoginFragment;
import com.dalvator.car.userclient.index.IndexOrderFragment;
import com.dalvator.car.userclient.index.IndexSchoolFragment;
import com.dalvator.car.userclient.interfaces.INotifyChange;
import com.dalvator.car.userclient.utils.Constants;

/**
 * 首页：驾校、学车、约车三个标签页，切换时显示或隐藏对应的Fragment
 */
public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";
    /**
     * Order must match the tab position constants, since tvTabs, fragments and notifyInterfaces
     * are all indexed by position.
     */
    private static final int[] TAB_IDS = {R.id.main_tab_school, R.id.main_tab_activity, R.id.main_tab_order};

    private TextView[] tvTabs = new TextView[3];
    private Fragment[] fragments = new Fragment[3];
    private INotifyChange[] notifyInterfaces = new INotifyChange[3];
    private int iCurrentTab = Constants.POSITION_SCHOOL;
    /** 学车、约车两页建立时的登录状态，状态变化时重建这两页 */
    private String strLoginState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        for (int i = 0; i < TAB_IDS.length; i++) {
            final int position = i;
            tvTabs[i] = (TextView) findViewById(TAB_IDS[i]);
            tvTabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(position);
                }
            });
        }
        // Taken before the first showTab so the initial call does not treat the current state as a
        // change.
        strLoginState = getLoginState();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.BROAD_LOGIN);
        filter.addAction(Constants.BROAD_LOGOUT);
        filter.addAction(Constants.BROAD_PROFILE_UPDATE);
        // Not exported (API 33 and later): broadcasts from other apps don't reach it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mainReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mainReceiver, filter);
        }
        showTab(Constants.POSITION_SCHOOL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 自动登录可能在进入首页后才完成，登录、注册、绑定返回时也在这里刷新
        showTab(iCurrentTab);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mainReceiver);
        super.onDestroy();
    }

    /** 由各标签页的Fragment在onCreateView中注册 */
    public void initNotifyInterface(INotifyChange notifyChange) {
        // Stored under CarApplication.iCurrentIndex rather than a passed position; showTab sets
        // that index before executing the transaction that creates the fragment, so the callback
        // lands in the new tab's slot.
        notifyInterfaces[CarApplication.iCurrentIndex] = notifyChange;
    }

    /**
     * Returns null when logged out, otherwise two flags joined by a comma, for example
     * "true,false" for a user who still has to bind a school but whose phone is verified. Any
     * change in either flag counts as a new state.
     */
    private String getLoginState() {
        if (!CarApplication.bLogin) {
            return null;
        }
        String strStatus = CarApplication.userProfileInfo.strUserStatus;
        return strStatus.contains(Constants.SCHOOL_TO_BE_BOUND) + "," + strStatus.contains(Constants.PHONE_TO_BE_VERIFIED);
    }

    /**
     * The school tab is always the school list. When logged out, the other two tabs show the login
     * prompt. When logged in, the order tab shows orders, while the activity tab shows the login
     * prompt until a school is bound.
     */
    private Fragment newTabFragment(int position) {
        if (position == Constants.POSITION_SCHOOL) {
            return new IndexSchoolFragment();
        }
        if (!CarApplication.bLogin) {
            return IndexLoginFragment.newInstance(position);
        }
        if (position == Constants.POSITION_ORDER) {
            return new IndexOrderFragment();
        }
        if (CarApplication.userProfileInfo.strUserStatus.contains(Constants.SCHOOL_TO_BE_BOUND)) {
            return IndexLoginFragment.newInstance(position);
        }
        return new IndexActivityFragment();
    }

    private void showTab(int position) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        String strState = getLoginState();
        // Removals go into the same transaction as the add below, so a rebuilt tab is replaced in
        // one step.
        if (!TextUtils.equals(strState, strLoginState)) {
            strLoginState = strState;
            for (int i = Constants.POSITION_ACTIVITY; i <= Constants.POSITION_ORDER; i++) {
                removeTab(ft, i);
            }
        }
        for (int i = 0; i < fragments.length; i++) {
            if (fragments[i] != null && i != position) {
                ft.hide(fragments[i]);
            }
        }
        if (fragments[position] == null) {
            fragments[position] = newTabFragment(position);
            ft.add(R.id.main_content, fragments[position]);
        } else {
            ft.show(fragments[position]);
        }
        // IndexLoginFragment在onCreateView中按iCurrentIndex选择布局，提交前设置
        CarApplication.iCurrentIndex = position;
        iCurrentTab = position;
        // Allowing state loss lets this run from onActivityResult or the broadcast receiver after
        // state is saved. executePendingTransactions then creates the fragment at once, so its
        // callback is registered before this method returns.
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
        for (int i = 0; i < tvTabs.length; i++) {
            tvTabs[i].setSelected(i == position);
            tvTabs[i].setTextColor(getResources().getColor(i == position ? R.color.car_orange : R.color.car_text_gray));
        }
    }

    /**
     * Clearing the callback as well keeps results from being sent to a fragment that is gone.
     */
    private void removeTab(FragmentTransaction ft, int position) {
        if (fragments[position] != null) {
            ft.remove(fragments[position]);
            fragments[position] = null;
            notifyInterfaces[position] = null;
        }
    }

    private void notifyTab(int position, Intent data) {
        INotifyChange notifyChange = notifyInterfaces[position];
        if (notifyChange == null) {
            return;
        }
        // A null intent means reload the tab; an intent carries a chosen place for the order tab.
        if (data == null) {
            notifyChange.notifyRefresh();
        } else {
            notifyChange.notifyLocation(data);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constants.NEW_ORDER_LOCATION_REQUEST:
                if (resultCode == RESULT_OK && data != null) {
                    try {
                        notifyTab(Constants.POSITION_ORDER, data);
                    } catch (IllegalArgumentException e) {
                        // a place without coordinates, as the new-order screen catches it
                        e.printStackTrace();
                    }
                }
                break;
            case Constants.COMMIT_COMMENT_REQUEST:
                if (resultCode == RESULT_OK) {
                    notifyTab(Constants.POSITION_ORDER, null);
                }
                break;
            // Refreshes the order tab whatever the result code.
            case Constants.NEW_ORDER:
                notifyTab(Constants.POSITION_ORDER, null);
                break;
            case Constants.NEW_POST:
                if (resultCode == RESULT_OK) {
                    notifyTab(Constants.POSITION_ACTIVITY, null);
                }
                break;
            case Constants.LOGIN_REQUEST:
            case Constants.BIND_SCHOOL_REQUEST:
                if (resultCode == RESULT_OK) {
                    showTab(iCurrentTab);
                }
                break;
            case Constants.SWITCH_CITY:
                if (resultCode == RESULT_OK) {
                    // 驾校列表在创建时读取城市，重建以按新城市加载
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    // This removal is committed separately; the executePendingTransactions in
                    // showTab runs it first, so showTab finds the slot empty and adds a fresh
                    // school fragment.
                    removeTab(ft, Constants.POSITION_SCHOOL);
                    ft.commitAllowingStateLoss();
                    showTab(Constants.POSITION_SCHOOL);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; only BROAD_LOGIN, BROAD_LOGOUT and
     * BROAD_PROFILE_UPDATE reach it.
     */
    private BroadcastReceiver mainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.BROAD_PROFILE_UPDATE.equals(intent.getAction())) {
                for (INotifyChange notifyChange : notifyInterfaces) {
                    if (notifyChange != null) {
                        notifyChange.notifyProfileUpdate();
                    }
                }
            } else {
                // 登录或退出：重建学车、约车两页
                showTab(iCurrentTab);
            }
        }
    };
}
