/*
 * Turns a JNLP address into a Codebase: it builds one HTTP client per download, reads and parses
 * the JNLP, resolves each jar element against the codebase base, fetches or reuses each JAR, and
 * verifies its signatures before adding its local URL. Trust is decided in two places, the TLS
 * handshake and the JAR signer check, and both fall back first to the user trust store and then to
 * the callback. The callback also gets a keyed message for the JNLP and for each JAR, removed in
 * finally blocks, and a progress value after each JAR. The protocol, cipher suite and default
 * trust fields are set once and shared by every download.
 */
package com.solvelix.connect.client.launcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandler;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Downloads a codebase from its JNLP into data/cache and verifies the signature of each JAR, asking
 * the callback about anything that is not trusted.
 */
class CodebaseDownloader {

    /**
     * Protocol names for each client's SSLParameters, either the split setting or
     * SslDefaults.protocols.
     */
    private final String[] protocols;
    /**
     * Cipher suite names for each client's SSLParameters, either the split setting or
     * SslDefaults.cipherSuites.
     */
    private final String[] cipherSuites;
    /**
     * The platform's default X509 trust manager, consulted first for server chains and also the
     * source of the anchors in isTrusted.
     */
    private final X509TrustManager defaultTrust;

    // Blank protocols or cipher suites mean the defaults
    CodebaseDownloader(String sslProtocols, String sslCipherSuites) throws Exception {
        // Spaces around commas are dropped: " TLSv1.2 , TLSv1.3 " trims to "TLSv1.2 , TLSv1.3" and
        // splits into TLSv1.2 and TLSv1.3.
        protocols = StringUtils.isBlank(sslProtocols) ? SslDefaults.protocols : sslProtocols.trim().split("\\s*,\\s*");
        cipherSuites = StringUtils.isBlank(sslCipherSuites) ? SslDefaults.cipherSuites : sslCipherSuites.trim().split("\\s*,\\s*");

        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the JVM's default trust store.
        factory.init((KeyStore) null);
        // The cast relies on the first manager of the default factory being an X509TrustManager.
        defaultTrust = (X509TrustManager) factory.getTrustManagers()[0];
    }

    /**
     * The address is the server's base, whose JNLP is webstart.jnlp, or the JNLP itself: a URL
     * ending in .jnlp or a file: URI.
     */
    Codebase download(String address, boolean forceDownload, DownloadCallback callback) throws Exception {
        // A null address trims to the empty string, which then becomes the relative URI
        // /webstart.jnlp.
        String location = StringUtils.trimToEmpty(address);
        URI jnlpUri = URI.create(StringUtils.endsWithIgnoreCase(location, ".jnlp") || StringUtils.startsWithIgnoreCase(location, "file:") ? location : StringUtils.removeEnd(location, "/") + "/webstart.jnlp");
        // The client is built even for a file: JNLP and is reused for every JAR of this download;
        // its trust prompt names the address as typed.
        HttpClient client = httpClient(location, callback);

        callback.addMessage("jnlp", "Downloading " + jnlpUri + "...");
        Element jnlp;

        try {
            // A remote JNLP is fetched with modified 0, so no If-Modified-Since header is sent.
            byte[] content = isFile(jnlpUri) ? Files.readAllBytes(Paths.get(jnlpUri)) : get(client, jnlpUri, 0, BodyHandlers.ofByteArray()).body();
            jnlp = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(content)).getDocumentElement();
        } catch (IOException | InterruptedException e) {
            // I/O failures and interrupts pass through unchanged, since get already names the URI;
            // parse and other errors are wrapped with the JNLP address.
            throw e;
        } catch (Exception e) {
            throw new Exception("Unable to read the JNLP at " + jnlpUri + ": " + e.getMessage(), e);
        } finally {
            // Runs on success and on failure, so the JNLP message never stays in the status.
            callback.removeMessage("jnlp");
        }

        // JAR references are relative to the codebase, or to the JNLP itself when it has none.
        String codebase = jnlp.getAttribute("codebase").trim();
        URI base = codebase.isEmpty() ? jnlpUri : jnlpUri.resolve(StringUtils.appendIfMissing(codebase, "/"));

        // Only the first application-desc counts; item(0) is null when there is none, which the
        // next check reports.
        Element application = (Element) jnlp.getElementsByTagName("application-desc").item(0);
        if (application == null || StringUtils.isBlank(application.getAttribute("main-class"))) {
            throw new Exception("The JNLP at " + jnlpUri + " names no main class.");
        }

        // Argument texts are trimmed and kept in document order, empty ones included.
        List<String> arguments = new ArrayList<>();
        NodeList argumentNodes = application.getElementsByTagName("argument");
        for (int i = 0; i < argumentNodes.getLength(); i++) {
            arguments.add(argumentNodes.item(i).getTextContent().trim());
        }

        List<URL> jars = new ArrayList<>();
        // getElementsByTagName searches the whole document, so jar elements anywhere in the JNLP
        // are taken, in document order.
        NodeList jarNodes = jnlp.getElementsByTagName("jar");

        for (int i = 0; i < jarNodes.getLength(); i++) {
            // Thread.interrupted clears the flag while checking, so a cancel is seen between JARs
            // and surfaces as InterruptedException.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            URI jarUri = base.resolve(((Element) jarNodes.item(i)).getAttribute("href").trim());
            String url = jarUri.toString();

            try {
                callback.addMessage(url, "Downloading " + url + "...");
                // A file: JAR is verified where it lies; only remote JARs go through the cache.
                File file = isFile(jarUri) ? new File(jarUri) : downloadJar(client, jarUri, forceDownload);
                callback.addMessage(url, "Verifying " + url + "...");
                // verify may return an unsigned copy, and that copy's URL is the one the codebase
                // holds.
                jars.add(verify(url, file, callback).toURI().toURL());
            } finally {
                // The key is the JAR URL, so two jar elements with the same URL share one message.
                callback.removeMessage(url);
            }

            // Progress counts JARs, not bytes: with four JARs it goes 0.25, 0.5, 0.75, 1.
            callback.setProgress((i + 1) / (double) jarNodes.getLength());
        }

        return new Codebase(application.getAttribute("main-class").trim(), arguments, jars);
    }

    /**
     * A relative URI has a null scheme, which equalsIgnoreCase treats as not file.
     */
    private static boolean isFile(URI uri) {
        return StringUtils.equalsIgnoreCase(uri.getScheme(), "file");
    }

    // An HTTP client with the chosen protocols and cipher suites that asks about untrusted servers
    private HttpClient httpClient(String address, DownloadCallback callback) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                defaultTrust.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    defaultTrust.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    // A chain the defaults reject still passes when any of its certificates is in
                    // the user trust store, or else when the callback accepts the leaf; the
                    // handshake fails only when both say no, and the store is checked first so the
                    // callback is not asked about certificates already trusted.
                    if (!inUserTrustStore(Arrays.asList(chain)) && !callback.acceptUntrusted(address, chain[0])) {
                        throw new CertificateException("The server certificate of " + address + " is not trusted: " + chain[0].getSubjectX500Principal().getName());
                    }
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return defaultTrust.getAcceptedIssuers();
            }
        } }, null);

        // SSLParameters takes cipher suites first, then protocols; Redirect.NORMAL follows
        // redirects except from HTTPS to HTTP.
        return HttpClient.newBuilder().sslContext(context).sslParameters(new SSLParameters(cipherSuites, protocols)).followRedirects(HttpClient.Redirect.NORMAL).build();
    }

    // Sends a GET, with If-Modified-Since when modified is above 0, and accepts 200 and 304
    private static <T> HttpResponse<T> get(HttpClient client, URI uri, long modified, BodyHandler<T> handler) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri);

        // A positive value is a file time in milliseconds, formatted as an RFC 1123 date in GMT; 0
        // or less sends no condition.
        if (modified > 0) {
            request.header("If-Modified-Since", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(modified).atZone(ZoneOffset.UTC)));
        }

        HttpResponse<T> response;

        try {
            response = client.send(request.build(), handler);
        } catch (IOException e) {
            // The message adds the URI, so the caller's error names the file that failed.
            throw new IOException("Unable to download " + uri + ": " + e, e);
        }

        // A 304 is returned to the caller, which must tell it apart from 200; every other code
        // fails, other 2xx codes included.
        if (response.statusCode() != 200 && response.statusCode() != 304) {
            throw new IOException("Unable to download " + uri + ": HTTP " + response.statusCode());
        }

        return response;
    }

    // Downloads a JAR into data/cache/<host>_<port>/, re-using the cached copy while the server answers 304
    private static File downloadJar(HttpClient client, URI uri, boolean forceDownload) throws Exception {
        int port = uri.getPort() > 0 ? uri.getPort() : StringUtils.equalsIgnoreCase(uri.getScheme(), "http") ? 80 : 443;
        File file = new File("data/cache/" + uri.getHost() + "_" + port, uri.getPath());
        file.getAbsoluteFile().getParentFile().mkdirs();
        // The body goes to a .part file beside the target, so a failed or partial transfer never
        // replaces the cached JAR.
        Path part = Paths.get(file.getPath() + ".part");

        try {
            // The cached file's modification time is the validator; with forceDownload or no
            // cached file, no condition is sent.
            if (get(client, uri, forceDownload || !file.exists() ? 0 : file.lastModified(), BodyHandlers.ofFile(part)).statusCode() == 200) {
                // On 304 the cached file is kept as is; only a 200 moves the new body over it.
                Files.move(part, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // Removes a leftover .part after a 304, an error or an interrupt; after the move it is
            // already gone.
            Files.deleteIfExists(part);
        }

        return file;
    }

    /**
     * Reads every entry so that its digest is checked, requires every entry outside META-INF/ to be
     * signed, and accepts each signer that Java's default trust anchors or the user trust store
     * trust, or that the callback accepts. Returns the JAR to run.
     */
    private File verify(String url, File file, DownloadCallback callback) throws Exception {
        // The linked set keeps first-seen order, so prompts follow entry order, and a signer
        // shared by many entries is checked once.
        Set<CertPath> signers = new LinkedHashSet<>();
        // Set once the callback accepts a digest failure, so later failures in the same JAR are
        // taken without asking again.
        boolean digestAccepted = false;

        // Opened with verification on, so reading an entry checks it against the signed digests,
        // and getCodeSigners is filled only after the entry is read to its end.
        try (JarFile jar = new JarFile(file, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory()) {
                    continue;
                }

                try (InputStream input = jar.getInputStream(entry)) {
                    // Reading to the end is what triggers the digest check; a mismatch surfaces as
                    // SecurityException.
                    IOUtils.consume(input);
                } catch (SecurityException e) {
                    // The assignment inside the condition stores the answer: the first failure
                    // asks the callback, a yes lets this and later failing entries through, a no
                    // throws.
                    if (!digestAccepted && !(digestAccepted = callback.acceptIncorrectDigest(url))) {
                        throw new Exception("The JAR " + url + " failed digest verification: " + e.getMessage(), e);
                    }
                    // A failing entry skips the signer check, so its signers are not collected.
                    continue;
                }

                // Entries under META-INF/, such as the manifest and signature files, need no
                // signer here.
                if (!entry.getName().startsWith("META-INF/")) {
                    CodeSigner[] codeSigners = entry.getCodeSigners();

                    // A null array means the entry has no signature; one unsigned entry rejects
                    // the whole JAR without asking.
                    if (codeSigners == null) {
                        throw new Exception("The JAR " + url + " has an unsigned entry: " + entry.getName());
                    }

                    for (CodeSigner signer : codeSigners) {
                        signers.add(signer.getSignerCertPath());
                    }
                }
            }
        }

        // Each distinct signer must be trusted by the default anchors, listed in the user store,
        // or accepted by the callback; a JAR with only directories has no signers and passes.
        for (CertPath path : signers) {
            // The first certificate of the path is the signer itself.
            List<X509Certificate> chain = (List<X509Certificate>) path.getCertificates();
            X509Certificate cert = chain.get(0);

            if (!isTrusted(path) && !inUserTrustStore(chain)) {
                // Self-signed here means a one-certificate chain whose subject equals its issuer;
                // a longer chain to an unknown root is just untrusted.
                boolean selfSigned = chain.size() == 1 && cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());

                if (selfSigned ? !callback.acceptSelfSigned(url, cert) : !callback.acceptUntrusted(url, cert)) {
                    throw new Exception("The JAR " + url + " is signed with " + (selfSigned ? "a self-signed" : "an untrusted") + " certificate that was not accepted: " + cert.getSubjectX500Principal().getName());
                }
            }
        }

        // A JAR taken despite a digest failure runs from an unsigned copy; otherwise the checked
        // file is used as is.
        return digestAccepted ? unsigned(file) : file;
    }

    // A copy without the signature, since the JVM that runs an accepted JAR would refuse its digests
    private static File unsigned(File file) throws Exception {
        // For data/cache/host_443/a.jar the copy is data/cache/host_443/a.jar.unsigned.jar,
        // written again on each call.
        File copy = new File(file.getPath() + ".unsigned.jar");

        // Opened without verification, so entries with wrong digests can be read without a
        // SecurityException.
        try (JarFile jar = new JarFile(file, false); JarOutputStream output = new JarOutputStream(new FileOutputStream(copy))) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                // Signature files are matched case-insensitively and only directly under META-INF:
                // META-INF/APP.SF and META-INF/app.rsa are dropped, while META-INF/MANIFEST.MF and
                // files in META-INF subfolders are kept.
                if (!entry.getName().toUpperCase().matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) {
                    // The new entry carries only the name, so the original entry's time and other
                    // metadata are not copied.
                    output.putNextEntry(new JarEntry(entry.getName()));
                    jar.getInputStream(entry).transferTo(output);
                }
            }
        }

        return copy;
    }

    // Whether the chain validates against Java's default trust anchors
    private boolean isTrusted(CertPath path) {
        try {
            // The anchors are rebuilt from the default trust manager on each call.
            Set<TrustAnchor> anchors = new HashSet<>();
            for (X509Certificate issuer : defaultTrust.getAcceptedIssuers()) {
                anchors.add(new TrustAnchor(issuer, null));
            }

            PKIXParameters parameters = new PKIXParameters(anchors);
            // With revocation off, validation needs no CRL or OCSP access.
            parameters.setRevocationEnabled(false);
            CertPathValidator.getInstance("PKIX").validate(path, parameters);
            return true;
        } catch (Exception e) {
            // Any failure, in setup or validation, counts as not trusted and sends the signer on
            // to the user store and the callback.
            return false;
        }
    }

    // Whether a certificate of the chain is in the user trust store, read anew each time
    private static boolean inUserTrustStore(List<X509Certificate> chain) {
        try {
            KeyStore trustStore = UserTrustStore.load();

            // Any certificate of the chain counts, leaf, intermediate or root; getCertificateAlias
            // finds an entry holding an equal certificate.
            for (X509Certificate cert : chain) {
                if (trustStore.getCertificateAlias(cert) != null) {
                    return true;
                }
            }
        } catch (Exception e) {
            // A load failure is logged and counts as not found, so the caller falls back to the
            // callback.
            SolvelixClientLauncher.logger.error("Unable to read the user trust store.", e);
        }

        return false;
    }
}
