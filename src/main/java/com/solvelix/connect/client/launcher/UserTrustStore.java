package com.solvelix.connect.client.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

/**
 * The certificates that the user chose to always trust, kept in data/truststore (PKCS12).
 */
class UserTrustStore {

    private static final File file = new File("data/truststore");
    private static final char[] password = "changeit".toCharArray();

    // Loads the trust store, empty when there is none yet
    static KeyStore load() throws Exception {
        KeyStore trustStore = KeyStore.getInstance("PKCS12");

        if (file.exists()) {
            try (InputStream input = new FileInputStream(file)) {
                trustStore.load(input, password);
            }
        } else {
            // Loading with no stream gives an empty store, so the first save creates the file.
            trustStore.load(null, null);
        }

        return trustStore;
    }

    static void save(KeyStore trustStore) throws Exception {
        // FileOutputStream does not create directories, so data is made first when missing.
        file.getAbsoluteFile().getParentFile().mkdirs();

        try (OutputStream output = new FileOutputStream(file)) {
            trustStore.store(output, password);
        }
    }
}
