/*
 * Shows a grid of local pictures, loaded in the background by GetPicTask, behind a camera cell at
 * position 0. Tapping a picture passes its position to the adapter, which was given the "size"
 * limit, and the title button shows the running count. The 完成 button returns the adapter's
 * selected paths, with the request "type" echoed back. The camera cell instead shoots into the
 * shared cache file and reports success through a CarApplication flag.
 */
package com.dalvator.car.userclient.blog.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.activity.BaseActivity;
import com.dalvator.car.userclient.blog.adapter.BlogNewSelectImageAdapter;
import com.dalvator.car.userclient.blog.task.GetPicTask;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 选择本地图片: extras "size" (最多可选张数) and "type"; returns "type" and "select" ("a;b;").
 * A camera shot finishes without data and sets CarApplication.bSuccessCamera instead.
 */
public class BlogNewSelectImageActivity extends BaseActivity {
	/**
	 * Request code for the camera; onActivityResult handles no other.
	 */
	private static final int TAKE_PICTURE = 0;

	private BlogNewSelectImageAdapter adapter;
	private TextView tvRight;
	/**
	 * Echoed back unchanged in the result, so the caller can tell which request the selection
	 * answers.
	 */
	private int iType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_new_select_image_activity);

		iType = getIntent().getIntExtra("type", Constants.CHOOSE_IMAGE_ADD);
		// A missing "size" extra gives the adapter a limit of 0.
		int iSize = getIntent().getIntExtra("size", 0);

		ImageView imgLeft = (ImageView) findViewById(R.id.car_title_left_img);
		imgLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvCenter = (TextView) findViewById(R.id.car_title_center_text);
		tvCenter.setText("选择图片");
		tvRight = (TextView) findViewById(R.id.car_title_right_text);
		// The counter starts at zero and is rewritten after each tap on a picture.
		tvRight.setText("完成(0)");
		tvRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("type", iType);
				data.putExtra("select", adapter.getSelectPath());
				setResult(RESULT_OK, data);
				finish();
			}
		});

		GridView gvImage = (GridView) findViewById(R.id.blog_new_select_image_grid);
		// Starts empty; picListener fills it once GetPicTask finishes.
		adapter = new BlogNewSelectImageAdapter(this, new ArrayList<String>(), iSize);
		gvImage.setAdapter(adapter);
		gvImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the camera cell
				if (position == 0) {
					takePicture();
				} else {
					// setSelect receives the grid position, which counts the camera cell.
					adapter.setSelect(position);
					tvRight.setText("完成(" + adapter.getSelectCount() + ")");
				}
			}
		});

		new GetPicTask(picListener).execute();
	}

	private INotifyCommon picListener = new INotifyCommon() {
		@SuppressWarnings("unchecked")
		@Override
		public void notifyChange(Object data, int retCode) {
			// retCode is not checked; the payload is taken as a list of path strings.
			adapter.setImageData((List<String>) data);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void notifyChange(Map<String, Object> data, int retCode) {}
	};

	private void takePicture() {
		// The same file BlogNewActivity.getCameraUrl() reads
		File fDir = new File(Environment.getExternalStorageDirectory(), Constants.CACHE_IMAGE_DIR);
		fDir.mkdirs();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The full-size image goes to this file instead of the result intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fDir, Constants.CACHE_IMAGE_TEMP)));
		startActivityForResult(intent, TAKE_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, including a cancelled shot, leaves this screen open.
		if (requestCode == TAKE_PICTURE && resultCode == RESULT_OK) {
			CarApplication.bSuccessCamera = true;
			// Finishes without setResult, so the caller gets RESULT_CANCELED, and the flag set
			// above carries the outcome.
			finish();
		}
	}
}
