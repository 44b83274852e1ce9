/*
 * Checks a Fabric API JAR against its signed release record, then tells whether an instance meets
 * that release's compatibility bounds. verified first requires a regular, non-link file whose size
 * and SHA-256 equal the record's. It then reads the JAR's fabric.mod.json and requires id
 * fabric-api with the record's version. Only after both checks does it build the object, and
 * incompatibility later reads only the bounds kept in it.
 */
package pelvitra.installer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** One signed Fabric API file, built only after its size, hash and metadata match the record. */
final class FabricApi {
    final Path path;
    final String filename;
    final String version;
    /** The signed SHA-256, which the copy into mods/ is checked against. */
    final String hash;
    private final Map<String, Object> compatibility;

    private FabricApi(Path path, String filename, String version, String hash, Map<String, Object> compatibility) {
        this.path = path;
        this.filename = filename;
        this.version = version;
        this.hash = hash;
        // Map.copyOf keeps an unmodifiable copy, so later changes to the record's map can't alter
        // the bounds that were checked.
        this.compatibility = Map.copyOf(compatibility);
    }

    static FabricApi verified(Path file, Map<String, Object> record) throws IOException {
        Path checked = SafeFiles.checked(file);
        // The size is compared before hashing, and || stops at the first failure, so a file of the
        // wrong length is refused without being read in full.
        if (!Files.isRegularFile(checked, LinkOption.NOFOLLOW_LINKS)
                || Files.size(checked) != Json.integer(record.get("size_bytes"))
                || !SafeFiles.sha(checked).equals(Json.string(record.get("sha256")))) {
            throw new IOException("Fabric API size/SHA-256 verification failed. Nothing was installed.");
        }
        String version = Json.string(record.get("version"));
        Map<String, Object> metadata = ReleaseBundle.metadata(checked);
        // A JAR without fabric.mod.json gives null metadata and is refused here, like one with the
        // wrong id or version.
        if (metadata == null || !"fabric-api".equals(metadata.get("id")) || !version.equals(metadata.get("version"))) {
            throw new IOException("Fabric API metadata does not match its signed release.");
        }
        return new FabricApi(checked, Json.string(record.get("filename")), version, Json.string(record.get("sha256")),
                Json.object(record.get("compatibility")));
    }

    /** Null, or the first signed bound of this Fabric API that the instance misses. */
    String incompatibility(Profiles.Profile profile) {
        try {
            // Each row is the key in the compatibility map, the instance's value and the label for
            // the message. The first failing row wins, so a Minecraft mismatch is reported before
            // a loader or Java one.
            for (String[] check : List.of(new String[]{"minecraft", profile.minecraft(), "Minecraft"},
                    new String[]{"fabric_loader", profile.loader(), "Fabric Loader"},
                    new String[]{"java", Integer.toString(profile.javaMajor()), "game Java"})) {
                if (!Versions.matches(check[1], Versions.predicates(compatibility.get(check[0])))) {
                    return "Fabric API needs " + check[2] + " " + compatibility.get(check[0]) + ".";
                }
            }
            return null;
        } catch (IOException error) {
            // A bound that Versions can't read is returned as its own message rather than thrown.
            return error.getMessage();
        }
    }
}
