/*
 * Runs a one-shot reminder ten minutes after the service is created. When the timer fires, it
 * checks the global unpaid flag, posts a notification that opens the transaction list if that flag
 * is set, and stops the service either way. onDestroy cancels the timer so a pending check is
 * dropped once the service stops. Bound clients get a binder that can log a greeting or stop the
 * service early.
 */
package com.melbevo.nursehome.userapp.yuyue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.UserAppApplication;
import com.melbevo.nursehome.userapp.order.TransactionListActivity;
import com.melbevo.nursehome.userapp.tools.Tools;

import java.util.Timer;
import java.util.TimerTask;

public class NotificationService extends Service {

    private String tag = "NotificationService";
    private Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned for each bind; it holds no state of its own.
        return new MyBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 十分钟后若仍有未支付订单则发出提醒，然后停止服务
        timer = new Timer();
        // Timer runs the task on its own background thread. hasUnpayed is read at fire time, not
        // at start. The timer is cancelled when the service is destroyed.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // The notification is posted before stopSelf; both branches end the service, so
                // the reminder fires at most once per creation.
                if (UserAppApplication.hasUnpayed) {
                    setUpNotification();
                    stopSelf();
                } else {
                    stopSelf();
                }
            }
        }, 10 * 60 * 1000);
    }

    @Override
    public void onDestroy() {
        // Cancelling drops the pending task if the service stops before ten minutes pass.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Every reminder uses this same id, so a new one replaces any earlier one still shown.
     */
    private static final int ONGOING_ID = 0;
    /**
     * 设置状态的Notification
     */
    private void setUpNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int icon = R.drawable.ic_launcher;
        CharSequence tickerText = "护工之家支付提醒";
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        CharSequence contentTitle = "护工之家提醒";
        CharSequence contentText = "您还有未支付的订单，点击此处跳转到订单列表";
        Intent notificationIntent = new Intent(this, TransactionListActivity.class);

        // Request code 0 and no flags; tapping opens TransactionListActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        notification.setLatestEventInfo(this, contentTitle, contentText,
                contentIntent);
        mNotificationManager.notify(ONGOING_ID, notification);
    }

    public class MyBinder extends Binder {

        public void greet(String name) {
            Tools.myLog("hello, " + name);
        }

        /**
         * Lets a bound client end the service before the timer fires; onDestroy then cancels the
         * timer.
         */
        public void stopServer() {
            stopSelf();
        }
    }


}
