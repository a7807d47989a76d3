/*
 * Drives pairing end to end, both through PairService's notification and through the in-app dialog
 * the app falls back to when notifications are refused. setUp makes the phone listen on 40001 and
 * accept pairing on 37123 with code 482913. Tests then advertise the pairing service over NSD,
 * send inline replies and follow the notification title. deliver hands over each service start by
 * hand and reuses one service instance until it stops itself, so tap, deliver and advertise must
 * come in that order. The timer tests advance the main looper clock past the five-minute search
 * limit.
 */
package com.norrofen.ufsmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PairTest {
    private static final String PAIRING = "_adb-tls-pairing._tcp";
    /**
     * c is kept so tests can pause, resume and deliver new intents to the activity. svc and
     * startId hold the service built by hand and the last start id given to it.
     */
    private ActivityController<? extends Activity> c;
    private Activity a;
    private PairService svc;
    private int startId;

    @Before
    public void setUp() throws Exception {
        Phone.install();
        Phone.listen(40001);
        Phone.write("pair", "37123 482913");
        c = Phone.launch();
        a = c.get();
    }

    private NotificationManager nm() {
        return (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String title() {
        // Reads the single notification posted under Notifs.ID. The result is null once it has
        // been cancelled, which the cancel test relies on.
        Notification n = shadowOf(nm()).getNotification(Notifs.ID);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private Notification.Action action(String label) {
        // This dereferences the posted notification directly, so call it only while one is
        // showing.
        for (Notification.Action act : shadowOf(nm()).getNotification(Notifs.ID).actions) {
            if (label.equals(String.valueOf(act.title))) return act;
        }
        return null;
    }

    /** The system hands the service the next intent the app or a PendingIntent started it with. */
    private void deliver() {
        // Idling first lets the tap or PendingIntent send record its start before the next started
        // service is taken.
        Phone.idle(10);
        Intent next = shadowOf(Phone.app()).getNextStartedService();
        // A service that stopped itself is rebuilt from the new intent, as the system would create
        // a fresh instance. Otherwise the live instance gets another onStartCommand.
        if (svc == null || shadowOf(svc).isStoppedBySelf()) {
            svc = Robolectric.buildService(PairService.class, next).create().get();
        }
        // The pre-increment gives start ids 1, 2, 3 and so on across the test, so each delivery
        // carries a new id.
        svc.onStartCommand(next, 0, ++startId);
        Phone.idle(10);
    }

    /** Notification pairing starts from the main screen with the notification permission granted. */
    private void startFromMainScreen() {
        // The permission is granted before the tap so the main screen starts the service instead
        // of asking for the permission, the opposite of openDialogRefusingNotifications.
        shadowOf(Phone.app()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        Phone.tap(a.getWindow().getDecorView(), "配对设备");
        deliver();
        assertEquals("正在搜索配对端口", title());
    }

    /** The user types {@code text} into the notification's inline reply and sends it. */
    private void reply(String text) throws Exception {
        Notification.Action act = action("输入配对码");
        Bundle results = new Bundle();
        // The text is stored under the first RemoteInput's result key. addResultsToIntent then
        // packs it into the fill intent the way the system does for an inline reply.
        results.putCharSequence(act.getRemoteInputs()[0].getResultKey(), text);
        Intent fill = new Intent();
        RemoteInput.addResultsToIntent(act.getRemoteInputs(), fill, results);
        // Sending with the fill intent merges the results into the action's PendingIntent, which
        // starts the service again. deliver hands that start over.
        act.actionIntent.send(Phone.app(), 0, fill);
        deliver();
    }

    @Test
    public void pairingThroughTheNotificationLeavesTheAppReadyToRead() throws Exception {
        startFromMainScreen();
        // Only scans already running receive an advertisement, so this must come after the service
        // has started searching.
        Phone.advertise(PAIRING, 37123);
        assertEquals("已找到配对端口 37123", title());

        reply("482913");
        // Pairing finishes off the main thread, so until keeps the looper turning until the title
        // changes.
        Phone.until(() -> "配对完成".equals(title()));
        assertEquals("配对完成", title());

        // The pause and resume round trip is what makes the main screen show the ready-to-read
        // state left by the pairing.
        c.pause().resume();
        Phone.idle(10);
        assertTrue(Phone.screen(a).contains("待读取"));
    }

    @Test
    public void notificationRepliesThatFailOrNameTheirPort() throws Exception {
        startFromMainScreen();
        Phone.advertise(PAIRING, 37123);

        reply("111111");
        Phone.until(() -> "配对失败".equals(title()));
        assertEquals("配对失败", title());
        // After a failed attempt the reply action stays, so the user can try again from the same
        // notification.
        assertNotNull(action("输入配对码"));

        reply("");
        // An empty reply is rejected without waiting on a worker, so the title is checked straight
        // away.
        assertEquals("配对信息不完整", title());

        // The 在应用内填写 action opens the activity. newIntent hands it the started intent, and the
        // dialog then shows the discovered port 37123 already filled in.
        action("在应用内填写").actionIntent.send();
        c.newIntent(shadowOf(Phone.app()).getNextStartedActivity());
        Phone.idle(300);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("37123", Phone.find(dialog, "配对端口（自动发现）").getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // The phone now accepts pairing on 37999. Because the reply naming that port succeeds, a
        // port given in the reply overrides the discovered 37123.
        Phone.write("pair", "37999 482913");
        reply("37999 482913");
        Phone.until(() -> "配对完成".equals(title()));
        assertEquals("配对完成", title());
    }

    @Test
    public void noPairingPortWithinFiveMinutesOffersANewSearch() throws Exception {
        startFromMainScreen();
        // Five minutes plus a second of looper time pass with no advertisement. The service then
        // stops itself and offers a new search.
        Phone.idle(5 * 60 * 1000 + 1000);
        assertEquals("没有找到配对端口", title());
        assertTrue(shadowOf(svc).isStoppedBySelf());

        action("重新搜索").actionIntent.send();
        deliver();
        assertEquals("正在搜索配对端口", title());
    }

    @Test
    public void aNewSearchAfterAFailedPairingGetsItsOwnFiveMinutes() throws Exception {
        startFromMainScreen();
        Phone.advertise(PAIRING, 37123);
        reply("111111");
        Phone.until(() -> "配对失败".equals(title()));
        // The new search starts two minutes after the failure. Four minutes into it, six have
        // passed since the first search, yet it is still searching, so the limit counts from the
        // new start. One more minute ends it.
        Phone.idle(2 * 60 * 1000);

        startFromMainScreen();
        Phone.idle(4 * 60 * 1000);
        assertEquals("正在搜索配对端口", title());
        Phone.idle(60 * 1000 + 1000);
        assertEquals("没有找到配对端口", title());
    }

    @Test
    public void cancelStopsTheServiceAndRemovesItsNotification() throws Exception {
        startFromMainScreen();
        action("取消").actionIntent.send();
        deliver();
        assertTrue(shadowOf(svc).isStoppedBySelf());
        // Cancel also removes the notification, leaving nothing posted under Notifs.ID.
        assertNull(shadowOf(nm()).getNotification(Notifs.ID));
    }

    @Test
    public void refusedNotificationsPairInTheAppDialog() throws Exception {
        // Looked up before the dialog opens. The button is enabled again once the worker started
        // from the dialog has finished.
        TextView exec = Phone.find(a.getWindow().getDecorView(), "执  行");
        View dialog = openDialogRefusingNotifications();
        Phone.tap(dialog, "开始配对");
        // Starting with neither port nor code filled in only shows a toast, and the dialog stays
        // open.
        assertEquals("请填写配对端口与配对码", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        Phone.advertise(PAIRING, 37123);
        // The dialog's own scan fills the port field from the advertisement and adds a line naming
        // the port.
        assertEquals("37123", Phone.find(dialog, "配对端口（自动发现）").getText().toString());
        assertNotNull(Phone.find(dialog, "已自动发现配对端口 37123"));
        Phone.find(dialog, "6 位配对码").setText("111111");
        Phone.tap(dialog, "开始配对");
        Phone.until(() -> exec.isEnabled());
        assertTrue(Phone.screen(a).contains("配对失败"));

        dialog = openDialogRefusingNotifications();
        Phone.advertise(PAIRING, 37123);
        Phone.find(dialog, "6 位配对码").setText("482913");
        Phone.tap(dialog, "开始配对");
        // A single idle shows the in-progress text before the worker finishes. until then waits
        // for the final state.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Phone.screen(a).contains("配对中…"));
        Phone.until(() -> exec.isEnabled());
        assertTrue(Phone.screen(a).contains("已连接"));
    }

    private View openDialogRefusingNotifications() {
        Phone.tap(a.getWindow().getDecorView(), "配对设备");
        // The tap asked for the notification permission. Answering with a denial sends the app to
        // the in-app pairing dialog.
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        Phone.idle(100);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d.getWindow().getDecorView();
    }
}
