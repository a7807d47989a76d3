/*
 * Receives the inline reply from the pairing notification, extracts the typed text and the port
 * carried in the intent, and forwards both to PairService as an ACTION_REPLY foreground-service
 * start.
 */
package com.norrofen.ufsmodel;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 通知内联回复的接收端，把回复转交给前台服务处理。
 */
public class PairReceiver extends BroadcastReceiver {
    public static final String ACTION_REPLY = "com.norrofen.ufsmodel.action.PAIR_REPLY_IN";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Any intent without ACTION_REPLY is ignored.
        if (intent == null || !ACTION_REPLY.equals(intent.getAction())) return;
        // getResultsFromIntent returns null when the intent carries no RemoteInput results. The
        // reply then stays empty but is still forwarded.
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        String reply = "";
        if (results != null) {
            CharSequence cs = results.getCharSequence(Notifs.KEY_REPLY);
            reply = cs == null ? "" : cs.toString().trim();
        }
        // Defaults to -1 when the extra is absent, the same "unknown port" value Notifs passes for
        // manual entry.
        int port = intent.getIntExtra("port", -1);
        // 收到回复要让前台服务起来处理；后台触发走 startForegroundService。
        ctx.startForegroundService(new Intent(ctx, PairService.class)
                .setAction(PairService.ACTION_REPLY)
                .putExtra(PairService.EXTRA_PORT, port)
                .putExtra(PairService.EXTRA_CODE, reply));
    }
}
