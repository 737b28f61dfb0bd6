/*
 * Robolectric tests of start-up against the test backend. The splash must load the settings, hand
 * over to MainActivity and let the school tab show its list. The update check must offer only a
 * newer version and pass the downloaded file to the installer. Both tests build SplashActivity
 * first because it fills CarApplication.appSettingInfo, which the later steps read.
 */
package com.dalvator.car.userclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvator.car.userclient.activity.SplashActivity;
import com.dalvator.car.userclient.index.IndexSchoolFragment;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.UpdateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The start: splash, settings from the backend, then the main screen with its tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void splashLoadsSettingsAndOpensMainScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Settings arrive asynchronously, so the test waits rather than asserting at once.
        TestBackend.waitFor(() -> CarApplication.appSettingInfo != null);
        assertTrue(CarApplication.appSettingInfo.iAvgPrice > 0);
        assertEquals(30, CarApplication.appSettingInfo.iTotalKm2);

        // Advances the main looper three seconds so the splash's delayed hand-over runs.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the splash's own intent, so MainActivity gets whatever extras the splash put
        // in.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.findViewById(R.id.main_tab_school));
        // The school tab is the fragment shown first.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof IndexSchoolFragment);
        View list = main.findViewById(R.id.activity_index_school_fragment_list_lv);
        TestBackend.waitFor(() -> list.getVisibility() == View.VISIBLE);

        View root = main.getWindow().getDecorView();
        // Measured and laid out at a fixed 480 by 800 so that both the drawing and the text walk
        // see a real layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Main screen: " + texts);
        // The NATIVE graphics mode on the class makes this drawing produce real pixels for the
        // saved PNG.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
        // The cached city name must be among the texts that are actually visible.
        assertTrue(texts.contains(CarApplication.basicCache.ReadSharedPreferences("CACHE_CITY_NAME")));
    }

    @Test
    public void onlyANewerVersionIsOfferedThenDownloadedForTheInstaller() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestBackend.waitFor(() -> CarApplication.appSettingInfo != null);
        // The backend offers the running version, so the splash shows no update dialog.
        assertEquals(CarApplication.strVersion, CarApplication.appSettingInfo.strNewVersion);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An offered "1.0.0" is not newer than the running version, so it is not offered either.
        new UpdateManager(splash, "1.0.0", "", "", 0, 0).checkUpdate();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Any file the backend serves will do; the test checks only the type and that bytes were
        // written.
        String strUrl = Constants.DALVATOR_HOST_NAME + "files/school_1.png";
        new UpdateManager(splash, "1.0.1", strUrl, "修复问题", 0, 0).checkUpdate();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download runs on its own thread, so the test waits for the installer start.
        TestBackend.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent install = shadowOf(splash).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(install.getData().getPath()).length() > 0);
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view hides its whole subtree, so nothing under it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
