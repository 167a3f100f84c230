/*
 * Stand-in for the licence library, which is not served: the policy that the checker consults.
 * The stand-in checker always refuses, so the policy keeps nothing.
 */
package com.google.android.a.a;

import android.content.Context;

public class k {
    public k(Context context, a_2 obfuscator) { }
}
