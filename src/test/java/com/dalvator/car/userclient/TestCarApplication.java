/*
 * Resets the app's static state before each test's application starts, so every test begins as a
 * fresh process would. It also makes sure the backend is running and the host properties are set
 * before CarApplication.onCreate reads them. getStatic and setStatic reach private static fields
 * by reflection.
 */
package com.dalvator.car.userclient;

import com.dalvator.car.userclient.cache.BasicCache;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Robolectric makes a new application for every test while static state lives on: the real
 * CarApplication starts each test from the state a fresh process has.
 */
public class TestCarApplication extends CarApplication {
    @Override
    public void onCreate() {
        // Must precede super.onCreate, which may read the host properties that start sets.
        TestBackend.start();
        // Nulling the cache's static field means the next use builds it anew, so no entries carry
        // over from an earlier test.
        setStatic(BasicCache.class, "bc", null);
        ((List<?>) getStatic(AppManager.class, "activityStack")).clear();
        bLogin = false;
        bAppStart = false;
        userProfileInfo = null;
        appSettingInfo = null;
        strUserSession = null;
        locateSite = null;
        iCurrentIndex = 0;
        super.onCreate();
    }

    /**
     * Reflection failures become an AssertionError, so a renamed or missing field fails the test
     * at once instead of leaving stale state behind.
     */
    static Object getStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
