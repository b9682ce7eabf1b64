package com.solvelix.connect.client.launcher;

/**
 * The default SSL protocols and cipher suites, used when a connection leaves them blank.
 */
class SslDefaults {

    /**
     * A form list equal to one of these, spacing aside, is stored as a blank setting.
     */
    static String[] protocols = { "TLSv1.3", "TLSv1.2" };
    static String[] cipherSuites = { "TLS_AES_256_GCM_SHA384", "TLS_AES_128_GCM_SHA256", "TLS_CHACHA20_POLY1305_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" };
}
