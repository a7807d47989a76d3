/*
 * Builds the notifications and PendingIntents for the wireless-debugging pairing flow, one method
 * per stage: scanning, port found, pairing in progress and done. All of them pass through build
 * onto the single CHANNEL, which ensureChannel must create before posting on Android 8+. Action
 * buttons open MainActivity (optionally with a port for manual entry) or send ACTION_CANCEL or
 * ACTION_RESCAN to PairService. In the found stage, a button also collects an inline reply under
 * KEY_REPLY that is delivered to PairReceiver.
 */
package com.norrofen.ufsmodel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** 无线调试配对流程的通知。 */
public final class Notifs {
    /**
     * Static helpers only; not instantiable.
     */
    private Notifs() {}

    // 配对（无线调试）相关通知共用的频道/ID
    public static final String CHANNEL = "pairing";
    public static final int ID = 1201;
    /**
     * This is the key for the inline reply text. PairReceiver reads the RemoteInput results with
     * this same key, so the two must stay equal.
     */
    public static final String KEY_REPLY = "pair_code";

    /**
     * Creates a silent pairing channel with no vibration or badge. It returns early if the
     * NotificationManager is unavailable or the channel already exists, so it can be called before
     * every post.
     */
    public static void ensureChannel(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL, "无线调试配对", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("自动搜索配对端口，并在这里直接填配对码");
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        nm.createNotificationChannel(channel);
    }

    /** 内联填码框所需的标志位（S+ 需显式 FLAG_MUTABLE）。 */
    private static int mutable() {
        // Releases below S get only FLAG_UPDATE_CURRENT, because FLAG_MUTABLE exists only from S
        // onward.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    public static PendingIntent openApp(Context ctx) {
        // Each PendingIntent in this class uses its own request code (10, 11, 13, 20, 21) so that
        // ones with the same target do not collide. FLAG_UPDATE_CURRENT then makes a rebuilt
        // intent refresh the extras of the existing one.
        return PendingIntent.getActivity(ctx, 10,
                new Intent(ctx, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * "在应用内填写"——把端口带进应用。
     * port<=0 表示端口未知。
     */
    public static PendingIntent openAppManual(Context ctx, int port) {
        // Because request code 11 and FLAG_UPDATE_CURRENT are reused, the newest call's port extra
        // replaces the earlier one for every notification holding this intent. scanning and done
        // pass -1.
        return PendingIntent.getActivity(ctx, 11,
                new Intent(ctx, MainActivity.class).setAction(MainActivity.ACTION_MANUAL_PAIR)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra(MainActivity.EXTRA_PORT, port),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns an immutable PendingIntent that starts PairService with only an action and no
     * extras.
     */
    private static PendingIntent toService(Context ctx, String action, int requestCode) {
        return PendingIntent.getService(ctx, requestCode, new Intent(ctx, PairService.class).setAction(action),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** 搜索中：在应用内填写 + 取消。 */
    public static Notification scanning(Context ctx, String title, String text) {
        // Ongoing while searching. The manual-entry button passes -1 because no port is known yet.
        return build(ctx, title, text, true,
                new Notification.Action.Builder(R.drawable.ic_stat_ufs, "在应用内填写", openAppManual(ctx, -1)).build(),
                new Notification.Action.Builder(R.drawable.ic_stat_ufs, "取消",
                        toService(ctx, PairService.ACTION_CANCEL, 20)).build());
    }

    /** 已找到端口：内联填码 + 在应用内填写 + 取消。 */
    public static Notification found(Context ctx, int port, String title, String text) {
        // Ongoing. The inline reply comes first so the code can be typed without leaving the
        // notification, and the found port travels in both the reply and the manual-entry intents.
        return build(ctx, title, text, true,
                replyAction(ctx, port),
                new Notification.Action.Builder(R.drawable.ic_stat_ufs, "在应用内填写", openAppManual(ctx, port)).build(),
                new Notification.Action.Builder(R.drawable.ic_stat_ufs, "取消",
                        toService(ctx, PairService.ACTION_CANCEL, 20)).build());
    }

    /** 配对中：只提供取消入口。 */
    public static Notification working(Context ctx, String title, String text) {
        return build(ctx, title, text, true,
                new Notification.Action.Builder(R.drawable.ic_stat_ufs, "取消",
                        toService(ctx, PairService.ACTION_CANCEL, 20)).build());
    }

    /** 终态：canRescan 时附「重新搜索」与「在应用内填写」，否则不带动作。 */
    public static Notification done(Context ctx, String title, String text, boolean canRescan) {
        // Terminal notifications are not ongoing, so build also makes them auto-cancel when
        // tapped.
        if (canRescan) {
            return build(ctx, title, text, false,
                    new Notification.Action.Builder(R.drawable.ic_stat_ufs, "重新搜索",
                            toService(ctx, PairService.ACTION_RESCAN, 21)).build(),
                    new Notification.Action.Builder(R.drawable.ic_stat_ufs, "在应用内填写", openAppManual(ctx, -1)).build());
        }
        return build(ctx, title, text, false);
    }

    /** 内联回复入口：可输入 "端口 配对码"（或仅配对码）。 */
    public static Notification.Action replyAction(Context ctx, int port) {
        // With a known port (>0) the prompt asks only for the 6-digit code; otherwise it asks for
        // both port and code.
        RemoteInput input = new RemoteInput.Builder(KEY_REPLY)
                .setLabel(port > 0 ? "输入 6 位配对码" : "输入 端口 和 配对码")
                .setAllowFreeFormInput(true).build();
        // FLAG_MUTABLE：系统要往 Intent 里填入 RemoteInput 结果。
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 13,
                new Intent(ctx, PairReceiver.class).setAction(PairReceiver.ACTION_REPLY).putExtra("port", port),
                mutable());
        return new Notification.Action.Builder(R.drawable.ic_stat_ufs,
                port > 0 ? "输入配对码" : "输入端口和配对码", pi).addRemoteInput(input).build();
    }

    /**
     * Ongoing notifications are never auto-cancelled; all others are. setOnlyAlertOnce keeps
     * repeated updates from alerting again, BigTextStyle lets long text expand, and tapping the
     * body always opens the app.
     */
    private static Notification build(Context ctx, String title, String text, boolean ongoing, Notification.Action... actions) {
        Notification.Builder builder = new Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_ufs)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(openApp(ctx))
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setAutoCancel(!ongoing);
        // From Android 12, FOREGROUND_SERVICE_IMMEDIATE makes a foreground service show this
        // notification at once instead of after the system's display delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        // Null entries in actions are skipped.
        for (Notification.Action a : actions) if (a != null) builder.addAction(a);
        return builder.build();
    }
}
