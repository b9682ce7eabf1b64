/*
 * Tests CodebaseDownloader against a local HTTPS server and against file URLs, using keys made
 * with keytool and JARs that are built and signed with jarsigner on the fly. Shared static state
 * is set up once before all tests and reset before each: the key directory, the site directory the
 * server serves, the log of request paths and the server address. LauncherTest calls these helpers
 * directly. The Answers callback gives a set reply to each certificate or digest question and
 * records the order in which they were asked, and the tests compare that order to show which
 * checks ran.
 */
package com.solvelix.connect.client.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DownloaderTest {

    /**
     * Holds the generated key stores, which are kept between runs because startServer only creates
     * them when signer.p12 is absent.
     */
    static final File keys = new File("keys").getAbsoluteFile();
    /**
     * The root that the server serves and the base of the file URLs built by local(); it is
     * emptied and recreated before each test.
     */
    static final File site = new File("site").getAbsoluteFile();
    /**
     * Synchronized because server handler threads add to it while test threads read it. Each entry
     * is a request path, with " 304" appended when the request carried If-Modified-Since.
     */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    static HttpsServer server;
    static String address;

    // Answers the downloader's questions as set, and records them
    static class Answers implements DownloadCallback {
        /**
         * Each flag is the reply to one kind of question; all start false, so by default every
         * question is refused.
         */
        boolean digest, selfSigned, untrusted;
        /**
         * The questions in the order they were asked, each as "digest <url>", "self-signed <url>"
         * or "untrusted <url>".
         */
        List<String> asked = new ArrayList<>();

        public void setProgress(double progress) {
        }

        public void setStatus(String status) {
        }

        public void addMessage(String key, String message) {
        }

        public void removeMessage(String key) {
        }

        public boolean acceptIncorrectDigest(String url) {
            asked.add("digest " + url);
            return digest;
        }

        public boolean acceptSelfSigned(String url, X509Certificate cert) {
            asked.add("self-signed " + url);
            return selfSigned;
        }

        public boolean acceptUntrusted(String url, X509Certificate cert) {
            asked.add("untrusted " + url);
            return untrusted;
        }
    }

    /**
     * Runs the command in the keys directory with stderr merged into stdout, so a non-zero exit
     * fails the assertion with the whole output as its message. Reading the output to the end
     * before waitFor keeps the process from blocking on a full pipe.
     */
    static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(keys).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
    }

    static void keytool(String... args) throws Exception {
        // Every keytool call shares the same store password, store type and -noprompt, so callers
        // pass only the arguments for the operation itself.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool", "-storepass", "changeit", "-keypass", "changeit", "-storetype", "PKCS12", "-noprompt"));
        command.addAll(List.of(args));
        run(command.toArray(new String[0]));
    }

    /**
     * Keys made once: server.p12 holds a self-signed key for localhost (the server's, and a
     * self-signed signer), signer.p12 a signer issued by a CA that nothing trusts.
     */
    @BeforeAll
    static void startServer() throws Exception {
        // Keys are generated only when signer.p12 is absent, so later runs reuse the same
        // certificates.
        if (!new File(keys, "signer.p12").exists()) {
            keys.mkdirs();
            keytool("-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-keystore", "server.p12");
            // bc:c marks this certificate as a certificate authority, which lets it issue the
            // signer's certificate below.
            keytool("-genkeypair", "-alias", "ca", "-keyalg", "EC", "-dname", "CN=Test CA", "-ext", "bc:c", "-keystore", "signer.p12");
            keytool("-genkeypair", "-alias", "signer", "-keyalg", "EC", "-dname", "CN=Signer", "-keystore", "signer.p12");
            // The signer's request is signed by the CA and the reply is imported under the signer
            // alias, which replaces the signer's self-signed certificate with a chain up to the
            // CA.
            keytool("-certreq", "-alias", "signer", "-keystore", "signer.p12", "-file", "signer.csr");
            keytool("-gencert", "-alias", "ca", "-infile", "signer.csr", "-outfile", "signer.cer", "-keystore", "signer.p12");
            keytool("-importcert", "-alias", "signer", "-file", "signer.cer", "-keystore", "signer.p12");
        }

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store("server.p12"), "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are supplied; the null arguments leave the trust managers and the
        // random source to the provider's defaults.
        context.init(keyManagers.getKeyManagers(), null, null);

        // Port 0 lets the system pick a free port, which is read back when address is built.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            // The request path maps directly onto a file under site, so site/lib/app.jar is served
            // as /lib/app.jar.
            File file = new File(site, exchange.getRequestURI().getPath());
            // Any If-Modified-Since header counts as a cache hit whatever its date, so a repeat
            // request for an existing file always gets 304 with no body.
            boolean cached = exchange.getRequestHeaders().containsKey("If-Modified-Since");
            requests.add(exchange.getRequestURI().getPath() + (cached ? " 304" : ""));

            // slow.jar is held back for five seconds so that tests can cancel a download while it
            // is in progress; an interrupt of the handler thread only ends the wait early.
            if (file.getName().equals("slow.jar")) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
            }

            byte[] body = file.isFile() && !cached ? Files.readAllBytes(file.toPath()) : new byte[0];
            // The status is 404 when the file is absent, otherwise 304 for a conditional request
            // and 200 for the rest. A length of -1 means no body, which covers 304, 404 and an
            // empty file such as slow.jar.
            exchange.sendResponseHeaders(file.isFile() ? cached ? 304 : 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        address = "https://localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void clean() throws Exception {
        // Deleting data removes both the download cache and the user trust store, so no cached JAR
        // and no trusted certificate carries over from one test into the next.
        FileUtils.deleteDirectory(new File("data"));
        FileUtils.deleteDirectory(site);
        site.mkdirs();
        requests.clear();
    }

    /**
     * Loads one of the generated PKCS12 stores, both for the server's own keys and for tests that
     * copy a certificate into the user trust store.
     */
    static KeyStore store(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(new File(keys, name))) {
            store.load(input, "changeit".toCharArray());
        }
        return store;
    }

    /**
     * Writes a JAR with the Probe class and a text entry into the site, signed with the given key
     * when there is one. "alter" changes the text entry after signing, "add" adds an unsigned one.
     */
    static File jar(String name, String keyStore, String alias, String change) throws Exception {
        File file = new File(site, name);
        file.getParentFile().mkdirs();
        // The JAR is first written unsigned with the text A, and jarsigner then signs that file in
        // place.
        write(file, List.of(), "A", false);

        if (keyStore != null) {
            run(System.getProperty("java.home") + "/bin/jarsigner", "-keystore", keyStore, "-storepass", "changeit", file.getPath(), alias);
        }

        if (change != null) {
            // Keeps the manifest and signature files of the signed JAR so they can be written back
            // around the changed entries.
            List<Object[]> metaInf = new ArrayList<>();
            try (JarFile jar = new JarFile(file)) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (entry.getName().startsWith("META-INF/")) {
                        metaInf.add(new Object[] { entry.getName(), jar.getInputStream(entry).readAllBytes() });
                    }
                }
            }
            // The JAR is rewritten with the saved META-INF entries first. With alter the text
            // becomes B, so its digest no longer matches the manifest. With add the text stays A,
            // but extra.txt appears with no entry in the signature files.
            write(file, metaInf, change.equals("alter") ? "B" : "A", change.equals("add"));
        }

        return file;
    }

    private static void write(File file, List<Object[]> metaInf, String text, boolean extra) throws Exception {
        try (JarOutputStream output = new JarOutputStream(new FileOutputStream(file))) {
            for (Object[] entry : metaInf) {
                output.putNextEntry(new JarEntry((String) entry[0]));
                output.write((byte[]) entry[1]);
            }
            // Probe is copied from the test class path as the JAR's only class, so the JNLP's main
            // class can be loaded from the downloaded JAR.
            String probe = Probe.class.getName().replace('.', '/') + ".class";
            output.putNextEntry(new JarEntry(probe));
            output.write(Probe.class.getClassLoader().getResourceAsStream(probe).readAllBytes());
            output.putNextEntry(new JarEntry("text.txt"));
            output.write(text.getBytes());
            if (extra) {
                output.putNextEntry(new JarEntry("extra.txt"));
                output.write("unsigned".getBytes());
            }
        }
    }

    static void jnlp(String name, String codebase, String... hrefs) throws Exception {
        // The default arguments include one padded with spaces, which the downloader is expected
        // to return trimmed.
        jnlp(name, codebase, List.of("one", " two "), hrefs);
    }

    static void jnlp(String name, String codebase, List<String> arguments, String... hrefs) throws Exception {
        // With no codebase attribute the hrefs resolve against the JNLP's own URL.
        StringBuilder jnlp = new StringBuilder("<jnlp" + (codebase == null ? "" : " codebase=\"" + codebase + "\"") + "><resources>");
        for (String href : hrefs) {
            jnlp.append("<jar href=\"").append(href).append("\"/>");
        }
        jnlp.append("</resources><application-desc main-class=\"" + Probe.class.getName() + "\">");
        for (String argument : arguments) {
            jnlp.append("<argument>").append(argument).append("</argument>");
        }
        Files.writeString(new File(site, name).toPath(), jnlp + "</application-desc></jnlp>");
    }

    /**
     * Builds a file: URL for a path under site, so the downloader reads it without going through
     * the server.
     */
    static String local(String name) {
        return new File(site, name).toURI().toString();
    }

    @Test
    void downloadsFromTheServerOnceItsCertificateIsAcceptedAndReusesTheCache() throws Exception {
        // Signed with the server's own self-signed key, so one certificate is the subject of both
        // the TLS question and the JAR signer question.
        jar("lib/app.jar", keys + "/server.p12", "server", null);
        // The codebase points to /lib, so the href app.jar resolves to /lib/app.jar.
        jnlp("webstart.jnlp", address + "/lib", "app.jar");
        Answers answers = new Answers();
        answers.untrusted = true;
        answers.selfSigned = true;

        // Only the server address is given, and the request log below shows that /webstart.jnlp
        // was fetched from it.
        Codebase codebase = new CodebaseDownloader("", "").download(address, false, answers);

        assertEquals(Probe.class.getName(), codebase.getMainClass());
        assertEquals(List.of("one", "two"), codebase.getArguments());
        File cached = new File("data/cache/localhost_" + server.getAddress().getPort() + "/lib/app.jar").getAbsoluteFile();
        assertEquals(List.of(cached.toURI().toURL()), codebase.getJars());
        // The TLS certificate is asked about once, for the host, and the JAR signer once, for the
        // JAR URL.
        assertEquals(List.of("untrusted " + address, "self-signed " + address + "/lib/app.jar"), answers.asked);

        // The second download fetches the JNLP again and sends If-Modified-Since for the cached
        // JAR; the server answers 304 and the cached file keeps its content.
        new CodebaseDownloader("", "").download(address + "/webstart.jnlp", false, answers);
        assertEquals(List.of("/webstart.jnlp", "/lib/app.jar", "/webstart.jnlp", "/lib/app.jar 304"), requests);
        assertTrue(cached.length() > 0);
    }

    @Test
    void failuresSayWhatFailed() throws Exception {
        jar("app.jar", keys + "/server.p12", "server", null);
        jnlp("webstart.jnlp", null, "app.jar");
        Answers answers = new Answers();

        // All replies are false here, so refusing the server certificate ends the download before
        // any JAR question is reached.
        assertTrue(assertThrows(Exception.class, () -> new CodebaseDownloader("", "").download(address, false, answers)).getMessage().contains("not trusted"));
        assertEquals(List.of("untrusted " + address), answers.asked);

        answers.untrusted = true;
        // An unknown protocol name given to the downloader has to appear in the error message.
        assertTrue(assertThrows(Exception.class, () -> new CodebaseDownloader("TLSv0.9", "").download(address, false, answers)).getMessage().contains("TLSv0.9"));

        // Stopping the server makes the connection fail. The finally block starts it again on a
        // new port, which becomes the new address.
        server.stop(0);
        try {
            assertTrue(assertThrows(Exception.class, () -> new CodebaseDownloader("", "").download(address, false, answers)).getMessage().contains("Unable to download " + address + "/webstart.jnlp"));
        } finally {
            startServer();
        }

        // A file that is not a JNLP document checks the message for a JNLP that cannot be read.
        Files.writeString(new File(site, "bad.jnlp").toPath(), "not a JNLP");
        assertTrue(assertThrows(Exception.class, () -> new CodebaseDownloader("", "").download(local("bad.jnlp"), false, answers)).getMessage().contains("Unable to read the JNLP"));
    }

    @Test
    void cancelInterruptsTheDownload() throws Exception {
        // slow.jar is empty, but the handler's five-second delay keeps the request open long
        // enough to interrupt it.
        jnlp("webstart.jnlp", address, "slow.jar");
        Files.writeString(new File(site, "slow.jar").toPath(), "");
        Answers answers = new Answers();
        answers.untrusted = true;
        AtomicReference<Throwable> thrown = new AtomicReference<>();

        Thread thread = new Thread(() -> {
            try {
                new CodebaseDownloader("", "").download(address, false, answers);
            } catch (Throwable e) {
                thrown.set(e);
            }
        });
        thread.start();
        // Waits until the server has logged the slow request, so the interrupt arrives during the
        // download rather than before it starts.
        while (!requests.contains("/slow.jar")) {
            Thread.sleep(50);
        }
        thread.interrupt();
        thread.join(3000);

        // The failure is expected to be the InterruptedException itself; if anything else was
        // thrown, the assertion message shows it.
        assertTrue(thrown.get() instanceof InterruptedException, String.valueOf(thrown.get()));
    }

    @Test
    void hrefsResolveAgainstTheCodebaseOrTheJnlp() throws Exception {
        jar("sub/a.jar", keys + "/server.p12", "server", null);
        // relative.jnlp lives in sub and has no codebase, while based.jnlp lives in site with the
        // codebase sub; both have to resolve a.jar to the same file.
        jnlp("sub/relative.jnlp", null, "a.jar");
        jnlp("based.jnlp", "sub", "a.jar");
        Answers answers = new Answers();
        answers.selfSigned = true;

        URL expected = new File(site, "sub/a.jar").toURI().toURL();
        assertEquals(List.of(expected), new CodebaseDownloader("", "").download(local("sub/relative.jnlp"), false, answers).getJars());
        assertEquals(List.of(expected), new CodebaseDownloader("", "").download(local("based.jnlp"), false, answers).getJars());
    }

    @Test
    void eachSignerIsTrustedOrAsked() throws Exception {
        // One JAR is signed with a self-signed key and the other with a key whose chain ends in a
        // CA that no store holds, so each raises a different question.
        jar("self.jar", keys + "/server.p12", "server", null);
        jar("issued.jar", keys + "/signer.p12", "signer", null);
        jnlp("self.jnlp", null, "self.jar");
        jnlp("issued.jnlp", null, "issued.jar");
        Answers answers = new Answers();

        // With every reply false, each refusal fails the download with a message that names the
        // kind of certificate.
        assertTrue(assertThrows(Exception.class, () -> new CodebaseDownloader("", "").download(local("self.jnlp"), false, answers)).getMessage().contains("self-signed"));
        assertTrue(assertThrows(Exception.class, () -> new CodebaseDownloader("", "").download(local("issued.jnlp"), false, answers)).getMessage().contains("untrusted"));
        assertEquals(List.of("self-signed " + local("self.jar"), "untrusted " + local("issued.jar")), answers.asked);

        answers.selfSigned = true;
        answers.untrusted = true;
        new CodebaseDownloader("", "").download(local("self.jnlp"), false, answers);
        new CodebaseDownloader("", "").download(local("issued.jnlp"), false, answers);
        // The accepting replies do not save anything that skips later questions: two refused and
        // two accepted downloads make four questions.
        assertEquals(4, answers.asked.size());

        // A certificate of the chain in the user trust store trusts the signer without asking.
        KeyStore trustStore = UserTrustStore.load();
        trustStore.setCertificateEntry("ca", store("signer.p12").getCertificate("ca"));
        UserTrustStore.save(trustStore);
        new CodebaseDownloader("", "").download(local("issued.jnlp"), false, answers);
        assertEquals(4, answers.asked.size());
    }

    @Test
    void alteredOrUnsignedEntriesFail() throws Exception {
        // altered has an entry changed after signing, added has an extra unsigned entry, and
        // unsigned carries no signature at all.
        jar("altered.jar", keys + "/server.p12", "server", "alter");
        jar("added.jar", keys + "/server.p12", "server", "add");
        jar("unsigned.jar", null, null, null);
        jnlp("altered.jnlp", null, "altered.jar");
        jnlp("added.jnlp", null, "added.jar");
        jnlp("unsigned.jnlp", null, "unsigned.jar");
        Answers answers = new Answers();
        answers.selfSigned = true;

        // The digest mismatch is refused first, and only the digest question has been asked at
        // that point.
        assertTrue(assertThrows(Exception.class, () -> new CodebaseDownloader("", "").download(local("altered.jnlp"), false, answers)).getMessage().contains("failed digest verification"));
        answers.digest = true;
        // Once the digest is accepted the JAR is used; a loader with no parent reads text.txt only
        // from the downloaded JAR and finds the altered B.
        try (URLClassLoader loader = new URLClassLoader(new CodebaseDownloader("", "").download(local("altered.jnlp"), false, answers).getJars().toArray(new URL[0]), null)) {
            assertEquals("B", new String(loader.getResourceAsStream("text.txt").readAllBytes()));
        }
        // The refused attempt asked only about the digest, and the accepted one asked about the
        // digest and then about the self-signed signer, in that order.
        assertEquals(List.of("digest " + local("altered.jar"), "digest " + local("altered.jar"), "self-signed " + local("altered.jar")), answers.asked);

        // Both the digest and self-signed replies are true here, yet an entry that the signature
        // does not cover still fails the download.
        assertTrue(assertThrows(Exception.class, () -> new CodebaseDownloader("", "").download(local("added.jnlp"), false, answers)).getMessage().contains("unsigned entry: extra.txt"));
        assertTrue(assertThrows(Exception.class, () -> new CodebaseDownloader("", "").download(local("unsigned.jnlp"), false, answers)).getMessage().contains("unsigned entry"));
    }
}
