/*
 * Keeps every live activity on a shared static stack: BaseActivity pushes each one in onCreate and
 * removes it in onDestroy, so the last element is the newest screen still alive.
 */
package com.dalvator.car.userclient;

import android.app.Activity;

import java.util.Stack;

/**
 * 活动页面栈：页面创建时入栈，销毁时出栈
 */
public class AppManager {
    private static Stack<Activity> activityStack = new Stack<Activity>();
    private static AppManager instance;

    private AppManager() {
    }

    public static AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * 栈顶页面；finish()之后、onDestroy之前仍是刚结束的页面
     */
    public Activity currentActivity() {
        // Throws NoSuchElementException when no activity is on the stack.
        return activityStack.lastElement();
    }
}
