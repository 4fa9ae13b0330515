/*
 * Posts and removes the app's silent notifications, each of which opens MainActivity when tapped.
 * ChannelEnum supplies the channel a notification goes to and NotificationEnum its fixed id and
 * texts; notify builds and posts, cancel removes by that same id, and updateWarningNotification
 * picks between them from the master switch.
 */
package app.web.rironriron.link.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.web.rironriron.link.MainActivity;
import app.web.rironriron.link.R;

public class NotificationUtil {

    /**
     * The id string is the system channel id that notify registers and attaches its builder to.
     */
    public enum ChannelEnum {
        BGROUND("BGROUND", "バックグラウンド動作", "バックグラウンドで動作中に通知が表示されます"),
        WARNING("WARNING", "誤発信防止の警告表示", "誤発信防止機能を無効にすると通知が表示されます"),
        UPDATE("UPDATE", "アプリ更新の完了通知", "再セットアップが必要な場合に通知が表示されます");
        /**
         * チャンネルID
         */
        public final String id;
        /**
         * チャンネル名
         */
        public final String name;
        /**
         * チャンネル説明
         */
        public final String description;

        ChannelEnum(String id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }
    }

    /**
     * The int id is the notification id, so posting the same entry again replaces its previous
     * notification and cancel removes it.
     */
    public enum NotificationEnum {
        BGROUND(1, "バックグラウンド動作中", "ここをタップするとアプリが開きます"),
        WARNING(2, "誤発信防止機能が無効です", "ここをタップするとアプリが開きます"),
        UPDATE(3, "アプリを更新しました", "ここをタップして設定を確認して下さい");
        /**
         * ID
         */
        public final int id;
        /**
         * タイトル
         */
        public final String title;
        /**
         * メッセージ
         */
        public final String text;

        NotificationEnum(int id, String title, String text) {
            this.id = id;
            this.title = title;
            this.text = text;
        }
    }

    /**
     * Shows the ongoing warning while the master switch is off, using the switch's expiry time as
     * its timeout, and clears it once the switch is on.
     */
    public static void updateWarningNotification(Context context) {
        boolean isMasterSwitchOn = MainActivity.getMasterSwitch(context);
        if (isMasterSwitchOn) {
            cancel(context, NotificationEnum.WARNING);
        } else {
            // 通知表示
            long expireTime = MainActivity.getMasterSwitchExpire(context);
            notify(context, ChannelEnum.WARNING, NotificationEnum.WARNING, true, expireTime);
        }
    }

    public static void notify(Context context, ChannelEnum channelEnum, NotificationEnum notificationEnum, boolean isOnGoing, long expireTime) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // アプリ起動のインテントを作成
        Intent nextIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(nextIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, which rebuilds MainActivity together with its parent stack.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // 通知チャンネルの作成
        NotificationChannel channel = new NotificationChannel(channelEnum.id, channelEnum.name, NotificationManager.IMPORTANCE_DEFAULT);
        // Creating a channel whose id already exists is allowed by the platform, so the channel is
        // registered on every call rather than once.
        channel.setDescription(channelEnum.description);
        notificationManager.createNotificationChannel(channel);
        // 通知の作成
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelEnum.id);
        builder.setContentTitle(notificationEnum.title);
        builder.setContentText(notificationEnum.text);
        builder.setSmallIcon(R.drawable.ic_notification);
        // Ongoing notifications cannot be swiped away; the others are dismissed when tapped.
        if (isOnGoing) {
            builder.setOngoing(true);
        } else {
            builder.setAutoCancel(true);
        }
        // expireTime is an absolute time in epoch milliseconds, with -1 and Long.MAX_VALUE meaning
        // no expiry; otherwise the timeout is the remaining time, e.g. an expiry 60000 ms from now
        // removes the notification after about a minute.
        if (expireTime != -1 && expireTime != Long.MAX_VALUE) {
            builder.setTimeoutAfter(expireTime - System.currentTimeMillis());
        }
        builder.setContentIntent(pendingIntent);
        builder.setSilent(true);
        Notification notification = builder.build();
        // 通知の発行
        notificationManager.notify(notificationEnum.id, notification);
    }

    public static void cancel(Context context, NotificationEnum notificationEnum) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationEnum.id);
    }
}
