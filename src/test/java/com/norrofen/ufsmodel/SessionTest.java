/*
 * Exercises AdbSession's text helpers and NSD discovery through Discover and NsdProbe. The
 * Discover test plays the system by calling the discovery and resolve listeners directly through
 * Robolectric's NsdManager shadow. It shows that services found without a port are resolved one
 * after another and that a failed resolve moves on to the next. The blocking-scan test checks that
 * a scan whose wait runs out unregisters its discovery listener.
 */
package com.norrofen.ufsmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void trimToKeepsTheFirstLinesAndCountsTheRest() {
        // Null gives an empty string, but blank text gives the no-output marker. A trailing
        // newline does not count as a line. Past the limit, the kept lines are followed by the
        // total line count, here 3.
        assertEquals("", AdbSession.trimTo(null, 4));
        assertEquals("(无输出)", AdbSession.trimTo(" \n ", 4));
        assertEquals("a\nb", AdbSession.trimTo("a\nb\n", 2));
        assertEquals("a\nb\n… 共 3 行", AdbSession.trimTo("a\nb\nc", 2));
    }

    @Test
    public void describeShortensLongIds() {
        // Ids longer than sixteen characters are cut to sixteen plus an ellipsis, exactly sixteen
        // stay whole, and an empty id falls back to naming the source.
        assertEquals("UFS ID 0123456789ABCDEF…",
                AdbSession.describe(Collections.singletonMap("ufsid", "0123456789ABCDEF0123")));
        assertEquals("UFS ID 0123456789ABCDEF",
                AdbSession.describe(Collections.singletonMap("ufsid", "0123456789ABCDEF")));
        assertEquals("来源：vivo_common_service", AdbSession.describe(Collections.singletonMap("ufsid", "")));
    }

    @Test
    public void discoverResolvesPortlessServicesOneAtATime() {
        String type = Adb.SERVICE_PAIRING;
        final List<Integer> ports = new ArrayList<>();
        // Only onPort is recorded. onFinished is left empty because this scan is never finished
        // here.
        new Discover(Phone.app()).start(type, 0, new Discover.Listener() {
            @Override public void onPort(int port) { ports.add(port); }
            @Override public void onFinished(List<Integer> found) { }
        });
        NsdManager nsd = (NsdManager) Phone.app().getSystemService(Context.NSD_SERVICE);
        NsdManager.DiscoveryListener dl = shadowOf(nsd).getDiscoveryListeners(type).get(0);
        NsdServiceInfo first = service("first", type);
        NsdServiceInfo second = service("second", type);
        dl.onServiceFound(first);
        dl.onServiceFound(second);
        // Both services arrive before any resolve completes, yet only first gets a resolve
        // listener while second waits its turn.
        assertEquals(1, shadowOf(nsd).getResolveListeners(first).size());
        assertNull(shadowOf(nsd).getResolveListeners(second));

        NsdManager.ResolveListener rl = shadowOf(nsd).getResolveListeners(first).get(0);
        // The system drops a resolve listener as it reports the result.
        ReflectionHelpers.callInstanceMethod(shadowOf(nsd), "removeResolveListener",
                ReflectionHelpers.ClassParameter.from(NsdManager.ResolveListener.class, rl));
        rl.onResolveFailed(first, NsdManager.FAILURE_ALREADY_ACTIVE);
        // The resolve of second only starts after looper time passes, so the idle is needed before
        // checking it.
        Phone.idle(300);
        assertEquals(1, shadowOf(nsd).getResolveListeners(second).size());

        second.setPort(37123);
        rl.onServiceResolved(second);
        // Only the resolved port reaches onPort, since first failed to resolve.
        assertEquals(Collections.singletonList(37123), ports);
    }

    @Test
    public void aBlockingScanStopsDiscoveryWhenItsWaitEndsFirst() throws Exception {
        // The main looper's clock stands still, so the scan's own 1 ms timer never fires.
        Thread scan = new Thread(() -> NsdProbe.scanBlocking(Phone.app(), Adb.SERVICE_CONNECT, 1, null));
        // scanBlocking blocks its caller, so it runs on its own thread, and join returns once its
        // wait ends.
        scan.start();
        scan.join();
        // This idle runs anything the finished scan left on the main looper before the test checks
        // that no connect-type discovery listener remains.
        shadowOf(Looper.getMainLooper()).idle();
        NsdManager nsd = (NsdManager) Phone.app().getSystemService(Context.NSD_SERVICE);
        assertNull(shadowOf(nsd).getDiscoveryListeners(Adb.SERVICE_CONNECT));
    }

    private static NsdServiceInfo service(String name, String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }
}
