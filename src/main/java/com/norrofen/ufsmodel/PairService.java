/*
 * Runs wireless-debugging pairing as a foreground service that is driven entirely by intents
 * handled in onStartCommand. A cancel intent tears the service down, and every other intent first
 * promotes it to the foreground. A reply intent hands a port and code to handleReply, while any
 * other action starts an NSD watch for the pairing service that is bounded by a five-minute
 * timeout on the main handler. Once a reply is complete, handleReply stops the watch and runs
 * pair, killServer and connectLoop on a worker thread, then posts detachAndStop back to the main
 * thread. The volatile flags are shared between the NSD callback, the timeout runnable and that
 * worker thread, and every state is shown by replacing the single notification under Notifs.ID.
 */
package com.norrofen.ufsmodel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 前台 Service：配对端口发现 + ADB 配对与连接。
 * 通过 Intent 下发 START / RESCAN / REPLY / CANCEL 指令。
 */
public class PairService extends Service {

    public static final String ACTION_START  = "com.norrofen.ufsmodel.action.PAIR_START";
    public static final String ACTION_REPLY  = "com.norrofen.ufsmodel.action.PAIR_REPLY";
    public static final String ACTION_RESCAN = "com.norrofen.ufsmodel.action.PAIR_RESCAN";
    public static final String ACTION_CANCEL = "com.norrofen.ufsmodel.action.PAIR_CANCEL";

    public static final String EXTRA_PORT = "port";
    public static final String EXTRA_CODE = "code";

    private static final String TAG = "UFSReader";
    /**
     * 5 × 60 × 1000 = 300,000 ms, which is how long one scan may run before it gives up.
     */
    private static final long SCAN_TOTAL_MS = 5 * 60 * 1000L;

    /**
     * Bound to the main looper so that the scan timeout and the final detachAndStop run on the
     * same thread as onStartCommand.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Bounded in-memory copy of the log lines, which are also written to logcat; log trims it to
     * its most recent entries.
     */
    private final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
    private AdbSession session;
    private NsdProbe.Watch watch;
    /**
     * Volatile because the NSD callback writes it while the timeout and onStartCommand read it on
     * the main thread; -1 means no port has been found yet.
     */
    private volatile int foundPort = -1;
    private volatile boolean scanning = false;
    /**
     * Set once a terminal state is reached (scan timeout or a finished connect attempt), after
     * which late onPort callbacks are ignored.
     */
    private volatile boolean finished = false;
    /**
     * Only touched on the main thread, so it is not volatile.
     */
    private boolean scannedOnce = false;
    private Runnable timeout;

    /**
     * Adapter that routes AdbSession progress lines into this service's log.
     */
    private final AdbSession.Log logger = new AdbSession.Log() {
        @Override public void line(String msg) { log(msg); }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        session = new AdbSession(this);
        Notifs.ensureChannel(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null action, which falls through to the scan branch below.
        final String action = intent == null ? null : intent.getAction();

        if (ACTION_CANCEL.equals(action)) {
            log("用户取消");
            stopWatch();
            // A cancel is no terminal state to show: the notification goes with the service.
            stopForegroundCompat(false);
            stopSelf();
            return START_NOT_STICKY;
        }

        // 取消以外的任何入口都先转前台。
        Notification n = Notifs.scanning(this, "正在搜索配对端口",
                "请在 设置 → 开发者选项 → 无线调试 里点「使用配对码配对设备」。"
                        + "本通知会自动出现输入框，届时在这里填配对码即可。");
        goForeground(n);

        if (ACTION_REPLY.equals(action)) {
            // If the reply carries no port extra, the port already discovered is used, so a reply
            // holding only the code still pairs; the value is -1 when nothing was found.
            final int hinted = intent.getIntExtra(EXTRA_PORT, foundPort);
            final String code = intent.getStringExtra(EXTRA_CODE);
            handleReply(hinted, code);
        } else {
            // 其余指令（START / RESCAN 等）都开始搜索
            startScan(!scannedOnce);
        }

        return START_NOT_STICKY;
    }

    // first 只决定日志文案：首次搜索还是重新搜索。
    private void startScan(boolean first) {
        // A second START or RESCAN while a scan is active keeps the existing watch and timeout.
        if (scanning) {
            log("已在搜索中，忽略重复请求");
            return;
        }
        scannedOnce = true;
        scanning = true;
        // Resetting these lets a rescan leave an earlier timeout or failure state, so a new port
        // can be accepted again.
        foundPort = -1;
        finished = false;
        log(first ? "开始搜索配对端口（最长 5 分钟）" : "重新搜索配对端口");
        watch = new NsdProbe.Watch(this);
        watch.start(Adb.SERVICE_PAIRING, new NsdProbe.Port() {
            @Override public void onPort(int port) {
                // 进入终态后忽略多余回调。
                if (finished) return;
                foundPort = port;
                log("发现配对端口 " + port);
                updateNotification(Notifs.found(PairService.this, port,
                        "已找到配对端口 " + port,
                        "点下面的「输入配对码」，把设备上显示的 6 位配对码填进来。"));
            }
        });
        // A new scan cancels the previous scan's timeout, which would otherwise end this one early.
        // The timeout checks state when it fires and does nothing once a port is found or a
        // terminal state is reached.
        main.removeCallbacks(timeout);
        main.postDelayed(timeout = new Runnable() {
            @Override public void run() {
                // The check runs only at fire time: if a port was found, or handleReply already
                // called stopWatch (which clears scanning), the runnable does nothing.
                if (scanning && foundPort <= 0 && !finished) {
                    log("搜索超时，未发现配对端口");
                    stopWatch();
                    scanning = false;
                    // 扫描超时也进入终态，后续 onPort 不应该再被接受。
                    finished = true;
                    updateNotification(Notifs.done(PairService.this,
                            "没有找到配对端口",
                            "请确认无线调试已打开、并且点开了「使用配对码配对设备」弹窗，然后重新搜索。",
                            true));
                    // Detaching keeps the "not found" notification visible after the service
                    // stops.
                    detachAndStop();
                }
            }
        }, SCAN_TOTAL_MS);
    }

    private void stopWatch() {
        // Nulling the field makes repeated calls harmless, for example a cancel followed by
        // onDestroy.
        if (watch != null) { watch.stop(); watch = null; }
        scanning = false;
    }

    private void handleReply(int hintedPort, String raw) {
        // The hinted port is passed as text only when positive, otherwise null, and either
        // returned element may be null.
        String[] parts = Model.parsePairReply(raw,
                hintedPort > 0 ? String.valueOf(hintedPort) : null);
        final String port = parts[0];
        final String code = parts[1];
        // Incomplete input leaves the watch running and shows the found notification again, asking
        // only for the code when a port is already known.
        if (port == null || code == null) {
            log("配对信息不完整：端口=" + port + " 码=" + code);
            updateNotification(Notifs.found(this, hintedPort,
                    "配对信息不完整",
                    hintedPort > 0 ? "只需要填 6 位配对码。"
                                   : "请按「端口 配对码」的格式填写，例如：41235 123456"));
            return;
        }

        // 用户提交之后停止搜索，切到 WORKING 态。
        stopWatch();
        updateNotification(Notifs.working(this, "正在配对", "端口 " + port + " · 请稍候…"));

        // Pairing and connecting block, so they run off the main thread on a named worker.
        new Thread(new Runnable() {
            @Override public void run() {
                boolean paired = false;
                try {
                    paired = session.pair(port, code, logger);
                } catch (Throwable t) {
                    log("配对异常：" + t);
                }
                // On failure the service stays in the foreground with finished still false, so the
                // user can submit another reply.
                if (!paired) {
                    updateNotification(Notifs.found(PairService.this,
                            Integer.parseInt(port),
                            "配对失败",
                            "请确认配对码正确、且设备上的配对弹窗仍然开着，然后重新输入。"));
                    return;
                }

                log("配对成功，正在连接设备…");
                updateNotification(Notifs.working(PairService.this,
                        "配对成功", "正在连接设备…"));
                session.adb().killServer();
                String serial = null;
                try {
                    serial = session.connectLoop(logger, null);
                } catch (Throwable t) {
                    log("连接异常：" + t);
                }

                // Set before the final notifications so that a late onPort cannot overwrite the
                // done state.
                finished = true;
                if (serial != null) {
                    log("已连接：" + serial);
                    updateNotification(Notifs.done(PairService.this,
                            "配对完成", "设备已授权。回到 App 点「执行」即可读取 UFS 型号。", false));
                } else {
                    log("配对成功但连接失败");
                    updateNotification(Notifs.done(PairService.this,
                            "配对成功", "但自动连接失败，回到 App 点「执行」会自动重试。", false));
                }
                // 不论成功失败，都回到主线程结束 Service。
                main.post(new Runnable() { @Override public void run() { detachAndStop(); } });
            }
        }, "pair-run").start();
    }

    // ---------------- 通知工具 ----------------

    private void goForeground(Notification n) {
        try {
            // From API 29 the three-argument startForeground is used to declare the data-sync
            // foreground type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(Notifs.ID, n,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(Notifs.ID, n);
            }
        } catch (Throwable t) {
            Log.e(TAG, "startForeground failed", t);
        }
    }

    /**
     * Reusing Notifs.ID replaces the current notification instead of stacking a new one.
     */
    private void updateNotification(Notification n) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(Notifs.ID, n);
    }

    private void detachAndStop() {
        stopForegroundCompat(true);
        stopSelf();
    }

    // detach 为 true 时只解除前台状态、保留通知；否则连通知一起移除。
    private void stopForegroundCompat(boolean detach) {
        try {
            stopForeground(detach ? STOP_FOREGROUND_DETACH : STOP_FOREGROUND_REMOVE);
        } catch (Throwable ignore) {}
    }

    private void log(String s) {
        Log.d(TAG, "[PairService] " + s);
        // 只保留最近 200 行日志。
        synchronized (logLines) {
            logLines.add(s);
            // When the 201st line is added, the oldest is removed, keeping the list at 200.
            if (logLines.size() > 200) logLines.remove(0);
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Releases any active NSD watch when the system destroys the service.
        stopWatch();
        super.onDestroy();
    }
}
