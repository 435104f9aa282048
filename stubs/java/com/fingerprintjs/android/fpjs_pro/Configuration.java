/*
 * Stand-in for FingerprintJS Pro's Configuration (com.fingerprintjs.android.fpjs_pro), which no
 * registry here serves. The stand-in needs no server, so the API key is not used.
 */
package com.fingerprintjs.android.fpjs_pro;

public class Configuration {
    public Configuration(String apiKey) {
    }
}
