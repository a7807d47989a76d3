/*
 * Wraps Discover to find wireless-debugging ports in two modes. Watch runs an open-ended search
 * that reports each port through a Port callback. scanBlocking runs one timed search and returns
 * the distinct ports found. Both post Discover's start and stop calls to the main looper.
 * scanBlocking's caller waits on a CountDownLatch that the Listener's onFinished releases.
 */
package com.norrofen.ufsmodel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 搜索无线调试的配对/连接端口：在 {@link Discover} 之上提供阻塞式一次性搜索与持续搜索两种接口。
 */
public final class NsdProbe {
    private NsdProbe() {}

    /** 搜到端口的增量回调。 */
    public interface Port { void onPort(int port); }

    /**
     * 持续搜索的监听器。启停都在主线程进行。
     */
    public static final class Watch {
        private final Context ctx;
        private final Handler main = new Handler(Looper.getMainLooper());
        private Discover discover;
        private Port cb;

        public Watch(Context ctx) { this.ctx = ctx.getApplicationContext(); }

        /** 开始持续搜索 serviceType，每找到一个端口回调一次。 */
        public void start(final String serviceType, final Port cb) {
            // cb is stored at once, on the caller's thread, but the listener reads it only when a
            // port arrives, so a restart with a new cb redirects later results.
            this.cb = cb;
            main.post(new Runnable() { @Override public void run() {
                discover = new Discover(ctx);
                discover.start(serviceType, 0L, new Discover.Listener() {
                    @Override public void onPort(int port) { if (Watch.this.cb != null) Watch.this.cb.onPort(port); }
                    @Override public void onFinished(List<Integer> ports) { /* 持续 */ }
                });
            } });
        }

        /** 先停止再重新开始搜索。 */
        public void restart(String serviceType, Port cb) { stop(); start(serviceType, cb); }

        /**
         * Stop is posted to the same main Handler as start, so the posts run in order; in restart
         * the old search stops before the new one begins.
         */
        public void stop() {
            main.post(new Runnable() { @Override public void run() {
                if (discover != null) { discover.stop(); discover = null; }
            } });
        }
    }

    /**
     * 阻塞搜索至多 timeoutMs，期间每找到新端口回调 cb；timeout<=0 时最多等 10 分钟。
     * 须在后台线程调用。
     */
    public static List<Integer> scanBlocking(Context ctx, final String serviceType, final long timeoutMs, final Port cb) {
        final List<Integer> ports = new ArrayList<>();
        final CountDownLatch latch = new CountDownLatch(1);
        final Handler main = new Handler(Looper.getMainLooper());
        final Discover discover = new Discover(ctx);
        main.post(new Runnable() {
            @Override public void run() {
                discover.start(serviceType, timeoutMs, new Discover.Listener() {
                    @Override public void onPort(int port) {
                        // cb receives every reported port, repeats included, while the list keeps
                        // each port once under its lock, because onPort runs on the main thread.
                        synchronized (ports) { if (!ports.contains(port)) ports.add(port); }
                        if (cb != null) cb.onPort(port);
                    }
                    @Override public void onFinished(List<Integer> found) { latch.countDown(); }
                });
            }
        });
        // 兜底上限：timeout<=0 时给 10 分钟，>0 时给搜索时长+4s
        long waitMs = timeoutMs > 0 ? timeoutMs + 4000L : 10 * 60_000L;
        // Waits at most waitMs, for example 15000 → 19000 ms. On timeout it returns whatever was
        // collected, and the Discover started above is stopped; after a finished scan that stop
        // does nothing.
        try { latch.await(waitMs, TimeUnit.MILLISECONDS); } catch (InterruptedException e) {
            // 恢复中断标记，调用方拿到的是当前 ports 快照
            Thread.currentThread().interrupt();
        }
        // Stop is posted without waiting for it, so the ports are copied under the lock and later
        // callbacks cannot change the returned list.
        main.post(new Runnable() { @Override public void run() { discover.stop(); } });
        synchronized (ports) { return new ArrayList<>(ports); }
    }

}
