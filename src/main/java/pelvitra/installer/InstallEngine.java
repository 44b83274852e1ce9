/*
 * Installs, replaces and removes the Pelvitra JAR in one instance's mods folder. inspect finds the
 * single JAR whose metadata declares pelvitra, and install uses it to refuse downgrades. install
 * adds the payload's Fabric API only when no JAR there provides fabric-api, moves the old Pelvitra
 * JAR and any same-named file into .pelvitra-backups, then copies the verified artifact in, moving
 * the old JAR back if that copy fails. Every path it changes passes through inside, which rejects
 * linked parents and, with a sandbox set, anything outside it.
 */
package pelvitra.installer;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Changes the mods folder of one instance: installs the Pelvitra JAR (with the release's Fabric API
 * when none is there) and moves a replaced or removed Pelvitra JAR into mods/.pelvitra-backups.
 */
final class InstallEngine {
    /**
     * A 256 MiB cap on the copied Pelvitra JAR; the Fabric API copy uses its own 32 MiB cap.
     */
    private static final long MAX_JAR = 256L * 1024 * 1024;

    record Installed(Path path, String version, String hash) {}

    record Result(Path installedPath, boolean updated, boolean cleanupPending) {}

    /** Null means no limit; otherwise every path this engine changes lies inside it. */
    private final Path sandbox;

    InstallEngine(Path sandbox) {
        this.sandbox = sandbox;
    }

    /** The one JAR in gameDir/mods that provides pelvitra, or null when there is none. */
    static Installed inspect(Path gameDir) throws IOException {
        Path mods = SafeFiles.checked(gameDir.resolve("mods"));
        if (!Files.isDirectory(mods, LinkOption.NOFOLLOW_LINKS)) return null;
        Installed found = null;
        // Only *.jar names are scanned, so .bak backups and .pending copies are never counted.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(mods, "*.jar")) {
            for (Path jar : stream) {
                if (!provides(jar, "pelvitra")) continue;
                // Two JARs that both provide pelvitra are an error rather than a choice, so
                // install and uninstall never act on an arbitrary one of them.
                if (found != null) {
                    throw new IOException("Several Pelvitra JARs are in the mods folder. Keep one, then try again.");
                }
                Object version = ModIds.looseMetadata(jar).get("version");
                // A version that is missing or not a string is recorded as an empty string.
                found = new Installed(SafeFiles.checked(jar), version instanceof String text ? text : "", SafeFiles.sha(jar));
            }
        }
        return found;
    }

    /** Others' JARs are read leniently; one that can't be read provides nothing. */
    private static boolean provides(Path jar, String id) throws IOException {
        // Links, folders and missing paths provide nothing.
        if (!Files.isRegularFile(SafeFiles.checked(jar), LinkOption.NOFOLLOW_LINKS)) return false;
        try {
            return ModIds.readLoose(jar).contains(id);
        } catch (IOException unreadable) {
            return false;
        }
    }

    Result install(Profiles.Profile profile, ReleasePayload payload, java.util.List<Path> roots) throws IOException {
        return install(profile, payload, false);
    }

    /** The same as install, but a verified release from local history may be older. */
    Result installVerifiedRollback(Profiles.Profile profile, ReleasePayload payload, java.util.List<Path> roots)
            throws IOException {
        return install(profile, payload, true);
    }

    private Result install(Profiles.Profile profile, ReleasePayload payload, boolean downgrade) throws IOException {
        // Compatibility is checked before any folder is created or touched, so an unsuitable
        // instance is left unchanged.
        String reason = payload.incompatibility(profile);
        if (reason != null) throw new IOException(reason);
        Path mods = ManagerFiles.directory(inside(profile.gameDir().resolve("mods")));
        Installed present = inspect(profile.gameDir());
        // With downgrade off, a payload version that compares lower than the installed one stops
        // the install; an equal version still reinstalls.
        if (present != null && !downgrade && Versions.Version.parse(payload.version())
                .compareTo(Versions.Version.parse(present.version())) < 0) {
            throw new IOException("Installed Pelvitra is newer than this published release. Automatic downgrade is disabled; Roll Back uses verified local history.");
        }
        boolean hasApi = false;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(mods, "*.jar")) {
            // One fabric-api provider anywhere in mods is enough to skip copying the release's
            // Fabric API.
            for (Path jar : stream) hasApi |= provides(jar, "fabric-api");
        }
        if (!hasApi) {
            FabricApi api = payload.api(profile);
            ManagerFiles.copyVerified(api.path, inside(SafeFiles.child(mods, api.filename)), 32L * 1024 * 1024, api.hash);
        }
        Path target = inside(SafeFiles.child(mods, payload.filename()));
        Path backup = null;
        // Moving the present JAR out first frees its name when it equals the target's, and leaves
        // only one Pelvitra JAR in mods.
        if (present != null) backup = backUp(present.path());
        // A file of that name that reads as no mod (a truncated download) is kept among the backups.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) backUp(target);
        try {
            ManagerFiles.copyVerified(payload.artifact(), target, MAX_JAR, payload.hash());
        } catch (IOException failed) {
            // The earlier JAR goes back in place, so a failed change leaves the instance as it was.
            if (backup != null && !Files.exists(present.path(), LinkOption.NOFOLLOW_LINKS)) Files.move(backup, present.path());
            throw failed;
        }
        // updated is true only when a different version replaced an existing one; a first install
        // or a reinstall of the same version gives false.
        boolean updated = present != null && !present.version().equals(payload.version());
        // Leftover .pending copies are swept after every successful install; cleanupPending tells
        // the caller that one stayed behind.
        return new Result(target, updated, pendingCleanup(mods));
    }

    /** Moves Pelvitra's JAR out of the mods folder into mods/.pelvitra-backups. */
    void uninstall(Profiles.Profile profile) throws IOException {
        // Called only for its checks: a game folder outside the sandbox, or under a linked parent,
        // throws before anything moves.
        inside(profile.gameDir());
        Installed present = inspect(profile.gameDir());
        if (present != null) backUp(present.path());
    }

    private Path backUp(Path jar) throws IOException {
        Path backups = ManagerFiles.directory(inside(jar.resolveSibling(".pelvitra-backups")));
        // The backup sits beside the mods JARs, e.g. mods/pelvitra-1.2.jar becomes
        // mods/.pelvitra-backups/pelvitra-1.2.jar.bak.
        Path backup = inside(SafeFiles.child(backups, jar.getFileName() + ".bak"));
        // An older backup that was not collected yet keeps its name.
        if (Files.exists(backup, LinkOption.NOFOLLOW_LINKS)) {
            // A millisecond stamp gives a second name such as pelvitra-1.2.jar-<millis>.bak.
            backup = inside(SafeFiles.child(backups, jar.getFileName() + "-" + System.currentTimeMillis() + ".bak"));
        }
        // With ATOMIC_MOVE the JAR is either in mods or in the backups, never half copied;
        // Files.move throws when the two places can't be moved between atomically.
        Files.move(inside(jar), backup, StandardCopyOption.ATOMIC_MOVE);
        return backup;
    }

    /** Removes temporary copies left in the mods folder; true when one could not be removed. */
    private static boolean pendingCleanup(Path mods) throws IOException {
        boolean pending = false;
        // The glob .*.pending matches hidden names only; a file still in use stays and sets the
        // flag instead of failing the install.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(mods, ".*.pending")) {
            for (Path temp : stream) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException busy) {
                    pending = true;
                }
            }
        }
        return pending;
    }

    private Path inside(Path path) throws IOException {
        Path checked = SafeFiles.checked(path);
        // Path.startsWith compares whole name elements, so /sandbox-other is not taken as inside
        // /sandbox.
        if (sandbox != null && !checked.startsWith(sandbox)) {
            throw new IOException("Synthetic Manager is restricted to its test sandbox.");
        }
        return checked;
    }
}
