/*
 * Robolectric tests of booking and following lesson orders, and of choosing the pick-up place, run
 * against the test backend. Most tests register a new account through register(), start the app
 * through the splash with startApp, and keep the MainActivity controller in mainController so
 * acceptOrder can pause and resume it. Screens opened for a result are built from the intent the
 * caller started, and their answers go back through receiveResult as the system would deliver
 * them. The lists are XListViews, so adapter position 0 is the pull header, position 1 the first
 * row and the last position the load-more footer, which is why counts subtract 2.
 */
package com.dalvator.car.userclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.dalvator.car.userclient.activity.CoachDetailActivity;
import com.dalvator.car.userclient.activity.CommitCommentActivity;
import com.dalvator.car.userclient.activity.HistoryOrderActivity;
import com.dalvator.car.userclient.activity.NewOrderActivity;
import com.dalvator.car.userclient.activity.ProfileSettingActivity;
import com.dalvator.car.userclient.activity.RegisterActivity;
import com.dalvator.car.userclient.activity.SearchAddressActivity;
import com.dalvator.car.userclient.activity.SelectLocationActivity;
import com.dalvator.car.userclient.activity.SplashActivity;
import com.dalvator.car.userclient.adapter.OrderListAdapter;
import com.dalvator.car.userclient.datastruct.GetRateRequestParam;
import com.dalvator.car.userclient.datastruct.OrderCreateRequestParam;
import com.dalvator.car.userclient.datastruct.OrderItemDataStruct;
import com.dalvator.car.userclient.datastruct.RateDataStruct;
import com.dalvator.car.userclient.datastruct.RegisterRequestParam;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.task.GetRateTask;
import com.dalvator.car.userclient.task.OrderCreateTask;
import com.dalvator.car.userclient.task.UserRegisterTask;
import com.dalvator.car.userclient.task.VerifyCodeTask;
import com.dalvator.car.userclient.ui.CustomTimePicker;
import com.dalvator.car.userclient.utils.LoginUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Lesson orders: book on the orders tab or its own screen, pick the place, follow, cancel, finish, rate, history. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    /**
     * Gives each run its own phone number, third-party id and tag text.
     */
    private static final Random random = new Random();
    /**
     * The place the app shows for the located position; forms and rows are expected to show it.
     */
    private static final String LOCATED = "邵阳双清区学院路迎宾路";

    @Test
    public void ordersTabBooksAnOrderAndFollowsItToItsCoach() {
        MainActivity main = startSignedIn();
        View tab = openOrdersTab(main);
        // The panel starts with the located place filled in and the average price from the
        // settings.
        assertEquals(LOCATED, text(tab, R.id.order_fragment_new_order_dialog_location_tv));
        assertEquals(CarApplication.appSettingInfo.iAvgPrice + "元/小时", text(tab, R.id.order_fragment_new_order_dialog_price_tv));

        // one tap on the start time opens the time picker: 23:59 of the proposed day
        tab.findViewById(R.id.order_fragment_new_order_dialog_time_tv).performClick();
        String strStart = pickLatestTime();
        assertEquals(strStart, text(tab, R.id.order_fragment_new_order_dialog_time_tv));
        // The third lesson kind, which the row later shows as its title.
        tab.findViewById(R.id.order_fragment_new_order_dialog_radio_btn3).performClick();

        book(tab);
        // the first status poll: pushed to the city's coaches
        TestBackend.waitFor(() -> "等待中".equals(text(row(tab), R.id.order_list_item_status_tv)));
        // The row shows the start time exactly as the form showed it.
        assertEquals(strStart, text(row(tab), R.id.order_list_item_start_time_tv));
        assertEquals("科目三陪练", text(row(tab), R.id.order_list_item_title_tv));
        // No duration was chosen, so the default of 2.0 hours is booked at the average price.
        assertEquals("¥ " + CarApplication.appSettingInfo.iAvgPrice + " * 2.0小时", text(row(tab), R.id.order_list_item_price_tv));
        assertEquals(LOCATED, text(row(tab), R.id.order_list_item_location_tv));
        // At least one coach received the push.
        assertTrue(Integer.parseInt(text(row(tab), R.id.order_list_item_push_num_tv)) > 0);

        acceptOrder(tab);
        // An accepted order carries the coach's name.
        assertTrue(text(row(tab), R.id.order_list_item_coach_name_tv).length() > 0);
        // a pull on the list brings the coach's id with the order
        long lCoachId = coachId(tab);
        // The coach panel opens the coach's page with the same id the row holds in its tag.
        row(tab).findViewById(R.id.order_list_item_coach_brief_layout).performClick();
        Intent coach = shadowOf(main).getNextStartedActivity();
        assertEquals(CoachDetailActivity.class.getName(), coach.getComponent().getClassName());
        assertEquals(lCoachId, coach.getLongExtra("coach_detail_extra_id", 0));
        // The phone icon opens the dialler rather than placing a call, with an eleven-digit number
        // that starts with 1.
        row(tab).findViewById(R.id.order_list_item_coach_phone_img).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getData().toString().matches("tel:1\\d{10}"));
    }

    @Test
    public void cancellingTheOnlyOrderBringsBackTheNewOrderPanel() {
        MainActivity main = startSignedIn();
        View tab = openOrdersTab(main);
        book(tab);
        // Cancel asks for confirmation first; clickPositive accepts and runs the work the click
        // posted.
        row(tab).findViewById(R.id.order_list_item_bottom_cancel_tv).performClick();
        clickPositive();
        // With no active order left, the panel returns and the order list is hidden.
        TestBackend.waitFor(() -> tab.findViewById(R.id.new_order_window_layout).getVisibility() == View.VISIBLE);
        assertEquals("取消订单成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, tab.findViewById(R.id.order_fragment_active_order_list).getVisibility());
    }

    @Test
    public void userStillWithoutPhoneSeesTheBindPhoneViewAndTheAppKeepsRunning() throws Exception {
        // Saved and restored in finally, since the default handler is global to the whole test
        // JVM.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] crash = new Throwable[1];
        // Records exceptions thrown on other threads, such as the status timer's, instead of
        // letting them end the run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            // A third-party sign-in with a random id, so the account has no phone number yet.
            LoginUtils.setLoginInfo("THIRD_LOGIN_WEIXIN", "wx" + random.nextInt(1000000), "微信学员", "http://127.0.0.1/none.png");
            MainActivity main = startApp();
            main.findViewById(R.id.main_tab_order).performClick();
            // The bind link opens the register screen in its bind-phone mode.
            main.findViewById(R.id.order_fragment_bind_phone_tv).performClick();
            Intent bind = shadowOf(main).getNextStartedActivity();
            assertEquals(RegisterActivity.class.getName(), bind.getComponent().getClassName());
            assertEquals("绑定手机号", bind.getStringExtra("register_extra_type"));
            // the status timer's first run is immediate
            Thread.sleep(300);
            // Nothing was thrown on any thread while the orders tab ran for a user without a
            // phone.
            assertNull(crash[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void newOrderScreenCreatesTheOrderAndTheTabRefreshes() {
        MainActivity main = startSignedIn();
        View tab = openOrdersTab(main);
        // One order first, so the second booking brings the list count to 2.
        book(tab);
        tab.findViewById(R.id.car_title_right_img).performClick();
        // The screen is started for a result; the same intent is later handed to receiveResult.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        NewOrderActivity form = Robolectric.buildActivity(NewOrderActivity.class, intent).setup().get();
        assertEquals(LOCATED, text(form, R.id.order_fragment_new_order_dialog_location_tv));
        form.findViewById(R.id.order_fragment_new_order_dialog_time_tv).performClick();
        String strStart = pickLatestTime();
        form.findViewById(R.id.order_fragment_new_order_dialog_radio_btn3).performClick();
        form.findViewById(R.id.order_fragment_new_order_dialog_confirm_btn).performClick();
        TestBackend.waitFor(form::isFinishing);
        // The form reports success to its caller before the tab refreshes.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // Delivering RESULT_OK to the tab makes it reload its orders.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        ListView list = tab.findViewById(R.id.order_fragment_active_order_list);
        // Two orders, not counting the header and footer rows.
        TestBackend.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
        // newest first: the order from the new screen
        assertEquals("科目三陪练", text(row(tab), R.id.order_list_item_title_tv));
        assertEquals(strStart, text(row(tab), R.id.order_list_item_start_time_tv));
    }

    @Test
    public void placeIsChosenFromNearbyRowsOrTheMovedMapAndTheOrderGoesThere() {
        MainActivity main = startSignedIn();
        View tab = openOrdersTab(main);
        tab.findViewById(R.id.order_fragment_new_order_dialog_location_layout).performClick();
        // The picker is started for a result; its intent is used both to build it and to return
        // the answer.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        SelectLocationActivity select = Robolectric.buildActivity(SelectLocationActivity.class, pick).setup().get();
        MapView map = select.findViewById(R.id.activity_select_location_map);
        // The map first centres on the located position.
        assertEquals(new LatLng(CarApplication.dCurrentLatitude, CarApplication.dCurrentLongitude), map.getMap().getCameraPosition().target);
        ListView rows = select.findViewById(R.id.activity_select_location_list);
        TestBackend.waitFor(() -> rows.getVisibility() == View.VISIBLE);
        // Row 1 is the current position itself; nearby places follow it.
        assertEquals("[当前位置]", text(at(rows, 1), R.id.activity_select_location_poi_list_item_title_tv));
        assertEquals("迎宾路", text(at(rows, 2), R.id.activity_select_location_poi_list_item_title_tv));

        // a row: the map goes there and the row is marked
        rows.performItemClick(at(rows, 2), 2, 2);
        // Tapping a row moves the camera there at once; the mark on the row appears only after the
        // list redraws, hence the wait.
        assertEquals(new LatLng(27.2365, 111.465), map.getMap().getCameraPosition().target);
        TestBackend.waitFor(() -> at(rows, 2) != null
                && at(rows, 2).findViewById(R.id.activity_select_location_poi_list_item_img).getVisibility() == View.VISIBLE);

        // moving the map lists the places around the new centre, nearest first, 20 a page
        long t = SystemClock.uptimeMillis();
        // The finger travels from y 10 to y 90 around a camera move, so the picker treats this as
        // a drag; in tapOnTheMapThatLeavesItInPlaceKeepsTheList the finger stays still and the
        // list is kept.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        map.getMap().moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(27.2205, 111.462)));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 90, 0));
        TestBackend.waitFor(() -> rows.getVisibility() == View.VISIBLE
                && "邵阳市大祥区城南路9号城南公园".equals(text(at(rows, 1), R.id.activity_select_location_poi_list_item_address_tv)));
        // A full first page: 20 places, plus the header and footer rows.
        assertEquals(20, rows.getAdapter().getCount() - 2);
        loadMore(rows);
        // The second page adds 6 more, making 26 places.
        TestBackend.waitFor(() -> rows.getAdapter().getCount() - 2 == 26);
        // The title bar's confirm returns the map's centre as the chosen place.
        select.findViewById(R.id.car_title_right_text).performClick();
        Intent place = shadowOf(select).getResultIntent();
        assertEquals(27.2205, place.getDoubleExtra("search_address_extra_lat", 0), 1e-9);

        // back on the tab: the form shows the place and the order goes there
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, place);
        assertEquals("邵阳市大祥区城南路9号城南公园", text(tab, R.id.order_fragment_new_order_dialog_location_tv));
        book(tab);
        // The booked order goes to the chosen place rather than the located one.
        assertEquals("邵阳市大祥区城南路9号城南公园", text(row(tab), R.id.order_list_item_location_tv));
    }

    @Test
    public void locatedOutsideTheChosenCityThePlaceMustBePickedFirst() {
        // Set only for this test and cleared in finally, so it cannot carry into later tests.
        System.setProperty("amap.location.city", "长沙");
        try {
            MainActivity main = startSignedIn();
            View tab = openOrdersTab(main);
            // Outside the chosen city no place is filled in.
            assertEquals("", text(tab, R.id.order_fragment_new_order_dialog_location_tv));
            // Booking without a place is refused with a toast, and the panel stays open.
            tab.findViewById(R.id.order_fragment_new_order_dialog_confirm_btn).performClick();
            assertEquals("请选择上车位置", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, tab.findViewById(R.id.new_order_window_layout).getVisibility());

            tab.findViewById(R.id.order_fragment_new_order_dialog_location_layout).performClick();
            SelectLocationActivity select = Robolectric.buildActivity(SelectLocationActivity.class,
                    shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
            // The picker shows the city-mismatch message in its empty view.
            assertEquals("定位到的地点与您选定的城市不符，请前往切换", text(select, R.id.activity_select_location_empty_tv));
        } finally {
            System.clearProperty("amap.location.city");
        }
    }

    @Test
    public void addressSearchPagesAndItsRowCentresTheMapOnThePlace() {
        // Built without an intent, since the picker also works on its own.
        SelectLocationActivity select = Robolectric.buildActivity(SelectLocationActivity.class).setup().get();
        ListView rows = select.findViewById(R.id.activity_select_location_list);
        TestBackend.waitFor(() -> rows.getVisibility() == View.VISIBLE);
        select.findViewById(R.id.activity_select_location_search).performClick();
        Intent search = shadowOf(select).getNextStartedActivityForResult().intent;
        SearchAddressActivity searchAddress = Robolectric.buildActivity(SearchAddressActivity.class, search).setup().get();
        EditText key = searchAddress.findViewById(R.id.activity_search_address_key_ev);
        key.setText("号");
        // The search runs from the keyboard's search action, as when the user presses it.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = searchAddress.findViewById(R.id.activity_search_address_result_list);
        // A first page of 20 results.
        TestBackend.waitFor(() -> found.getAdapter().getCount() - 2 == 20);
        // the second page is short: the list says there is no more
        loadMore(found);
        TestBackend.waitFor(() -> found.getAdapter().getCount() - 2 == 22);
        // A second page of 2, shorter than 20, is the last one: the footer shows the no-more-data
        // text and ignores further taps.
        assertEquals("没有更多数据", ((TextView) footer(found)).getText().toString());
        // a second keyword starts a fresh first page, which pages again
        key.setText("路");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The new keyword's first page restores the load-more footer, so the no-more state did not
        // carry over.
        TestBackend.waitFor(() -> found.getAdapter().getCount() - 2 == 20);
        assertEquals("加载更多", ((TextView) footer(found)).getText().toString());
        loadMore(found);
        // This keyword's second page adds 5.
        TestBackend.waitFor(() -> found.getAdapter().getCount() - 2 == 25);
        key.setText("号");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Back to the first keyword: paging starts again from its first page.
        TestBackend.waitFor(() -> found.getAdapter().getCount() - 2 == 20);

        // Position 2 is the second result, after the header at 0.
        found.performItemClick(at(found, 2), 2, 2);
        // Choosing a result closes the search screen with the place's title, address and
        // coordinates as extras.
        assertTrue(searchAddress.isFinishing());
        Intent address = shadowOf(searchAddress).getResultIntent();
        assertEquals("宝庆驾校", address.getStringExtra("search_address_extra_title"));
        assertEquals("湖南省邵阳市双清区学院路56号", address.getStringExtra("search_address_extra_address"));
        assertEquals(111.4745, address.getDoubleExtra("search_address_extra_lon", 0), 1e-9);

        // The picker centres on the returned place and lists it first.
        shadowOf(select).receiveResult(search, Activity.RESULT_OK, address);
        TestBackend.waitFor(() -> rows.getVisibility() == View.VISIBLE
                && "宝庆驾校".equals(text(at(rows, 1), R.id.activity_select_location_poi_list_item_title_tv)));
        select.findViewById(R.id.car_title_right_text).performClick();
        assertEquals(27.2412, shadowOf(select).getResultIntent().getDoubleExtra("search_address_extra_lat", 0), 1e-9);
    }

    @Test
    public void failedLoadMoreOfAnAddressSearchFetchesTheSamePageAgain() {
        SearchAddressActivity searchAddress = Robolectric.buildActivity(SearchAddressActivity.class).setup().get();
        EditText key = searchAddress.findViewById(R.id.activity_search_address_key_ev);
        key.setText("号");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = searchAddress.findViewById(R.id.activity_search_address_result_list);
        TestBackend.waitFor(() -> found.getAdapter().getCount() - 2 == 20);
        // The load started inside poisFail fails.
        poisFail(() -> loadMore(found));
        ShadowLooper.idleMainLooper();
        // This tap starts a load only if the failed one was ended, since XListView ignores taps
        // while a load is running.
        loadMore(found);
        ShadowLooper.idleMainLooper();
        // 22 means the second page was fetched again rather than skipped for the third.
        assertEquals(22, found.getAdapter().getCount() - 2);
    }

    @Test
    public void tapOnTheMapThatLeavesItInPlaceKeepsTheList() {
        SelectLocationActivity select = openPicker();
        MapView map = select.findViewById(R.id.activity_select_location_map);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Same point as the DOWN, so the map did not move.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, select.findViewById(R.id.activity_select_location_list).getVisibility());
        // No new search runs, so the progress view stays hidden.
        assertEquals(View.GONE, select.findViewById(R.id.activity_select_location_pv).getVisibility());
    }

    @Test
    public void tappedPlaceStaysChosenWhenAnotherPageLoads() {
        SelectLocationActivity select = openPicker();
        ListView rows = select.findViewById(R.id.activity_select_location_list);
        // The first nearby place is chosen before more places load.
        rows.performItemClick(at(rows, 2), 2, 2);
        loadMore(rows);
        TestBackend.waitFor(() -> rows.getAdapter().getCount() - 2 > 20);
        select.findViewById(R.id.car_title_right_text).performClick();
        // The tapped place is still the chosen one after the list grew.
        assertEquals(27.2365, shadowOf(select).getResultIntent().getDoubleExtra("search_address_extra_lat", 0), 1e-9);
    }

    @Test
    public void failedPlaceSearchOffersARetryThatListsThePlaces() {
        SelectLocationActivity select = openPicker();
        // The failing search is the one this click starts.
        poisFail(() -> select.findViewById(R.id.activity_select_location_img).performClick());
        ShadowLooper.idleMainLooper();
        // The error view inside the progress view serves as the retry button.
        View retry = select.findViewById(R.id.activity_select_location_pv).findViewById(R.id.ui_loadding_state_error);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // Retrying outside poisFail succeeds, and the list shows.
        retry.performClick();
        TestBackend.waitFor(() -> select.findViewById(R.id.activity_select_location_list).getVisibility() == View.VISIBLE);
    }

    @Test
    public void placeFromTheSearchScreenIsConfirmedBeforeItsNeighboursLoad() {
        SelectLocationActivity select = openPicker();
        select.findViewById(R.id.activity_select_location_search).performClick();
        Intent search = shadowOf(select).getNextStartedActivityForResult().intent;
        // The answer is built by hand with the four extras the search screen returns.
        shadowOf(select).receiveResult(search, Activity.RESULT_OK, new Intent()
                .putExtra("search_address_extra_title", "宝庆驾校").putExtra("search_address_extra_address", "湖南省邵阳市双清区学院路56号")
                .putExtra("search_address_extra_lat", 27.2412).putExtra("search_address_extra_lon", 111.4745));
        // Confirmed at once, without waiting for the nearby places of the new centre.
        select.findViewById(R.id.car_title_right_text).performClick();
        Intent place = shadowOf(select).getResultIntent();
        assertEquals("湖南省邵阳市双清区学院路56号", place.getStringExtra("search_address_extra_address"));
        assertEquals(27.2412, place.getDoubleExtra("search_address_extra_lat", 0), 1e-9);
    }

    @Test
    public void finishedOrderIsRatedWithItsScoreAndEveryChosenTag() {
        MainActivity main = startSignedIn();
        View tab = openOrdersTab(main);
        book(tab);
        TestBackend.waitFor(() -> "等待中".equals(text(row(tab), R.id.order_list_item_status_tv)));
        acceptOrder(tab);
        long lCoachId = coachId(tab);
        CommitCommentActivity rate = finishAndOpenRating(main, tab);
        RatingBar bar = rate.findViewById(R.id.activity_commit_comment_Rating);
        TextView send = rate.findViewById(R.id.car_title_right_text);
        // Sending with no rating is refused, and the screen stays open.
        send.performClick();
        assertEquals("请评分", ShadowToast.getTextOfLatestToast());
        assertFalse(rate.isFinishing());

        // A random suffix makes the tag unique, so finding it on the coach proves this order sent
        // it.
        String strTag = "准时" + random.nextInt(100000);
        // Selects the first preset tag shown on the screen.
        clickText(rate.findViewById(R.id.activity_commit_comment_select), CarApplication.lOrderTags.get(0));
        ((EditText) rate.findViewById(R.id.activity_commit_comment_et)).setText(strTag);
        // Adds the typed text as a custom tag.
        rate.findViewById(R.id.activity_commit_comment_commit_tag_tv).performClick();
        bar.setRating(4);
        ((EditText) rate.findViewById(R.id.activity_commit_comment_content_et)).setText("很耐心");
        send.performClick();
        TestBackend.waitFor(rate::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(rate).getResultCode());

        RateDataStruct[] coachRate = new RateDataStruct[1];
        // Reads the coach's rating straight from the backend through GetRateTask.
        new GetRateTask(listener(data -> coachRate[0] = (RateDataStruct) data), new GetRateRequestParam("COACH", lCoachId)).execute();
        TestBackend.waitFor(() -> coachRate[0] != null);
        assertTrue(coachRate[0].lTags.contains(strTag));
        assertTrue(coachRate[0].lTags.contains(CarApplication.lOrderTags.get(0)));
    }

    @Test
    public void historyListsEndedOrdersAndRatesOneFromThere() {
        MainActivity main = startSignedIn();
        View tab = openOrdersTab(main);
        book(tab);
        TestBackend.waitFor(() -> "等待中".equals(text(row(tab), R.id.order_list_item_status_tv)));
        acceptOrder(tab);
        // The first order is finished; the rating screen is opened but not used, so the order
        // stays unrated.
        finishAndOpenRating(main, tab);
        // a later order, cancelled while new
        TestBackend.waitFor(() -> tab.findViewById(R.id.new_order_window_layout).getVisibility() == View.VISIBLE);
        book(tab);
        row(tab).findViewById(R.id.order_list_item_bottom_cancel_tv).performClick();
        clickPositive();
        TestBackend.waitFor(() -> tab.findViewById(R.id.new_order_window_layout).getVisibility() == View.VISIBLE);

        // History is reached from the profile screen.
        ProfileSettingActivity profile = Robolectric.buildActivity(ProfileSettingActivity.class).setup().get();
        profile.findViewById(R.id.profile_setting_history_layout).performClick();
        HistoryOrderActivity history = Robolectric.buildActivity(HistoryOrderActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        ListView list = history.findViewById(R.id.activity_history_order_list);
        // This list has no header, so the rows are children 0 and 1.
        TestBackend.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        // Newest first: the cancelled order, then the finished one.
        assertEquals("已取消", text(at(list, 0), R.id.order_list_item_status_tv));
        assertEquals("已完成", text(at(list, 1), R.id.order_list_item_status_tv));

        // The finished row's comment link opens the rating screen for a result.
        at(list, 1).findViewById(R.id.order_list_item_comment_tv).performClick();
        Intent intent = shadowOf(history).getNextStartedActivityForResult().intent;
        CommitCommentActivity rate = Robolectric.buildActivity(CommitCommentActivity.class, intent).setup().get();
        ((RatingBar) rate.findViewById(R.id.activity_commit_comment_Rating)).setRating(5);
        rate.findViewById(R.id.car_title_right_text).performClick();
        TestBackend.waitFor(rate::isFinishing);
        // Once the result comes back, the history reloads and the row shows as commented.
        shadowOf(history).receiveResult(intent, Activity.RESULT_OK, null);
        TestBackend.waitFor(() -> "已评论".equals(text(at(list, 1), R.id.order_list_item_status_tv)));
    }

    @Test
    public void aRecycledWaitingRowShowsItsOwnOrdersPushCount() {
        // A bare activity is enough for the adapter to inflate rows.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        OrderItemDataStruct pushed = new OrderItemDataStruct(1, 0, 0, 7200, "2", "BY_HOUR", 80, LOCATED, 0, 0, "PUSHED",
                "", "", "", 0, 0, "", ""), waiting = new OrderItemDataStruct(2, 0, 0, 7200, "2", "BY_HOUR", 80, LOCATED, 0, 0,
                "PUSHED", "", "", "", 0, 0, "", "");
        // Only the first order has a push count.
        pushed.lPushNum = 7;
        OrderListAdapter adapter = new OrderListAdapter(a, null, Arrays.asList(pushed, waiting), false);
        View row = adapter.getView(0, null, null);
        assertEquals("7", text(row, R.id.order_list_item_push_num_tv));
        // The first row is passed back as convertView; the second order must show its own count,
        // not the 7 left in the recycled view.
        assertEquals("0", text(adapter.getView(1, row, null), R.id.order_list_item_push_num_tv));
    }

    @Test
    public void newOrderScreenSendsThePriceAndDurationItShows() {
        MainActivity main = startSignedIn();
        // startSignedIn has already signed in; this screen is built on its own, with no intent.
        NewOrderActivity form = Robolectric.buildActivity(NewOrderActivity.class).setup().get();
        View root = form.findViewById(android.R.id.content);
        // 4 hours and 300 yuan, then each dialog reopened and confirmed as it opens; scrolls then cancelled
        pick(root, R.id.order_fragment_new_order_dialog_duration_tv, 7, R.id.select_duration_confirm);
        pick(root, R.id.order_fragment_new_order_dialog_duration_tv, -1, R.id.select_duration_confirm);
        pick(root, R.id.order_fragment_new_order_dialog_price_tv, 25, R.id.select_price_confirm);
        pick(root, R.id.order_fragment_new_order_dialog_price_tv, -1, R.id.select_price_confirm);
        pick(root, R.id.order_fragment_new_order_dialog_duration_tv, 9, R.id.select_duration_cancel);
        pick(root, R.id.order_fragment_new_order_dialog_price_tv, 45, R.id.select_price_cancel);
        int iAvg = CarApplication.appSettingInfo.iAvgPrice;
        // Asserting the shown text and then the booked row proves the order carries exactly what
        // the form shows.
        assertEquals("2.0 小时", text(form, R.id.order_fragment_new_order_dialog_duration_tv));
        assertEquals(iAvg + "元/小时", text(form, R.id.order_fragment_new_order_dialog_price_tv));
        form.findViewById(R.id.order_fragment_new_order_dialog_confirm_btn).performClick();
        TestBackend.waitFor(form::isFinishing);
        // firstOrder opens the orders tab on the main screen, which lists the order just made.
        assertEquals("¥ " + iAvg + " * 2.0小时", text(firstOrder(main), R.id.order_list_item_price_tv));
    }

    @Test
    public void newOrderScreenStartsUpToAYearOnAndCancelKeepsTheDay() {
        MainActivity main = startSignedIn();
        NewOrderActivity form = Robolectric.buildActivity(NewOrderActivity.class).setup().get();
        View time = form.findViewById(R.id.order_fragment_new_order_dialog_time_tv);
        // the day wheel's last entry: a year on from today, less a day
        time.performClick();
        // getMaxValue is the index of the furthest day that can be chosen.
        NumberPicker days = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.select_time_window_date_picker);
        scroll(days, days.getMaxValue());
        // Its return value is not used, since it names the proposed day and not the day scrolled
        // to.
        pickLatestTime();
        // The expected day is built the same way, in GMT+8, as today plus the wheel's last index.
        Calendar last = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        last.add(Calendar.DAY_OF_YEAR, days.getMaxValue());
        // The wheel's label must match this pattern, with the weekday in the default locale.
        SimpleDateFormat label = new SimpleDateFormat("M 月 dd 日 EEEE");
        label.setTimeZone(last.getTimeZone());
        assertEquals(label.format(last.getTime()), days.getDisplayedValues()[days.getMaxValue()]);
        // Three spaces separate the day from the time, as the form writes it.
        String strStart = (last.get(Calendar.MONTH) + 1) + "月" + last.get(Calendar.DAY_OF_MONTH) + "日   23:59";
        assertEquals(strStart, text(form, R.id.order_fragment_new_order_dialog_time_tv));
        // today at 00:00 is refused; cancel keeps the day chosen before
        time.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        scroll(dialog.findViewById(R.id.select_time_window_date_picker), 0);
        CustomTimePicker clock = dialog.findViewById(R.id.select_time_window_time_picker);
        // 00:00 of today has already passed.
        clock.setCurrentHour(0);
        clock.setCurrentMinute(0);
        dialog.findViewById(R.id.select_time_confirm).performClick();
        assertEquals("所选时间要晚于当前时间", ShadowToast.getTextOfLatestToast());
        // Cancel closes the dialog without changing the field.
        dialog.findViewById(R.id.select_time_cancel).performClick();
        form.findViewById(R.id.order_fragment_new_order_dialog_confirm_btn).performClick();
        TestBackend.waitFor(form::isFinishing);
        // The order keeps the far day chosen before the refused attempt.
        assertEquals(strStart, text(firstOrder(main), R.id.order_list_item_start_time_tv));
    }

    @Test
    public void newOrderScreenAndOrdersTabKeepRunningWhenThePlaceComesWithoutCoordinates() {
        MainActivity main = startSignedIn();
        NewOrderActivity form = Robolectric.buildActivity(NewOrderActivity.class).setup().get();
        form.findViewById(R.id.order_fragment_new_order_dialog_location_layout).performClick();
        // An answer with an address but no latitude or longitude extras.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("search_address_extra_address", "邵阳学院"));
        // The field takes the address; the test passes only if nothing throws.
        assertEquals("邵阳学院", text(form, R.id.order_fragment_new_order_dialog_location_tv));
        // the orders tab takes the same answer
        View tab = openOrdersTab(main);
        tab.findViewById(R.id.order_fragment_new_order_dialog_location_layout).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("search_address_extra_address", "邵阳学院"));
        assertEquals("邵阳学院", text(tab, R.id.order_fragment_new_order_dialog_location_tv));
    }

    @Test
    public void ordersTabSendsThePriceAndDurationItShows() {
        MainActivity main = startSignedIn();
        View tab = openOrdersTab(main);
        // 4 hours, then reopened and confirmed as it opens; a price scrolled and cancelled, then reopened and confirmed
        pick(tab, R.id.order_fragment_new_order_dialog_duration_tv, 7, R.id.select_duration_confirm);
        pick(tab, R.id.order_fragment_new_order_dialog_duration_tv, -1, R.id.select_duration_confirm);
        // The scrolled price is cancelled, so the next opening confirms whatever the field already
        // held.
        pick(tab, R.id.order_fragment_new_order_dialog_price_tv, 25, R.id.select_price_cancel);
        pick(tab, R.id.order_fragment_new_order_dialog_price_tv, -1, R.id.select_price_confirm);
        int iAvg = CarApplication.appSettingInfo.iAvgPrice;
        assertEquals("2.0 小时", text(tab, R.id.order_fragment_new_order_dialog_duration_tv));
        assertEquals(iAvg + "元/小时", text(tab, R.id.order_fragment_new_order_dialog_price_tv));
        book(tab);
        // The booked row shows the price and duration the form displayed.
        assertEquals("¥ " + iAvg + " * 2.0小时", text(row(tab), R.id.order_list_item_price_tv));
    }

    @Test
    public void ordersTabPullsAgainAfterAFailedRefresh() {
        MainActivity main = startSignedIn();
        View tab = openOrdersTab(main);
        book(tab);
        ListView list = tab.findViewById(R.id.order_fragment_active_order_list);
        // The header row's first child is the part whose height the pull changes.
        View header = ((ViewGroup) at(list, 0)).getChildAt(0);
        // the session has run out on the server: the pull fails (the app signs in again)
        String[] ended = {"ended"};
        // A new array object, so the later check can tell by identity that the app stored a fresh
        // session.
        CarApplication.strUserSession = ended;
        pull(list);
        // The release started a refresh, which holds the header open.
        assertTrue(header.getLayoutParams().height > 0);
        // The header closing shows the failed refresh was ended; otherwise XListView would ignore
        // the next pull.
        TestBackend.waitFor(() -> header.getLayoutParams().height == 0 && CarApplication.strUserSession != ended);
        // an order made meanwhile comes with the next pull
        int[] ret = new int[1];
        // Made directly through OrderCreateTask, so only a new pull can show it.
        new OrderCreateTask((data, iRet) -> ret[0] = iRet).execute(new OrderCreateRequestParam(Calendar.getInstance(),
                7200, 2, 150, LOCATED, CarApplication.dCurrentLatitude, CarApplication.dCurrentLongitude));
        TestBackend.waitFor(() -> ret[0] == 1);
        // A second pull works and lists both orders.
        pull(list);
        TestBackend.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
    }

    // ---- helpers ----

    private ActivityController<MainActivity> mainController;

    /** Finishes the accepted order and takes the prompt to the rating screen. */
    private static CommitCommentActivity finishAndOpenRating(MainActivity main, View tab) {
        // On an accepted order, this link finishes it.
        row(tab).findViewById(R.id.order_list_item_comment_tv).performClick();
        TestBackend.waitFor(() -> "完成订单成功".equals(ShadowToast.getTextOfLatestToast()));
        // Accepts the prompt that follows, which starts the rating screen for a result.
        clickPositive();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CommitCommentActivity.class.getName(), intent.getComponent().getClassName());
        // This path sends type 2; the rating screen is then built from the same intent.
        assertEquals(2, intent.getIntExtra("comment_extra_type", -1));
        return Robolectric.buildActivity(CommitCommentActivity.class, intent).setup().get();
    }

    /** Leaving the app and coming back polls the status at once: the coach accepts. */
    private void acceptOrder(View tab) {
        // pause then resume acts as the app going to the background and coming back.
        mainController.pause().resume();
        TestBackend.waitFor(() -> "已接单".equals(text(row(tab), R.id.order_list_item_status_tv)));
    }

    /** Pulls the list down until the order comes back with its coach; returns the coach's id. */
    private static long coachId(View tab) {
        ListView list = tab.findViewById(R.id.order_fragment_active_order_list);
        long t = SystemClock.uptimeMillis();
        // A 390 px drag: 390 / 1.8 gives 216 px of header, above the 60 dp threshold at any
        // density below 3.6, so the release starts a refresh.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
        // The brief panel's tag holds the coach id as a Long once the refreshed order has a coach.
        TestBackend.waitFor(() -> (Long) row(tab).findViewById(R.id.order_list_item_coach_brief_layout).getTag() > 0);
        return (Long) row(tab).findViewById(R.id.order_list_item_coach_brief_layout).getTag();
    }

    /** In the open start-time dialog, picks 23:59 of the proposed day (two hours ahead); returns it as shown. */
    private static String pickLatestTime() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CustomTimePicker picker = dialog.findViewById(R.id.select_time_window_time_picker);
        // 23:59 of the proposed day is always at least as late as two hours from now, so the time
        // is accepted.
        picker.setCurrentHour(23);
        picker.setCurrentMinute(59);
        dialog.findViewById(R.id.select_time_confirm).performClick();
        // A confirmed time closes the dialog.
        assertFalse(dialog.isShowing());
        // Mirrors the proposed day, which is the day two hours from now in GMT+8: at 22:30 it is
        // tomorrow.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        day.add(Calendar.HOUR_OF_DAY, 2);
        // MONTH is zero-based, hence the + 1.
        return (day.get(Calendar.MONTH) + 1) + "月" + day.get(Calendar.DAY_OF_MONTH) + "日   23:59";
    }

    /** Opens a wheel dialog from its field, scrolls the wheel to an entry (none for -1) and closes it with a button. */
    private static void pick(View root, int field, int entry, int button) {
        root.findViewById(field).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (entry >= 0) {
            // The duration and price dialogs both use this wheel id.
            scroll(dialog.findViewById(R.id.select_duration_window_num_picker), entry);
        }
        dialog.findViewById(button).performClick();
    }

    /** Turns a wheel to an entry as a user's scroll does. */
    private static void scroll(NumberPicker wheel, int entry) {
        int old = wheel.getValue();
        // setValue alone does not call the change listener, so the listener is called by hand with
        // the old and new values.
        wheel.setValue(entry);
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, entry);
    }

    private static void pull(ListView list) {
        long t = SystemClock.uptimeMillis();
        // The same 390 px drag as coachId, without waiting for the refresh to finish.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    /** Opens the orders tab, which lists the user's orders; returns the first row. */
    private static View firstOrder(MainActivity main) {
        main.findViewById(R.id.main_tab_order).performClick();
        // The panel's grandparent is the tab's root view, which also holds the order list.
        View tab = (View) main.findViewById(R.id.new_order_window_layout).getParent().getParent();
        TestBackend.waitFor(() -> row(tab) != null);
        return row(tab);
    }

    private static void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** Confirms the new-order panel and waits for the order in the list. */
    private static void book(View tab) {
        tab.findViewById(R.id.order_fragment_new_order_dialog_confirm_btn).performClick();
        // The order row appears once the backend answers.
        TestBackend.waitFor(() -> row(tab) != null);
    }

    /** The load-more footer of an XListView. */
    private static View footer(ListView list) {
        // The last adapter position is the footer row; the list's wrapping adapter returns that
        // footer view itself, and its first child is the clickable text.
        return ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
    }

    private static void loadMore(ListView list) {
        // The tap runs XListView.startLoadMore, which may ignore it.
        footer(list).performClick();
    }

    /** Runs a step while the POI search can't read its data, so the searches it starts fail. */
    private static void poisFail(Runnable step) {
        // The property is set only for the step; searches started after it read their data again.
        System.setProperty("amap.pois", "stubs/amap/missing.json");
        try {
            step.run();
        } finally {
            System.clearProperty("amap.pois");
        }
    }

    /** The location picker opened on its own, once its nearby places show. */
    private static SelectLocationActivity openPicker() {
        SelectLocationActivity select = Robolectric.buildActivity(SelectLocationActivity.class).setup().get();
        // Waits for the first nearby places, so tests start from a listed state.
        TestBackend.waitFor(() -> select.findViewById(R.id.activity_select_location_list).getVisibility() == View.VISIBLE);
        return select;
    }

    /** The list's row at an adapter position (the header is position 0). */
    private static View at(ListView list, int position) {
        // getChildAt counts only views on screen, so positions are shifted by the first visible
        // one; a row off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The first order row of the tab's list, when the list shows. */
    private static View row(View tab) {
        ListView list = tab.findViewById(R.id.order_fragment_active_order_list);
        // When the list shows but holds no orders, position 1 is the footer, which has no order id
        // view, so null comes back.
        View v = list.getVisibility() == View.VISIBLE ? at(list, 1) : null;
        return v != null && v.findViewById(R.id.order_list_item_id_tv) != null ? v : null;
    }

    /** Opens the orders tab and waits for its new-order panel; returns the tab's view. */
    private static View openOrdersTab(MainActivity main) {
        main.findViewById(R.id.main_tab_order).performClick();
        View panel = main.findViewById(R.id.new_order_window_layout);
        TestBackend.waitFor(() -> panel.getVisibility() == View.VISIBLE);
        // The panel's grandparent is the tab's root view.
        return (View) panel.getParent().getParent();
    }

    private static String text(Object root, int id) {
        // Accepts an activity, a view or null; a missing view gives null rather than an exception.
        View v = root instanceof Activity ? ((Activity) root).findViewById(id) : root == null ? null : ((View) root).findViewById(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    private static void clickText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            View v = root;
            // Climbs from the matched text to the nearest ancestor with a click listener, since a
            // row rather than its text handles the click.
            while (!v.hasOnClickListeners()) {
                v = (View) v.getParent();
            }
            v.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                clickText(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    private static String register() {
        // 137 followed by 8 digits from 10000000 to 99999999, giving an 11-digit number that is
        // new to the backend in nearly every run.
        String strPhone = "137" + (10000000 + random.nextInt(90000000));
        int[] ret = new int[1];
        new VerifyCodeTask(listener(data -> ret[0] = 1), strPhone, "REGISTER").execute();
        // The code must be requested before registering; the backend's lastCode then supplies it.
        TestBackend.waitFor(() -> ret[0] != 0);
        // Reset so the second wait sees the registration's own answer.
        ret[0] = 0;
        new UserRegisterTask(listener(data -> ret[0] = 1), new RegisterRequestParam(strPhone, "secret1", "STUDENT",
                TestBackend.server.lastCode(strPhone), ""), "注册").execute();
        TestBackend.waitFor(() -> ret[0] != 0);
        return strPhone;
    }

    private MainActivity startSignedIn() {
        // Saves the new account so the splash signs in with it.
        LoginUtils.setLoginInfo(register(), "secret1");
        return startApp();
    }

    /** The app as a returning user starts it: the splash signs in from the saved account. */
    private MainActivity startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Both the sign-in and the settings are needed by the screens that follow.
        TestBackend.waitFor(() -> CarApplication.bLogin && CarApplication.appSettingInfo != null);
        // Lets the splash's delayed start of MainActivity run.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Kept so acceptOrder can pause and resume this same activity.
        mainController = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        return mainController.get();
    }

    private static INotifyCommon listener(Consumer<Object> onResult) {
        return new INotifyCommon() {
            @Override
            public void notifyChange(Object data, int retCode) {
                // Checks the return code before passing the data on.
                assertEquals(1, retCode);
                onResult.accept(data);
            }

            @Override
            public void notifyChange(Map<String, Object> data, int retCode) {
            }
        };
    }
}
