/*
 * Shows the photo URLs passed in the "photo_url" extra in a swipeable GalleryViewPager and keeps a
 * "current/total" counter matched to the selected page.
 */
package com.dalvator.car.userclient.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dalvator.car.userclient.AppManager;
import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.ui.gallery.GalleryWidget.BasePagerAdapter;
import com.dalvator.car.userclient.ui.gallery.GalleryWidget.GalleryViewPager;
import com.dalvator.car.userclient.ui.gallery.GalleryWidget.UrlPagerAdapter;

import java.util.ArrayList;

public class GalleryActivity extends BaseActivity {

    private GalleryViewPager mViewPager;
    private TextView tvNumber;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        
        // Final so the page listener can read its size; a missing extra would fail at the first
        // size() call.
        final ArrayList<String> lstUrl = getIntent().getStringArrayListExtra("photo_url");
        UrlPagerAdapter pagerAdapter = new UrlPagerAdapter(this, lstUrl);
        pagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
            @Override
            public void onItemChange(int currentPosition) {
            }
        });

        tvNumber = (TextView)findViewById(R.id.activity_gallery_number_tv);
        // The pager opens at position 0, so five URLs show "1/5" at start.
        tvNumber.setText("1/" + lstUrl.size());
        mViewPager = (GalleryViewPager) findViewById(R.id.viewer);
        // Keeps up to three pages on each side of the current one alive, so nearby photos stay
        // loaded while swiping.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) 
            {
                // Positions start at 0, so selecting position 2 of five shows "3/5".
                tvNumber.setText((position + 1) + "/" + lstUrl.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
        
    }
    
    /**
     * Closes the gallery and applies the right-to-left exit animation to the activity AppManager
     * reports as current.
     */
    public void clickBack(View view)
    {
        finish();
        CarApplication.animExitRightToLeft(AppManager.getAppManager().currentActivity());
    }

}
