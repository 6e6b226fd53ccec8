// Stands in for the Android support library's LocalBroadcastManager (own minimal implementation).
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;
    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Reg> regs = new ArrayList<>();

    private static final class Reg {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean dead; // set on unregister so pending deliveries are dropped

        Reg(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context app) {
        this.app = app;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) app = context;
        // Replace when the application changes (e.g. a fresh one per Robolectric test).
        if (instance == null || instance.app != app) instance = new LocalBroadcastManager(app);
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (regs) {
            regs.add(new Reg(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (regs) {
            regs.removeIf(r -> r.receiver == receiver && (r.dead = true));
        }
    }

    public boolean sendBroadcast(Intent intent) {
        String type = intent.resolveTypeIfNeeded(app.getContentResolver());
        List<Reg> hits = new ArrayList<>();
        synchronized (regs) {
            for (Reg r : regs) {
                if (r.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) hits.add(r);
            }
        }
        // Each matching receiver gets its own main-thread post. The support library instead queues
        // the matching records and delivers them all from one handler message.
        for (Reg r : hits) main.post(() -> {
            if (!r.dead) r.receiver.onReceive(app, intent);
        });
        return !hits.isEmpty();
    }
}
