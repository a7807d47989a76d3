/*
 * Checks the status the main screen reports at launch. With the native library directory pointing
 * at the bundled adb, the log shows it as executable and not connected. After the directory is
 * pointed somewhere missing, a fresh launch reports the built-in adb as unavailable.
 */
package com.norrofen.ufsmodel;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchFindsTheBundledAdbOrSaysItIsMissing() throws Exception {
        Phone.install();
        Activity a = Phone.launch().get();
        Phone.tap(a.getWindow().getDecorView(), "运行日志");
        String shown = Phone.screen(a);
        assertTrue(shown, shown.contains("未连接"));
        assertTrue(shown, shown.contains("可执行: true"));

        Phone.app().getApplicationInfo().nativeLibraryDir = "/nonexistent";
        shown = Phone.screen(Phone.launch().get());
        assertTrue(shown, shown.contains("内置 ADB 不可用"));
    }
}
