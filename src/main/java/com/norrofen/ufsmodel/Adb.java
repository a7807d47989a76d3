/*
 * Runs the adb executable bundled in the app's native library directory as a child process and
 * reports its exit code, merged output and timeout status in a Res. Each command method (version,
 * connect, pair, shell and the rest) builds an argument list and calls run with its own timeout.
 * run starts the process with a fixed minimal environment and drains its output on a daemon
 * thread. It can write one stdin line, waits, and force-kills the process on timeout. The only
 * state kept between calls is the set of paths fixed in the constructor.
 */
package com.norrofen.ufsmodel;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Thin wrapper that runs the bundled adb binary (libadb.so from the app's
 * native library directory).
 */
public class Adb {

    /**
     * Service type matched against `adb mdns services` output and used for NSD scans when looking
     * for connect ports.
     */
    public static final String SERVICE_CONNECT = "_adb-tls-connect._tcp";
    public static final String SERVICE_PAIRING = "_adb-tls-pairing._tcp";

    /**
     * When error is non-null the process never started, code is -1, out is empty and timedOut is
     * false.
     */
    public static class Res {
        public final int code;
        public final String out;        // merged stdout + stderr
        public final boolean timedOut;
        public final String error;      // non-null when the process never ran

        Res(int code, String out, boolean timedOut, String error) {
            this.code = code;
            // Null output becomes "" so callers can use string methods on out without checking for
            // null.
            this.out = out == null ? "" : out;
            this.timedOut = timedOut;
            this.error = error;
        }

        /**
         * Prefers the startup error, so callers get a message even when nothing ran.
         */
        public String text() {
            return error != null ? error : out;
        }
    }

    private final Context ctx;
    private final File bin;
    private final File cwd;
    private final File home;
    private final File tmp;

    public Adb(Context c) {
        ctx = c.getApplicationContext();
        bin = new File(ctx.getApplicationInfo().nativeLibraryDir, "libadb.so");
        cwd = ctx.getFilesDir();
        home = ctx.getFilesDir();
        // mkdirs returns false when the directory already exists, which is why its result is
        // ignored.
        tmp = new File(ctx.getCacheDir(), "adbtmp");
        //noinspection ResultOfMethodCallIgnored
        tmp.mkdirs();
    }

    public String binPath() {
        return bin.getAbsolutePath();
    }

    /**
     * run refuses to start unless the binary is both a regular file and executable.
     */
    public boolean ready() {
        return bin.isFile() && bin.canExecute();
    }

    public String diagnostics() {
        return "bin=" + bin.getAbsolutePath()
            + "\nexists=" + bin.isFile()
            + "\nexec=" + bin.canExecute()
            + "\nsize=" + bin.length();
    }

    /**
     * run clears the inherited environment first, so these four variables are all adb sees.
     */
    private Map<String, String> baseEnv() {
        Map<String, String> e = new HashMap<String, String>();
        e.put("HOME", home.getAbsolutePath());
        e.put("TMPDIR", tmp.getAbsolutePath());
        e.put("PATH", "/system/bin:/system/xbin:/product/bin");
        // Enable adb's mDNS support.
        e.put("ADB_MDNS", "1");
        return e;
    }

    /**
     * Run libadb with the given arguments. {@code stdinData} is written to its
     * stdin followed by a newline (used to feed the pairing code). The process
     * is killed once {@code timeoutMs} elapses.
     */
    public Res run(List<String> argv, String stdinData, long timeoutMs) {
        if (!ready())
            return new Res(-1, "", false, "内置 ADB 组件不可用。\n" + diagnostics());

        List<String> cmd = new ArrayList<String>();
        cmd.add(bin.getAbsolutePath());
        // Arguments go straight to the executable with no shell in between, so they need no
        // quoting.
        cmd.addAll(argv);

        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(cwd);
        // Merging stderr into stdout lets one reader thread drain everything, so a full, unread
        // stderr pipe cannot block the process.
        pb.redirectErrorStream(true);
        Map<String, String> env = pb.environment();
        env.clear();
        env.putAll(baseEnv());

        final Process proc;
        try {
            proc = pb.start();
        } catch (Throwable t) {
            return new Res(-1, "", false, "启动失败：" + t);
        }

        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output is drained while the main thread waits; otherwise output larger than the pipe
        // buffer could block adb and make waitFor run into the timeout.
        Thread reader = new Thread(new Runnable() {
            public void run() {
                InputStream in = null;
                try {
                    in = proc.getInputStream();
                    byte[] tmpBuf = new byte[8192];
                    int n;
                    while ((n = in.read(tmpBuf)) > 0) {
                        // buf is shared with the main thread, which may read it after join gives
                        // up while this thread is still writing.
                        synchronized (buf) {
                            buf.write(tmpBuf, 0, n);
                        }
                    }
                } catch (Throwable ignored) {
                } finally {
                    try {
                        if (in != null) in.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }, "adb-out");
        // A daemon thread stuck reading from a hung process does not keep the runtime alive.
        reader.setDaemon(true);
        reader.start();

        // pair uses this to feed the pairing code; the trailing newline ends the line adb reads,
        // and the stream is left open.
        if (stdinData != null) {
            try {
                OutputStream os = proc.getOutputStream();
                os.write((stdinData + "\n").getBytes("UTF-8"));
                os.flush();
            } catch (Throwable ignored) {
            }
        }

        boolean finished = false;
        try {
            // An interrupt leaves finished false, so it is handled like a timeout.
            finished = proc.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Throwable ignored) {
        }
        if (!finished) {
            try {
                proc.destroyForcibly();
            } catch (Throwable ignored) {
            }
            try {
                // After the kill, waits up to 3 s for the process to exit so exitValue below can
                // succeed.
                proc.waitFor(3, TimeUnit.SECONDS);
            } catch (Throwable ignored) {
            }
        }
        try {
            // Gives the reader up to 2 s to collect the remaining output; anything arriving later
            // is not included.
            reader.join(2000);
        } catch (Throwable ignored) {
        }

        String out;
        synchronized (buf) {
            try {
                out = buf.toString("UTF-8");
            } catch (Throwable t) {
                out = buf.toString();
            }
        }
        int code = -1;
        try {
            // exitValue throws while the process is still running, in which case code stays -1.
            code = proc.exitValue();
        } catch (Throwable ignored) {
        }
        return new Res(code, out, !finished, null);
    }

    public Res version() {
        return run(args("version"), null, 20000);
    }

    public Res startServer() {
        // start-server gets the longest timeout, 90 s, of all these commands.
        return run(args("start-server"), null, 90000);
    }

    public Res killServer() {
        return run(args("kill-server"), null, 20000);
    }

    public Res connect(String target) {
        return run(args("connect", target), null, 30000);
    }

    public Res disconnect(String target) {
        return run(args("disconnect", target), null, 15000);
    }

    public Res devices() {
        return run(args("devices"), null, 30000);
    }

    public Res mdnsServices() {
        return run(args("mdns", "services"), null, 9000);
    }

    public Res pair(String endpoint, String code) {
        // The pairing code is sent on stdin rather than as an argument.
        return run(args("pair", endpoint), code, 40000);
    }

    /**
     * An empty or null serial omits -s, leaving adb to pick the device itself; the command travels
     * as one argument.
     */
    public Res shell(String serial, String command) {
        List<String> argv = new ArrayList<String>();
        if (serial != null && serial.length() > 0) {
            argv.add("-s");
            argv.add(serial);
        }
        argv.add("shell");
        argv.add(command);
        return run(argv, null, 40000);
    }

    private static List<String> args(String... a) {
        return new ArrayList<String>(Arrays.asList(a));
    }
}
