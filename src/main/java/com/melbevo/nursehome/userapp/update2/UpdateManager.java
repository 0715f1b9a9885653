/*
 * checkUpdate shows a dialog holding the progress bar, then runs DownloadService.downloadApk with
 * that bar on a worker thread. The result is posted to the main thread, which closes the dialog
 * and either opens the installer or shows a failure toast.
 */
package com.melbevo.nursehome.userapp.update2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.UserAppApplication;

import java.io.File;

/**
 * 强制更新: downloads the new version in the background under a progress dialog that cannot be
 * dismissed, then opens the installer. Cancelling the download closes the app.
 */
public class UpdateManager {

	/**
	 * Set by checkUpdate and shared with the worker thread and the button listener.
	 */
	private Context mContext;
	private String apkUrl;
	private AlertDialog downloadDialog;
	private ProgressBar mProgress;
	private Thread downloadThread;

	public UpdateManager(Context context, String apkUrl) {
		this.mContext = context;
		this.apkUrl = apkUrl;
	}

	/**
	 * Shows a dialog, so call it on the main thread with a context that can host one; each call
	 * starts a new download.
	 */
	public void checkUpdate() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) view.findViewById(R.id.update_progress);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("正在更新");
		builder.setView(view);
		builder.setCancelable(false);
		builder.setNegativeButton("取消更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Interrupting makes downloadApk return null before it writes its next chunk, and
				// the isInterrupted check in the thread then posts nothing.
				downloadThread.interrupt();
				UserAppApplication.exit();
			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();

		final Handler handler = new Handler(Looper.getMainLooper());
		downloadThread = new Thread() {
			@Override
			public void run() {
				final File apk = DownloadService.downloadApk(apkUrl, mProgress);
				if (isInterrupted()) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						downloadDialog.dismiss();
						if (apk != null) {
							DownloadService.installApk(mContext, apk);
						} else {
							Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		};
		downloadThread.start();
	}
}
