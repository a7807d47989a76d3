/*
 * Checks the main screen's read and reconnect actions against phone states set up through Phone.
 * It covers a full read with copy to the clipboard, each obstacle message in turn, the port order
 * reconnect tries, and the log toggle. The app's "ufs_reader" preferences are read for last_port
 * and seeded with paired_once to steer what the app reports. Every action goes through tapAndWait,
 * so assertions see its finished result.
 */
package com.norrofen.ufsmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReadTest {
    private Activity a;

    @Before
    public void setUp() throws Exception {
        Phone.install();
        a = Phone.launch().get();
    }

    private SharedPreferences prefs() {
        return Phone.app().getSharedPreferences("ufs_reader", Context.MODE_PRIVATE);
    }

    private void assertShows(String text) {
        String shown = Phone.screen(a);
        assertTrue(shown, shown.contains(text));
    }

    @Test
    public void executeReadsTheModelAndCopyPutsItOnTheClipboard() throws Exception {
        Phone.listen(40001);
        Phone.paired();
        // The twenty-character ufsid is shown cut to its first sixteen characters plus an
        // ellipsis.
        Phone.write("dumpsys", "ufsModel=KLUEG8UHDC-B0E1\nufsid=0123456789ABCDEF0123\n");

        Phone.tapAndWait(a, "执  行");
        assertShows("读取成功");
        assertShows("KLUEG8UHDC-B0E1");
        assertShows("UFS ID 0123456789ABCDEF…");
        // A successful read stores the port it connected on.
        assertEquals(40001, prefs().getInt("last_port", -1));

        Phone.tap(a.getWindow().getDecorView(), "复制");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("KLUEG8UHDC-B0E1", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void executeNamesWhatStoodInTheWay() throws Exception {
        Phone.listen(40001);
        Phone.tapAndWait(a, "执  行");
        // Listening without a paired marker reports 设备未授权.
        assertShows("设备未授权");

        // Each step changes one condition: no connect file with the switch off reports 无线调试未开启,
        // and the switch on with still no port reports 尚未完成配对.
        new File(Phone.app().getFilesDir(), "phone/connect").delete();
        Settings.Global.putInt(a.getContentResolver(), "adb_wifi_enabled", 0);
        Phone.tapAndWait(a, "执  行");
        assertShows("无线调试未开启");

        Settings.Global.putInt(a.getContentResolver(), "adb_wifi_enabled", 1);
        Phone.tapAndWait(a, "执  行");
        assertShows("尚未完成配对");

        // With paired_once set, the same state reads as a connection failure instead of missing
        // pairing.
        prefs().edit().putBoolean("paired_once", true).apply();
        Phone.tapAndWait(a, "执  行");
        assertShows("无法连接到设备");

        Phone.listen(40003);
        Phone.paired();
        // dumpsys now carries only a ufsid, so the model comes from the sysfs file and the screen
        // names sysfs as its source.
        Phone.write("dumpsys", "ufsid=0123\n");
        Phone.write("sys/block/sda/device/model", "H9HQ16AECMMDAR\n");
        Phone.tapAndWait(a, "执  行");
        assertShows("H9HQ16AECMMDAR");
        assertShows("来源：sysfs");

        new File(Phone.app().getFilesDir(), "phone/sys/block/sda/device/model").delete();
        Phone.tapAndWait(a, "执  行");
        // With neither source holding a model, the read reports that no UFS model was found.
        assertShows("没有读到 UFS 型号");
    }

    @Test
    public void reconnectTriesTheLastPortFirstThenWhatThePhoneAdvertises() throws Exception {
        // The saved port 40001 no longer answers, while the phone now listens on 40002.
        prefs().edit().putInt("last_port", 40001).apply();
        Phone.listen(40002);
        Phone.paired();
        Phone.tapAndWait(a, "重新连接");
        assertShows("已连接");
        Phone.tap(a.getWindow().getDecorView(), "运行日志");
        String log = Phone.screen(a);
        // The saved port must be tried before the port the phone now uses, and after success the
        // saved port is updated to the one that worked.
        assertTrue(log, log.indexOf("$ adb connect localhost:40001") < log.indexOf("$ adb connect localhost:40002"));
        assertEquals(40002, prefs().getInt("last_port", -1));

        new File(Phone.app().getFilesDir(), "phone/connect").delete();
        Settings.Global.putInt(a.getContentResolver(), "adb_wifi_enabled", 0);
        Phone.tapAndWait(a, "重新连接");
        // Reconnect checks the wireless-debugging switch just as execute does.
        assertShows("无线调试未开启");
    }

    @Test
    public void theLogHeaderShowsAndHidesTheLog() {
        // The 运行日志 header toggles the log. Because screen skips invisible views, the built-in adb
        // line disappears once the log is collapsed.
        Phone.tap(a.getWindow().getDecorView(), "运行日志");
        assertShows("收起");
        assertShows("内置 ADB: ");
        Phone.tap(a.getWindow().getDecorView(), "运行日志");
        assertShows("展开");
        assertTrue(!Phone.screen(a).contains("内置 ADB: "));
    }
}
