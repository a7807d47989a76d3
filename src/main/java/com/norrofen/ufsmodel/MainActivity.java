/*
 * Builds this screen entirely in code and drives reading the UFS model string through the bundled
 * adb binary. warmUp checks the binary shortly after start. onExecute runs version, start-server,
 * session.connectLoop and session.readUfsModel on a background thread. Pairing either starts
 * PairService as a foreground notification or falls back to an in-app dialog that watches for a
 * pairing port, calls session.pair and reconnects. Worker threads never touch views directly:
 * every update goes through the main-thread Handler, and the busy flag lets only one of the
 * execute, reconnect or pair workers run at a time.
 */
package com.norrofen.ufsmodel;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * UFS 型号读取器主界面。
 *
 * <p>通过内置 ADB 与本机无线调试配对、连接，再经 {@link AdbSession} 读取并显示 {@code ufsModel}。</p>
 */
public class MainActivity extends Activity {

    /**
     * Tag for every logcat write here; log() sends each screen log line to logcat under it as
     * well.
     */
    private static final String TAG = "UFSReader";

    /**
     * Main-thread handler through which worker threads update views; setStatus, appendLog,
     * setBusyUi and showResult post to it, so they can be called from any thread and their effects
     * apply in posting order.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Taken from session.adb() in onCreate, so kill-server, start-server and devices calls here go
     * through the object the session exposes.
     */
    private Adb adb;
    private AdbSession session;

    private View dot;
    private TextView statusTitle, statusHint, logView;
    private LinearLayout logBody;
    private TextView valueView, metaView, copyBtn, execBtn, pairBtn, reconnectBtn, logToggle;

    /**
     * Set on the main thread by the three job entry points and cleared by the worker in its
     * finally block, hence volatile; refreshStatus also reads it.
     */
    private volatile boolean busy = false;
    /**
     * Null until showResult stores a model; copyModel does nothing while it is null.
     */
    private String currentModel = null;
    /**
     * Only touched inside runnables posted to ui, so it is changed on the main thread alone.
     */
    private final StringBuilder logBuf = new StringBuilder();
    /** 是否因配对而申请过通知权限。 */
    private boolean pairAfterPermission = false;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the
     * notification-permission answer.
     */
    private static final int REQ_NOTIF = 101;
    /**
     * Tracks whether the log body is expanded; it starts false to match the body's initial GONE
     * visibility.
     */
    private boolean logOpen = false;
    /** The pairing dialog last shown, dismissed at destroy so its onDismiss stops the watch. */
    private Dialog pairDialog;

    /**
     * Adapter handed to AdbSession so every line the session reports reaches logcat and the
     * on-screen log through log().
     */
    private final AdbSession.Log sessionLog = new AdbSession.Log() {
        @Override public void line(String s) { log(s); }
    };

    // ====================================================================
    // 启动
    // ====================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session must exist before adb, which is read from it, and before warmUp or any
        // button can run.
        super.onCreate(savedInstanceState);
        session = new AdbSession(this);
        adb = session.adb();
        // Window flags and bar colours are applied before the content view is set.
        applyWindowStyle();
        setContentView(buildUi());
        // warmUp is posted 260 ms later, after onCreate returns and the views from buildUi exist;
        // its ADB check then runs on the main thread.
        ui.postDelayed(new Runnable() { @Override public void run() { warmUp(); } }, 260);
        // A pairing intent that started the activity opens the dialog 200 ms later, so it is
        // queued ahead of warmUp.
        handleIntent(getIntent(), true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return the newest one.
        setIntent(intent);
        handleIntent(intent, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground; refreshStatus skips the update while a job is
        // running, so its progress text is not overwritten.
        refreshStatus();
    }

    @Override
    protected void onDestroy() {
        // Dismissing triggers the dialog's dismiss listener, which stops the port watch started in
        // showPairDialog.
        if (pairDialog != null) pairDialog.dismiss();
        super.onDestroy();
    }

    /** 处理从通知栏点击带来的「应用内配对」请求。 */
    private void handleIntent(Intent intent, boolean fromForeground) {
        // Only intents carrying ACTION_MANUAL_PAIR are handled; every other intent leaves the
        // screen as it is.
        if (intent == null) return;
        if (!ACTION_MANUAL_PAIR.equals(intent.getAction())) return;
        // Missing extra yields -1, which showPairDialog treats as "discover the port itself".
        final int port = intent.getIntExtra(EXTRA_PORT, -1);
        // Clearing the action means a later handleIntent call on the same intent object returns at
        // the action check.
        intent.setAction(null); // 避免重复触发
        if (fromForeground) {
            ui.postDelayed(new Runnable() { @Override public void run() { showPairDialog(port); } }, 200);
        }
    }

    /**
     * Public so another component can build the intent that handleIntent recognises; EXTRA_PORT
     * carries the pairing port.
     */
    public static final String ACTION_MANUAL_PAIR = "com.norrofen.ufsmodel.action.MANUAL_PAIR";
    public static final String EXTRA_PORT = "port";

    /**
     * Colours both system bars from the page gradient ends.
     */
    private void applyWindowStyle() {
        Window w = getWindow();
        w.setStatusBarColor(Ui.BG_TOP);
        w.setNavigationBarColor(Ui.BG_BOT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The divider colour setter exists only from API 28, hence the version guard.
            w.setNavigationBarDividerColor(0);
        }
        // 让键盘弹出时页面能滚动，输入框不被遮挡
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Logs where the bundled binary lives and whether it can run. If it cannot, it leaves an error
     * status with diagnostics in the log; otherwise it shows the idle status via refreshStatus.
     */
    private void warmUp() {
        Log.i(TAG, "nativeLibraryDir=" + getApplicationInfo().nativeLibraryDir);
        Log.i(TAG, "adbBin=" + adb.binPath() + " ready=" + adb.ready());
        log("内置 ADB: " + adb.binPath());
        log("可执行: " + adb.ready());
        // Once this error status is set, refreshStatus keeps it, because it also returns early
        // while adb is not ready.
        if (!adb.ready()) {
            setStatus(Ui.ERR, "内置 ADB 不可用", "组件缺失，请重新安装本应用");
            appendLog(adb.diagnostics());
        } else {
            refreshStatus();
        }
    }

    /**
     * Picks the idle text from the stored paired flag. It does nothing while a job runs or while
     * the binary is unusable, so those states keep their own status.
     */
    private void refreshStatus() {
        if (busy || !adb.ready()) return;
        SharedPreferences p = session.prefs();
        // The same K_PAIRED key decides the hint in failConnection.
        if (p.getBoolean(AdbSession.K_PAIRED, false)) {
            setStatus(Ui.IDLE, "待读取", "已配对过，点「执行」直接读取");
        } else {
            setStatus(Ui.IDLE, "未连接", "点「配对设备」在通知栏完成配对");
        }
    }

    // ====================================================================
    // UI 构建
    // ====================================================================

    private View buildUi() {
        // Builds the whole view tree in code and stores the views that later methods update into
        // fields. It must run before any posted runnable touches statusTitle, logView or the
        // buttons.
        final LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // Final because the insets listener below reuses it when it recomputes the padding.
        final int pad = Ui.dp(this, 20);
        // Initial padding only; the insets listener replaces it with the same base values plus the
        // system bar heights.
        col.setPadding(pad, Ui.dp(this, 22), pad, Ui.dp(this, 34));

        TextView title = Ui.text(this, "UFS 型号读取", 27, Ui.TEXT, true);
        title.setLetterSpacing(0.01f);
        col.addView(title);

        TextView sub = Ui.text(this, "无线调试 · 免 root 读取闪存型号", 13, Ui.TEXT_DIM, false);
        LinearLayout.LayoutParams subLp = wrap();
        subLp.topMargin = Ui.dp(this, 8);
        col.addView(sub, subLp);

        // 状态卡片
        LinearLayout statusCard = new LinearLayout(this);
        statusCard.setOrientation(LinearLayout.VERTICAL);
        statusCard.setBackground(Ui.glassCard(this));
        int ip = Ui.dp(this, 18);
        statusCard.setPadding(ip, ip, ip, ip);
        LinearLayout.LayoutParams scl = match();
        scl.topMargin = Ui.dp(this, 26);
        col.addView(statusCard, scl);

        LinearLayout srow = new LinearLayout(this);
        srow.setOrientation(LinearLayout.HORIZONTAL);
        srow.setGravity(Gravity.CENTER_VERTICAL);
        dot = new View(this);
        // 9 dp square view whose round background comes from setDot, which also draws at size 9.
        srow.addView(dot, new LinearLayout.LayoutParams(Ui.dp(this, 9), Ui.dp(this, 9)));
        setDot(Ui.IDLE);
        statusTitle = Ui.text(this, "未连接", 15, Ui.TEXT, true);
        LinearLayout.LayoutParams stl = wrap();
        stl.leftMargin = Ui.dp(this, 10);
        srow.addView(statusTitle, stl);
        statusCard.addView(srow);

        statusHint = Ui.text(this, "点「配对设备」在通知栏完成配对", 12, Ui.TEXT_DIM, false);
        LinearLayout.LayoutParams hl = match();
        hl.topMargin = Ui.dp(this, 7);
        statusCard.addView(statusHint, hl);

        // 结果卡片
        LinearLayout valCard = new LinearLayout(this);
        valCard.setOrientation(LinearLayout.VERTICAL);
        valCard.setBackground(Ui.glassCard(this));
        valCard.setPadding(ip, ip, ip, ip);
        LinearLayout.LayoutParams vcl = match();
        vcl.topMargin = Ui.dp(this, 14);
        col.addView(valCard, vcl);

        TextView cap = Ui.text(this, "UFS MODEL", 10.5f, Ui.TEXT_MUTE, true);
        cap.setLetterSpacing(0.22f);
        valCard.addView(cap);

        valueView = Ui.text(this, "—", 24, Ui.TEXT, true);
        valueView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        valueView.setTextIsSelectable(true);
        valueView.setLetterSpacing(0.02f);
        LinearLayout.LayoutParams vvl = match();
        vvl.topMargin = Ui.dp(this, 12);
        valCard.addView(valueView, vvl);

        LinearLayout mrow = new LinearLayout(this);
        mrow.setOrientation(LinearLayout.HORIZONTAL);
        mrow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams mrl = match();
        mrl.topMargin = Ui.dp(this, 16);
        valCard.addView(mrow, mrl);

        metaView = Ui.text(this, "尚未读取", 12, Ui.TEXT_MUTE, false);
        // Single line with end ellipsis, plus zero width and weight 1 below, so long meta text
        // shrinks instead of pushing the copy button off the row.
        metaView.setSingleLine(true);
        metaView.setEllipsize(TextUtils.TruncateAt.END);
        mrow.addView(metaView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        copyBtn = pill("复制", false);
        // Disabled and dimmed to half alpha until showResult enables it after a successful read.
        copyBtn.setEnabled(false);
        copyBtn.setAlpha(0.5f);
        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { copyModel(); }
        });
        mrow.addView(copyBtn);

        // 执行按钮
        execBtn = pill("执  行", true);
        LinearLayout.LayoutParams elp = match();
        elp.topMargin = Ui.dp(this, 20);
        // Fixed 56 dp height; the button's own padding would otherwise set its height.
        elp.height = Ui.dp(this, 56);
        col.addView(execBtn, elp);
        execBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onExecute(); }
        });

        // 配对 / 重连
        LinearLayout drow = new LinearLayout(this);
        drow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams drl = match();
        drl.topMargin = Ui.dp(this, 12);
        col.addView(drow, drl);

        pairBtn = pill("配对设备", false);
        // Zero width with weight 1 on both buttons splits the row evenly, minus the reconnect
        // button's 10 dp left margin.
        drow.addView(pairBtn, new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1));
        pairBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onPairClicked(); }
        });

        reconnectBtn = pill("重新连接", false);
        LinearLayout.LayoutParams rbl = new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1);
        rbl.leftMargin = Ui.dp(this, 10);
        drow.addView(reconnectBtn, rbl);
        reconnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onReconnect(); }
        });

        // 日志（默认折叠）
        LinearLayout logCard = new LinearLayout(this);
        logCard.setOrientation(LinearLayout.VERTICAL);
        logCard.setBackground(Ui.glassCard(this));
        logCard.setPadding(ip, Ui.dp(this, 14), ip, Ui.dp(this, 14));
        LinearLayout.LayoutParams lgc = match();
        lgc.topMargin = Ui.dp(this, 14);
        col.addView(logCard, lgc);

        LinearLayout lgh = new LinearLayout(this);
        lgh.setOrientation(LinearLayout.HORIZONTAL);
        lgh.setGravity(Gravity.CENTER_VERTICAL);
        logCard.addView(lgh, match());
        logToggle = Ui.text(this, "运行日志", 13, Ui.TEXT_DIM, true);
        lgh.addView(logToggle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        final TextView chev = Ui.text(this, "展开", 12, Ui.TEXT_MUTE, false);
        lgh.addView(chev);

        logBody = new LinearLayout(this);
        logBody.setOrientation(LinearLayout.VERTICAL);
        // Collapsed at start, matching logOpen=false and the chevron's initial text.
        logBody.setVisibility(View.GONE);
        LinearLayout.LayoutParams lbl = match();
        lbl.topMargin = Ui.dp(this, 12);
        logCard.addView(logBody, lbl);

        ScrollView sv = new ScrollView(this);
        sv.setBackground(Ui.round(0x14FFFFFF, Ui.dp(this, 14)));
        sv.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        LinearLayout.LayoutParams svl = match();
        // Fixed 168 dp viewport; longer logs scroll inside it.
        svl.height = Ui.dp(this, 168);
        logBody.addView(sv, svl);

        logView = Ui.mono(this, 10.5f, Ui.TEXT_DIM);
        sv.addView(logView);

        // The whole header row toggles expansion, and the chevron text flips to match.
        lgh.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                logOpen = !logOpen;
                logBody.setVisibility(logOpen ? View.VISIBLE : View.GONE);
                chev.setText(logOpen ? "收起" : "展开");
            }
        });

        // 关于入口
        TextView about = Ui.text(this, "关于 · 免责声明 · 开源许可", 12.5f, Ui.LINK, true);
        about.setGravity(Gravity.CENTER);
        about.setSingleLine(true);
        about.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        // Ripple over an outlined rounded rect. Math.max keeps the stroke at least 1 px on screens
        // where 1 dp would round to 0.
        about.setBackground(Ui.ripple(this,
                Ui.outline(0x2EFFFFFF, 0x08FFFFFF, Ui.dp(this, 14), Math.max(1, Ui.dp(this, 1))),
                Ui.dp(this, 14), 0x22FFFFFF));
        about.setClickable(true);
        about.setFocusable(true);
        about.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showAboutDialog();
            }
        });
        LinearLayout.LayoutParams abl = wrap();
        abl.topMargin = Ui.dp(this, 26);
        abl.gravity = Gravity.CENTER_HORIZONTAL;
        col.addView(about, abl);

        TextView foot = Ui.text(this,
                "数据全部在本机处理 · 非官方第三方工具", 11, Ui.TEXT_MUTE, false);
        foot.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams fl = match();
        fl.topMargin = Ui.dp(this, 12);
        col.addView(foot, fl);

        final ScrollView root = new ScrollView(this);
        // fillViewport stretches the column to full height when content is shorter than the
        // screen, so the page background covers it.
        root.setFillViewport(true);
        root.setBackground(Ui.pageBackground());
        root.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 跟随状态栏/导航栏 insets 自动留白，避免内容被系统栏遮挡。
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            // Recomputed on every insets dispatch from the base padding, so repeated calls do not
            // accumulate. For example, at density 3 with a 72 px status bar the top padding
            // becomes 66 + 72 = 138 px.
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                final int top = insets.getSystemWindowInsetTop();
                final int bottom = insets.getSystemWindowInsetBottom();
                col.setPadding(pad, Ui.dp(MainActivity.this, 22) + top,
                        pad, Ui.dp(MainActivity.this, 34) + bottom);
                // Returns the insets unchanged, so views below also receive them.
                return insets;
            }
        });
        // Requests a dispatch so the listener runs even if insets were already applied before it
        // was attached.
        root.requestApplyInsets();
        return root;
    }

    /**
     * Returns a fresh object on each call because callers set margins and heights on the result.
     */
    private LinearLayout.LayoutParams match() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds a rounded, clickable text button. Primary buttons get 16.5 sp white text, an 18 dp
     * radius and a stronger ripple (0x40 alpha); secondary ones get 14 sp, 16 dp and 0x22.
     */
    private TextView pill(String text, boolean primary) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(primary ? 16.5f : 14);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setTextColor(primary ? Color.WHITE : Ui.TEXT);
        int r = Ui.dp(this, primary ? 18 : 16);
        t.setBackground(Ui.ripple(this,
                primary ? Ui.primaryBg(this) : Ui.secondaryBg(this),
                r, primary ? 0x40FFFFFF : 0x22FFFFFF));
        t.setPadding(Ui.dp(this, 18), Ui.dp(this, 10), Ui.dp(this, 18), Ui.dp(this, 10));
        t.setClickable(true);
        t.setFocusable(true);
        return t;
    }

    // ====================================================================
    // 状态 / 日志
    // ====================================================================

    private void setDot(int color) {
        // Touches the view directly, so it is only called on the main thread: from buildUi and
        // from inside setStatus's posted runnable.
        dot.setBackground(Ui.dot(this, color, 9));
    }

    /**
     * Posts the change, so any thread may call it. Because the handler runs posts in order, the
     * last setStatus call wins.
     */
    private void setStatus(final int color, final String title, final String hint) {
        ui.post(new Runnable() {
            @Override public void run() {
                setDot(color);
                statusTitle.setText(title);
                statusHint.setText(hint);
            }
        });
    }

    /**
     * Trims with hysteresis: past 16000 characters it keeps only the last 14000. For example, at
     * 16050 the first 2050 are deleted, and trimming does not recur until the text grows by more
     * than 2000 again. The cut can fall mid-line.
     */
    private void appendLog(final String s) {
        ui.post(new Runnable() {
            @Override public void run() {
                logBuf.append(s).append('\n');
                // 超过 16000 字符时截断最早部分
                if (logBuf.length() > 16000) {
                    logBuf.delete(0, logBuf.length() - 14000);
                }
                logView.setText(logBuf.toString());
            }
        });
    }

    /**
     * Writes to logcat immediately; the on-screen copy appears when the posted append runs.
     */
    private void log(String s) {
        Log.d(TAG, s);
        appendLog(s);
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    // ====================================================================
    // 核心：执行 → 读取 UFS 型号
    // ====================================================================

    private void onExecute() {
        // The check and the set both happen on the main thread before the worker starts, so a
        // second tap during a read is ignored.
        if (busy) return;
        busy = true;
        setBusyUi(true);
        setStatus(Ui.WARN, "读取中…", "正在连接设备并执行命令");
        // Empty line separates this run from earlier output in the log.
        log("");
        log("════════ 开始读取 ════════");

        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // 1) 就绪性检查
                    {
                        // Runs before the readiness check so the version output is logged even
                        // when the binary cannot run.
                        Adb.Res r = adb.version();
                        log("$ adb version\n" + AdbSession.trimTo(r.text(), 4));
                    }
                    if (!adb.ready()) {
                        fail("内置 ADB 不可用", adb.diagnostics());
                        return;
                    }
                    // 2) 启动本地 ADB 服务
                    {
                        Adb.Res r = adb.startServer();
                        log("$ adb start-server\n" + AdbSession.trimTo(r.text(), 4));
                    }

                    // 3) 自动：发现 → 连接
                    String serial = session.connectLoop(sessionLog, new AdbSession.Progress() {
                        @Override public void status(String s) {
                            setStatus(Ui.WARN, "连接中…", s);
                        }
                    });
                    // Null means no usable connection; failConnection then chooses the message
                    // from device state and stored prefs.
                    if (serial == null) {
                        failConnection();
                        return;
                    }
                    log("使用设备: " + serial);

                    // 4) 读取
                    setStatus(Ui.WARN, "读取中…", "命令已发送");
                    AdbSession.Read rd = session.readUfsModel(serial, sessionLog);
                    // Null and empty model are both treated as "not found".
                    if (rd.model == null || rd.model.length() == 0) {
                        fail("没有读到 UFS 型号",
                                "命令已执行，但输出里没有 ufsModel。\n可能是该机型没有 vivo_common_service。");
                        return;
                    }
                    // Also marks the run successful; status and log are updated there.
                    showResult(rd.model, rd.meta);
                } catch (Throwable t) {
                    fail("发生异常", String.valueOf(t));
                } finally {
                    // The finally block runs after early returns too, so busy is always cleared
                    // and the buttons re-enabled.
                    busy = false;
                    ui.post(new Runnable() { @Override public void run() { setBusyUi(false); } });
                }
            }
        }, "ufs-read").start();
    }

    /**
     * Kills the local adb server, then reconnects with no progress callback, so the hint stays on
     * its opening text until the outcome.
     */
    private void onReconnect() {
        if (busy) return;
        busy = true;
        setBusyUi(true);
        setStatus(Ui.WARN, "重连中…", "正在重置本地 ADB 服务");
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    log("");
                    log("════════ 重置连接 ════════");
                    log("$ adb kill-server");
                    adb.killServer();
                    String serial = session.connectLoop(sessionLog, null);
                    if (serial != null) {
                        // Success here only reports the connection; no model is read.
                        setStatus(Ui.OK, "已连接", "设备已授权，可以执行读取");
                    } else {
                        failConnection();
                    }
                } catch (Throwable t) {
                    fail("重连失败", String.valueOf(t));
                } finally {
                    busy = false;
                    ui.post(new Runnable() { @Override public void run() { setBusyUi(false); } });
                }
            }
        }, "ufs-reconnect").start();
    }

    /**
     * Posts the change, so workers may call it. While busy it disables the execute, pair and
     * reconnect buttons, dims the execute button and swaps its label; the copy button is left
     * alone.
     */
    private void setBusyUi(boolean b) {
        ui.post(new Runnable() {
            @Override public void run() {
                execBtn.setEnabled(!b);
                execBtn.setAlpha(b ? 0.6f : 1f);
                execBtn.setText(b ? "读取中…" : "执  行");
                pairBtn.setEnabled(!b);
                reconnectBtn.setEnabled(!b);
            }
        });
    }

    /**
     * Stores the model on the calling thread before posting the view update, so a copy works once
     * the button becomes enabled.
     */
    private void showResult(final String model, final String meta) {
        currentModel = model;
        ui.post(new Runnable() {
            @Override public void run() {
                valueView.setText(model);
                metaView.setText(meta);
                copyBtn.setEnabled(true);
                copyBtn.setAlpha(1f);
            }
        });
        setStatus(Ui.OK, "读取成功", "点击「复制」即可复制型号");
        log("✔ ufsModel = " + model);
    }

    /**
     * The status hint comes from keywords in the title, while the detail goes only to the log; a
     * null detail is skipped.
     */
    private void fail(String title, String detail) {
        setStatus(Ui.ERR, title, shortHint(title));
        log("✘ " + title);
        if (detail != null) log(detail);
    }

    /**
     * Checks keywords in order, and the first match wins. "尚未完成配对" gets the pairing hint and
     * "无线调试未开启" the settings path; "设备未授权" matches none of the keywords and gets the generic log
     * hint.
     */
    private String shortHint(String title) {
        if (title.contains("配对")) return "点「配对设备」完成一次配对";
        if (title.contains("无线调试")) return "设置 → 开发者选项 → 无线调试";
        if (title.contains("型号")) return "该机型可能不支持此命令";
        return "展开日志查看详情";
    }

    /** 连接失败时给出针对性的引导。 */
    private void failConnection() {
        String devs = adb.devices().text();
        if (Model.hasUnauthorized(Model.devices(devs))) {
            fail("设备未授权",
                    "检测到 unauthorized 设备，说明还没有配对成功。请点「配对设备」。");
            return;
        }
        if (!session.wirelessDebugEnabled()) {
            fail("无线调试未开启",
                    "请到 设置 → 开发者选项 → 无线调试 打开开关，再点「执行」。");
            return;
        }
        if (!session.prefs().getBoolean(AdbSession.K_PAIRED, false)) {
            fail("尚未完成配对",
                    "还没有和本机配对过。点「配对设备」，\n通知栏会自动搜索配对端口，直接在那里填 6 位配对码即可。");
            return;
        }
        fail("无法连接到设备",
                "请确认：\n1. 无线调试开关处于打开状态\n2. 手机与已连接的 Wi-Fi 正常\n3. 展开日志查看尝试过的端口");
    }

    // ====================================================================
    // 原生配对：通知栏前台服务 + 通知内直接输入配对码
    // ====================================================================

    private void onPairClicked() {
        // The notification permission needs a runtime grant only from API 33. Below that, or once
        // granted, the foreground pairing service starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            pairAfterPermission = true;
            // Waits for onRequestPermissionsResult, which either starts the service or opens the
            // in-app dialog.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
            return;
        }
        startPairService();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_NOTIF) {
            // An empty grantResults array, which arrives when the request is interrupted, counts
            // as denied and leads to the in-app dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPairService();
            } else {
                // 通知被拒：退回到应用内弹窗配对
                toast("未授予通知权限，改用应用内配对");
                showPairDialog(-1);
            }
        }
    }

    /**
     * If the service cannot be started in the foreground, the in-app dialog opens instead, so
     * pairing stays possible.
     */
    private void startPairService() {
        Intent intent = new Intent(this, PairService.class).setAction(PairService.ACTION_START);
        try {
            startForegroundService(intent);
            toast("已开始搜索，请在通知栏输入配对码");
        } catch (Throwable t) {
            Log.w(TAG, "startForegroundService failed", t);
            toast("无法启动通知栏配对，改用应用内配对");
            showPairDialog(-1);
        }
    }

    private void showPairDialog() { showPairDialog(-1); }

    /** 应用内配对弹窗。{@code autoPort<=0} 时自动发现配对端口。 */
    private void showPairDialog(final int autoPort) {
        final Dialog dialog = pairDialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(Ui.dialogBg(this));
        int p = Ui.dp(this, 22);
        root.setPadding(p, p, p, p);

        root.addView(Ui.text(this, "配对设备", 19, Ui.TEXT, true));
        TextView steps = Ui.text(this,
                "1  设置 → 开发者选项 → 无线调试\n"
                + "2  点「使用配对码配对设备」\n"
                + "3  保持弹窗打开，把 6 位配对码填到下面\n\n"
                + "小技巧：点「配对设备」后也可以直接在通知栏里填配对码。",
                12.5f, Ui.TEXT_DIM, false);
        LinearLayout.LayoutParams sl = match();
        sl.topMargin = Ui.dp(this, 12);
        root.addView(steps, sl);

        final EditText port = input("配对端口（自动发现）");
        // Numeric keyboard only; the value is still validated only for emptiness on confirm.
        port.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A port from the notification intent pre-fills the field; otherwise the watch below may
        // fill it.
        if (autoPort > 0) port.setText(String.valueOf(autoPort));
        LinearLayout.LayoutParams pl = match();
        pl.topMargin = Ui.dp(this, 18);
        root.addView(port, pl);

        final EditText code = input("6 位配对码");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        LinearLayout.LayoutParams cl = match();
        cl.topMargin = Ui.dp(this, 10);
        root.addView(code, cl);

        // Green text when the port came from the intent; otherwise a muted "listening" line until
        // the watch reports.
        final TextView hint = Ui.text(this,
                autoPort > 0 ? "端口 " + autoPort + "（来自通知栏）" : "正在监听配对端口…",
                11.5f, autoPort > 0 ? Ui.OK : Ui.TEXT_MUTE, false);
        LinearLayout.LayoutParams hl = match();
        hl.topMargin = Ui.dp(this, 10);
        root.addView(hint, hl);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rl = match();
        rl.topMargin = Ui.dp(this, 18);
        root.addView(row, rl);

        final TextView cancel = pill("取消", false);
        row.addView(cancel, new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1));

        final TextView confirm = pill("开始配对", true);
        // Weight 1.25 against cancel's 1 makes the confirm button slightly wider.
        LinearLayout.LayoutParams cf = new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1.25f);
        cf.leftMargin = Ui.dp(this, 10);
        row.addView(confirm, cf);

        // Watches for the pairing service. It fills the port field only while it is still empty,
        // so a typed or intent-supplied port is kept, and it always updates the hint to the
        // discovered port.
        final NsdProbe.Watch watch = new NsdProbe.Watch(this);
        watch.start(Adb.SERVICE_PAIRING, new NsdProbe.Port() {
            @Override public void onPort(int p) {
                if (port.getText().length() == 0) port.setText(String.valueOf(p));
                hint.setText("已自动发现配对端口 " + p);
                hint.setTextColor(Ui.OK);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            // Stops the watch before closing; closing triggers the dismiss listener as well.
            @Override public void onClick(View vv) { watch.stop(); dialog.dismiss(); }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View vv) {
                String pt = port.getText().toString().trim();
                String ct = code.getText().toString().trim();
                // Both fields are required; the dialog stays open until they are filled.
                if (pt.isEmpty() || ct.isEmpty()) {
                    toast("请填写配对端口与配对码");
                    return;
                }
                watch.stop();
                dialog.dismiss();
                // The dialog is already closed here; doPairInApp ignores the request if another
                // job is running.
                doPairInApp(pt, ct);
            }
        });

        dialog.setContentView(root);
        // Outside taps do not close it, so a half-typed code is not lost by a stray tap.
        dialog.setCanceledOnTouchOutside(false);
        // Stops the watch whatever closes the dialog, including back presses and onDestroy.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) { watch.stop(); }
        });

        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams wlp = w.getAttributes();
            wlp.dimAmount = 0.62f;
            w.setAttributes(wlp);
            // Width is 92% of the screen; a 1080 px screen gives (int) 993.6 = 993 px.
            int dw = (int) (getResources().getDisplayMetrics().widthPixels * 0.92f);
            w.setLayout(dw, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    /**
     * Styled single-line field shared by both pairing inputs.
     */
    private EditText input(String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setHintTextColor(Ui.TEXT_MUTE);
        e.setTextColor(Ui.TEXT);
        e.setTextSize(14);
        e.setSingleLine(true);
        e.setBackground(Ui.inputBg(this));
        int p = Ui.dp(this, 14);
        e.setPadding(p, Ui.dp(this, 12), p, Ui.dp(this, 12));
        return e;
    }

    /**
     * On successful pairing, kills the local adb server and reconnects. A successful pairing that
     * fails to connect ends in a warning, not a failure, because the pairing itself is kept.
     */
    private void doPairInApp(final String port, final String code) {
        if (busy) return;
        busy = true;
        setBusyUi(true);
        setStatus(Ui.WARN, "配对中…", "正在与设备交换密钥");
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    log("");
                    log("════════ 配对 ════════");
                    boolean ok = session.pair(port, code, sessionLog);
                    if (ok) {
                        log("配对成功，正在连接…");
                        adb.killServer();
                        String serial = session.connectLoop(sessionLog, null);
                        if (serial != null) {
                            setStatus(Ui.OK, "已连接", "配对完成，点「执行」读取型号");
                            // The toast is posted to the main thread because Toast.makeText on a
                            // worker thread without a Looper throws.
                            ui.post(new Runnable() { @Override public void run() { toast("配对成功"); } });
                        } else {
                            setStatus(Ui.WARN, "配对成功", "但连接失败，请点「执行」重试");
                        }
                    } else {
                        // A false result from pair means the code was rejected or the pairing
                        // attempt did not complete.
                        fail("配对失败", "请确认配对码正确，且设备上的配对弹窗仍处于打开状态。");
                    }
                } catch (Throwable t) {
                    fail("配对异常", String.valueOf(t));
                } finally {
                    busy = false;
                    ui.post(new Runnable() { @Override public void run() { setBusyUi(false); } });
                }
            }
        }, "ufs-pair").start();
    }

    // ====================================================================
    // 关于 / 免责声明 / 开源许可
    // ====================================================================

    private void showAboutDialog() {
        // Same window styling as the pairing dialog. The text area is capped at 60% of the screen
        // height and scrolls inside it.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(Ui.dialogBg(this));
        int p = Ui.dp(this, 22);
        root.setPadding(p, p, p, Ui.dp(this, 16));

        root.addView(Ui.text(this, "关于与开源许可", 19, Ui.TEXT, true));
        TextView ver = Ui.text(this, "UFS 型号读取器  v" + Legal.APP_VERSION, 12, Ui.TEXT_MUTE, false);
        LinearLayout.LayoutParams vl = match();
        vl.topMargin = Ui.dp(this, 6);
        root.addView(ver, vl);

        ScrollView sv = new ScrollView(this);
        LinearLayout.LayoutParams svl = match();
        svl.topMargin = Ui.dp(this, 14);
        svl.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.6f);
        root.addView(sv, svl);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        sv.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Only the first section gets the small top margin; only the licence text is monospaced on
        // a tinted box.
        addLegalSection(col, "非官方声明", Legal.NON_AFFILIATION, false, true);
        addLegalSection(col, "免责声明", Legal.DISCLAIMER, false, false);
        addLegalSection(col, "隐私说明", Legal.PRIVACY, false, false);
        addLegalSection(col, "开源许可", Legal.LICENSE_ADB_HEADER + "\n\n" + Legal.LICENSE_TEXT, true, false);

        TextView close = pill("关闭", false);
        LinearLayout.LayoutParams cl = match();
        cl.topMargin = Ui.dp(this, 16);
        cl.height = Ui.dp(this, 46);
        root.addView(close, cl);
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View vv) { dialog.dismiss(); }
        });

        dialog.setContentView(root);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams wlp = w.getAttributes();
            wlp.dimAmount = 0.62f;
            w.setAttributes(wlp);
            int dw = (int) (getResources().getDisplayMetrics().widthPixels * 0.92f);
            w.setLayout(dw, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    /**
     * Adds a bold heading followed by a body. The heading's top margin is 4 dp for the first
     * section and 20 dp otherwise; a mono body gets its own padding and rounded background.
     */
    private void addLegalSection(LinearLayout col, String heading, String body, boolean mono, boolean first) {
        TextView h = Ui.text(this, heading, 13, Ui.TEXT, true);
        LinearLayout.LayoutParams hl = match();
        hl.topMargin = Ui.dp(this, first ? 4 : 20);
        col.addView(h, hl);
        TextView b;
        if (mono) {
            b = Ui.mono(this, 10, Ui.TEXT_DIM);
            b.setText(body);
            b.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            b.setBackground(Ui.round(0x14FFFFFF, Ui.dp(this, 12)));
        } else {
            b = Ui.text(this, body, 12.5f, Ui.TEXT_DIM, false);
        }
        LinearLayout.LayoutParams bl = match();
        bl.topMargin = Ui.dp(this, 8);
        col.addView(b, bl);
    }

    // ====================================================================
    // 复制
    // ====================================================================

    private void copyModel() {
        // Nothing to copy before the first successful read.
        if (currentModel == null) return;
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("ufsModel", currentModel));
                // From API 33 the system shows its own clipboard confirmation, so the toast
                // appears only on older versions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) toast("已复制：" + currentModel);
            }
        } catch (Throwable t) {
            toast("复制失败");
        }
    }

    private static final String BSD_CONTENT =
            "Copyright (c) 2025, Alex Example\n"
            + "All rights reserved.\n\n"
            + "Redistribution and use in source and binary forms, with or without\n"
            + "modification, are permitted provided that the following conditions are met:\n\n"
            + "1. Redistributions of source code must retain the above copyright notice, this\n"
            + "   list of conditions and the following disclaimer.\n\n"
            + "2. Redistributions in binary form must reproduce the above copyright notice,\n"
            + "   this list of conditions and the following disclaimer in the documentation\n"
            + "   and/or other materials provided with the distribution.\n\n"
            + "3. Under no circumstances shall this project be uploaded to the Google Play\n"
            + "   Store by anyone except for the original developer.\n\n"
            + "THIS SOFTWARE IS PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS \"AS IS\"\n"
            + "AND ANY EXPRESS OR IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE\n"
            + "IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE ARE\n"
            + "DISCLAIMED. IN NO EVENT SHALL THE COPYRIGHT HOLDER OR CONTRIBUTORS BE LIABLE\n"
            + "FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL\n"
            + "DAMAGES (INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR\n"
            + "SERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER\n"
            + "CAUSED AND ON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY,\n"
            + "OR TORT (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE\n"
            + "OF THIS SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.";
}
