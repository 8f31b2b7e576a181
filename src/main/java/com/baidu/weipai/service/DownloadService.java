/*
 * Offers an app update and then downloads and installs it. A start request carries the download
 * url, a force flag, a feature list, a size and a version name; onStartCommand turns these into a
 * dialog shown on HomeActivity's instance. Choosing to update runs doUpdate, which posts a
 * progress notification, creates the data directory and, if a network is active, starts
 * FileDownloader on a background thread. That thread reports progress as messages to MyHandler: 3
 * for progress, 2 for finished with the File, 4 and 0 for failure. The handler redraws or cancels
 * the notification, shows toasts, and on finish launches the package installer and stops the
 * service. downloadPercent and fileSize are shared between the thread and the handler.
 */
package com.baidu.weipai.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.baidu.weipai.R;
import com.baidu.weipai.api.DownloadProgressListener;
import com.baidu.weipai.api.FileDownloader;
import com.baidu.weipai.ui.HomeActivity;
import com.baidu.weipai.utils.FileUtils;
import com.baidu.weipai.widget.WeipaiToast;

import java.io.File;

public class DownloadService extends Service {

	public static final String URL_UPDATE = "http://updates.example/download/clientup";
	/**
	 * Used as the download address when the start intent has no "url" extra.
	 */
	public static final String URL_UPDOWN = "http://devserver.example:8010/photo/downloadapp/";
	public static final String APPTYPE = "Weipai_Andriod";
	public static final String DATA_DIR = FileUtils.WEIPAI_ROOT_PATH;
	private String appName;// 下载通知的提示文字
	private boolean cancelUpdate = false;// 是否取消更新
	private MyHandler myHandler;
	private NotificationManager nm;
	private Notification notification;
	private RemoteViews views;
	/**
	 * Written by the download thread and read by MyHandler when it redraws the notification.
	 */
	private int downloadPercent = 0;
	/**
	 * The same id is used for every notify and cancel, so progress updates replace one
	 * notification instead of adding new ones.
	 */
	private int notificationId = 9931;
	private String url = "";
	private static final String TAG = DownloadService.class.getSimpleName();
	/**
	 * Taken from the "size" extra, default 0; it is shown in MB and is the divisor for the
	 * progress percentage.
	 */
	private int fileSize = 0;

 

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// isDownload always returns true, so every start request reaches this block.
		if (isDownload()) {
			print("begin update\n");
			url = intent.getStringExtra("url");
			if (url == null)
				url = URL_UPDOWN;
			// force == 1 marks a forced update: the negative button exits the process and the
			// dialog cannot be dismissed.
			final int force = intent.getIntExtra("force", 0);
			String feature = intent.getStringExtra("feature");
			fileSize = intent.getIntExtra("size", 0);

			String version_name = intent.getStringExtra("version_name");
			// A size of 5242880 bytes is divided by 1048576 and formatted with two decimals, which
			// gives "5.00 MB".
			String app_base_info = generateAppBaseInfo(fileSize, version_name);
			String feature_info = generateFeatureInfo(feature);
			appName = getString(R.string.app_name);
			String negative_text = null;
			if (force == 1) {
				negative_text = getString(R.string.exit_app_note_text);
			} else {
				negative_text = getString(R.string.ask_me_at_next_time_text);
			}
			print("really update");
			// If no HomeActivity instance is recorded, no dialog is shown and the request only
			// ends with stopSelf.
			if (HomeActivity.mHomeActivity != null) {
				AlertDialog dialog = new AlertDialog.Builder(HomeActivity.mHomeActivity)
						.setIcon(R.drawable.ic_launcher)
						.setTitle(R.string.app_update_title_text)
						.setMessage(
								app_base_info + "\n" + feature_info)
						.setNegativeButton(negative_text,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										if (force == 1) {
											System.exit(0);
										}
									}
								})
						.setPositiveButton(
								getString(R.string.update_app_now_text),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										doUpdate();
									}

								}).show();
				// With force 1, cancelable is false, so the back key cannot close the dialog
				// without a choice.
				dialog.setCancelable(force == 1 ? false : true);
			}
		}
		// stopSelf(startId) stops the service only if no newer start request has arrived.
		stopSelf(startId);
		return super.onStartCommand(intent, flags, startId);
	}

	private String generateAppBaseInfo(int fileSize, String version_name) {
		String info = getString(R.string.app_version_text) + "   "
				+ version_name + "\n";
		info += getString(R.string.file_size_text)
				+ "   "
				+ (String.format("%.2f",
						((double) fileSize) / (1024 * 1024))) + " MB";
		return info;
	}

	private String generateFeatureInfo(String feature) {
		// Splits on an ASCII ';' or a full-width '；', so "a;b；c" becomes "(1) a", "(2) b" and "(3)
		// c" on separate lines.
		String[] features = feature.split("(;|；)");
		String item = "";
		for (int i = 0; i < features.length; i++) {
			item += "(" + (i + 1) + ") " + features[i] + "\n";
		}
		return (getString(R.string.feature_list_title_text) + "\n" + item);
	}

	/**
	 * 更新
	 */
	public void doUpdate() {

		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();

		// FLAG_AUTO_CANCEL removes the notification when the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		notification.icon = android.R.drawable.stat_sys_download;
		notification.tickerText = appName
				+ getString(R.string.start_to_download_text);
		notification.when = System.currentTimeMillis();
		notification.defaults = Notification.DEFAULT_LIGHTS;

		views = new RemoteViews(getPackageName(), R.layout.download_tips);

		notification.contentView = views;
		Intent intentupdate = new Intent(this, HomeActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intentupdate, 0);
		notification.setLatestEventInfo(this, "", "", pendingIntent);

		// 将下载任务添加到任务栏中
		nm.notify(notificationId, notification);
		// The handler is bound to the looper of the thread calling doUpdate; it must exist before
		// download starts, because the worker thread sends every update through it.
		myHandler = new MyHandler(Looper.myLooper(), this);
		// Draws the notification at 0%; the handler reads the downloadPercent field rather than
		// the message's object.
		Message m = myHandler.obtainMessage(3, 0);
		myHandler.sendMessage(m);

		if (!"".equals(url)) {
			File dir = new File(DATA_DIR);

			// mkdir creates only the last directory of DATA_DIR, so its parent directories must
			// already exist.
			if (!dir.exists() && !dir.isDirectory())
				dir.mkdir();

			// 下载函数
			if (checkNetworkState()) {
				showToast(getString(R.string.download_hint));
				download(url, dir);
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// 安装APK文件的程序
	private void install(File f, Context mcon) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK is needed because the installer is started from the service
		// rather than from an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(f),
				"application/vnd.android.package-archive");
		mcon.startActivity(intent);
	}

	public static boolean isDownload() {
		return true;
	}

	// 下载函数，在子线程中进行。
	private void download(final String path, final File saveDir) {
		new Thread(new Runnable() {
			public void run() {
				// 对文件进行下载。
				final FileDownloader loader = new FileDownloader(DownloadService.this,
						path, saveDir, 1, fileSize);
				try {
					loader.download(new DownloadProgressListener() {
						public void onDownloadSize(int size) {
							// Multiplying by 100L keeps the product in long range; 2621440 of
							// 5242880 bytes gives 50.
							downloadPercent = (int) (size * 100L / fileSize);
							// Reaching 100% sends message 2 with the downloaded file, and
							// MyHandler then starts the install.
							if (downloadPercent >= 100) {
								print("##############finish\n");
								Message message = myHandler.obtainMessage(2,
										new File(loader.getFilePath()));
								myHandler.sendMessage(message);
							} else {
								Message message = myHandler.obtainMessage(3,
										downloadPercent);
								myHandler.sendMessage(message);
							}
						}
					});
				} catch (Exception e) {
					print("Exception: " + e.toString());
					e.printStackTrace();
					// On failure, message 4 removes the notification and message 0 shows the error
					// text as a toast.
					myHandler.sendEmptyMessage(4);
					myHandler.obtainMessage(0, getString(R.string.network_request_failed_text)).sendToTarget();
				}
			}
		}).start();
	}

	public boolean checkNetworkState() {
		boolean flag = false;
		// 得到网络连接信息
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// 去进行判断网络是否连接
		if (manager.getActiveNetworkInfo() != null) {
			// Returns true only when an active network exists and reports itself as available.
			flag = manager.getActiveNetworkInfo().isAvailable();
		}
		return flag;
	}

	// 处理下载状态的
	class MyHandler extends Handler {

		/**
		 * The service itself, used to start the installer activity.
		 */
		private Context context;

		public MyHandler(Looper L, Context c) {
			super(L);
			context = c;
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				switch (msg.what) {
				case 4:
					nm.cancel(notificationId);
					break;
				case 3:
					// Shows the current downloadPercent field, so several queued progress messages
					// all display the latest value.
					views.setTextViewText(
							R.id.download_process_tips,
							getString(R.string.already_download_text)
									+ downloadPercent + "%");
					views.setProgressBar(R.id.download_progressbar, 100,
							downloadPercent, false);
					notification.contentView = views;
					nm.notify(notificationId, notification);
					break;
				case 2:
					// 下载完毕后变换通知形式
					downloadPercent = 100;
					views.setTextViewText(
							R.id.download_process_tips,
							getString(R.string.download_finish_text));
					views.setProgressBar(R.id.download_progressbar, 100,
							downloadPercent, false);
					// Removes the notification before opening the installer for the file carried
					// in msg.obj and stopping the service.
					nm.cancel(notificationId);

					install((File) msg.obj, context);// /安装程序
					stopSelf();
					break;
				case 0:
					// Shows the text carried in msg.obj; a message 0 with no object is ignored.
					if (msg.obj != null)
						showToast(msg.obj.toString());
					break;
				default:
					break;
				}
			}
		}
	}

	private void print(String msg) {
		Log.d(TAG, msg);
	}

	private void showToast(String text) {
		WeipaiToast.showToast(text);
	}
}
