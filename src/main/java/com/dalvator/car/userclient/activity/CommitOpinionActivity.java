/*
 * Shows the feedback layout and adds no behaviour of its own beyond BaseActivity.
 */
package com.dalvator.car.userclient.activity;

import android.os.Bundle;

import com.dalvator.car.userclient.R;

/**
 * 提交用户反馈意见界面
 * 
 */
public class CommitOpinionActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commit_opinion);
	}

}
