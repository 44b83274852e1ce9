/*
 * Shared path checks, bounded reads and SHA-256 hashing for the installer. checked normalises a
 * path and rejects it when any parent folder is a symbolic link. read, sha and child build on it,
 * so every helper works on the same absolute path. Hashes come out as lower-case hex, the form
 * that FabricApi and the download check compare against signed values.
 */
package pelvitra.installer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Path and file helpers shared by the installer. Links are never followed through a parent
 * folder; the last element is left to the callers, which test it with NOFOLLOW_LINKS.
 */
final class SafeFiles {
    private SafeFiles() {}

    /** The absolute, normalised path; refused when an existing parent folder on it is a link. */
    static Path checked(Path path) throws IOException {
        // Normalising first removes .., so mods/../x is checked as x; the loop then walks every
        // ancestor up to the root.
        Path absolute = path.toAbsolutePath().normalize();
        for (Path parent = absolute.getParent(); parent != null; parent = parent.getParent()) {
            // isSymbolicLink does not follow the link it tests, and a parent that doesn't exist
            // counts as no link.
            if (Files.isSymbolicLink(parent)) {
                throw new IOException("A folder on this path is a link, which the Manager does not follow: " + parent);
            }
        }
        return absolute;
    }

    /** A regular file's bytes, read without following a link, refused when larger than max. */
    static byte[] read(Path path, int max) throws IOException {
        Path file = checked(path);
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Not a regular file: " + file);
        try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
            // Reading max + 1 bytes shows whether the file exceeds max without reading any
            // further.
            byte[] data = input.readNBytes(max + 1);
            if (data.length > max) throw new IOException("File is too large: " + file);
            return data;
        }
    }

    static String sha(Path path) throws IOException {
        MessageDigest digest = digest();
        try (InputStream input = Files.newInputStream(checked(path), LinkOption.NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[65536];
            // Streams in 64 KiB blocks, so large JARs are hashed without loading them whole.
            for (int read; (read = input.read(buffer)) >= 0;) digest.update(buffer, 0, read);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    static String sha(byte[] data) {
        return HexFormat.of().formatHex(digest().digest(data));
    }

    /** checked(parent.resolve(name)) for a single plain name: no separator, not "." or "..". */
    static Path child(Path parent, String name) throws IOException {
        // Rejects any name that would reach another folder level; e.g. ../x or a/b is refused
        // before resolving.
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\")) {
            throw new IOException("Unsafe file name.");
        }
        return checked(parent.resolve(name));
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException missing) {
            // Every Java SE runtime must provide SHA-256, so this is not expected to be reached.
            throw new IllegalStateException(missing);
        }
    }
}
