/*
 * Stand-in for the licence library, which is not served: the obfuscator that the policy is given.
 * Nothing is stored, so it obfuscates nothing.
 */
package com.google.android.a.a;

public class a_2 {
    public a_2(byte[] salt, String packageName, String deviceId) { }
}
