/*
 * Stand-in for the ad service's banner view, which is not served: the app never places one, and
 * resume (a), pause (b) and destroy (c) do nothing.
 */
package com.google.android.gms.ads;

public class AdView {
    public void a() { }

    public void b() { }

    public void c() { }
}
