/*
 * Stand-in for the licence library, which is not served: the obfuscator that the policy is given.
 * It only keeps what it was made with.
 */
package com.google.android.a.a;

public class a_2 {
    public a_2(byte[] salt, String packageName, String deviceId) {
        this.salt = salt;
        this.packageName = packageName;
        this.deviceId = deviceId;
    }

    final byte[] salt;
    final String packageName;
    final String deviceId;
}
