/*
 * Opens the about dialog from the main screen and checks that it shows every heading and every
 * Legal text, including the version prefixed with "v". It then checks that tapping 关闭 dismisses
 * the dialog.
 */
package com.norrofen.ufsmodel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsTheTextsOfLegalAndCloses() throws Exception {
        Phone.install();
        Activity a = Phone.launch().get();
        Phone.tap(a.getWindow().getDecorView(), "关于 · 免责声明 · 开源许可");
        // getLatestDialog returns the most recently shown dialog, so the tap above must be the
        // thing that opened it.
        Dialog d = ShadowDialog.getLatestDialog();
        String shown = Phone.screen(d.getWindow().getDecorView());
        // The licence block is expected as the header and the text joined by exactly one blank
        // line, so a different separator in the dialog fails here.
        for (String s : new String[] {"关于与开源许可", "v" + Legal.APP_VERSION, "非官方声明", Legal.NON_AFFILIATION,
                "免责声明", Legal.DISCLAIMER, "隐私说明", Legal.PRIVACY,
                "开源许可", Legal.LICENSE_ADB_HEADER + "\n\n" + Legal.LICENSE_TEXT}) {
            assertTrue(s, shown.contains(s));
        }
        Phone.tap(d.getWindow().getDecorView(), "关闭");
        assertFalse(d.isShowing());
    }
}
