/*
 * Exercises school and coach browsing against the test backend's seeded data: the main school list
 * in the stored or located city, city switching, search, school, coach, branch and rating pages,
 * and the collection kept both in CarApplication maps and in database tables. List contents are
 * read by having each adapter build every row afresh and reading one view id from it. The footer
 * is taken as the adapter's last row and the pull-to-refresh header as the first row's first
 * child. Almost every action starts an asynchronous load, so tests wait with TestBackend.waitFor
 * on a visibility, a text or an adapter. TestBackend.server.answerNext swaps in one canned reply
 * to force failures, and rate() posts seed ratings once per run through a plain HTTP client that
 * carries the session cookie.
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
import android.database.MatrixCursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvator.car.userclient.activity.BranchListActivity;
import com.dalvator.car.userclient.activity.CoachDetailActivity;
import com.dalvator.car.userclient.activity.CoachListActivity;
import com.dalvator.car.userclient.activity.CoachResultActivity;
import com.dalvator.car.userclient.activity.CollectionActivity;
import com.dalvator.car.userclient.activity.SchoolDetailActivity;
import com.dalvator.car.userclient.activity.SchoolRateActivity;
import com.dalvator.car.userclient.activity.SchoolResultActivity;
import com.dalvator.car.userclient.activity.SearchActivity;
import com.dalvator.car.userclient.activity.SwitchCityActivity;
import com.dalvator.car.userclient.adapter.SchoolCollectAdapter;
import com.dalvator.car.userclient.datastruct.RateDetailDataStruct;
import com.dalvator.car.userclient.ui.ProgressView;
import com.dalvator.car.userclient.utils.Constants;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Schools and coaches: list, city, search, school and coach pages, collection. */
@RunWith(RobolectricTestRunner.class)
public class SchoolsTest {
    /**
     * The default city's four schools, in the order the list shows them before any sort is chosen.
     */
    private static final List<String> SHAOYANG_BY_DISTANCE = Arrays.asList("顺达驾校", "宝庆驾校", "城南驾校", "资江驾校");
    /**
     * The five schools of area code 430200; some tests compare only membership, because the list
     * order there is not fixed by the test.
     */
    private static final List<String> ZHUZHOU = Arrays.asList("炎帝驾校", "通达驾校", "荷塘驾校", "石峰驾校", "湘运驾校");
    /**
     * Set once rate() has posted its ratings, so later calls in the same run add no duplicates.
     */
    private static boolean bRated;

    @Test
    public void schoolListSortsRefreshesAndStopsPaging() {
        MainActivity main = startMain();
        ListView lv = main.findViewById(R.id.activity_index_school_fragment_list_lv);
        // The school list has a header row, and texts() skips rows without a title, so only the
        // four schools are compared.
        assertEquals(SHAOYANG_BY_DISTANCE, texts(lv, R.id.school_list_item_title_tv));
        // four schools: fewer than a page of five, so loading more is over
        assertEquals("没有更多数据", footer(lv).getText().toString());

        sortBy(main, lv, R.id.activity_index_school_fragment_fee_sort);
        assertEquals(Arrays.asList("城南驾校", "宝庆驾校", "顺达驾校", "资江驾校"), texts(lv, R.id.school_list_item_title_tv));
        // the active sort ignores a second click: no reload hides the list
        main.findViewById(R.id.activity_index_school_fragment_fee_sort).performClick();
        assertEquals(View.VISIBLE, lv.getVisibility());
        sortBy(main, lv, R.id.activity_index_school_fragment_passrate_sort);
        assertEquals(Arrays.asList("资江驾校", "顺达驾校", "宝庆驾校", "城南驾校"), texts(lv, R.id.school_list_item_title_tv));

        // pull down past the header height and let go: a refresh with the same sort
        long t = SystemClock.uptimeMillis();
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 60, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 400, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 400, 0));
        // Row 0 of the adapter is the pull-to-refresh header; its first child holds the label and
        // the height that shrinks when the refresh ends.
        ViewGroup header = (ViewGroup) ((ViewGroup) lv.getAdapter().getView(0, null, lv)).getChildAt(0);
        assertEquals("正在刷新", ((TextView) header.getChildAt(0)).getText().toString());
        // A finished refresh collapses the header to height 0, and only then are the reloaded rows
        // read.
        TestBackend.waitFor(() -> header.getLayoutParams().height == 0);
        // The refreshed list still starts with the pass-rate leader, so the refresh kept the
        // chosen sort.
        assertEquals("资江驾校", texts(lv, R.id.school_list_item_title_tv).get(0));

        // Positions count the header: position 2 is the second school in the pass-rate order, and
        // it opens with school id 1.
        lv.performItemClick(null, 2, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(SchoolDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1L, detail.getLongExtra("school_detail_extra_id", -1));
    }

    @Test
    public void switchCityFiltersStoresCityAndReloadsList() {
        MainActivity main = startMain();
        main.findViewById(R.id.index_school_city_layout).performClick();
        // The city screen is started for a result, and this intent is later handed back to main
        // with receiveResult.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        SwitchCityActivity cities = Robolectric.buildActivity(SwitchCityActivity.class, intent).setup().get();
        ListView lv = cities.findViewById(R.id.activity_switch_city_result_list_lv);
        TestBackend.waitFor(() -> lv.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("邵阳", "长沙", "株洲"), texts(lv, R.id.switch_city_list_item_name_tv));

        EditText et = cities.findViewById(R.id.search_city_keyword_et);
        // An empty keyword never reaches the server; it only shows the prompt toast.
        search(et, "");
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
        search(et, "北京");
        assertEquals(View.VISIBLE, cities.findViewById(R.id.activity_switch_city_empty_result_tv).getVisibility());
        // A partial name such as "株" narrows the list to the one city containing it.
        search(et, "株");
        assertEquals(Arrays.asList("株洲"), texts(lv, R.id.switch_city_list_item_name_tv));

        // Clicking a city row stores its area code (430200 here) in the cache, sets RESULT_OK and
        // finishes.
        lv.getAdapter().getView(0, null, lv).performClick();
        assertTrue(cities.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cities).getResultCode());
        assertEquals("430200", CarApplication.basicCache.ReadSharedPreferences("CACHE_AD_CODE"));
        // Robolectric does not pass the result back on its own, so main is given RESULT_OK and
        // reloads the school list for the new city.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        ListView schools = main.findViewById(R.id.activity_index_school_fragment_list_lv);
        TestBackend.waitFor(() -> schools.getVisibility() == View.VISIBLE);
        assertEquals("株洲", ((TextView) main.findViewById(R.id.car_title_center_text)).getText().toString());
        assertEquals(5, texts(schools, R.id.school_list_item_title_tv).size());
        assertTrue(texts(schools, R.id.school_list_item_title_tv).containsAll(ZHUZHOU));

        // five rows keep "load more"; the next page is empty and ends paging
        TextView footer = footer(schools);
        assertEquals("加载更多", footer.getText().toString());
        footer.performClick();
        TestBackend.waitFor(() -> footer.getText().toString().equals("没有更多数据"));
        // The empty second page adds no rows and only switches the footer to its end text.
        assertEquals(5, texts(schools, R.id.school_list_item_title_tv).size());
    }

    @Test
    public void locatedCityPromptSwitchesAndReloadsAndEachFirstPageCanPage() {
        // These properties supply the located city and area code for the test run; the finally
        // block clears them, so other tests keep the default city.
        System.setProperty("amap.location.city", "长沙");
        System.setProperty("amap.location.adcode", "430100");
        try {
            MainActivity main = startMain();
            ListView lv = main.findViewById(R.id.activity_index_school_fragment_list_lv);
            TextView footer = footer(lv);
            // 邵阳's four schools end paging before the prompt is confirmed
            assertEquals("没有更多数据", footer.getText().toString());
            // Because the located city differs from the stored one, main asks whether to switch,
            // and the positive button accepts.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work the button click posted, so the cache holds the new city before it is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("长沙", CarApplication.basicCache.ReadSharedPreferences("CACHE_CITY_NAME"));
            assertEquals("430100", CarApplication.basicCache.ReadSharedPreferences("CACHE_AD_CODE"));
            // 长沙 has 24 schools: the new city's first 20 page on to 24, and so do another sort's
            TestBackend.waitFor(() -> lv.getVisibility() == View.VISIBLE);
            // The first page of the new city holds 20 of its 24 schools, so paging must fetch 4
            // more.
            assertEquals(20, texts(lv, R.id.school_list_item_title_tv).size());
            pageOnTo24(lv, footer);
            // A new sort starts again from a first page of 20, and this page must also page on to
            // 24.
            sortBy(main, lv, R.id.activity_index_school_fragment_fee_sort);
            assertEquals(20, texts(lv, R.id.school_list_item_title_tv).size());
            pageOnTo24(lv, footer);
        } finally {
            System.clearProperty("amap.location.city");
            System.clearProperty("amap.location.adcode");
        }
    }

    @Test
    public void searchFindsSchoolsAndCoachesAndResultsPage() {
        // The search is scoped to the cached area code, so this has to be written before the
        // activity is built.
        CarApplication.basicCache.WriteSharedPreferences("CACHE_AD_CODE", "430200");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText et = search.findViewById(R.id.search_activity_keyword_et);
        search(et, "");
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());

        search(et, "无此驾校");
        View empty = search.findViewById(R.id.search_activity_empty_result_tv);
        TestBackend.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // With no match, the empty text replaces the result content, which stays hidden.
        assertEquals(View.GONE, search.findViewById(R.id.search_activity_result_content).getVisibility());

        // "何": four coaches, no school; the section shows three and a "more" link
        search(et, "何");
        ListView lvCoach = search.findViewById(R.id.search_activity_coach_result_list);
        TestBackend.waitFor(() -> lvCoach.getAdapter() != null);
        assertEquals(View.GONE, search.findViewById(R.id.search_activity_school_result_layout).getVisibility());
        // The coach section of the search page caps its preview at three rows even though four
        // coaches match.
        assertEquals(3, lvCoach.getAdapter().getCount());
        search.findViewById(R.id.search_activity_coach_result_more).performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        CoachResultActivity coaches = Robolectric.buildActivity(CoachResultActivity.class, intent).setup().get();
        ListView lv = coaches.findViewById(R.id.search_activity_coach_result_list);
        TestBackend.waitFor(() -> lv.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("何斌", "何勇", "何静", "何涛"), texts(lv, R.id.search_activity_coach_list_item_tv));
        // All four coaches arrive on one page, so the footer reports at once that there is nothing
        // more.
        assertEquals("没有更多数据", footer(lv).getText().toString());
        lv.getAdapter().getView(3, null, lv).performClick();
        Intent coach = shadowOf(coaches).getNextStartedActivity();
        assertEquals(CoachDetailActivity.class.getName(), coach.getComponent().getClassName());
        assertEquals(703L, coach.getLongExtra("coach_detail_extra_id", -1));
        // A coach row passes both the coach id and the user id; the detail page needs both.
        assertEquals(900703L, coach.getLongExtra("coach_detail_extra_uid", -1));

        search(et, "驾校");
        ListView lvSchool = search.findViewById(R.id.search_activity_school_result_list);
        TestBackend.waitFor(() -> lvSchool.getAdapter() != null);
        assertEquals(View.GONE, search.findViewById(R.id.search_activity_coach_result_layout).getVisibility());
        // "驾校" matches five schools in this area, and the preview again shows three of them.
        assertEquals(3, lvSchool.getAdapter().getCount());
        search.findViewById(R.id.search_activity_school_result_more).performClick();
        intent = shadowOf(search).getNextStartedActivity();
        SchoolResultActivity schools = Robolectric.buildActivity(SchoolResultActivity.class, intent).setup().get();
        ListView lvAll = schools.findViewById(R.id.search_activity_school_result_list);
        TestBackend.waitFor(() -> lvAll.getVisibility() == View.VISIBLE);
        assertEquals(ZHUZHOU, texts(lvAll, R.id.search_activity_school_list_item_tv));
        TextView footer = footer(lvAll);
        footer.performClick();
        TestBackend.waitFor(() -> footer.getText().toString().equals("没有更多数据"));
        // Loading the next page only ends paging; the five schools stay as they were, with no
        // duplicates.
        assertEquals(ZHUZHOU, texts(lvAll, R.id.search_activity_school_list_item_tv));
        lvAll.getAdapter().getView(1, null, lvAll).performClick();
        // Position 1 opens id 7, the first school in the list (the one rate() rates), so row 0 of
        // this adapter carries no item text.
        assertEquals(7L, shadowOf(schools).getNextStartedActivity().getLongExtra("school_detail_extra_id", -1));
    }

    @Test
    public void schoolPageShowsDetailsBranchesAndCollects() {
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.activity_index_school_fragment_list_lv);
        // With the header at position 0, position 1 is the first school in the default order.
        list.performItemClick(null, 1, 0);
        SchoolDetailActivity page = Robolectric.buildActivity(SchoolDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View heart = page.findViewById(R.id.car_title_right_img);
        // The collect heart shows only once the detail reply is handled, so the fields below are
        // read after it.
        TestBackend.waitFor(() -> heart.getVisibility() == View.VISIBLE);
        assertEquals("顺达驾校", text(page, R.id.car_title_center_text));
        assertEquals("¥3600", text(page, R.id.activity_school_detail_top_fee_tv));
        assertEquals("91.5%", text(page, R.id.activity_school_detail_pass_rate_num_tv));
        assertEquals("2", text(page, R.id.activity_school_detail_coach_num_tv));
        AdapterView<?> grid = page.findViewById(R.id.activity_school_detail_coach_list_gv);
        TestBackend.waitFor(() -> grid.getAdapter() != null);
        assertEquals(Arrays.asList("王建军", "李红"), texts(grid, R.id.coach_grid_item_name_tv));
        // Two coaches fit in the grid, so the "more coaches" link stays hidden.
        assertEquals(View.GONE, page.findViewById(R.id.activity_school_detail_more_coach_tv).getVisibility());

        // three branches: the first two, and a link to all of them
        ListView branches = page.findViewById(R.id.activity_school_detail_registration_sites_lv);
        TestBackend.waitFor(() -> branches.getAdapter() != null);
        // Of three branches the page lists two and links to the full list, whose count appears in
        // the link text.
        assertEquals(2, branches.getAdapter().getCount());
        assertEquals("查看全部3家报名点的信息", text(page, R.id.activity_school_detail_more_sites_tv));
        page.findViewById(R.id.school_detail_more_sites).performClick();
        BranchListActivity sites = Robolectric.buildActivity(BranchListActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        ListView lv = sites.findViewById(R.id.activity_branch_list_content);
        TestBackend.waitFor(() -> lv.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("顺达驾校红旗路报名点", "顺达驾校双坡报名点", "顺达驾校学院路报名点"),
                texts(lv, R.id.branch_list_item_title_tv));
        // Row 0 of the branch list is the header, so row 1 is the first branch, and its phone icon
        // opens the dialer with that number.
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.branch_list_item_tel_img).performClick();
        Intent dial = shadowOf(sites).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0739-5201011", dial.getDataString());
        // Row 3 is the third branch, which has no number: only a toast appears, and no activity
        // starts.
        lv.getAdapter().getView(3, null, lv).findViewById(R.id.branch_list_item_tel_img).performClick();
        assertEquals("号码不存在", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(sites).getNextStartedActivity());

        heart.performClick();
        // The heart toggles the school in both the in-memory map, keyed by the id as a string, and
        // the collection table.
        assertTrue(CarApplication.schoolCollectMap.containsKey("1"));
        assertEquals(1, count("school_collection_table"));
        heart.performClick();
        assertFalse(CarApplication.schoolCollectMap.containsKey("1"));
        assertEquals(0, count("school_collection_table"));
    }

    @Test
    public void schoolRatingsAndAllCoachesOpenCoachPage() throws Exception {
        // The ratings must exist before the page loads; rate() does the posting only on its first
        // call in a run.
        rate();
        SchoolDetailActivity page = Robolectric.buildActivity(SchoolDetailActivity.class,
                new Intent().putExtra("school_detail_extra_id", 7L)).setup().get();
        View rating = page.findViewById(R.id.activity_school_detail_rate_info);
        TestBackend.waitFor(() -> rating.getVisibility() == View.VISIBLE);
        // A single rating of 4 gives "4.0分" and "1人评价"; this holds only because rate() never posts
        // twice.
        assertEquals("4.0分", text(page, R.id.activity_school_detail_rating_score_tv));
        assertEquals("1人评价", text(page, R.id.activity_school_detail_rating_people_num_tv));
        // The tags are filled in during layout, so tags() lays the page out before collecting
        // them.
        assertEquals(Arrays.asList("环境好", "车辆新"), tags(page, R.id.activity_school_detail_tags));
        page.findViewById(R.id.activity_school_detail_rate_layout).performClick();
        SchoolRateActivity rates = Robolectric.buildActivity(SchoolRateActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        ListView comments = rates.findViewById(R.id.activity_coach_detail_comment_lv);
        TestBackend.waitFor(() -> comments.getAdapter() != null);
        assertEquals(Arrays.asList("场地大，收费清楚"), texts(comments, R.id.coach_detail_comment_list_item_content_tv));
        assertEquals("4.0分", text(rates, R.id.activity_coach_detail_rating_score_tv));

        // seven coaches: the grid shows six and links to the paged list of all
        AdapterView<?> grid = page.findViewById(R.id.activity_school_detail_coach_list_gv);
        TestBackend.waitFor(() -> grid.getAdapter() != null);
        // With seven coaches the grid shows six and reveals the link to the paged list.
        assertEquals(6, grid.getAdapter().getCount());
        page.findViewById(R.id.activity_school_detail_more_coach_tv).performClick();
        CoachListActivity all = Robolectric.buildActivity(CoachListActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        ListView lv = all.findViewById(R.id.activity_coach_list_content);
        TestBackend.waitFor(() -> lv.getVisibility() == View.VISIBLE);
        assertEquals(7, texts(lv, R.id.coach_list_item_name_tv).size());
        // The seven coaches fit on one page, so the footer ends paging at once.
        assertEquals("没有更多数据", footer(lv).getText().toString());
        // Position 7 counts the header at 0, so it opens the seventh coach, with ids 707 and
        // 900707.
        lv.performItemClick(null, 7, 0);
        Intent intent = shadowOf(all).getNextStartedActivity();
        assertEquals(707L, intent.getLongExtra("coach_detail_extra_id", -1));
        assertEquals(900707L, intent.getLongExtra("coach_detail_extra_uid", -1));

        // the grid opens the coach page too; a rated coach shows score, tags and comments
        grid.performItemClick(null, 1, 0);
        CoachDetailActivity coach = Robolectric.buildActivity(CoachDetailActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        ListView lvComments = coach.findViewById(R.id.activity_coach_detail_comment_lv);
        // The coach page loads its comments and its details in separate replies; the wait requires
        // both before anything is read.
        TestBackend.waitFor(() -> lvComments.getAdapter() != null
                && coach.findViewById(R.id.activity_coach_detail_data).getVisibility() == View.VISIBLE);
        assertEquals("何勇", text(coach, R.id.activity_coach_detail_name_tv));
        assertEquals("炎帝驾校", text(coach, R.id.activity_coach_detail_school_tv));
        assertEquals("好评度:5级", text(coach, R.id.activity_coach_detail_level_tv));
        assertEquals("5.0分", text(coach, R.id.activity_coach_detail_rating_score_tv));
        assertEquals(Arrays.asList("耐心细致"), tags(coach, R.id.coach_detail_tags));
        assertEquals(Arrays.asList("讲解耐心"), texts(lvComments, R.id.coach_detail_comment_list_item_content_tv));
    }

    @Test
    public void ratingWithoutReviewerNameIsKept() throws Exception {
        // The first entry has an empty reviewer name and the second a two-character one.
        List<RateDetailDataStruct> lRates = RateDetailDataStruct.parseFromJson(new JSONObject(
                "{\"data\": [{\"comment\": \"好\", \"name\": \"\"}, {\"comment\": \"不错\", \"name\": \"张三\"}]}"));
        // An entry with an empty name is still parsed and kept; it is not skipped.
        assertEquals(2, lRates.size());
        // A non-empty name keeps its first character and has the rest shown as four asterisks:
        // "张三" becomes "张****".
        assertEquals("张****", lRates.get(1).strName);
    }

    @Test
    public void collectedSchoolAndCoachListOpenAndDelete() {
        SchoolDetailActivity school = Robolectric.buildActivity(SchoolDetailActivity.class,
                new Intent().putExtra("school_detail_extra_id", 8L)).setup().get();
        View heart = school.findViewById(R.id.car_title_right_img);
        TestBackend.waitFor(() -> heart.getVisibility() == View.VISIBLE);
        heart.performClick();
        CoachDetailActivity coach = Robolectric.buildActivity(CoachDetailActivity.class, new Intent()
                .putExtra("coach_detail_extra_id", 801L).putExtra("coach_detail_extra_uid", 900801L)).setup().get();
        View coachHeart = coach.findViewById(R.id.car_title_right_img);
        View empty = coach.findViewById(R.id.coach_detail_comment_empty_tv);
        // A coach with no ratings shows both empty texts, for ratings and for comments, once
        // loaded.
        TestBackend.waitFor(() -> coachHeart.getVisibility() == View.VISIBLE && empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, coach.findViewById(R.id.coach_detail_rate_empty_tv).getVisibility());
        assertEquals("罗军", text(coach, R.id.activity_coach_detail_name_tv));
        coachHeart.performClick();
        // Coach collections are keyed by the coach id as a string in coachCollectMap.
        assertTrue(CarApplication.coachCollectMap.containsKey("801"));

        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        ListView lv = collection.findViewById(R.id.activity_collection_list);
        // The collection screen opens on the school tab, which reads the stored collection on
        // creation.
        assertEquals(Arrays.asList("通达驾校"), texts(lv, R.id.school_list_item_title_tv));
        lv.performItemClick(null, 0, 0);
        assertEquals(8L, shadowOf(collection).getNextStartedActivity().getLongExtra("school_detail_extra_id", -1));

        // The coach tab reuses the same ListView, which now shows the coach adapter's rows.
        collection.findViewById(R.id.activity_collection_coach_tv).performClick();
        assertEquals(Arrays.asList("罗军"), texts(lv, R.id.activity_collect_coach_name_tv));
        lv.performItemClick(null, 0, 0);
        Intent intent = shadowOf(collection).getNextStartedActivity();
        assertEquals(CoachDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(900801L, intent.getLongExtra("coach_detail_extra_uid", -1));

        // a long press asks, then deletes from the table and the map
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted deletion and list update before the empty text and the stores are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, collection.findViewById(R.id.activity_collect_empty_tv).getVisibility());
        assertFalse(CarApplication.coachCollectMap.containsKey("801"));
        assertEquals(0, count("coach_collection_table"));
        // Deleting a coach leaves the collected school in its table.
        assertEquals(1, count("school_collection_table"));
    }

    @Test
    public void twoRatePagesEachShowTheirOwnResult() {
        Intent intent = new Intent().putExtra("school_detail_extra_id", 1L);
        // a second page opens before the first page's replies are handled
        SchoolRateActivity first = Robolectric.buildActivity(SchoolRateActivity.class, intent).create().get();
        Robolectric.buildActivity(SchoolRateActivity.class, intent).create();
        ProgressView rate = first.findViewById(R.id.coach_detail_rate_pv);
        ProgressView comments = first.findViewById(R.id.coach_detail_comment_pv);
        // Both progress views of the first page must close, which they do only if each reply
        // reaches the page that sent it.
        TestBackend.waitFor(() -> !rate.isShowing() && !comments.isShowing());
    }

    @Test
    public void newKeywordDropsThePendingPageOfTheOldOne() {
        // Area code 430100 has more than 20 matching schools, so a second page of "驾校" exists.
        CarApplication.basicCache.WriteSharedPreferences("CACHE_AD_CODE", "430100");
        SchoolResultActivity schools = Robolectric.buildActivity(SchoolResultActivity.class,
                new Intent().putExtra("search_extra_keyword", "驾校")).setup().get();
        ListView lv = schools.findViewById(R.id.search_activity_school_result_list);
        TestBackend.waitFor(() -> lv.getVisibility() == View.VISIBLE);
        assertEquals(20, texts(lv, R.id.search_activity_school_list_item_tv).size());
        // the second page of "驾校" is still on its way when "湘江驾校" is searched
        TextView footer = footer(lv);
        footer.performClick();
        // The new keyword is searched while the footer's page request for the old keyword is still
        // in flight.
        search(schools.findViewById(R.id.search_activity_keyword_et), "湘江驾校");
        TestBackend.waitFor(() -> footer.getText().toString().equals("没有更多数据"));
        // Only the new keyword's two rows remain; the late page of the old keyword adds nothing.
        assertEquals(Arrays.asList("湘江驾校", "湘江驾校河西报名点"), texts(lv, R.id.search_activity_school_list_item_tv));
    }

    @Test
    public void schoolListIndicatorsStopWhenALoadFailsOrComesBackEmpty() {
        CarApplication.basicCache.WriteSharedPreferences("CACHE_AD_CODE", "430200");
        MainActivity main = startMain();
        ListView lv = main.findViewById(R.id.activity_index_school_fragment_list_lv);
        TextView footer = footer(lv);
        // answerNext makes the next /school/list call fail with retcode 0 and a message, while
        // later calls get normal replies.
        TestBackend.server.answerNext("/school/list", "{\"retcode\":0,\"info\":\"服务器异常\"}");
        footer.performClick();
        assertEquals("正在加载", footer.getText().toString());
        // After a failed page load the footer returns to "加载更多" and not to the end text, so the
        // user can try again.
        TestBackend.waitFor(() -> footer.getText().toString().equals("加载更多"));

        // a refresh that fails, then one that comes back empty: the header closes and the rows stay
        for (String strAnswer : Arrays.asList("{\"retcode\":0,\"info\":\"服务器异常\"}", "{\"retcode\":1,\"data\":[]}")) {
            TestBackend.server.answerNext("/school/list", strAnswer);
            ViewGroup header = pull(lv);
            assertEquals("正在刷新", ((TextView) header.getChildAt(0)).getText().toString());
            TestBackend.waitFor(() -> header.getLayoutParams().height == 0);
        }
        // Neither refresh removed the rows already shown.
        assertTrue(texts(lv, R.id.school_list_item_title_tv).containsAll(ZHUZHOU));
    }

    @Test
    public void collectedSchoolRowsShowTheSelectionIconInEditMode() {
        // The cursor's columns match what SchoolCollectAdapter reads from the collection table;
        // the single row describes one collected school.
        MatrixCursor c = new MatrixCursor(new String[] {"_id", "id", "school_longitude", "school_latitude", "pass_rate",
                "score", "coach_amount", "car_amount", "is_branch", "fee", "logo_url", "school_title", "school_name", "school_address"});
        c.addRow(new Object[] {1, 8, 113.1, 27.8, 90.5, 4.0, 2, 3, 0, 3600, null, "通达驾校", "通达驾校", "株洲"});
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The list of booleans holds one selected flag per row; row 0 is already marked selected.
        SchoolCollectAdapter adapter = new SchoolCollectAdapter(a, c, new ArrayList<>(Arrays.asList(true)));
        ListView lv = new ListView(a);
        // Outside edit mode the selection icon is hidden even for a selected row.
        assertEquals(View.GONE, adapter.getView(0, null, lv).findViewById(R.id.user_collection_list_item_delete_select).getVisibility());
        adapter.updateEdit(true);
        assertEquals(View.VISIBLE, adapter.getView(0, null, lv).findViewById(R.id.user_collection_list_item_delete_select).getVisibility());
    }

    /**
     * Builds main and waits until the school list is visible, so callers start from a loaded first
     * page.
     */
    private static MainActivity startMain() {
        // the location fix is delivered on the main looper
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View lv = main.findViewById(R.id.activity_index_school_fragment_list_lv);
        // The list is shown only after the first school reply is handled.
        TestBackend.waitFor(() -> lv.getVisibility() == View.VISIBLE);
        return main;
    }

    /** Pulls the list down past the header height and lets go; returns the header's content. */
    private static ViewGroup pull(ListView lv) {
        long t = SystemClock.uptimeMillis();
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 60, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 400, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 400, 0));
        // The header content is the first child of adapter row 0; callers read its label and watch
        // its height fall to 0.
        return (ViewGroup) ((ViewGroup) lv.getAdapter().getView(0, null, lv)).getChildAt(0);
    }

    /**
     * A sort click must hide the list at once while it reloads, then show it again when the reply
     * arrives.
     */
    private static void sortBy(MainActivity main, View lv, int id) {
        main.findViewById(id).performClick();
        assertEquals(View.GONE, lv.getVisibility());
        TestBackend.waitFor(() -> lv.getVisibility() == View.VISIBLE);
    }

    /**
     * Expects a 20-row first page: one footer click must add exactly the last four schools and end
     * paging.
     */
    private static void pageOnTo24(ListView lv, TextView footer) {
        assertEquals("加载更多", footer.getText().toString());
        footer.performClick();
        TestBackend.waitFor(() -> footer.getText().toString().equals("没有更多数据"));
        assertEquals(24, texts(lv, R.id.school_list_item_title_tv).size());
    }

    private static void search(EditText et, String strKey) {
        et.setText(strKey);
        // Sends the search action, as the keyboard's search key would, and not just a text change.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of one view id in each row the adapter makes (header and footer have none). */
    private static List<String> texts(AdapterView<?> lv, int id) {
        // Each row is built with no recycled view, so the data is read whether or not the row is
        // on screen.
        List<String> l = new ArrayList<>();
        Adapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            TextView tv = a.getView(i, null, lv).findViewById(id);
            if (tv != null) {
                l.add(tv.getText().toString());
            }
        }
        return l;
    }

    private static TextView footer(ListView lv) {
        // The footer is the adapter's last row, and its text is the row's first child.
        return (TextView) ((ViewGroup) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv)).getChildAt(0);
    }

    /** The tag texts, once the tag view has been laid out and drawn. */
    private static List<String> tags(Activity a, int id) {
        // The decor view is measured at exactly 480×800, laid out and sent a pre-draw pass, so a
        // tag view that adds its children then has them before the walk.
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.getViewTreeObserver().dispatchOnPreDraw();
        List<String> l = new ArrayList<>();
        collect(a.findViewById(id), l);
        return l;
    }

    /**
     * A depth-first walk that appends each TextView's text in child order; a TextView is taken
     * whole, and views that are neither are ignored.
     */
    private static void collect(View v, List<String> l) {
        if (v instanceof TextView) {
            l.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), l);
            }
        }
    }

    private static int count(String strTable) {
        // Queries every row of the table through the app's own database manager and closes the
        // cursor after counting.
        android.database.Cursor c = CarApplication.dbManager.query(strTable, null, null, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Once per run: a student of 炎帝驾校 (coach 何勇) rates both through the backend. */
    private static synchronized void rate() throws Exception {
        if (bRated) {
            return;
        }
        // A one-element array works as a mutable holder, so post() can store the session cookie
        // and later posts send it.
        String[] cookie = new String[1];
        String strPhone = "13907335555";
        post("common/send-verification-code", "phone=" + strPhone + "&type=REGISTER", cookie);
        // The verification code is read from the test server rather than received by SMS.
        post("auth/register", "username=" + strPhone + "&password=123456&code="
                + TestBackend.server.lastCode(strPhone), cookie);
        post("auth/student-bind-school", "learn_card_num=ZZ20150001&id_card_num=430211199804044567", cookie);
        post("rate/create-to-school", "score=4&comment=场地大，收费清楚&tag=[\"环境好\",\"车辆新\"]", cookie);
        post("rate/create-to-coach", "score=5&comment=讲解耐心&tag=[\"耐心细致\"]", cookie);
        // The flag is set only after every post succeeded; a failing post throws first, so the
        // next call tries again.
        bRated = true;
    }

    private static void post(String strPath, String strBody, String[] cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.DALVATOR_HOST_NAME + strPath).openConnection();
        c.setDoOutput(true);
        // The first post has no cookie yet; later posts send the one captured from the server.
        if (cookie[0] != null) {
            c.setRequestProperty("Cookie", cookie[0]);
        }
        StringBuilder sb = new StringBuilder();
        // Each pair is split at its first '=', and only the value is URL-encoded:
        // "score=4&tag=[\"x\"]" keeps the keys and encodes "4" and the bracketed list.
        for (String kv : strBody.split("&")) {
            String[] p = kv.split("=", 2);
            sb.append(sb.length() == 0 ? "" : "&").append(p[0]).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (c.getHeaderField("Set-Cookie") != null) {
            // Only the name=value part before the first ';' is kept, dropping attributes such as
            // the path.
            cookie[0] = c.getHeaderField("Set-Cookie").split(";")[0];
        }
        JSONObject ret = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // A retcode of 1 is the backend's success; the reply body is the failure message, so a
        // failed seed step shows why.
        assertEquals(ret.toString(), 1, ret.getInt("retcode"));
    }
}
