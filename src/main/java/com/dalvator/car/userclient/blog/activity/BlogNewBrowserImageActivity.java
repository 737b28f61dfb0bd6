/*
 * Pages through the picture paths passed in "select", starting at "index", with an n/total counter
 * in the title. Deleting removes the current path from that same list. Every exit goes through
 * finishBrowser, so the caller always gets the edited list back, even when it has been emptied.
 */
package com.dalvator.car.userclient.blog.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.activity.BaseActivity;
import com.dalvator.car.userclient.ui.gallery.GalleryWidget.BasePagerAdapter;
import com.dalvator.car.userclient.ui.gallery.GalleryWidget.GalleryViewPager;
import com.dalvator.car.userclient.ui.gallery.GalleryWidget.UrlPagerAdapter;

import java.util.ArrayList;

/**
 * 浏览已选图片: extras "index" and "select"; a picture can be removed, and leaving returns the
 * edited "select" list.
 */
public class BlogNewBrowserImageActivity extends BaseActivity {
	private ArrayList<String> lSelectPic;
	private GalleryViewPager vpImage;
	private UrlPagerAdapter adapter;
	private TextView tvCenter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_new_browser_image_activity);

		// Edited in place by deleteImage and returned as it is by finishBrowser.
		lSelectPic = getIntent().getStringArrayListExtra("select");

		ImageView imgLeft = (ImageView) findViewById(R.id.car_title_left_img);
		imgLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finishBrowser();
			}
		});
		tvCenter = (TextView) findViewById(R.id.car_title_center_text);
		TextView tvRight = (TextView) findViewById(R.id.car_title_right_text);
		tvRight.setText("删除");
		tvRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteImage();
			}
		});

		adapter = new UrlPagerAdapter(this, lSelectPic);
		adapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
			@Override
			public void onItemChange(int currentPosition) {
				showNumber(currentPosition);
			}
		});
		vpImage = (GalleryViewPager) findViewById(R.id.blog_new_browser_image_viewer);
		vpImage.setAdapter(adapter);
		vpImage.setCurrentItem(getIntent().getIntExtra("index", 0));
		// Sets the counter for the starting page; after that, the adapter's change listener keeps
		// it current.
		showNumber(vpImage.getCurrentItem());
	}

	private void showNumber(int iPosition) {
		// Positions are zero-based, so position 0 of three pictures shows 1/3.
		tvCenter.setText((iPosition + 1) + "/" + lSelectPic.size());
	}

	private void deleteImage() {
		lSelectPic.remove(vpImage.getCurrentItem());
		// Deleting the last picture closes the browser and returns an empty list.
		if (lSelectPic.size() == 0) {
			finishBrowser();
			return;
		}
		// The pager must be told of the removal before the counter is redrawn against the shorter
		// list.
		adapter.notifyDataSetChanged();
		showNumber(vpImage.getCurrentItem());
	}

	private void finishBrowser() {
		Intent data = new Intent();
		data.putStringArrayListExtra("select", lSelectPic);
		// Always RESULT_OK, whether the user leaves by back, by the title arrow or by deleting
		// everything.
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Does not call super, because that would finish without this result being set.
		finishBrowser();
	}
}
