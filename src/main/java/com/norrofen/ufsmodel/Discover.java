/*
 * Runs one NsdManager DNS-SD discovery for a service type and collects the distinct ports it sees.
 * Services that arrive with a port are published at once. Those without one are queued and
 * resolved one at a time through a single shared resolve listener. Each new port goes to onPort.
 * onFinished fires once, with every port in discovery order, when the timeout elapses or the
 * retried discovery fails to start. stop ends the scan without calling onFinished. The finished
 * flag makes teardown happen at most once, and the resolving flag keeps resolveService calls
 * serial.
 */
package com.norrofen.ufsmodel;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A cancellable, one-shot android.net.nsd scan. Services without a port are
 * queued and resolved one at a time.
 */
public class Discover {

    public interface Listener {
        void onPort(int port);      // a new port was found
        void onFinished(List<Integer> ports);  // scan over
    }

    private final NsdManager nsd;
    private NsdManager.DiscoveryListener dl;

    /**
     * Removes duplicates but keeps first-seen order: ports 37000, 41000, 37000 give [37000,
     * 41000].
     */
    private final Set<Integer> found = new LinkedHashSet<Integer>();
    private final List<NsdServiceInfo> queue = new ArrayList<NsdServiceInfo>();
    /**
     * Retry, resume and timeout delays all run on the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * True while a resolveService call is outstanding; pump starts no other resolve until a
     * callback clears it.
     */
    private volatile boolean resolving = false;
    private boolean finished = false;
    private Listener portListener;

    public Discover(Context c) {
        nsd = (NsdManager) c.getApplicationContext().getSystemService(Context.NSD_SERVICE);
    }

    public void start(final String serviceType, long timeoutMs, final Listener listener) {
        this.portListener = listener;
        // Without an NSD service the scan ends at once with an empty list.
        if (nsd == null) {
            if (listener != null) listener.onFinished(new ArrayList<Integer>());
            return;
        }
        dl = new NsdManager.DiscoveryListener() {
            // Schedules a second attempt 800 ms later unless the scan has already finished by
            // then.
            public void onStartDiscoveryFailed(String type, int code) {
                // Do not give up: rebuild the listener once.
                main.postDelayed(new Runnable() {
                    public void run() {
                        if (!finished) retry(serviceType, listener);
                    }
                }, 800);
            }

            public void onStopDiscoveryFailed(String type, int code) {
            }

            public void onDiscoveryStarted(String type) {
            }

            public void onServiceFound(NsdServiceInfo info) {
                enqueue(info);
            }

            public void onServiceLost(NsdServiceInfo info) {
            }

            public void onDiscoveryStopped(String type) {
            }
        };
        // A synchronous throw from discoverServices ends the scan at once with an empty list, and
        // no timer is set.
        if (!discover(serviceType, dl)) {
            if (listener != null) listener.onFinished(new ArrayList<Integer>());
            return;
        }
        // With timeoutMs of zero or less, no timer is scheduled.
        if (timeoutMs > 0) {
            main.postDelayed(new Runnable() {
                public void run() {
                    finish(listener);
                }
            }, timeoutMs);
        }
    }

    /**
     * Reports only exceptions thrown by the call itself; start failures reported later arrive
     * through onStartDiscoveryFailed.
     */
    private boolean discover(String type, NsdManager.DiscoveryListener listener) {
        try {
            nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The replacement listener calls finish when its start fails, so discovery is retried at most
     * once.
     */
    private void retry(final String serviceType, final Listener listener) {
        dl = new NsdManager.DiscoveryListener() {
            public void onStartDiscoveryFailed(String type, int code) {
                finish(listener);
            }

            public void onStopDiscoveryFailed(String type, int code) {
            }

            public void onDiscoveryStarted(String type) {
            }

            public void onServiceFound(NsdServiceInfo info) {
                enqueue(info);
            }

            public void onServiceLost(NsdServiceInfo info) {
            }

            public void onDiscoveryStopped(String type) {
            }
        };
        discover(serviceType, dl);
    }

    private void enqueue(NsdServiceInfo info) {
        if (info == null) return;
        int port = info.getPort();
        // Only services with no port need resolving.
        if (port > 0) {
            publish(port);
            return;
        }
        synchronized (queue) {
            // Once 25 entries are waiting, further portless services are dropped.
            if (queue.size() > 24) return;
            queue.add(info);
        }
        pump();
    }

    private void publish(int port) {
        boolean isNew;
        synchronized (found) {
            // add returns false for a port already seen, so onPort fires once per port.
            isNew = found.add(port);
        }
        if (isNew && portListener != null) portListener.onPort(port);
    }

    private void pump() {
        NsdServiceInfo next;
        synchronized (queue) {
            // A second call while a resolve is pending returns here; the resolve callback calls
            // pump again afterwards.
            if (resolving || queue.isEmpty()) return;
            resolving = true;
            // Oldest entry first.
            next = queue.remove(0);
        }
        try {
            nsd.resolveService(next, resolveListener);
        } catch (Throwable t) {
            // A failed call must not stall the rest of the queue.
            resolving = false;
            pump();
        }
    }

    private final NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {
        public void onResolveFailed(NsdServiceInfo info, int errorCode) {
            resolving = false;
            // On FAILURE_ALREADY_ACTIVE, pump runs again after 250 ms; the failed entry has
            // already left the queue, so the next one is tried.
            if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                // Resolver busy: move on to the next entry after a short delay.
                main.postDelayed(new Runnable() {
                    public void run() {
                        pump();
                    }
                }, 250);
            } else {
                pump();
            }
        }

        public void onServiceResolved(NsdServiceInfo info) {
            resolving = false;
            // A resolved service can still lack a port; only positive ports are published.
            if (info != null && info.getPort() > 0) publish(info.getPort());
            pump();
        }
    };

    /**
     * Passing null tears down discovery without calling onFinished, and it turns the pending
     * timeout into a no-op.
     */
    public void stop() {
        finish(null);
    }

    private void finish(Listener listener) {
        // Guards against a second teardown, so stopServiceDiscovery and onFinished each run at
        // most once.
        if (finished) return;
        finished = true;
        if (dl != null) {
            try {
                nsd.stopServiceDiscovery(dl);
            } catch (Throwable ignored) {
            }
            dl = null;
        }
        if (listener != null) {
            // The copy is taken under the lock, so the listener gets a list that later publishes
            // do not change.
            List<Integer> ports = new ArrayList<Integer>();
            synchronized (found) {
                ports.addAll(found);
            }
            listener.onFinished(ports);
        }
    }
}
