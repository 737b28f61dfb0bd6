/*
 * checkUpdate compares the offered version with CarApplication.strVersion and asks the user only
 * when the offered one is newer; accepting calls startDownload. The download runs on a new thread
 * and writes update.apk to the app's external cache directory. showProgress and the final steps
 * post to mHandler, so the dialogs are touched only on the main thread. On success the system
 * installer is started for the file; on any exception the dialog closes and a toast reports the
 * failure.
 */
package com.dalvator.car.userclient.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.interfaces.INotifyUpdateStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 版本更新：服务器版本比当前版本新时询问用户，下载安装包并显示进度，完成后交给系统安装
 */
public class UpdateManager {
	private static final String TAG = "UpdateManager";
	private Context mContext;
	private String strNewVersion;
	private String strDownloadUrl;
	private String strDescription;
	private INotifyUpdateStatus updateListener;
	private ProgressDialog progressDialog;
	/**
	 * Bound to the main looper so the download thread can post UI work to it.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public UpdateManager(Context context, String newVersion, String downloadUrl, String description, int iReserved1, int iReserved2) {
		mContext = context;
		strNewVersion = newVersion;
		strDownloadUrl = downloadUrl;
		strDescription = description;
	}

	/** 下载进度更新时调用 */
	public void setUpdateListener(INotifyUpdateStatus listener) {
		updateListener = listener;
	}

	public void checkUpdate() {
		// Equal versions also count as current, so an offered "1.0.0" against a running "1.0.0"
		// shows nothing.
		if (compareVersion(strNewVersion, CarApplication.strVersion) <= 0) {
			Log.i(TAG, "already the newest version: " + CarApplication.strVersion);
			return;
		}
		new AlertDialog.Builder(mContext)
				.setTitle("发现新版本 " + strNewVersion)
				.setMessage(strDescription)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startDownload();
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}

	/** 按点分的数字逐段比较，a较新时返回正数 */
	private static int compareVersion(String a, String b) {
		String[] aParts = a.split("\\.");
		String[] bParts = b.split("\\.");
		// The shorter version is padded with 0, so "1.0" equals "1.0.0"; segments compare as
		// numbers, so "1.0.10" is newer than "1.0.9" (10 - 9 = 1).
		for (int i = 0; i < Math.max(aParts.length, bParts.length); i++) {
			int iA = i < aParts.length ? parseInt(aParts[i]) : 0;
			int iB = i < bParts.length ? parseInt(bParts[i]) : 0;
			if (iA != iB) {
				return iA - iB;
			}
		}
		return 0;
	}

	private static int parseInt(String str) {
		try {
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			// A segment that is not a number, such as "1b", counts as 0.
			return 0;
		}
	}

	private void startDownload() {
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("正在下载");
		// Not cancelable, so only the success or failure path closes it.
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final File apk = new File(mContext.getExternalCacheDir(), "update.apk");
				try {
					URLConnection conn = new URL(strDownloadUrl).openConnection();
					// This is -1 when the server sends no length; progress then stays at 0 until
					// the installer starts.
					int iTotal = conn.getContentLength();
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(apk);
					byte[] buff = new byte[4096];
					int iRead, iDone = 0;
					while ((iRead = in.read(buff)) != -1) {
						out.write(buff, 0, iRead);
						iDone += iRead;
						// Posted once for each read of up to 4096 bytes: 2048 of 8192 bytes posts
						// 25.
						showProgress(iTotal > 0 ? iDone * 100 / iTotal : 0);
					}
					// Both streams are closed before the installer is launched, so the file is
					// complete by then.
					out.close();
					in.close();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
							// Lets the start work from a context that is not an activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(intent);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							ToastUtils.showRetInfo(mContext, "下载失败，请稍后重试");
						}
					});
				}
			}
		}).start();
	}

	private void showProgress(final int iPercent) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.setProgress(iPercent);
				if (updateListener != null) {
					updateListener.updateStatus();
				}
			}
		});
	}
}
