package com.melbevo.nursehome.userapp.update2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melbevo.nursehome.userapp.UserAppApplication;
import com.melbevo.nursehome.userapp.tools.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 后台下载新版本: downloads the APK named by the extra "apkUrl" on a worker thread into the app
 * folder, then opens the installer on it. Stopping the service stops the download.
 */
public class DownloadService extends Service {

	private Thread downloadThread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String apkUrl = intent == null ? null : intent.getStringExtra("apkUrl");
		// A start while a download is running is ignored. START_NOT_STICKY means a killed service
		// is not restarted.
		if (apkUrl == null || (downloadThread != null && downloadThread.isAlive())) {
			return START_NOT_STICKY;
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		downloadThread = new Thread() {
			@Override
			public void run() {
				final File apk = downloadApk(apkUrl, null);
				// An interrupt means the service was destroyed. Nothing is installed and nothing
				// is posted.
				if (isInterrupted()) {
					return;
				}
				// The installer and the toast are started on the main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (apk != null) {
							installApk(DownloadService.this, apk);
						} else {
							Toast.makeText(DownloadService.this, "下载失败", Toast.LENGTH_SHORT).show();
						}
						// The service stops itself after either outcome.
						stopSelf();
					}
				});
			}
		};
		downloadThread.start();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (downloadThread != null) {
			downloadThread.interrupt();
		}
		super.onDestroy();
	}

	/**
	 * Downloads apkUrl into the app folder on external storage, showing the percentage done in
	 * progressBar (if any). Returns the file; null on failure or when the calling thread is
	 * interrupted.
	 */
	static File downloadApk(String apkUrl, ProgressBar progressBar) {
		File folder = new File(Environment.getExternalStorageDirectory() + "/" + UserAppApplication.APPFOLDER);
		folder.mkdirs();
		// The same file name is used every time, so each download overwrites the last.
		File apk = new File(folder, UserAppApplication.APPFOLDER + ".apk");
		InputStream is = null;
		OutputStream os = null;
		try {
			URLConnection connection = new URL(apkUrl).openConnection();
			int length = connection.getContentLength();
			is = connection.getInputStream();
			os = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			int count = 0;
			int read;
			while ((read = is.read(buffer)) != -1) {
				// Interruption is checked only between reads; a read waiting on the network is not
				// woken by interrupt().
				if (Thread.currentThread().isInterrupted()) {
					return null;
				}
				os.write(buffer, 0, read);
				count += read;
				// getContentLength() is -1 when the size is unknown; the bar is then left as it
				// is.
				if (progressBar != null && length > 0) {
					// count * 100 is done in long. In int it would overflow past about 21 MB,
					// since 21 MB × 100 > 2^31.
					progressBar.setProgress((int) (count * 100L / length));
				}
			}
			return apk;
		} catch (Exception e) {
			Tools.myLog("downloadApk " + apkUrl + ": " + e);
			return null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
				// nothing to do
			}
		}
	}

	/**
	 * Opens the system installer on apk.
	 */
	static void installApk(Context context, File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// NEW_TASK is needed to start an activity from a Service or another non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
