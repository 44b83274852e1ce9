/*
 * Reads fabric.mod.json from a mod JAR as strict JSON and refuses metadata over 128 KiB; FabricApi
 * uses it to compare a JAR's id and version with its signed record.
 */
package pelvitra.installer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Reads the metadata a mod JAR carries. */
final class ReleaseBundle {
    private ReleaseBundle() {}

    /** The JAR's fabric.mod.json (strict JSON, at most 128 KiB), or null when it has none. */
    static Map<String, Object> metadata(java.nio.file.Path jar) throws IOException {
        try (ZipFile zip = new ZipFile(SafeFiles.checked(jar).toFile())) {
            ZipEntry entry = zip.getEntry("fabric.mod.json");
            if (entry == null) return null;
            byte[] data;
            try (InputStream input = zip.getInputStream(entry)) {
                // Reading one byte past the limit tells a file of exactly 128 KiB from a larger
                // one without relying on the entry's declared size.
                data = input.readNBytes(128 * 1024 + 1);
            }
            if (data.length > 128 * 1024) throw new IOException("Mod metadata is too large.");
            return Json.object(Json.parse(data));
        }
    }
}
