/*
 * Drives the learning timeline, new-post, picture picker and gallery screens end to end against
 * TestBackend's server under Robolectric. Most tests register and sign in a fresh student through
 * the app's own tasks and activities (signInBound); others open BlogNewActivity directly. They
 * click through views and wait for background results with TestBackend.waitFor. Timeline rows are
 * found by their LearnStateDataStruct.iType through indexOf and row, not by fixed position. setUp
 * writes three small JPEGs that the Media provider lists to the picker, and the static lPictures
 * list is shared by setUp, the tests and that provider.
 */
package com.dalvator.car.userclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dalvator.car.userclient.activity.BindSchoolActivity;
import com.dalvator.car.userclient.activity.GalleryActivity;
import com.dalvator.car.userclient.activity.LoginActivity;
import com.dalvator.car.userclient.blog.activity.BlogNewActivity;
import com.dalvator.car.userclient.blog.activity.BlogNewBrowserImageActivity;
import com.dalvator.car.userclient.blog.activity.BlogNewSelectImageActivity;
import com.dalvator.car.userclient.blog.adapter.BlogNewSelectImageAdapter;
import com.dalvator.car.userclient.blog.task.BlogNewTask;
import com.dalvator.car.userclient.datastruct.LearnStateDataStruct;
import com.dalvator.car.userclient.datastruct.RegisterRequestParam;
import com.dalvator.car.userclient.datastruct.UserProfileInfo;
import com.dalvator.car.userclient.index.IndexActivityFragment;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.task.UserRegisterTask;
import com.dalvator.car.userclient.task.VerifyCodeTask;
import com.dalvator.car.userclient.ui.XListView;
import com.dalvator.car.userclient.ui.gallery.GalleryWidget.GalleryViewPager;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.TimeUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The learning timeline tab, new posts with pictures, and the photo gallery. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    /**
     * Because the server lives for the whole JVM, each signInBound must register a new number. The
     * clock gives a different start on each run, and every call increments this value.
     */
    private static int iPhone = (int) (System.currentTimeMillis() % 9000);
    /** The device's pictures, newest first, as the media provider stand-in lists them. */
    private static final List<String> lPictures = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Registers Media under the authority "media", so content queries the app makes on that
        // authority are answered from lPictures.
        Robolectric.setupContentProvider(Media.class, "media");
        // The list is static and outlives each test, so it is emptied before refilling.
        lPictures.clear();
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        // Files p0, p1 and p2 go in that order, which is also the order the provider returns them
        // in.
        for (int i = 0; i < 3; i++) {
            lPictures.add(writeJpeg(new File(dir, "p" + i + ".jpg")));
        }
    }

    @Test
    public void timelineShowsProgressAndStartsNextSubject() {
        // signInBound returns with the timeline tab shown and visible.
        MainActivity main = signInBound();
        assertEquals("学员", text(main, R.id.activity_index_activity_fragment_name_tv));
        XListView lv = timeline(main);
        // The type 4 row is the header whose title names the subject in progress, and type 0 rows
        // are subjects already passed.
        View start = row(lv, 4, 0);
        assertEquals("科目二", text(start, R.id.activity_timeline_header_item_title_tv));
        assertEquals("科目一", text(row(lv, 0, 0), R.id.activity_timeline_header_item_title_tv));
        View end1 = main.findViewById(R.id.index_activity_fragment_progress_subject1);
        // Before any subject is completed, the end date for subject one is blank.
        assertEquals("", text(end1, R.id.index_activity_fragment_progress_end_date_tv));

        start.findViewById(R.id.activity_timeline_header_item_tv).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Tapping the header's button first asks for confirmation rather than advancing at once.
        assertEquals("确定完成科目一的学习", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The advance is seen when a second type 0 row (n = 1) appears; it needs a server round
        // trip.
        TestBackend.waitFor(() -> indexOf(lv, 0, 1) >= 0);
        // The profile's exam status has moved on to 2.
        assertEquals(2, CarApplication.userProfileInfo.iExamStatus);
        assertEquals("科目三", text(row(lv, 4, 0), R.id.activity_timeline_header_item_title_tv));
        assertEquals("科目二", text(row(lv, 0, 0), R.id.activity_timeline_header_item_title_tv));
        assertEquals("科目一", text(row(lv, 0, 1), R.id.activity_timeline_header_item_title_tv));
        // Today's date in the app's own format; the argument is in seconds, hence the division by
        // 1000.
        String strToday = TimeUtils.convertDateToString(System.currentTimeMillis() / 1000);
        // The end date fills in asynchronously, so the test waits for it rather than asserting at
        // once.
        TestBackend.waitFor(() -> strToday.equals(text(end1, R.id.index_activity_fragment_progress_end_date_tv)));

        // The type 3 row holds the new-post button. It starts BlogNewActivity for a result with
        // NEW_POST, so main can refresh when the post is sent.
        row(lv, 3, 0).findViewById(R.id.activity_timeline_new_post).performClick();
        ShadowActivity.IntentForResult post = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Constants.NEW_POST, post.requestCode);
        assertEquals(BlogNewActivity.class.getName(), post.intent.getComponent().getClassName());
    }

    @Test
    public void newPostIsSentAndShownOnTimeline() {
        MainActivity main = signInBound();
        XListView lv = timeline(main);
        row(lv, 3, 0).findViewById(R.id.activity_timeline_new_post).performClick();
        Intent postIntent = shadowOf(main).getNextStartedActivity();
        // Builds the post screen from the exact intent main fired, as the system would.
        BlogNewActivity blog = Robolectric.buildActivity(BlogNewActivity.class, postIntent).setup().get();
        // The address arrives from a background lookup, so the test waits until the field holds
        // it.
        TestBackend.waitFor(() -> "湖南省邵阳市双清区学院路18号".equals(text(blog, R.id.blog_new_address)));
        EditText desc = (EditText) blog.findViewById(R.id.blog_new_content);
        shadowOf(blog).setCurrentFocus(desc);
        desc.setText("今天练倒车入库");

        blog.findViewById(R.id.blog_new_add_miles).performClick();
        AlertDialog miles = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) miles.findViewById(R.id.blog_new_add_miles_edit)).setText("1500");
        miles.findViewById(R.id.blog_new_add_miles_ok).performClick();
        assertEquals("1.5千米", text(blog, R.id.blog_new_add_miles));
        blog.findViewById(R.id.blog_new_add_times).performClick();
        AlertDialog times = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        NumberPicker wheel = (NumberPicker) times.findViewById(R.id.select_duration_window_num_picker);
        // The view found is the NumberPicker's built-in increment button, looked up by its
        // platform id.
        View down = wheel.findViewById(wheel.getResources().getIdentifier("increment", "id", "android"));
        // Seven steps from the wheel's starting value end at what the app shows as 2.0.
        for (int i = 0; i < 7; i++) {
            down.performClick();
        }
        times.findViewById(R.id.select_price_confirm).performClick();
        assertEquals("2.0小时", text(blog, R.id.blog_new_add_times));

        GridView grid = (GridView) blog.findViewById(R.id.blog_new_gallary);
        // Position 0 of the still-empty grid is the add cell, which opens the picker.
        grid.performItemClick(null, 0, 0);
        Intent select = shadowOf(blog).getNextStartedActivity();
        BlogNewSelectImageActivity picker = Robolectric.buildActivity(BlogNewSelectImageActivity.class, select).setup().get();
        GridView images = (GridView) picker.findViewById(R.id.blog_new_select_image_grid);
        // The count is 4: the three device pictures plus the camera cell at position 0, which
        // picturesComeFromDeviceAndCamera taps. Thumbnails load in the background, hence the wait.
        TestBackend.waitFor(() -> images.getAdapter().getCount() == 4);
        // Positions 1 and 3 are p0 and p2, since the camera cell shifts every picture by one.
        images.performItemClick(null, 1, 1);
        images.performItemClick(null, 3, 3);
        picker.findViewById(R.id.car_title_right_text).performClick();
        // The picker's result is handed to the post screen by hand, as the framework would on
        // finishing.
        shadowOf(blog).receiveResult(select, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Two chosen pictures plus the add cell give 3, just as one camera shot gives 2 later.
        assertEquals(3, grid.getAdapter().getCount());

        blog.findViewById(R.id.car_title_right_text).performClick();
        // Sending is asynchronous; the activity finishes only after the server has answered.
        TestBackend.waitFor(blog::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(blog).getResultCode());
        // Delivering the result to main is what makes the timeline reload and show the new post.
        shadowOf(main).receiveResult(postIntent, Activity.RESULT_OK, shadowOf(blog).getResultIntent());
        // Type 2 rows are posts.
        TestBackend.waitFor(() -> indexOf(lv, 2, 0) >= 0);
        View entry = row(lv, 2, 0);
        assertEquals("今天练倒车入库", text(entry, R.id.activity_timeline_content_item_message_tv));
        assertEquals("湖南省邵阳市双清区学院路18号", text(entry, R.id.activity_timeline_content_item_location_tv));
        // With two pictures attached, the row shows its extra-image indicator.
        assertEquals(View.VISIBLE, entry.findViewById(R.id.timeline_content_item_more_image_tv).getVisibility());
        assertEquals(2, ((LearnStateDataStruct) lv.getAdapter().getItem(indexOf(lv, 2, 0))).lstUri.size());
        // The type 1 row totals the progress: 2.0 and 1.5 come from this post's time and distance.
        View progress = row(lv, 1, 0);
        assertEquals("2.0", text(progress, R.id.progress_minute_tv));
        assertEquals("1.5", text(progress, R.id.progress_miles_tv));
    }

    @Test
    public void picturesComeFromDeviceAndCamera() throws Exception {
        BlogNewActivity blog = openBlogNew();
        blog.findViewById(R.id.blog_new_camera).performClick();
        Intent select = shadowOf(blog).getNextStartedActivity();
        // The size extra caps how many pictures the picker allows; the camera button passes 9.
        assertEquals(9, select.getIntExtra("size", 0));
        BlogNewSelectImageActivity picker = Robolectric.buildActivity(BlogNewSelectImageActivity.class, select).setup().get();
        GridView images = (GridView) picker.findViewById(R.id.blog_new_select_image_grid);
        TestBackend.waitFor(() -> images.getAdapter().getCount() == 4);

        images.performItemClick(null, 0, 0);
        Intent camera = shadowOf(picker).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File shot = new File(Environment.getExternalStorageDirectory(), Constants.CACHE_IMAGE_DIR + "/" + Constants.CACHE_IMAGE_TEMP);
        // The camera is told to write to the cache path through the content URI that Media.uri
        // builds for it, which is also what Media.call returns.
        assertEquals(Media.uri(shot.getPath()), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The file is written the way a camera would, before its result comes back.
        writeJpeg(shot);
        // RESULT_OK with no data: the shot must be found at the known path, not read from the
        // intent.
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(picker.isFinishing());
        shadowOf(blog).receiveResult(select, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The flag is checked after the post screen has taken the shot.
        assertFalse(CarApplication.bSuccessCamera);
        GridView grid = (GridView) blog.findViewById(R.id.blog_new_gallary);
        // The shot plus the add cell.
        assertEquals(2, grid.getCount());
    }

    @Test
    public void reviewRemovesOneOfTheChosenPictures() {
        BlogNewActivity blog = openBlogNew();
        GridView grid = (GridView) blog.findViewById(R.id.blog_new_gallary);
        grid.performItemClick(null, 0, 0);
        Intent select = shadowOf(blog).getNextStartedActivity();
        // Sends the picker's result format directly: type CHOOSE_IMAGE_ADD and the paths joined,
        // each followed by ';'.
        Intent chosen = new Intent().putExtra("type", Constants.CHOOSE_IMAGE_ADD)
                .putExtra("select", lPictures.get(0) + ";" + lPictures.get(1) + ";" + lPictures.get(2) + ";");
        shadowOf(blog).receiveResult(select, Activity.RESULT_OK, chosen);

        // Tapping the second picture opens the review screen on it, hence "2/3".
        grid.performItemClick(null, 1, 1);
        Intent review = shadowOf(blog).getNextStartedActivity();
        // Passed through delivered so the review screen gets its own copy of the list; deleting
        // there must not also change the post screen's list through a shared object.
        BlogNewBrowserImageActivity browser = Robolectric.buildActivity(BlogNewBrowserImageActivity.class, delivered(review)).setup().get();
        assertEquals("2/3", text(browser, R.id.car_title_center_text));
        // The title's right button removes the picture in view; the old third picture becomes
        // second, so "2/3" turns into "2/2".
        browser.findViewById(R.id.car_title_right_text).performClick();
        assertEquals("2/2", text(browser, R.id.car_title_center_text));
        browser.onBackPressed();
        // Back returns the pictures that remain, p0 and p2, in order in "select".
        assertEquals(Arrays.asList(lPictures.get(0), lPictures.get(2)), shadowOf(browser).getResultIntent().getStringArrayListExtra("select"));
        shadowOf(blog).receiveResult(review, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        // Two pictures plus the add cell.
        assertEquals(3, grid.getAdapter().getCount());
    }

    @Test
    public void timelinePhotosOpenGallery() {
        MainActivity main = signInBound();
        // Posted through the task before the list loads, so the timeline has one post with all
        // three pictures.
        post("看图", lPictures);
        XListView lv = timeline(main);
        ((IndexActivityFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content)).loadListData();
        TestBackend.waitFor(() -> indexOf(lv, 2, 0) >= 0);
        row(lv, 2, 0).findViewById(R.id.activity_timeline_content_item_message_img).performClick();
        Intent photos = shadowOf(main).getNextStartedActivity();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, photos).setup().get();
        // The gallery opens on the first of the post's three pictures.
        assertEquals("1/3", text(gallery, R.id.activity_gallery_number_tv));
        GalleryViewPager pager = (GalleryViewPager) gallery.findViewById(R.id.viewer);
        assertEquals(3, pager.getAdapter().getCount());
        // Paging to index 2 updates the counter to "3/3".
        pager.setCurrentItem(2);
        assertEquals("3/3", text(gallery, R.id.activity_gallery_number_tv));
    }

    @Test
    public void pickerKeepsToItsLimit() {
        // A limit of 2, checked through the clicks below.
        Intent intent = new Intent().putExtra("size", 2).putExtra("type", Constants.CHOOSE_IMAGE_ADD);
        BlogNewSelectImageActivity picker = Robolectric.buildActivity(BlogNewSelectImageActivity.class, intent).setup().get();
        GridView images = (GridView) picker.findViewById(R.id.blog_new_select_image_grid);
        TestBackend.waitFor(() -> images.getAdapter().getCount() == 4);
        // Taps on 3 and 1 choose p2 and p0, and the tap on 2 is refused because the limit is
        // reached.
        images.performItemClick(null, 3, 3);
        images.performItemClick(null, 1, 1);
        images.performItemClick(null, 2, 2);
        assertEquals("完成(2)", text(picker, R.id.car_title_right_text));
        // Tapping 3 again deselects p2, which frees the slot, and 2 then chooses p1.
        images.performItemClick(null, 3, 3);
        images.performItemClick(null, 2, 2);
        picker.findViewById(R.id.car_title_right_text).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Constants.CHOOSE_IMAGE_ADD, result.getIntExtra("type", -1));
        // The result holds p0 and then p1, in the semicolon-terminated format that
        // reviewRemovesOneOfTheChosenPictures feeds back.
        assertEquals(lPictures.get(0) + ";" + lPictures.get(1) + ";", result.getStringExtra("select"));
    }

    @Test
    public void emptyPostIsRefused() {
        BlogNewActivity blog = openBlogNew();
        blog.findViewById(R.id.car_title_right_text).performClick();
        // An empty post is refused with a toast; the send button stays visible and the screen
        // stays open.
        assertEquals("数据内容为空！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, blog.findViewById(R.id.car_title_right_text).getVisibility());
        assertFalse(blog.isFinishing());
    }

    @Test
    public void timelinePagesLocallyUntilNoMore() {
        MainActivity main = signInBound();
        // Twenty-five text-only posts, more than one page holds.
        for (int i = 0; i < 25; i++) {
            post("第" + i + "条", null);
        }
        XListView lv = timeline(main);
        IndexActivityFragment fragment = (IndexActivityFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        fragment.loadListData();
        TestBackend.waitFor(() -> indexOf(lv, 2, 0) >= 0);
        // The first page has 20 rows in all, counting both fixed and post rows.
        assertEquals(20, rows(lv));
        ListAdapter adapter = lv.getAdapter();
        // The footer is the adapter's last position, and its first child is the load-more label.
        // The same view stays in use across reloads, as the later text checks show.
        TextView footer = (TextView) ((ViewGroup) adapter.getView(adapter.getCount() - 1, null, lv)).getChildAt(0);
        footer.performClick();
        // After one load-more there are 28 rows. The 25th post row (n = 24) is the oldest post, so
        // every post is now shown.
        assertEquals(28, rows(lv));
        assertEquals("第0条", text(row(lv, 2, 24), R.id.activity_timeline_content_item_message_tv));
        footer.performClick();
        // With nothing left, a second click changes the label instead of adding rows.
        assertEquals("没有更多数据", footer.getText().toString());

        // a reload that is not a pull shows a fresh first page that pages again
        fragment.loadListData();
        // Each reload installs a new adapter, so comparing adapters tells when it has landed.
        TestBackend.waitFor(() -> lv.getAdapter() != adapter);
        assertEquals(20, rows(lv));
        assertEquals("加载更多", footer.getText().toString());
        // no load more runs while a pull's refresh does
        ListAdapter pulled = lv.getAdapter();
        // A made-up drag: down at y 0, 500 pixels of downward movement, then up, which starts a
        // pull refresh.
        lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 500, 0));
        lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 500, 0));
        // While the refresh runs, load-more adds nothing and the count stays 20.
        footer.performClick();
        assertEquals(20, rows(lv));
        TestBackend.waitFor(() -> lv.getAdapter() != pulled);
        // Once the refreshed adapter is in place, paging works again and reaches 28.
        footer.performClick();
        assertEquals(28, rows(lv));
    }

    @Test
    public void lastSubjectEndsTheCourse() {
        MainActivity main = signInBound();
        XListView lv = timeline(main);
        // Four rounds of pressing the header button and confirming. Each round waits for the new
        // adapter that the advance installs.
        for (int k = 1; k <= 4; k++) {
            ListAdapter before = lv.getAdapter();
            row(lv, 4, 0).findViewById(R.id.activity_timeline_header_item_tv).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestBackend.waitFor(() -> lv.getAdapter() != before);
        }
        // -1 marks every subject as passed.
        assertEquals(-1, CarApplication.userProfileInfo.iExamStatus);
        assertEquals("你已经通过所有的考试啦！", text(row(lv, 4, 0), R.id.activity_timeline_header_item_tv));
        // With the course over, the type 3 new-post row is gone.
        assertEquals(-1, indexOf(lv, 3, 0));
        String strToday = TimeUtils.convertDateToString(System.currentTimeMillis() / 1000);
        View end4 = main.findViewById(R.id.index_activity_fragment_progress_subject4);
        TestBackend.waitFor(() -> strToday.equals(text(end4, R.id.index_activity_fragment_progress_end_date_tv)));
        // Tapping the header again opens no new dialog, so the latest dialog is still the one from
        // the last round.
        AlertDialog last = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        row(lv, 4, 0).findViewById(R.id.activity_timeline_header_item_tv).performClick();
        assertEquals(last, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void decimalDistanceShowsWhileTyped() {
        BlogNewActivity blog = openBlogNew();
        blog.findViewById(R.id.blog_new_add_miles).performClick();
        // The dialog's decor view is searched, because the description field lives in the dialog,
        // not in the activity.
        View miles = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getWindow().getDecorView();
        ((EditText) miles.findViewById(R.id.blog_new_add_miles_edit)).setText("1500.5");
        // The description updates while the user types: 1500.5 / 1000 = 1.5005, shown with one
        // decimal as 1.5.
        assertEquals("您今天开了1.5千米", text(miles, R.id.blog_new_add_miles_desc));
    }

    @Test
    public void postedPicturesReachTheServerWhole() throws Exception {
        MainActivity main = signInBound();
        post("两张图", lPictures.subList(0, 2));
        XListView lv = timeline(main);
        ((IndexActivityFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content)).loadListData();
        TestBackend.waitFor(() -> indexOf(lv, 2, 0) >= 0);
        List<String> lUrls = ((LearnStateDataStruct) lv.getAdapter().getItem(indexOf(lv, 2, 0))).lstUri;
        assertEquals(2, lUrls.size());
        for (String strUrl : lUrls) {
            // Each stored picture is fetched back from the server's URL.
            try (InputStream in = new URL(strUrl).openStream()) {
                // Multipart header text in the body would mean the stored file kept the upload's
                // wrapping. ISO-8859-1 maps every byte to a character, so binary data always
                // decodes.
                assertFalse(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains("Content-Disposition"));
            }
        }
    }

    @Test
    public void timelineSkipsAPostOfAnotherKind() throws Exception {
        // A profile is set before parsing, as openBlogNew does.
        CarApplication.userProfileInfo = new UserProfileInfo();
        // Under key "1" there are two entries, one of type VIDEO and one of type STATE; only the
        // STATE entry's text is expected in the rows.
        List<LearnStateDataStruct> lRows = LearnStateDataStruct.parseFromJson(new JSONObject("{\"data\": {\"1\": {\"state\": ["
                + "{\"type\": \"VIDEO\"}, {\"type\": \"STATE\", \"description\": \"上车\"}]}}}"));
        // The parsed post sits second from the end, so one more row follows it in the list.
        assertEquals("上车", lRows.get(lRows.size() - 2).strMessage);
    }

    @Test
    public void thumbnailLoadClosesItsFile() throws Exception {
        String strPath = lPictures.get(0);
        // Open descriptors on the file are counted before and after. An equal count shows the
        // thumbnail load closed whatever it opened.
        long before = openFiles(strPath);
        new BlogNewSelectImageAdapter(RuntimeEnvironment.getApplication(), lPictures, 1).revitionImageSize(strPath);
        assertEquals(before, openFiles(strPath));
    }

    /** How many of this process's file descriptors are open on the file. */
    private static long openFiles(String strPath) throws Exception {
        // The links under /proc/self/fd point at resolved paths, so the file's real path is used
        // to compare. This only works on Linux.
        Path file = Paths.get(strPath).toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file);
                } catch (IOException e) {
                    // A descriptor can close between listing and reading its link; such entries
                    // count as no match.
                    return false;
                }
            }).count();
        }
    }

    private static BlogNewActivity openBlogNew() {
        // A blank profile lets the post screen open without signing in.
        CarApplication.userProfileInfo = new UserProfileInfo();
        return Robolectric.buildActivity(BlogNewActivity.class).setup().get();
    }

    /** Posts through the app's own BlogNewTask and waits for the answer. */
    private static void post(String strText, List<String> lPhotos) {
        // A one-cell array so the callback lambda can write to it. 0 means no answer yet, and 1 is
        // success.
        int[] code = {0};
        new BlogNewTask((strResult, iCode) -> code[0] = iCode, strText, lPhotos, 0, 0, "", 0, 0).execute();
        TestBackend.waitFor(() -> code[0] != 0);
        assertEquals(1, code[0]);
    }

    private static XListView timeline(Activity main) {
        return (XListView) main.findViewById(R.id.activity_index_activity_fragment_timeline_lst);
    }

    private static String text(Object parent, int id) {
        // Works on either an Activity or a View, so callers can search a screen or a single row.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static int rows(XListView lv) {
        // The adapter's count includes XListView's own header and footer views, which are not
        // timeline rows.
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /** The row view of the n-th timeline item of the given kind (LearnStateDataStruct.iType). */
    private static View row(XListView lv, int iType, int n) {
        int i = indexOf(lv, iType, n);
        assertTrue("no row of type " + iType, i >= 0);
        // With a null convertView each call builds a new row view, and clicks on it reach the
        // handlers the adapter binds.
        return lv.getAdapter().getView(i, null, lv);
    }

    private static int indexOf(XListView lv, int iType, int n) {
        ListAdapter adapter = lv.getAdapter();
        // A null adapter yields -1, so waits that start before the list is set up just keep
        // polling.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // n counts down only on matching items. For example, with n = 1 the first match takes
            // n to 0 and is skipped, and the second match is returned.
            if (item instanceof LearnStateDataStruct && ((LearnStateDataStruct) item).iType == iType && n-- == 0) {
                return i;
            }
        }
        return -1;
    }

    /** The intent as the started activity gets it on a device: parcelled, so its lists are copies. */
    private static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The parcel must be rewound to its start before reading back what was just written.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    private static String writeJpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        // A real 40 by 30 JPEG, so code that decodes or measures pictures has valid data.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file.getPath();
    }

    /** Registers a student, signs in through LoginActivity, binds the school and opens tab 1. */
    private static MainActivity signInBound() {
        // The pre-increment plus "% 9000 + 1000" keeps the suffix four digits long: a value of 123
        // becomes 124, giving the suffix 1124.
        String strPhone = "1390000" + (++iPhone % 9000 + 1000);
        Object[] res = new Object[2];
        // Asking for a code first means the server holds one for this number, which lastCode then
        // reads back.
        new VerifyCodeTask(listener(res), strPhone, "REGISTER").execute();
        TestBackend.waitFor(() -> res[1] != null);
        // Cleared so the next wait ends only on the register task's answer, not the code task's.
        res[1] = null;
        new UserRegisterTask(listener(res), new RegisterRequestParam(strPhone, "secret1", "STUDENT",
                TestBackend.server.lastCode(strPhone), "学员"), "注册").execute();
        TestBackend.waitFor(() -> res[1] != null);
        assertEquals(1, res[1]);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_activity).performClick();
        // On the activity tab a signed-out user sees a login prompt, which starts LoginActivity.
        main.findViewById(R.id.activity_index_login_fragment_tv).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) loginActivity.findViewById(R.id.login_activity_username_et)).setText(strPhone);
        ((EditText) loginActivity.findViewById(R.id.login_activity_password_et)).setText("secret1");
        loginActivity.findViewById(R.id.login_activity_login_button).performClick();
        TestBackend.waitFor(loginActivity::isFinishing);
        // Handing the login result to main makes it show the bind-school prompt next.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);

        main.findViewById(R.id.activity_index_bind_fragment_tv).performClick();
        Intent bind = shadowOf(main).getNextStartedActivity();
        BindSchoolActivity bindActivity = Robolectric.buildActivity(BindSchoolActivity.class, bind).setup().get();
        ((EditText) bindActivity.findViewById(R.id.activity_edit_school_yixun_id_et)).setText("SY20150001");
        ((EditText) bindActivity.findViewById(R.id.activity_edit_school_id_et)).setText("430502199501011234");
        bindActivity.findViewById(R.id.activity_edit_school_confirm_tv).performClick();
        TestBackend.waitFor(bindActivity::isFinishing);
        // The bind result passes on BindSchoolActivity's own data; main should then show
        // IndexActivityFragment.
        shadowOf(main).receiveResult(bind, Activity.RESULT_OK, shadowOf(bindActivity).getResultIntent());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof IndexActivityFragment);
        TestBackend.waitFor(() -> timeline(main).getVisibility() == View.VISIBLE);
        return main;
    }

    private static INotifyCommon listener(Object[] res) {
        return new INotifyCommon() {
            @Override
            public void notifyChange(Object data, int code) {
                res[0] = data;
                // The code is written last because the waits poll res[1].
                res[1] = code;
            }

            @Override
            public void notifyChange(Map<String, Object> data, int code) {
            }
        };
    }

    /**
     * Stands in for the device's media store: lists the pictures in lPictures (column _data) and
     * gives a content URI for a file that a camera intent is to write.
     */
    public static class Media extends ContentProvider {
        static Uri uri(String strPath) {
            // The file path travels in the URI's query, so each path gives its own URI.
            return Uri.parse("content://media/external/file?path=" + strPath);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Answers any call with the URI for the path given as arg, under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, uri(arg));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A single _data column with one row per entry of lPictures, in list order; the
            // projection, selection and sort order are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            for (String strPath : lPictures) {
                cursor.addRow(new Object[] {strPath});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
