/*
 * Drives the app's sign-in, registration, password reset, phone and school binding, and WeChat and
 * Weibo sign-in end to end under Robolectric, against the backend held by TestBackend. A static
 * helper side plays a second device over plain HTTP: it makes accounts, asks for codes and changes
 * passwords, while the tests drive the app's own screens and tasks as the device under test.
 * Screen helpers pop the activity each screen launched, build it with that intent, then type into
 * fields and click views by id. Background work is awaited by polling conditions with
 * TestBackend.waitFor, so each test only asserts once the app's global CarApplication state has
 * changed.
 */
package com.dalvator.car.userclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dalvator.car.userclient.activity.BindSchoolActivity;
import com.dalvator.car.userclient.activity.EditPasswordActivity;
import com.dalvator.car.userclient.activity.LoginActivity;
import com.dalvator.car.userclient.activity.RegisterActivity;
import com.dalvator.car.userclient.activity.SplashActivity;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.task.UnratedCountTask;
import com.dalvator.car.userclient.task.UserLoginTask;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.LoginUtils;
import com.dalvator.car.userclient.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;

import cn.sharesdk.framework.authorize.AuthorizeActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, registration, WeChat/Weibo sign-in and the session rule, through the app's screens and tasks. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Shared by every test so that phones, open ids and WeChat codes differ between runs against
     * the same backend, which keeps accounts from colliding.
     */
    private static final Random RANDOM = new Random();

    /** The session of the device the test itself plays (another device of the account last made). */
    private static String strCookie;

    /** A new account made on the backend from another device, signed in there; returns its phone. */
    static String account(String strPass) throws Exception {
        // The code must be requested before registering, because lastCode reads the code the
        // backend recorded for this phone.
        String strPhone = newPhone();
        post("common/send-verification-code", "phone=" + strPhone + "&type=REGISTER");
        // The body is sent without any form encoding, so a password holding &, + or = must already
        // be encoded by the caller, as passwordWithAmpersandPlusAndEqualsSignsIn does.
        post("auth/register", "username=" + strPhone + "&password=" + strPass + "&code="
                + TestBackend.server.lastCode(strPhone) + "&nick=学员");
        return strPhone;
    }

    /**
     * Builds an 11-digit number: 10000000 plus nextInt(89999999) always lies between 10000000 and
     * 99999998, so the part after 139 is always 8 digits, e.g. 1391234567 plus one more digit.
     */
    static String newPhone() {
        return "139" + (10000000 + RANDOM.nextInt(89999999));
    }

    /** A call from the other device. */
    static JSONObject post(String strPath, String strBody) throws Exception {
        // Requests go straight to the app's configured host, bypassing the app's tasks, so nothing
        // here touches CarApplication's session.
        HttpURLConnection conn = (HttpURLConnection) new URL(Constants.DALVATOR_HOST_NAME + strPath).openConnection();
        conn.setDoOutput(true);
        // strCookie is never cleared, so it carries across calls and tests and is replaced only
        // when a response sets a new one.
        if (strCookie != null) {
            conn.setRequestProperty("Cookie", strCookie);
        }
        // Closing the stream finishes the body before the response is read.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(strBody.getBytes(StandardCharsets.UTF_8));
        }
        // For an error status getInputStream throws IOException, so a failed call fails the test
        // rather than returning a JSON error.
        JSONObject ret = new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        if (conn.getHeaderField("Set-Cookie") != null) {
            // Keeps only the name=value pair, e.g. "SESSID=abc; Path=/" becomes "SESSID=abc".
            strCookie = conn.getHeaderField("Set-Cookie").split(";")[0];
        }
        return ret;
    }

    static Intent started(Activity from, Class<?> type) {
        // getNextStartedActivity removes the intent from the queue, so each launch can be checked
        // once, and a missing launch fails with a null intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static <T extends Activity> T start(Activity from, Class<T> type) {
        // setup runs the activity through create, start and resume, as the real launch would.
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    static void type(Activity activity, int id, String strText) {
        ((EditText) activity.findViewById(id)).setText(strText);
    }

    static void click(Activity activity, int id) {
        // performClick returns true only when a click listener is set, so this fails if the view
        // is not wired.
        assertTrue(activity.findViewById(id).performClick());
    }

    /** Signs in on the login screen; returns it (finishing on success). */
    static LoginActivity signIn(Activity from, String strPhone, String strPass) {
        // from must have just launched LoginActivity, because start pops that launch.
        LoginActivity login = start(from, LoginActivity.class);
        type(login, R.id.login_activity_username_et, strPhone);
        type(login, R.id.login_activity_password_et, strPass);
        // The screen finishes on success, but callers must wait for that themselves, since the
        // login runs in the background.
        click(login, R.id.login_activity_login_button);
        return login;
    }

    static MainActivity mainOnTab(int iTab) {
        // iTab is the id of a tab view, not an index; clicking it shows that tab's fragment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, iTab);
        return main;
    }

    /** The result a task hands to its listener. */
    static class Result implements INotifyCommon {
        /**
         * Stays null until the task reports.
         */
        Object data;
        /**
         * MIN_VALUE marks that the listener has not been called yet, which is what the waits below
         * poll on.
         */
        int iCode = Integer.MIN_VALUE;

        @Override
        public void notifyChange(Object data, int iCode) {
            this.data = data;
            this.iCode = iCode;
        }

        @Override
        public void notifyChange(Map<String, Object> data, int iCode) {
            // The cast routes the map overload to the Object one, so both callbacks fill the same
            // fields.
            notifyChange((Object) data, iCode);
        }
    }

    static int unratedCount() {
        Result result = new Result();
        // execute runs in the background, so the result is only read after the wait.
        new UnratedCountTask(result).execute();
        TestBackend.waitFor(() -> result.iCode != Integer.MIN_VALUE);
        // Returns the task's result code: 1 when the session is accepted, 2012 or 2011 in the
        // session cases tested below.
        return result.iCode;
    }

    static LoginActivity loginScreen() {
        // Reaching the login screen from the timeline tab's sign-in link, as a signed-out user
        // does.
        MainActivity main = mainOnTab(R.id.main_tab_activity);
        click(main, R.id.activity_index_login_fragment_tv);
        return start(main, LoginActivity.class);
    }

    /** Taps a ShareSDK sign-in button and lets ShareSDK's authorisation page run; returns the account id. */
    static String shareSdkSignIn(LoginActivity login, int iButton) {
        String strId = "sns" + RANDOM.nextInt(1000000);
        // The property is set before the click and not cleared here; the next call overwrites it,
        // and the test checks that the same value ends up as CACHE_OPEN_ID.
        System.setProperty("sharesdk.user.id", strId);
        click(login, iButton);
        // The authorisation page is started through the application context, so it is taken from
        // the application's queue, not from the login activity's.
        Intent auth = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthorizeActivity.class.getName(), auth.getComponent().getClassName());
        // Building AuthorizeActivity is what lets the authorisation proceed; nothing completes
        // until it is set up.
        Robolectric.buildActivity(AuthorizeActivity.class, auth).setup();
        TestBackend.waitFor(login::isFinishing);
        assertTrue(CarApplication.bLogin);
        assertEquals(strId, CarApplication.basicCache.ReadSharedPreferences("CACHE_OPEN_ID"));
        return strId;
    }

    /** The WeChat app answers the authorisation by starting WXEntryActivity. */
    static void weChatAnswers(int iErrCode, String strCode) {
        // The extras use the keys under which the WeChat SDK packs an error code and an auth code
        // into a response intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra("_wxapi_baseresp_errcode", iErrCode).putExtra("_wxapi_sendauth_resp_token", strCode);
        // WXEntryActivity has to finish as soon as it has handed on the answer, whatever the error
        // code.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
    }

    /** Signs in again from remembered credentials, as the app does when its session is gone. */
    static void autoSignIn() {
        CarApplication.autoLogin();
        // The wait only watches bLogin, so it assumes the previous test's flag does not carry over
        // as true.
        TestBackend.waitFor(() -> CarApplication.bLogin);
    }

    /** The phone and code page: asks for a code and types the one the backend's SMS carried. */
    static void phoneAndCode(RegisterActivity reg, String strPhone) {
        // With null the phone already in the field is used, and it is read back so the code is
        // looked up for exactly the number sent.
        if (strPhone != null) {
            type(reg, R.id.register_activity_phone_et, strPhone);
        }
        String strTyped = ((EditText) reg.findViewById(R.id.register_activity_phone_et)).getText().toString();
        click(reg, R.id.register_activity_send_tv);
        // The code exists on the backend only after the send request is answered, so the toast is
        // awaited before lastCode is read.
        TestBackend.waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        type(reg, R.id.register_activity_code_et, TestBackend.server.lastCode(strTyped));
        // Next opens the following page; whether the code is right is checked only later by the
        // server, as wrongCodeShowsServerMessage shows.
        click(reg, R.id.register_activity_next_tv);
    }

    /**
     * Types the password and its repeat, then taps finish; mismatched values are refused on the
     * screen itself.
     */
    static void newPassword(EditPasswordActivity edit, String strPass, String strAgain) {
        type(edit, R.id.edit_password_activity_password_et, strPass);
        type(edit, R.id.edit_password_activity_again_et, strAgain);
        click(edit, R.id.edit_password_activity_finish_tv);
    }

    @Test
    public void signInWithPhoneAndPassword() throws Exception {
        String strPhone = account("secret1");
        MainActivity main = mainOnTab(R.id.main_tab_activity);
        click(main, R.id.activity_index_login_fragment_tv);
        // The login screen is launched by the click above, so signIn can pop it from main.
        LoginActivity login = signIn(main, strPhone, "secret1");
        TestBackend.waitFor(login::isFinishing);

        assertTrue(CarApplication.bLogin);
        assertEquals(strPhone, CarApplication.userProfileInfo.strPhone);
        assertEquals(strPhone, CarApplication.basicCache.ReadSharedPreferences("CACHE_USER_NAME"));
        assertEquals("secret1", CarApplication.basicCache.ReadSharedPreferences("CACHE_USER_PASS"));
        // BROAD_LOGIN: the timeline tab now asks to bind a school
        assertNotNull(main.findViewById(R.id.activity_index_bind_fragment_tv));
        assertNull(main.findViewById(R.id.activity_index_login_fragment_tv));
    }

    @Test
    public void passwordWithAmpersandPlusAndEqualsSignsIn() throws Exception {
        // Encoded only for the raw registration body, so the stored password is the plain text;
        // the login screen then gets the raw text, and the app must encode it for sign-in to
        // succeed.
        String strPhone = account(URLEncoder.encode("k&y+1=2", "UTF-8"));
        MainActivity main = mainOnTab(R.id.main_tab_activity);
        click(main, R.id.activity_index_login_fragment_tv);
        LoginActivity login = signIn(main, strPhone, "k&y+1=2");
        TestBackend.waitFor(login::isFinishing);
        assertTrue(CarApplication.bLogin);
    }

    @Test
    public void wrongPasswordShowsServerMessageAndEmptyFieldIsRefused() throws Exception {
        String strPhone = account("secret1");
        MainActivity main = mainOnTab(R.id.main_tab_activity);
        click(main, R.id.activity_index_login_fragment_tv);
        LoginActivity login = signIn(main, strPhone, "wrong!");
        // Content coming back to visible marks that the request has returned and the screen has
        // left its busy state.
        TestBackend.waitFor(() -> login.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(CarApplication.bLogin);

        // Cleared so that the next assertion reads only the toast raised by the empty-field check.
        ShadowToast.reset();
        type(login, R.id.login_activity_password_et, "");
        click(login, R.id.login_activity_login_button);
        // The empty field is refused on the screen without a request, so the toast is there right
        // after the click.
        assertEquals("请填写用户名和密码", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void sessionCookieFromLoginIsSentAndNeeded() throws Exception {
        String strPhone = account("secret1");
        Result login = new Result();
        // Uses the app's login task directly, bypassing the screens, to look at the session it
        // keeps.
        new UserLoginTask(login, strPhone, "secret1").execute();
        TestBackend.waitFor(() -> login.iCode == 1);
        // The session cookie from the login response is stored as the first element of
        // strUserSession.
        assertTrue(CarApplication.strUserSession[0].startsWith("SESSID="));
        assertEquals(1, unratedCount());

        // With no session stored, the same request is refused with 2012, which shows the cookie is
        // what authorises it.
        CarApplication.strUserSession = null;
        assertEquals(2012, unratedCount());
    }

    @Test
    public void autoSignInAtStartAndWhenTheSessionEnds() throws Exception {
        String strPhone = account("secret1");
        // Stores the credentials that autoLogin and the splash screen sign in with.
        LoginUtils.setLoginInfo(strPhone, "secret1");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestBackend.waitFor(() -> CarApplication.bLogin);
        assertEquals(strPhone, CarApplication.userProfileInfo.strPhone);
        // Advancing the clock lets the splash screen's timed step launch MainActivity, which start
        // then pops.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        MainActivity main = start(splash, MainActivity.class);
        click(main, R.id.main_tab_activity);
        assertNotNull(main.findViewById(R.id.activity_index_bind_fragment_tv));

        // a session the server no longer knows: 2012, the app signs in again by itself
        CarApplication.strUserSession = new String[]{"SESSID=unknown"};
        assertEquals(2012, unratedCount());
        // The wait ends once the session has been replaced by a fresh login.
        TestBackend.waitFor(() -> !CarApplication.strUserSession[0].equals("SESSID=unknown"));
        assertEquals(1, unratedCount());

        // the password changed on another device: 2011 brings up the sign-in screen
        post("common/send-verification-code", "phone=" + strPhone + "&type=FORGET_PASSWORD");
        post("auth/forget-password", "username=" + strPhone + "&password=secret2&code=" + TestBackend.server.lastCode(strPhone));
        assertEquals(2011, unratedCount());
        // peek leaves the intent queued so that the following get can examine it.
        TestBackend.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // The login screen is started from the application rather than an activity, and Android
        // requires FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void weChatSignInThroughShareSdkThenPushRegistration() {
        String strId = shareSdkSignIn(loginScreen(), R.id.login_activity_weixin_img);
        assertEquals("THIRD_LOGIN_WEIXIN", CarApplication.basicCache.ReadSharedPreferences("CACHE_LOGIN_TYPE"));
        // A WeChat account has no verified phone yet, so its status carries PHONE_TO_BE_VERIFIED.
        assertTrue(CarApplication.userProfileInfo.strUserStatus.contains(Constants.PHONE_TO_BE_VERIFIED));
        // Push registration runs after sign-in, so the backend's device token for this open id is
        // polled for.
        TestBackend.waitFor(() -> !TestBackend.server.deviceToken(strId).isEmpty());
    }

    @Test
    public void weChatSignInThroughWXEntryActivity() {
        LoginActivity login = loginScreen();
        click(login, R.id.login_activity_weixin_img);
        // A cancel answer shows its toast on the main looper and leaves the login screen open for
        // another try.
        weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("用户取消", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        String strCode = "c" + RANDOM.nextInt(1000000);
        weChatAnswers(BaseResp.ErrCode.ERR_OK, strCode);
        TestBackend.waitFor(login::isFinishing);
        assertTrue(CarApplication.bLogin);
        // The stored open id is the code prefixed with wx_, tying it to the answer just sent.
        assertEquals("wx_" + strCode, CarApplication.basicCache.ReadSharedPreferences("CACHE_OPEN_ID"));
        assertEquals("THIRD_LOGIN_WEIXIN", CarApplication.basicCache.ReadSharedPreferences("CACHE_LOGIN_TYPE"));
    }

    @Test
    public void failedWeChatAnswerEndsItsScreenAndTellsTheLoginScreen() {
        LoginActivity login = loginScreen();
        click(login, R.id.login_activity_weixin_img);
        weChatAnswers(BaseResp.ErrCode.ERR_SENT_FAILED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void weiboSignInThroughShareSdk() {
        shareSdkSignIn(loginScreen(), R.id.login_activity_weibo_img);
        assertEquals("THIRD_LOGIN_WEIBO", CarApplication.basicCache.ReadSharedPreferences("CACHE_LOGIN_TYPE"));
    }

    @Test
    public void refusedWeChatSignInShowsServerMessage() {
        LoginActivity login = loginScreen();
        // An empty id makes the backend refuse with its own message, which the app shows as is.
        System.setProperty("sharesdk.user.id", "");
        click(login, R.id.login_activity_weixin_img);
        Robolectric.buildActivity(AuthorizeActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        TestBackend.waitFor(() -> "缺少open_id".equals(ShadowToast.getTextOfLatestToast()));
        // Cleared so that a later ShareSDK sign-in does not pick up the empty id.
        System.clearProperty("sharesdk.user.id");
        assertEquals(View.VISIBLE, login.findViewById(R.id.content_layout).getVisibility());
        assertFalse(login.isFinishing());
        assertFalse(CarApplication.bLogin);
    }

    @Test
    public void registerWithVerificationCode() {
        LoginActivity login = loginScreen();
        // The title's right-hand text opens registration.
        click(login, R.id.car_title_right_text);
        RegisterActivity reg = start(login, RegisterActivity.class);
        phoneAndCode(reg, newPhone());
        EditPasswordActivity edit = start(reg, EditPasswordActivity.class);
        type(edit, R.id.edit_password_activity_nick_et, "新学员");
        newPassword(edit, "secret1", "secret2");
        // A mismatch is caught on the screen, so the toast is there at once and no account is
        // made.
        assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
        newPassword(edit, "secret1", "secret1");
        TestBackend.waitFor(() -> CarApplication.bLogin);
        assertEquals("新学员", CarApplication.userProfileInfo.strNick);
        assertEquals("secret1", CarApplication.basicCache.ReadSharedPreferences("CACHE_USER_PASS"));
        // After registering, the password page itself launches MainActivity.
        started(edit, MainActivity.class);
    }

    @Test
    public void forgottenPasswordIsReset() throws Exception {
        String strPhone = account("secret1");
        LoginActivity login = loginScreen();
        click(login, R.id.login_activity_forget_password_tv);
        RegisterActivity reg = start(login, RegisterActivity.class);
        // The forgotten-password link opens the same registration screen in its forget mode.
        assertEquals(Constants.REGISTER_TYPE_FORGET, reg.strType);
        phoneAndCode(reg, strPhone);
        newPassword(start(reg, EditPasswordActivity.class), "secret9", "secret9");
        TestBackend.waitFor(() -> CarApplication.bLogin);
        // Signing in from the other device with the new password proves the reset reached the
        // backend; it also replaces strCookie.
        assertEquals(1, post("auth/login", "username=" + strPhone + "&password=secret9").getInt("retcode"));
    }

    @Test
    public void wrongCodeShowsServerMessage() throws Exception {
        String strPhone = account("secret1");
        LoginActivity login = loginScreen();
        click(login, R.id.login_activity_forget_password_tv);
        RegisterActivity reg = start(login, RegisterActivity.class);
        type(reg, R.id.register_activity_phone_et, strPhone);
        // No code is requested, so the typed code cannot match anything the backend issued.
        type(reg, R.id.register_activity_code_et, "000000");
        click(reg, R.id.register_activity_next_tv);
        newPassword(start(reg, EditPasswordActivity.class), "secret9", "secret9");
        // The code is checked only when the password page submits, so the rejection arrives there.
        TestBackend.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(CarApplication.bLogin);
    }

    @Test
    public void bindPhoneFromTheOrdersTab() {
        String strOpenId = "wx" + RANDOM.nextInt(1000000);
        // Stores a WeChat sign-in so that autoSignIn logs in as an account without a phone.
        LoginUtils.setLoginInfo("THIRD_LOGIN_WEIXIN", strOpenId, "微信学员", "http://sns.example/a.png");
        autoSignIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        click(main, R.id.main_tab_order);
        click(main, R.id.order_fragment_bind_phone_tv);
        RegisterActivity reg = start(main, RegisterActivity.class);
        assertEquals(Constants.REGISTER_TYPE_BIND_PHONE, reg.strType);
        String strPhone = newPhone();
        phoneAndCode(reg, strPhone);
        TestBackend.waitFor(reg::isFinishing);
        assertEquals(strPhone, CarApplication.userProfileInfo.strPhone);
        assertFalse(CarApplication.userProfileInfo.strUserStatus.contains(Constants.PHONE_TO_BE_VERIFIED));
        // MainActivity (singleTask) comes back with the order list
        controller.pause().newIntent(started(reg, MainActivity.class)).resume();
        assertNull(main.findViewById(R.id.order_fragment_bind_phone_tv));
        assertNotNull(main.findViewById(R.id.order_fragment_active_order_list));
    }

    @Test
    public void bindSchoolFromTheTimelineTab() throws Exception {
        LoginUtils.setLoginInfo(account("secret1"), "secret1");
        autoSignIn();
        MainActivity main = mainOnTab(R.id.main_tab_activity);
        click(main, R.id.activity_index_bind_fragment_tv);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        BindSchoolActivity bind = Robolectric.buildActivity(BindSchoolActivity.class, intent).setup().get();
        type(bind, R.id.activity_edit_school_yixun_id_et, "SY20150001");
        // This id is 17 characters, so the screen refuses it before any request and the toast is
        // there immediately.
        type(bind, R.id.activity_edit_school_id_et, "43050219950101123");
        click(bind, R.id.activity_edit_school_confirm_tv);
        assertEquals("请检查输入是否正确", ShadowToast.getTextOfLatestToast());
        // 18 characters passes the screen's own check, so it goes to the server, which refuses
        // this one.
        type(bind, R.id.activity_edit_school_id_et, "430502199501011230");
        click(bind, R.id.activity_edit_school_confirm_tv);
        TestBackend.waitFor(() -> "学员卡号或身份证号不正确".equals(ShadowToast.getTextOfLatestToast()));

        type(bind, R.id.activity_edit_school_id_et, "430502199501011234");
        click(bind, R.id.activity_edit_school_confirm_tv);
        TestBackend.waitFor(bind::isFinishing);
        // The school id 1 is what the backend assigns for this pair.
        assertEquals(1, CarApplication.userProfileInfo.lSchoolId);
        // Robolectric does not hand a finished activity's result back by itself, so it is passed
        // to main here, which makes the timeline tab show the school.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(bind).getResultIntent());
        assertNotNull(main.findViewById(R.id.activity_index_activity_fragment_name_tv));
        assertNull(main.findViewById(R.id.activity_index_bind_fragment_tv));
    }
}
