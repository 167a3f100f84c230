/*
 * Stand-in for the ad service's banner view, which is not served: the app never places one, and
 * resume, pause and destroy do nothing.
 */
package com.google.android.gms.ads;

public class AdView {
    public void resume() { }

    public void pause() { }

    public void destroy() { }
}
