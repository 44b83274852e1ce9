/*
 * Fetches the signed release manifests and downloads release files from one origin. The
 * constructor accepts only an https URL with a host and no user info, query or fragment, with
 * plain http allowed only to loopback in test mode. It builds an HttpClient that never follows
 * redirects and runs on its own daemon threads. manifest and managerManifest read capped bodies,
 * while download resolves a relative path against latest.json, stays on the same scheme, host and
 * port, and hashes the file as it writes it.
 */
package pelvitra.installer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Talks to the release host: the signed manifests beside latest.json, and release files below it. */
final class UpdateClient {
    private final URI latest;
    /**
     * Daemon threads don't keep the JVM running if close is never called.
     */
    private final ExecutorService threads = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "pelvitra-update-client");
        thread.setDaemon(true);
        return thread;
    });
    private final HttpClient http;

    UpdateClient(URI latest, boolean testOnly) throws IOException {
        validateOrigin(latest, testOnly);
        this.latest = latest;
        // With Redirect.NEVER a 3xx reply is not followed and fails the 200 check, so every
        // request stays on the checked origin.
        http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).followRedirects(HttpClient.Redirect.NEVER)
                .executor(threads).build();
    }

    /** An absolute https URL with a host and nothing else; with testOnly, http to a loopback host too. */
    static void validateOrigin(URI latest, boolean testOnly) throws IOException {
        if (!latest.isAbsolute() || latest.getHost() == null || latest.getRawUserInfo() != null
                || latest.getRawQuery() != null || latest.getRawFragment() != null) {
            throw new IOException("Invalid Manager release URL.");
        }
        String scheme = latest.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.equals("https")) return;
        if (testOnly && scheme.equals("http")
                && Set.of("127.0.0.1", "localhost", "[::1]").contains(latest.getHost().toLowerCase(Locale.ROOT))) {
            return;
        }
        throw new IOException("The Manager release host must use HTTPS.");
    }

    byte[] manifest() throws IOException {
        return get(latest);
    }

    byte[] managerManifest() throws IOException {
        // resolve replaces the last path element, so .../latest.json becomes .../manager.json.
        return get(latest.resolve("manager.json"));
    }

    private byte[] get(URI address) throws IOException {
        HttpResponse<InputStream> response = send(address, Duration.ofSeconds(30));
        try (InputStream body = response.body()) {
            if (response.statusCode() != 200) throw status(response.statusCode());
            // One byte over MAX_ENVELOPE shows an oversized body, and the rest is never read.
            byte[] data = body.readNBytes(VerifiedUpdate.MAX_ENVELOPE + 1);
            if (data.length > VerifiedUpdate.MAX_ENVELOPE) throw new IOException("Release information is missing or too large.");
            return data;
        }
    }

    /** Streams path (relative to latest.json) into target; size and SHA-256 must match exactly. */
    void download(String path, Path target, long size, String sha256) throws IOException {
        URI address;
        try {
            // The path-only constructor quotes characters that are illegal in a path, so ? or #
            // stay part of the path; files/mod.jar against .../releases/latest.json gives
            // .../releases/files/mod.jar.
            address = latest.resolve(new URI(null, null, path, null));
        } catch (java.net.URISyntaxException | IllegalArgumentException invalid) {
            throw new IOException("Unsafe release download path.");
        }
        // A path that resolves to another scheme, host or port is refused; a different path on the
        // same origin is allowed.
        if (!latest.getScheme().equalsIgnoreCase(address.getScheme()) || !Objects.equals(latest.getHost(), address.getHost())
                || latest.getPort() != address.getPort()) {
            throw new IOException("Unsafe release download path.");
        }
        Path file = SafeFiles.checked(target);
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException missing) {
            throw new IOException("SHA-256 is not available.", missing);
        }
        HttpResponse<InputStream> response = send(address, Duration.ofMinutes(10));
        long total = 0;
        try (InputStream body = response.body()) {
            if (response.statusCode() != 200) throw status(response.statusCode());
            // CREATE_NEW refuses a file or link already at the target, so a download never writes
            // into an existing file.
            try (OutputStream output = Files.newOutputStream(file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = body.read(buffer)) >= 0;) {
                    total += read;
                    // Reading stops at the first block past size, so an oversized reply can't keep
                    // writing; total then differs from size and fails below.
                    if (total > size) break;
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
            }
            // HexFormat gives lower-case hex, so sha256 must be lower case to match.
            if (total != size || !HexFormat.of().formatHex(digest.digest()).equals(sha256)) {
                throw new IOException("The downloaded file failed size/SHA-256 verification. Nothing was installed.");
            }
        } catch (IOException failed) {
            // After a failed transfer, a wrong size or a wrong hash, the file is deleted before
            // the error is rethrown.
            Files.deleteIfExists(file);
            throw failed;
        }
    }

    private HttpResponse<InputStream> send(URI address, Duration timeout) throws IOException {
        HttpRequest request = HttpRequest.newBuilder(address).timeout(timeout).GET().build();
        try {
            return http.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the calling thread still sees it.
            Thread.currentThread().interrupt();
            throw new IOException("The release check was interrupted.", interrupted);
        } catch (IOException unreachable) {
            throw new IOException("The release host could not be reached. Check your connection and try again.", unreachable);
        }
    }

    private static IOException status(int code) {
        return new IOException("The release host answered with status " + code + ". Try again later.");
    }

    void close() {
        threads.shutdownNow();
    }
}
