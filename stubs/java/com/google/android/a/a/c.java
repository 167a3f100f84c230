/*
 * Stand-in for the licence library, which is not served: the licence checker. Like a licence
 * server that refuses, every check answers the callback's b() on the main thread. a() releases
 * the checker.
 */
package com.google.android.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class c {
    public c(Context context, k policy, String publicKey) { }

    public synchronized void a(final d callback) {
        handler.post(new Runnable() {
            public void run() {
                callback.b();
            }
        });
    }

    public synchronized void a() {
        handler.removeCallbacksAndMessages(null);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
}
