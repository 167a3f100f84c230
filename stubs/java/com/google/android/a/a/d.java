/*
 * Stand-in for the licence library, which is not served: the callback that the checker answers.
 * a() allows, a(int) reports an application error, b() refuses.
 */
package com.google.android.a.a;

public interface d {
    void a();

    void a(int policyReason);

    void b();
}
