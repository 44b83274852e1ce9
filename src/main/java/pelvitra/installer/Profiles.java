/*
 * Builds Profile records from the official launcher's launcher_profiles.json and its version
 * JSONs, or from a folder the user picks. scan reads each root's profiles object and turns each
 * entry into a Profile through the version file of its lastVersionId and the file that one
 * inherits from. It sorts each root's profiles by name, then id, and skips anything unreadable.
 * revalidateSelection later compares the stored entry with the launcher file again before changes
 * are made.
 */
package pelvitra.installer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Minecraft instances as the official launcher lists them in launcher_profiles.json, and the
 * instance folders a user chooses by hand.
 */
public final class Profiles {
    /**
     * Matches ids such as fabric-loader-0.16.5-1.21.1: the greedy first group backtracks to the
     * last hyphen that is followed by a digit, giving loader 0.16.5 and Minecraft 1.21.1.
     */
    private static final Pattern FABRIC_ID = Pattern.compile("fabric-loader-(.+)-([0-9][^-]*)");
    private static final Pattern FABRIC_LIBRARY = Pattern.compile("net\\.fabricmc:fabric-loader:(.+)");
    /**
     * A case-insensitive substring test on the version id; neoforge would already match through
     * forge.
     */
    private static final Pattern OTHER_LOADER = Pattern.compile("(?i).*(forge|neoforge|neoforged|quilt).*");

    private Profiles() {}

    /**
     * entry is the launcher profile's own JSON object (empty for a folder chosen by hand);
     * versionFile the version JSON it was read from (null for a folder chosen by hand).
     */
    public record Profile(Path launcherRoot, Path profileFile, String id, String name, Path gameDir, String minecraft,
            String loader, int javaMajor, boolean fabric, boolean otherModLoader, Map<String, Object> entry,
            Path versionFile) {
        /**
         * Only folders chosen by hand have no profile file.
         */
        public boolean direct() { return profileFile == null; }
    }

    public record Scan(List<Profile> profiles) {}

    /** Launcher folders in the order given; a folder without profiles, or a broken entry, is skipped. */
    static Scan scan(List<Path> roots) {
        List<Profile> found = new ArrayList<>();
        for (Path root : roots) {
            Map<String, Object> profiles;
            Path file;
            try {
                file = SafeFiles.checked(root.resolve("launcher_profiles.json"));
                // A root without the file is skipped quietly, as is one whose file or profiles
                // object can't be read.
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) continue;
                profiles = profiles(file);
            } catch (IOException unreadable) {
                continue;
            }
            List<Profile> own = new ArrayList<>();
            for (var item : profiles.entrySet()) {
                try {
                    own.add(profile(SafeFiles.checked(root), file, item.getKey(), Json.object(item.getValue())));
                } catch (IOException | RuntimeException unreadable) {
                    // An entry that can't be read is left out; the others still count.
                }
            }
            // Sorting is per root, so profiles stay grouped in the order the roots were given.
            own.sort(Comparator.comparing(Profile::name).thenComparing(Profile::id));
            found.addAll(own);
        }
        return new Scan(List.copyOf(found));
    }

    private static Profile profile(Path root, Path file, String id, Map<String, Object> entry) throws IOException {
        String versionId = Json.string(entry.get("lastVersionId"));
        Path versionFile = versionFile(root, versionId);
        Map<String, Object> version = Json.object(Json.parseLoose(SafeFiles.read(versionFile, 4 * 1_048_576)));
        // Only one level of inheritsFrom is followed; the parent gives the Minecraft version and,
        // when the child has none, the Java version.
        Map<String, Object> parent = version.get("inheritsFrom") instanceof String inherited
                ? Json.object(Json.parseLoose(SafeFiles.read(versionFile(root, inherited), 4 * 1_048_576))) : null;
        // Without a parent, the version id itself is taken as the Minecraft version.
        String minecraft = parent != null ? Json.string(version.get("inheritsFrom")) : versionId;
        String loader = "";
        Matcher byId = FABRIC_ID.matcher(versionId);
        // A Fabric-named id sets both values. Otherwise the last net.fabricmc:fabric-loader
        // library in the child's list gives the loader, and Minecraft stays as above.
        if (byId.matches()) {
            loader = byId.group(1);
            minecraft = byId.group(2);
        } else if (version.get("libraries") instanceof List<?> libraries) {
            for (Object library : libraries) {
                if (library instanceof Map<?, ?> value && value.get("name") instanceof String name) {
                    Matcher byLibrary = FABRIC_LIBRARY.matcher(name);
                    if (byLibrary.matches()) loader = byLibrary.group(1);
                }
            }
        }
        boolean fabric = !loader.isEmpty();
        // Another loader is flagged only when no Fabric loader was found.
        boolean other = !fabric && (OTHER_LOADER.matcher(versionId).matches() || otherLibraries(version));
        int java = javaMajor(version);
        // 0 means no usable javaVersion, and only then is the parent asked.
        if (java == 0 && parent != null) java = javaMajor(parent);
        String name = entry.get("name") instanceof String text && !text.isBlank() ? text : versionId;
        // A relative gameDir resolves against the launcher root, an absolute one replaces it, and
        // a blank or missing one means the root itself.
        Path game = entry.get("gameDir") instanceof String folder && !folder.isBlank() ? root.resolve(folder) : root;
        return new Profile(root, file, id, name, SafeFiles.checked(game), minecraft, loader, java, fabric, other,
                entry, versionFile);
    }

    /** The "profiles" object of a launcher_profiles.json, which other tools write too: read loosely. */
    private static Map<String, Object> profiles(Path file) throws IOException {
        // Capped at 16 MiB, against 4 MiB for each version JSON.
        return Json.object(Json.object(Json.parseLoose(SafeFiles.read(file, 16 * 1_048_576))).get("profiles"));
    }

    private static Path versionFile(Path root, String id) throws IOException {
        // Both levels go through child, so an id holding a separator or .. can't leave versions/;
        // id 1.21.1 gives versions/1.21.1/1.21.1.json.
        return SafeFiles.child(SafeFiles.child(root.resolve("versions"), id), id + ".json");
    }

    private static boolean otherLibraries(Map<String, Object> version) {
        if (!(version.get("libraries") instanceof List<?> libraries)) return false;
        for (Object library : libraries) {
            if (library instanceof Map<?, ?> value && value.get("name") instanceof String name
                    && (name.startsWith("net.minecraftforge:") || name.startsWith("net.neoforged")
                    || name.startsWith("org.quiltmc:quilt-loader"))) {
                return true;
            }
        }
        return false;
    }

    private static int javaMajor(Map<String, Object> version) {
        // Only a Long between 1 and 999 is accepted; any other value or type returns 0.
        if (version.get("javaVersion") instanceof Map<?, ?> java && java.get("majorVersion") instanceof Long major
                && major > 0 && major < 1000) {
            return major.intValue();
        }
        return 0;
    }

    /** The official launcher's folder: APPDATA/.minecraft on Windows, else HOME/.minecraft. */
    static List<Path> normalRoots(Map<String, String> env) {
        // A set APPDATA decides the Windows layout; otherwise HOME is used, then the user.home
        // property, and when neither exists there are no roots.
        if (env.get("APPDATA") != null) return List.of(Path.of(env.get("APPDATA"), ".minecraft"));
        String home = env.getOrDefault("HOME", System.getProperty("user.home"));
        return home == null ? List.of() : List.of(Path.of(home, ".minecraft"));
    }

    /** The chosen folder, or its parent when the user picked the instance's mods folder. */
    static Path instanceFolder(Path folder) throws IOException {
        Path chosen = SafeFiles.checked(folder);
        // Picking .../instance/mods gives .../instance.
        if (chosen.getFileName() != null && chosen.getFileName().toString().equals("mods") && chosen.getParent() != null) {
            chosen = chosen.getParent();
        }
        // NOFOLLOW_LINKS makes a link to a folder fail this test too.
        if (!Files.isDirectory(chosen, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Choose the Minecraft instance folder itself; this folder does not exist or is a link.");
        }
        return chosen;
    }

    /** makeChanges is the user's word that this is the Fabric instance's own game folder. */
    static Profile direct(Path game, String minecraft, String loader, int javaMajor, boolean makeChanges) {
        String name = game.getFileName() == null ? game.toString() : game.getFileName().toString();
        // A hand-picked folder is its own launcher root and id; fabric comes from makeChanges, and
        // no other loader is assumed.
        return new Profile(game, null, game.toString(), name, game, minecraft, loader, javaMajor, makeChanges, false,
                Map.of(), null);
    }

    /** The profile as it stands, once its folder and launcher entry are checked again. */
    static Profile revalidateSelection(Profile profile) throws IOException {
        Path game = SafeFiles.checked(profile.gameDir());
        if (!Files.isDirectory(game, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Selected Minecraft folder is missing. Locate the instance again.");
        }
        // Folders chosen by hand have no launcher entry to compare.
        if (profile.direct()) return profile;
        Object entry;
        try {
            entry = profiles(profile.profileFile()).get(profile.id());
        } catch (IOException unreadable) {
            throw new IOException("The launcher's profile list could not be read. Select the instance again.");
        }
        // Any change to the entry, such as its name or gameDir, counts; a removed profile gives
        // null, which never equals the stored map.
        if (!profile.entry().equals(entry)) {
            throw new IOException("The launcher profile changed or was removed. Select the instance again.");
        }
        return profile;
    }
}
