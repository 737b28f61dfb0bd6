/*
 * Drives the signed-in and signed-out profile screens under Robolectric against the test backend.
 * Most tests register an account through SignInTest's helpers, bind it to a school with a direct
 * backend post, sign in from stored credentials and open the profile from the main screen's
 * timeline tab. A test clicks a row, takes the intent the click started, builds that activity from
 * it and, where the screen expects a result, hands RESULT_OK back with receiveResult. Server
 * replies arrive asynchronously, so each step waits with TestBackend.waitFor on a toast, a text or
 * a finishing flag. The assertions read CarApplication's statics (userProfileInfo, bLogin,
 * strUserSession, basicCache) directly, and read the main activity's views to check the broadcasts
 * sent from other screens.
 */
package com.dalvator.car.userclient;

import static com.dalvator.car.userclient.SignInTest.account;
import static com.dalvator.car.userclient.SignInTest.autoSignIn;
import static com.dalvator.car.userclient.SignInTest.click;
import static com.dalvator.car.userclient.SignInTest.mainOnTab;
import static com.dalvator.car.userclient.SignInTest.post;
import static com.dalvator.car.userclient.SignInTest.start;
import static com.dalvator.car.userclient.SignInTest.started;
import static com.dalvator.car.userclient.SignInTest.type;
import static com.dalvator.car.userclient.SignInTest.unratedCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalvator.car.userclient.activity.CollectionActivity;
import com.dalvator.car.userclient.activity.CommitCommentActivity;
import com.dalvator.car.userclient.activity.CommitOpinionActivity;
import com.dalvator.car.userclient.activity.EditNickActivity;
import com.dalvator.car.userclient.activity.EditPasswordActivity;
import com.dalvator.car.userclient.activity.HistoryOrderActivity;
import com.dalvator.car.userclient.activity.LoginActivity;
import com.dalvator.car.userclient.activity.ProfileSettingActivity;
import com.dalvator.car.userclient.activity.ProfileSettingLoginActivity;
import com.dalvator.car.userclient.activity.RegisterActivity;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.LoginUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile screens: signed in (ProfileSettingActivity) and signed out (ProfileSettingLoginActivity). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The phone of the account that student() created for the current test; the phone row is
     * compared against it, and the third-party login id is built from it.
     */
    private String strPhone;

    /** A student (school 1, coach 王建军) signed in from remembered credentials; main on the timeline tab. */
    private MainActivity student() throws Exception {
        strPhone = account("secret1");
        // The school is bound on the backend before sign-in, so the profile fetched at sign-in
        // already carries a school, a coach and the first exam stage.
        post("auth/student-bind-school", "learn_card_num=SY20150001&id_card_num=430502199501011234");
        // Stores the credentials that autoSignIn then uses, so sign-in runs through the app's own
        // remembered-login path and not through the login screen.
        LoginUtils.setLoginInfo(strPhone, "secret1");
        autoSignIn();
        return mainOnTab(R.id.main_tab_activity);
    }

    /**
     * Opens the profile through the timeline tab's settings image, as a user would, and builds the
     * activity that this click started.
     */
    private static ProfileSettingActivity profile(MainActivity main) {
        click(main, R.id.activity_index_activity_fragment_setting_img);
        return start(main, ProfileSettingActivity.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheAccountAndEditsTheNick() throws Exception {
        MainActivity main = student();
        ProfileSettingActivity profile = profile(main);
        assertEquals(strPhone, text(profile, R.id.profile_setting_phone_tv));
        assertEquals("学员", text(profile, R.id.profile_setting_nick_tv));
        assertEquals(CarApplication.userProfileInfo.strSchoolTitle, text(profile, R.id.profile_setting_school_tv));
        // Without this check, an empty school title would pass the equality above by matching an
        // empty row.
        assertFalse(CarApplication.userProfileInfo.strSchoolTitle.isEmpty());
        assertEquals("王建军", text(profile, R.id.profile_setting_coach_tv));
        assertEquals("科目一", text(profile, R.id.profile_setting_exam_tv));

        click(profile, R.id.profile_setting_nick_layout);
        // This one intent is used twice: it builds EditNickActivity and is handed back to
        // receiveResult, so the profile sees the same request it sent.
        Intent intent = shadowOf(profile).getNextStartedActivityForResult().intent;
        EditNickActivity nick = Robolectric.buildActivity(EditNickActivity.class, intent).setup().get();
        type(nick, R.id.activity_edit_name_et, "小明");
        click(nick, R.id.car_title_right_tv);
        // The nick screen finishes only after its save is handled, so the result is delivered
        // after the change is in place.
        TestBackend.waitFor(nick::isFinishing);
        // Robolectric does not send a finished activity's result back to its caller, so the test
        // gives RESULT_OK to the profile itself.
        shadowOf(profile).receiveResult(intent, Activity.RESULT_OK, null);
        // Runs the main looper's queued work, including the profile-update broadcast, before the
        // nick rows on both screens are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("小明", text(profile, R.id.profile_setting_nick_tv));
        // BROAD_PROFILE_UPDATE: the timeline tab's header follows
        assertEquals("小明", text(main, R.id.activity_index_activity_fragment_name_tv));
    }

    @Test
    public void photoIsPickedAndStoredByTheServer() throws Exception {
        ProfileSettingActivity profile = profile(student());
        click(profile, R.id.profile_setting_photo_layout);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        // performClick returns true only when a click listener handled the click, so this also
        // checks that the "pick photo" item is wired.
        assertTrue(menu.getContentView().findViewById(R.id.self_profile_activity_popmenu_tv_pickphoto).performClick());
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File file = new File(profile.getCacheDir(), "me.png");
        // Writes a real 400×300 PNG, so the activity gets a decodable image at the returned Uri
        // and not an empty file.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", file);
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TestBackend.waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        String strPhoto = CarApplication.userProfileInfo.strPhoto;
        // The stored photo URL must point under the server's files path; the request below proves
        // that the upload really exists there.
        assertTrue(strPhoto.startsWith(Constants.DALVATOR_HOST_NAME + "files/"));
        assertEquals(200, ((HttpURLConnection) new URL(strPhoto).openConnection()).getResponseCode());
    }

    @Test
    public void examStatusAndCoachBinding() throws Exception {
        ProfileSettingActivity profile = profile(student());
        click(profile, R.id.profile_setting_exam_layout);
        // Picks item 1 of the exam dialog; the expected iExamStatus of 2 and the "科目二" label show
        // that item index i stands for status i + 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestBackend.waitFor(() -> CarApplication.userProfileInfo.iExamStatus == 2);
        assertEquals("科目二", text(profile, R.id.profile_setting_exam_tv));

        click(profile, R.id.profile_setting_coach_layout);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("NOSUCH");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor(() -> "教练备案码无效".equals(ShadowToast.getTextOfLatestToast()));
        click(profile, R.id.profile_setting_coach_layout);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("SD102");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor(() -> "李红".equals(text(profile, R.id.profile_setting_coach_tv)));
        assertEquals(102, CarApplication.userProfileInfo.lCoachId);
    }

    @Test
    public void historyOrdersWithTheUnratedCount() throws Exception {
        MainActivity main = student();
        // an order the student finished: pushed, accepted by a coach, then finished
        post("order/create", "start_time=" + (System.currentTimeMillis() / 1000 + 3600)
                + "&duration=3600&exam_type=2&price_type=BY_HOUR&price=150&pick_location=校门口");
        // The student has only this one NEW order, so element 0 is the order just created.
        JSONObject order = post("order/list", "type=NEW&offset=0&limit=10").getJSONArray("data").getJSONObject(0);
        post("order/push-status", "id=" + order.getLong("id") + "|");
        post("order/push-status", "id=" + order.getLong("id") + "|");
        // A retcode of 1 is the backend's success; once the student finishes the order, it counts
        // as one unrated order.
        assertEquals(1, post("order/update", "id=" + order.getLong("id") + "&type=FINISHED_BY_STU").getInt("retcode"));

        ProfileSettingActivity profile = profile(main);
        TextView tvUnrated = (TextView) profile.findViewById(R.id.profile_setting_unrated_tv);
        // The unrated badge becomes visible only after the count reply arrives, so the test waits
        // for it before reading "1".
        TestBackend.waitFor(() -> tvUnrated.getVisibility() == View.VISIBLE);
        assertEquals("1", tvUnrated.getText().toString());

        click(profile, R.id.profile_setting_history_layout);
        HistoryOrderActivity history = start(profile, HistoryOrderActivity.class);
        ListView list = (ListView) history.findViewById(R.id.activity_history_order_list);
        // The adapter is set when the reply arrives; the wait also requires the count to reach
        // exactly the one finished order.
        TestBackend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Builds row 0 from the adapter with no recycled view, so its comment button is live
        // without a laid-out list.
        View item = list.getAdapter().getView(0, null, list);
        assertTrue(item.findViewById(R.id.order_list_item_comment_tv).performClick());
        Intent rate = shadowOf(history).getNextStartedActivityForResult().intent;
        CommitCommentActivity comment = Robolectric.buildActivity(CommitCommentActivity.class, rate).setup().get();
        ((RatingBar) comment.findViewById(R.id.activity_commit_comment_Rating)).setRating(5);
        click(comment, R.id.car_title_right_text);
        // BROAD_RATE_ORDER: the count is asked again
        TestBackend.waitFor(() -> tvUnrated.getVisibility() == View.GONE);
    }

    @Test
    public void rateCoachAndSchoolFeedbackCollectionAndShare() throws Exception {
        ProfileSettingActivity profile = profile(student());
        int[] rows = {R.id.profile_setting_rate_coach_tv, R.id.profile_setting_rate_school_tv};
        // Row 0 rates the coach and row 1 rates the school; COMMENT_EXTRA_TYPE carries that index,
        // so the same comment screen serves both.
        for (int i = 0; i < rows.length; i++) {
            click(profile, rows[i]);
            Intent intent = started(profile, CommitCommentActivity.class);
            assertEquals(i, intent.getIntExtra(Constants.COMMENT_EXTRA_TYPE, -1));
            CommitCommentActivity comment = Robolectric.buildActivity(CommitCommentActivity.class, intent).setup().get();
            ((RatingBar) comment.findViewById(R.id.activity_commit_comment_Rating)).setRating(4);
            click(comment, R.id.car_title_right_text);
            // Each comment screen must finish after its submit before the next row is clicked, so
            // the two ratings do not overlap.
            TestBackend.waitFor(comment::isFinishing);
        }
        // The opinion and collection rows only need to start their activities; start fails the
        // test if another activity is started.
        click(profile, R.id.profile_setting_opinion_tv);
        start(profile, CommitOpinionActivity.class);
        click(profile, R.id.profile_setting_collection_tv);
        start(profile, CollectionActivity.class);

        click(profile, R.id.profile_setting_share_tv);
        // With no activity answering a text/plain ACTION_SEND, the share row shows a toast instead
        // of a chooser.
        assertEquals("没有可分享的应用", ShadowToast.getTextOfLatestToast());
        // Registers one share target with the shadow package manager, so the chooser grid has
        // exactly one cell, labelled by nonLocalizedLabel.
        ResolveInfo app = new ResolveInfo();
        app.nonLocalizedLabel = "聊天";
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.chat";
        app.activityInfo.name = "com.example.chat.ShareActivity";
        shadowOf(profile.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
        click(profile, R.id.profile_setting_share_tv);
        GridView apps = (GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        View cell = apps.getAdapter().getView(0, null, apps);
        assertEquals("聊天", ((TextView) cell.findViewById(R.id.share_dialog_item_text)).getText().toString());
        apps.performItemClick(cell, 0, 0);
        // Clicking the cell must start exactly that target's component, with the app's share URL
        // as EXTRA_TEXT.
        Intent share = shadowOf(profile).getNextStartedActivity();
        assertEquals("com.example.chat.ShareActivity", share.getComponent().getClassName());
        assertEquals(Constants.SHARE_URL, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void commentWithAmpersandPlusAndEqualsArrivesWhole() throws Exception {
        ProfileSettingActivity profile = profile(student());
        click(profile, R.id.profile_setting_rate_school_tv);
        CommitCommentActivity comment = Robolectric.buildActivity(CommitCommentActivity.class,
                started(profile, CommitCommentActivity.class)).setup().get();
        ((RatingBar) comment.findViewById(R.id.activity_commit_comment_Rating)).setRating(4);
        // '&', '=' and '+' would split or change a form-encoded body if left unencoded; the rating
        // is read back from the backend to prove it arrived whole.
        type(comment, R.id.activity_commit_comment_content_et, "车新&场地大=好+1");
        click(comment, R.id.car_title_right_text);
        TestBackend.waitFor(comment::isFinishing);
        // Reads the newest school rating for school 1 (the school that student() binds), limited
        // to one entry.
        JSONObject rate = post("rate/get-data-detail", "type=SCHOOL&id=1&offset=0&limit=1").getJSONArray("data").getJSONObject(0);
        assertEquals("车新&场地大=好+1", rate.getString("comment"));
        assertEquals(4, rate.getDouble("score"), 0);
    }

    @Test
    public void changePasswordIsOfferedOnlyToPhoneAccounts() throws Exception {
        ProfileSettingActivity profile = profile(student());
        click(profile, R.id.profile_setting_password_tv);
        RegisterActivity reg = start(profile, RegisterActivity.class);
        // The password row opens the registration screen in change mode, and not in sign-up mode.
        assertEquals(Constants.REGISTER_TYPE_CHANGE, reg.strType);
        SignInTest.phoneAndCode(reg, null);
        SignInTest.newPassword(start(reg, EditPasswordActivity.class), "secret7", "secret7");
        // The stored password changes only after the server accepts the new one, so the test waits
        // on the cache and does not read it at once.
        TestBackend.waitFor(() -> "secret7".equals(CarApplication.basicCache.ReadSharedPreferences("CACHE_USER_PASS")));
        // Runs a signed-in request after the change; the count is still the 1 that this helper
        // reports.
        assertEquals(1, unratedCount());

        // Replaces the stored login with a third-party one; a profile built afterwards reads this
        // login type while it is being created.
        LoginUtils.setLoginInfo("THIRD_LOGIN_WEIBO", "wb" + strPhone, "微博学员", "http://sns.example/b.png");
        ProfileSettingActivity third = Robolectric.buildActivity(ProfileSettingActivity.class).setup().get();
        // Accounts without a phone login get no change-password row.
        assertEquals(View.GONE, third.findViewById(R.id.profile_setting_password_tv).getVisibility());
    }

    @Test
    public void signOut() throws Exception {
        MainActivity main = student();
        ProfileSettingActivity profile = profile(main);
        click(profile, R.id.profile_setting_logout_tv);
        // Sign-out closes the profile once it is done; the state below is checked only after that.
        TestBackend.waitFor(profile::isFinishing);
        assertFalse(CarApplication.bLogin);
        assertEquals(null, CarApplication.strUserSession);
        // The cached password is cleared along with the flag and the session, so a later start
        // cannot sign in again by itself.
        assertEquals("", CarApplication.basicCache.ReadSharedPreferences("CACHE_USER_PASS"));
        // BROAD_LOGOUT: the timeline tab asks to sign in again
        assertNotNull(main.findViewById(R.id.activity_index_login_fragment_tv));
    }

    @Test
    public void signedOutSettingsOfferSignInAndFeedback() throws Exception {
        // The account exists but is never signed in, so the settings image opens the signed-out
        // screen.
        String strPhone = account("secret1");
        MainActivity main = mainOnTab(R.id.main_tab_activity);
        click(main, R.id.activity_index_activity_fragment_setting_img);
        ProfileSettingLoginActivity settings = start(main, ProfileSettingLoginActivity.class);
        click(settings, R.id.profile_setting_opinion_tv);
        start(settings, CommitOpinionActivity.class);

        click(settings, R.id.profile_setting_login_tv);
        // peek leaves the intent in the queue, so signIn can still take it and answer the same
        // LOGIN_REQUEST.
        assertEquals(Constants.LOGIN_REQUEST, shadowOf(settings).peekNextStartedActivityForResult().requestCode);
        LoginActivity login = SignInTest.signIn(settings, strPhone, "secret1");
        TestBackend.waitFor(login::isFinishing);
        assertTrue(CarApplication.bLogin);
        // After a successful sign-in the signed-out settings screen closes itself.
        assertTrue(settings.isFinishing());
    }
}
