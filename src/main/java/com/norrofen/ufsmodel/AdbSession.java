package com.norrofen.ufsmodel;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The adb workflow (wireless-debug connect, pair, read dumpsys) as a headless
 * session. All calls block, so callers run them on a worker thread.
 */
public class AdbSession {

    public static final String PREFS = "ufs_reader";
    public static final String K_PORT = "last_port";
    public static final String K_PAIRED = "paired_once";

    public static final String CMD_DUMPSYS = "dumpsys vivo_common_service";

    private static final String[] SYSFS_CANDIDATES = {
        "/sys/block/sda/device/model", "/sys/block/sdb/device/model",
        "/sys/block/vda/device/model", "/sys/block/vdb/device/model"
    };

    public interface Log {
        void line(String s);
    }

    public interface Progress {
        void status(String s);
    }

    private final Context ctx;
    private final Adb adb;
    private final SharedPreferences prefs;

    public AdbSession(Context c) {
        ctx = c.getApplicationContext();
        adb = new Adb(ctx);
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public Adb adb() {
        return adb;
    }

    public SharedPreferences prefs() {
        return prefs;
    }

    /** The serial of an authorised adb device, or null. */
    public String authorizedSerial() {
        // Runs `adb devices`; null when no authorised device is picked.
        return Model.pickSerial(Model.devices(adb.devices().text()));
    }

    /** The Developer-options "wireless debugging" switch. */
    public boolean wirelessDebugEnabled() {
        try {
            // Defaults to -1 when the setting is absent, so only an explicit 1 counts; any
            // exception reads as disabled.
            return Settings.Global.getInt(ctx.getContentResolver(), "adb_wifi_enabled", -1) == 1;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Try to attach to a device. Returns the serial of an authorised device or
     * null. Connect candidates, in priority order:
     *   1. the last port that worked,
     *   2. ports advertised by `adb mdns services`,
     *   3. ports seen by a one-shot Android NsdManager scan,
     *   4. localhost:5555.
     */
    public String connectLoop(Log log, Progress prog) {
        // Already there? Done.
        String serial = authorizedSerial();
        if (serial != null) {
            return serial;
        }

        List<String> targets = new ArrayList<String>();
        // A missing or non-positive stored port is skipped.
        int last = prefs.getInt(K_PORT, -1);
        // `addUnique` keeps insertion order, so earlier sources keep priority and no target is
        // tried twice.
        if (last > 0) addUnique(targets, "localhost:" + last);

        Adb.Res mdns = adb.mdnsServices();
        if (log != null) log.line("$ adb mdns services\n" + trimTo(mdns.text(), 8));
        List<String> mdnsPorts = Model.mdnsPorts(mdns.text(), Adb.SERVICE_CONNECT);
        for (String p : mdnsPorts) {
            addUnique(targets, "localhost:" + p);
        }

        // A one-shot Android NsdManager scan (7s window).
        List<Integer> discovered = NsdProbe.scanBlocking(ctx, Adb.SERVICE_CONNECT, 7000, null);
        if (log != null) log.line("mDNS 发现连接端口: " + discovered);
        for (Integer p : discovered) {
            addUnique(targets, "localhost:" + p);
        }
        // Final fallback: the classic fixed port.
        addUnique(targets, "localhost:5555");

        for (String target : targets) {
            if (prog != null) prog.status("尝试 " + target);
            if (log != null) log.line("$ adb connect " + target);
            Adb.Res cr = adb.connect(target);
            if (log != null) log.line(trimTo(cr.text(), 4));

            // Rechecked after every connect; the first target giving an authorised device wins and
            // its port is saved, e.g. "localhost:5555" stores 5555.
            serial = authorizedSerial();
            if (serial != null) {
                prefs.edit().putInt(K_PORT, portOf(target)).apply();
                return serial;
            }
        }
        // Every candidate was tried without an authorised device.
        return null;
    }

    /** The one-time "adb pair" step against localhost:{@code endpoint}. */
    public boolean pair(String endpoint, String code, Log log) {
        // The result is ignored; this only makes sure the server is up before pairing.
        adb.startServer();
        String target = "localhost:" + endpoint;
        if (log != null) log.line("$ adb pair " + target);
        Adb.Res r = adb.pair(target, code);
        if (log != null) log.line(trimTo(r.text(), 8));
        boolean ok = Model.pairSucceeded(r.code, r.text());
        if (ok) {
            prefs.edit().putBoolean(K_PAIRED, true)
                .putInt(K_PORT, parseInt(endpoint, -1)).apply();
        }
        return ok;
    }

    /** Run dumpsys vivo_common_service (and, if needed, a sysfs fallback). */
    public Read readUfsModel(String serial, Log log) {
        Read out = new Read();
        if (log != null) log.line("$ adb shell " + CMD_DUMPSYS);
        out.raw = adb.shell(serial, CMD_DUMPSYS).text();
        if (log != null) log.line(trimTo(out.raw, 30));

        out.model = Model.ufsModel(out.raw);
        out.meta = describe(Model.kv(out.raw));
        // Returns early only with a non-empty model; otherwise `meta` from dumpsys is kept unless
        // sysfs succeeds.
        if (out.model != null && out.model.length() > 0) return out;

        // dumpsys omitted ufsModel: read it straight from the kernel's sysfs.
        if (log != null) log.line("未从 vivo_common_service 读到 ufsModel，尝试内核 sysfs…");
        // Tried in order; the first non-empty model wins and replaces `meta`.
        for (String p : SYSFS_CANDIDATES) {
            Adb.Res r = adb.shell(serial, "cat " + p);
            String m = Model.sysfsModel(r.text());
            if (m != null && m.length() > 0) {
                if (log != null) log.line("$ adb shell cat " + p + "\n" + m);
                out.model = m;
                out.meta = "来源：sysfs";
                return out;
            }
        }
        // All sources failed: `model` is whatever dumpsys parsing gave (null or empty), `raw`
        // keeps the dumpsys output.
        return out;
    }

    public static class Read {
        public String raw;    // full dumpsys output (may be empty)
        public String model;  // ufsModel, or null
        public String meta;   // one-line summary
    }

    // ---------- helpers ----------

    private static void addUnique(List<String> list, String t) {
        if (t != null && !list.contains(t)) list.add(t);
    }

    private static int portOf(String target) {
        int i = target.lastIndexOf(':');
        // Uses the last colon, e.g. "localhost:5555" gives 5555; no colon gives -1.
        return i >= 0 ? parseInt(target.substring(i + 1), -1) : -1;
    }

    private static int parseInt(String s, int def) {
        try {
            // Null or non-numeric input falls back to `def`.
            return Integer.parseInt(s.trim());
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Null gives ""; blank gives a placeholder. E.g. 10 lines with maxLines 8 keep the first 8
     * plus a "… 共 10 行" total.
     */
    static String trimTo(String s, int maxLines) {
        if (s == null) return "";
        String t = s.trim();
        if (t.length() == 0) return "(无输出)";
        String[] lines = t.split("\r?\n");
        if (lines.length <= maxLines) return t;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < maxLines; i++) {
            b.append(lines[i]).append('\n');
        }
        b.append("… 共 ").append(lines.length).append(" 行");
        return b.toString();
    }

    static String describe(Map<String, String> kv) {
        String ufsid = kv.get("ufsid");
        if (ufsid != null && !ufsid.isEmpty()) {
            // Ids over 16 characters show only the first 16 plus an ellipsis, e.g. a 32-character
            // id shows 16.
            String shown = ufsid.length() > 16 ? ufsid.substring(0, 16) + "…" : ufsid;
            return "UFS ID " + shown;
        }
        return "来源：vivo_common_service";
    }
}
