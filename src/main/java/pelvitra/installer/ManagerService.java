/*
 * Manages one local storage folder for a tool that installs a signed release jar and its API
 * dependency jars into a chosen game instance, rolls it back or removes it, and fetches signed
 * updates for the tool itself. The constructor takes an exclusive file lock on that folder, loads
 * the saved state, restores previously verified manifests and clears leftover download folders.
 * The mutable state is shared by synchronized methods: the saved selection, the resolved profile,
 * per-instance history of current and previous release hashes, and the highest signed sequence
 * seen. Install, rollback and uninstall write an operation receipt before touching game files and
 * delete it only after the state is saved, so reconcile can settle an interrupted change. Most
 * public calls end by returning a Snapshot of that state.
 */
package pelvitra.installer;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Only one instance can hold a given storage folder at a time: synchronized methods serialize
 * callers in this JVM, and the file lock taken in the constructor shuts out other processes until
 * close.
 */
public final class ManagerService implements AutoCloseable {

    /**
     * Bundled release settings. The compact constructor stores a clone of the key and the accessor
     * returns another clone, so neither the array passed in nor the array handed out can change
     * the stored key.
     */
    public record Config(URI latestUrl, String managerVersion, boolean testOnly, byte[] trustedSpki) { public Config(URI latestUrl, String managerVersion, boolean testOnly, byte[] trustedSpki) { byte[] key = trustedSpki.clone(); this.latestUrl = latestUrl; this.managerVersion = managerVersion; this.testOnly = testOnly; this.trustedSpki = key; } public byte[] trustedSpki() { return trustedSpki.clone(); } }

    /**
     * Uses LOCALAPPDATA when it is set, otherwise the .local/share folder under the user's home,
     * then appends two fixed folder names to whichever base was chosen.
     */
    public static Path standardStateRoot() {
        String local = System.getenv("LOCALAPPDATA");
        return Path.of(local == null ? Path.of(System.getProperty("user.home"), ".local", "share").toString() : local, "Northwind Labs", "Pelvitra");
    }

    /**
     * Both classpath resources must exist; the config must hold the listed fields, name exactly
     * VerifiedUpdate.MANAGER_VERSION and carry a boolean test_only. The URL's origin is checked
     * against that flag before the key is checked, and the returned Config stores its own copy of
     * the key.
     */
    public static Config configuration() throws IOException {
        byte[] configSource;
        byte[] key;
        try (var in = ManagerService.class.getResourceAsStream("/manager/config.json")) {
            if (in == null) throw new IOException("Manager release configuration is missing.");
            // Reads one byte past the 65,536-byte limit so an oversized file can be detected below
            // instead of being silently cut off.
            configSource = in.readNBytes(65_537);
        }
        try (var in = ManagerService.class.getResourceAsStream("/manager/trusted-public.spki")) {
            if (in == null) throw new IOException("Manager public verification key is missing.");
            // Reads at most 1,025 bytes. VerifiedUpdate.key below decides whether those bytes are
            // acceptable.
            key = in.readNBytes(1_025);
        }
        // The check runs after both streams are closed: 65,536 bytes passes, while a 65,537th byte
        // read above means the file is too large.
        if (configSource.length > 65_536) throw new IOException("Manager configuration is too large.");
        Map<String, Object> config = Json.object(Json.parse(configSource));
        Json.fields(config, "manager_version latest_url test_only");
        // The instanceof pattern binds testOnly here, and it is then used for the origin check and
        // the returned Config.
        if (!VerifiedUpdate.MANAGER_VERSION.equals(config.get("manager_version")) || !(config.get("test_only") instanceof Boolean testOnly))
            throw new IOException("Unsupported Manager package configuration.");
        URI latest;
        // URI.create reports bad syntax as IllegalArgumentException; it is rethrown as IOException
        // so callers handle one failure type.
        try { latest = URI.create(Json.string(config.get("latest_url"))); }
        catch (IllegalArgumentException exception) { throw new IOException("Invalid Manager release URL."); }
        UpdateClient.validateOrigin(latest, testOnly);
        VerifiedUpdate.key(key);
        return new Config(latest, VerifiedUpdate.MANAGER_VERSION, testOnly, key);
    }

    /**
     * Builds the service at the standard state root from the bundled settings; trustedSpki() hands
     * over a copy of the key.
     */
    public static ManagerService configured() throws IOException {
        Config config = configuration(); return new ManagerService(standardStateRoot(), config.latestUrl(), config.trustedSpki(), config.testOnly());
    }
    public static void verifyNativeLauncher() throws IOException { ManagerUpgrade.launcher(); }

    /**
     * Immutable view handed to the caller after each operation; message carries the error text
     * when a check failed, otherwise the last status message.
     */
    public record Snapshot(Profiles.Profile selected, List<Profiles.Profile> profiles, String installedVersion, String availableVersion, String message,
                           boolean updateAvailable, boolean canInstall, boolean canRollback, boolean busy, String releaseNotes,
                           String managerUpdate, String managerNotes) {}

    /**
     * Per-instance release hashes: current is the installed release, previous is the roll-back
     * target. Either may be null, and non-null values are 64 lowercase hex characters.
     */
    private record History(String current, String previous) {}
    /**
     * Stages at which the hook runs; they fall between writing the operation receipt and saving
     * the new history.
     */
    enum Point { BEFORE_INSTALL, AFTER_INSTALL, BEFORE_UNINSTALL, AFTER_UNINSTALL }
    /**
     * The public constructor passes a no-op hook; the package-private constructor accepts any code
     * to run at each Point, and an IOException it throws aborts the operation with the receipt
     * still on disk.
     */
    @FunctionalInterface interface Hook { void at(Point point) throws IOException; }
    /**
     * Fixed file names allowed inside a download or cache folder when deleteKnownDirectory removes
     * it.
     */
    private static final Set<String> CACHE_FILES = Set.of("pelvitra.jar", "fabric-api.jar", "update.json");
    // Known cache file names plus any versioned Fabric API jars present in the folder.
    private static Set<String> cacheFiles(Path cacheChild) throws IOException {
        var files = new HashSet<>(CACHE_FILES);
        Path directory = SafeFiles.checked(cacheChild);
        // Only a real directory is listed, not a symlink; when it is missing, the result is just
        // the three fixed names.
        if (Files.isDirectory(directory, java.nio.file.LinkOption.NOFOLLOW_LINKS))
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
                for (Path path : stream) {
                    String name = path.getFileName().toString();
                    // For example, fabric-api-1.2.3.jar matches, while a name with a space or a
                    // version longer than 160 characters does not.
                    if (name.matches("fabric-api-[A-Za-z0-9.+_-]{1,160}\\.jar")) files.add(name);
                }
            }
        return files;
    }
    /**
     * Root of every path below; each is created by ManagerFiles.directory before use.
     */
    private final Path storage;
    /**
     * Holds one folder per release, named by its 64-character hash, each with the jars and the
     * signed update.json.
     */
    private final Path cache;
    /**
     * Parent of download-* staging folders; the constructor deletes any left over from an earlier
     * run.
     */
    private final Path temp;
    /**
     * Null unless the package-private constructor is given a root; when set, requireSelection only
     * accepts game folders under it.
     */
    private final Path sandbox;
    private final byte[] publicKey;
    private final UpdateClient client;
    /**
     * Mutable copy of the launcher roots to scan; select and discover add the roots of chosen or
     * saved profiles.
     */
    private final List<Path> roots;
    private final FileChannel lockChannel;
    /**
     * Held from construction until close; never null after the constructor returns.
     */
    private final FileLock lock;
    private final Hook hook;
    /**
     * Keyed by the game folder's path string; LinkedHashMap keeps load and insert order, so
     * state.json lists records in that order.
     */
    private final Map<String, History> history = new LinkedHashMap<>();
    /**
     * Raw saved selection written to state.json; it can stay set while selected is null after a
     * failed revalidation.
     */
    private Map<String, Object> selection;
    private Profiles.Profile selected;
    private List<Profiles.Profile> profiles = List.of();
    /**
     * Last verified release manifest, or null until one is loaded from disk or fetched.
     */
    private VerifiedUpdate latest;
    /**
     * Highest signed release sequence seen; passed to VerifiedUpdate.read as the minimum an
     * incoming manifest must meet, and saved as seen_manifest.
     */
    private long sequence;
    private ManagerRelease managerUpdate;
    /**
     * Highest signed tool-update sequence seen; it is not in state.json and survives a restart
     * only through manager-update.json.
     */
    private long managerSequence;
    /**
     * Status text reported by snapshot when no error overrides it.
     */
    private String message = "Choose your Minecraft instance.";
    private boolean closed;

    /**
     * Scans the normal launcher roots taken from the environment, with no sandbox and a hook that
     * does nothing.
     */
    public ManagerService(Path storageRoot, URI latestUrl, byte[] trustedSpki, boolean testOnly) throws IOException { this(storageRoot, latestUrl, trustedSpki, testOnly, Profiles.normalRoots(System.getenv()), null, point -> {}); }

    /**
     * The key and origin are validated before anything on disk is created, and the lock is taken
     * before any state is read.
     */
    ManagerService(Path storageRoot, URI latestUrl, byte[] trustedSpki, boolean testOnly, List<Path> defaultRoots, Path sandboxRoot, Hook hook) throws IOException {
        VerifiedUpdate.key(trustedSpki); UpdateClient.validateOrigin(latestUrl, testOnly);
        storage = ManagerFiles.directory(storageRoot); publicKey = trustedSpki.clone(); roots = new ArrayList<>(defaultRoots);
        sandbox = sandboxRoot == null ? null : SafeFiles.checked(sandboxRoot); this.hook = hook;
        // NOFOLLOW_LINKS keeps the lock file from being opened through a symlink.
        lockChannel = FileChannel.open(SafeFiles.checked(storage.resolve("manager.lock")), StandardOpenOption.CREATE, StandardOpenOption.WRITE, java.nio.file.LinkOption.NOFOLLOW_LINKS);
        // tryLock throws OverlappingFileLockException when this JVM already holds the lock. It
        // returns null when another process holds it. Both cases close the channel
        // before failing, so no handle leaks.
        try { lock = lockChannel.tryLock(); } catch (java.nio.channels.OverlappingFileLockException exception) { lockChannel.close(); throw new IOException("Pelvitra Manager is already open."); }
        if (lock == null) { lockChannel.close(); throw new IOException("Pelvitra Manager is already open."); }
        // If any setup step fails, the lock is released and the channel closed before rethrowing,
        // so a later attempt can open the folder.
        try {
            cache = ManagerFiles.directory(storage.resolve("cache"));
            temp = ManagerFiles.directory(storage.resolve("temp"));
            ManagerFiles.directory(storage.resolve("logs"));
            // loadState runs first so the saved sequence is known before recoverLatest compares
            // the cached manifest against it.
            loadState();
            recoverLatest();
            // Also deletes downloaded installers that do not belong to the pending update.
            recoverManagerUpdate();
            cleanTemporaryDownloads();
            client = new UpdateClient(latestUrl, testOnly);
        } catch (IOException | RuntimeException exception) { lock.release(); lockChannel.close(); throw exception; }
    }

    /**
     * A missing file leaves the defaults. Any parse or validation failure resets selection,
     * sequence and history together, so no half-loaded state survives, then renames the file with
     * a timestamp so the next save starts fresh; if that rename fails, the exception leaves the
     * constructor.
     */
    private void loadState() throws IOException {
        Path file = SafeFiles.checked(storage.resolve("state.json"));
        if (!Files.exists(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return;
        try {
            Map<String, Object> state = Json.object(Json.parse(SafeFiles.read(file, 1_048_576))); Json.fields(state, "schema_version selected seen_manifest installations");
            // Only schema version 1 is accepted.
            if (Json.integer(state.get("schema_version")) != 1) throw new IOException("Unsupported Manager state.");
            sequence = Json.integer(state.get("seen_manifest")); if (sequence < 0) throw new IOException("Invalid local release sequence.");
            if (state.get("selected") != null) { selection = Json.object(state.get("selected")); validateSelection(selection); }
            // At most 128 history records; a duplicate game_dir also rejects the whole file.
            if (!(state.get("installations") instanceof List<?> records) || records.size() > 128) throw new IOException("Invalid Manager history.");
            for (Object record : records) {
                Map<String, Object> entry = Json.object(record); Json.fields(entry, "game_dir current previous");
                String key = Json.string(entry.get("game_dir"));
                // Game folder keys longer than 4,096 characters are rejected along with
                // duplicates.
                if (key.length() > 4_096 || history.containsKey(key)) throw new IOException("Invalid Manager history.");
                // A missing hash is stored as null; a present one must pass hashOrNull.
                history.put(key, new History(hashOrNull(entry.get("current")), hashOrNull(entry.get("previous"))));
            }
        } catch (IOException | RuntimeException exception) {
            selection = null; sequence = 0; history.clear();
            Path copy = SafeFiles.checked(file.resolveSibling("state-corrupt-" + System.currentTimeMillis() + ".json"));
            Files.move(file, copy, StandardCopyOption.ATOMIC_MOVE);
            message = "Saved Manager state was damaged. Choose your instance again; game files were preserved.";
            log(message);
        }
    }

    /**
     * Null passes through; anything else must be exactly 64 lowercase hex characters, so an
     * uppercase hash is rejected.
     */
    private static String hashOrNull(Object value) throws IOException { if (value == null) return null; String hash = Json.string(value); if (!hash.matches("[0-9a-f]{64}")) throw new IOException("Invalid cached release reference."); return hash; }

    /**
     * Verifies latest.json with minimum sequence 0 and raises sequence to at least its value;
     * latest is kept only when the file's sequence is not below the saved one. Example: saved 7
     * and file 5 leaves sequence 7 and latest null; saved 7 and file 9 gives sequence 9 and sets
     * latest. A file that fails verification stays on disk.
     */
    private void recoverLatest() throws IOException {
        Path file = SafeFiles.checked(storage.resolve("latest.json")); if (!Files.isRegularFile(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return;
        try { VerifiedUpdate recovered = VerifiedUpdate.read(SafeFiles.read(file, VerifiedUpdate.MAX_ENVELOPE), publicKey, 0); sequence = Math.max(sequence, recovered.sequence); if (recovered.sequence >= sequence) latest = recovered; }
        catch (IOException unverified) { log("Saved release information could not be verified; it was preserved for diagnostics."); }
    }

    private void recoverManagerUpdate() throws IOException {
        Path file = SafeFiles.checked(storage.resolve("manager-update.json")); if (!Files.isRegularFile(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return;
        // managerSequence follows the saved file even when that release is not newer than this
        // Manager, so older manifests are still refused later.
        try { ManagerRelease recovered = ManagerRelease.read(SafeFiles.read(file, VerifiedUpdate.MAX_ENVELOPE), publicKey, 0); managerSequence = recovered.sequence; if (recovered.newerThan(VerifiedUpdate.MANAGER_VERSION)) managerUpdate = recovered; }
        catch (IOException unverified) { log("Saved Manager update information could not be verified; it was preserved for diagnostics."); }
        // Only files whose names match the installer pattern are deleted, and only when their
        // version differs from the pending update. Example: with 1.4.0 pending, a 1.3.2 installer
        // is deleted and the 1.4.0 one kept; with nothing pending, every matching file goes.
        Path downloads = SafeFiles.checked(storage.resolve("manager-updates"));
        if (Files.isDirectory(downloads, java.nio.file.LinkOption.NOFOLLOW_LINKS)) try (var stream = Files.newDirectoryStream(downloads)) {
            for (Path item : stream) { String name = item.getFileName().toString(); var match = Pattern.compile("Pelvitra-Manager-([0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4})\\.msi").matcher(name); if (match.matches() && Files.isRegularFile(SafeFiles.checked(item), java.nio.file.LinkOption.NOFOLLOW_LINKS) && (managerUpdate == null || !match.group(1).equals(managerUpdate.version))) Files.delete(item); }
        }
    }

    /**
     * Only folders named download-* (the prefix obtain gives its staging folders) are removed, and
     * only through deleteKnownDirectory with the names cacheFiles allows; a folder that fails is
     * logged and kept.
     */
    private void cleanTemporaryDownloads() throws IOException { try (DirectoryStream<Path> stream = Files.newDirectoryStream(temp)) { for (Path path : stream) if (path.getFileName().toString().matches("download-[A-Za-z0-9_-]+")) try { ManagerFiles.deleteKnownDirectory(path, cacheFiles(path)); } catch (IOException preserve) { log("Unrecognized incomplete download files were preserved."); } } }

    /**
     * The listed string fields are limited to 4,096 characters; direct must be a Boolean;
     * java_major must be non-negative and nonzero when direct is true. profile_file may be null,
     * otherwise it goes through the same Json.string call.
     */
    private static void validateSelection(Map<String, Object> value) throws IOException {
        Json.fields(value, "launcher_root profile_file id game_dir minecraft loader java_major direct created_at");
        for (String key : List.of("launcher_root", "id", "game_dir", "minecraft", "loader", "created_at")) if (Json.string(value.get(key)).length() > 4_096) throw new IOException("Invalid saved instance selection.");
        if (!(value.get("direct") instanceof Boolean) || Json.integer(value.get("java_major")) < 0 || (Boolean.TRUE.equals(value.get("direct")) && Json.integer(value.get("java_major")) == 0)) throw new IOException("Invalid saved instance selection.");
        if (value.get("profile_file") != null) Json.string(value.get("profile_file"));
    }

    /**
     * Writes the same four fields loadState expects, with schema version 1 and history as a list
     * in map order; selection may be written as null.
     */
    private void saveState() throws IOException {
        var records = new ArrayList<Map<String, Object>>();
        for (var entry : history.entrySet()) { var record = new LinkedHashMap<String, Object>(); record.put("game_dir", entry.getKey()); record.put("current", entry.getValue().current); record.put("previous", entry.getValue().previous); records.add(record); }
        var state = new LinkedHashMap<String, Object>(); state.put("schema_version", 1); state.put("selected", selection); state.put("seen_manifest", sequence); state.put("installations", records);
        ManagerFiles.write(storage.resolve("state.json"), state);
    }

    /**
     * Re-adds the saved launcher root so its profiles are scanned, then re-resolves the saved
     * selection: the folder must still exist with the same creation stamp. A direct selection is
     * rebuilt from the saved fields and appended to the list, as select does; any other must match
     * both the saved id and profile file. Any failure clears selected but keeps selection, and its
     * message is reported.
     */
    public synchronized Snapshot discover() throws IOException {
        ensureOpen(); if (selection != null) { Path savedRoot = SafeFiles.checked(Path.of(Json.string(selection.get("launcher_root")))); if (!roots.contains(savedRoot)) roots.add(savedRoot); }
        Profiles.Scan scan = Profiles.scan(roots); profiles = scan.profiles();
        if (selection != null) try {
            Path game = SafeFiles.checked(Path.of(Json.string(selection.get("game_dir"))));
            if (!Files.isDirectory(game, java.nio.file.LinkOption.NOFOLLOW_LINKS)) throw new IOException("Selected Minecraft folder is missing. Locate the instance again.");
            if (!ManagerFiles.creation(game).equals(selection.get("created_at"))) throw new IOException("Selected Minecraft folder changed. Select it again.");
            if (Boolean.TRUE.equals(selection.get("direct"))) { selected = Profiles.direct(game, Json.string(selection.get("minecraft")), Json.string(selection.get("loader")), Math.toIntExact(Json.integer(selection.get("java_major"))), true); var view = new ArrayList<>(profiles); view.add(selected); profiles = List.copyOf(view); }
            else selected = profiles.stream().filter(profile -> profile.id().equals(selection.get("id")) && profile.profileFile().toString().equals(selection.get("profile_file"))).findFirst().orElseThrow(() -> new IOException("Saved Fabric profile is no longer available. Select an instance again."));
            if (selection != null && !Boolean.TRUE.equals(selection.get("direct")) && !selected.gameDir().equals(game)) throw new IOException("Saved profile moved to another folder. Select it again.");
            // Settles any interrupted change for the resolved instance before the snapshot is
            // built.
            reconcile();
        } catch (IOException exception) { selected = null; message = exception.getMessage(); log(message); }
        // The default message is set only when nothing is selected or saved, so an error from the
        // saved selection above is kept.
        if (selected == null && selection == null) message = scan.profiles().isEmpty() ? "No Fabric instance was detected. Select your profile folder to continue." : "Choose your Minecraft instance.";
        return snapshot();
    }

    /**
     * Revalidates the profile, records its fields plus the game folder's creation stamp (later
     * compared by discover and reconcile), rescans so the list includes this root, saves state,
     * and reconciles any receipt left for this instance.
     */
    public synchronized Snapshot select(Profiles.Profile profile) throws IOException {
        ensureOpen(); Profiles.Profile revalidated = Profiles.revalidateSelection(profile);
        selected = revalidated; var saved = new LinkedHashMap<String, Object>(); saved.put("launcher_root", revalidated.launcherRoot().toString()); saved.put("profile_file", revalidated.profileFile() == null ? null : revalidated.profileFile().toString()); saved.put("id", revalidated.id()); saved.put("game_dir", revalidated.gameDir().toString()); saved.put("minecraft", revalidated.minecraft()); saved.put("loader", revalidated.loader()); saved.put("java_major", revalidated.javaMajor()); saved.put("direct", revalidated.direct()); saved.put("created_at", ManagerFiles.creation(revalidated.gameDir())); selection = saved;
        if (!roots.contains(revalidated.launcherRoot())) roots.add(revalidated.launcherRoot());
        var view = new ArrayList<>(Profiles.scan(roots).profiles());
        if (revalidated.direct()) view.add(revalidated); profiles = List.copyOf(view);
        saveState(); message = "Instance selected. Close Minecraft before changing Pelvitra."; reconcile(); return snapshot();
    }

    /**
     * If a scanned profile already uses the same instance folder, that profile is selected and the
     * given game version, loader and Java major are ignored.
     */
    public synchronized Snapshot selectDirect(Path folder, String minecraft, String loader, int javaMajor, boolean makeChanges) throws IOException {
        Path game = Profiles.instanceFolder(folder);
        for (Profiles.Profile existing : Profiles.scan(roots).profiles()) if (existing.gameDir().equals(game)) return select(existing);
        return select(Profiles.direct(game, minecraft, loader, javaMajor, makeChanges));
    }

    /**
     * The fetched manifest must meet the seen sequence; an equal sequence with different bytes is
     * refused as conflicting. On failure the tool update check still runs, and if nothing was
     * loaded the local latest.json is tried with the current sequence as minimum before the
     * original exception is rethrown.
     */
    public synchronized Snapshot checkUpdates() throws IOException {
        ensureOpen();
        try { VerifiedUpdate newest = VerifiedUpdate.read(client.manifest(), publicKey, sequence); if (latest != null && newest.sequence == latest.sequence && !Arrays.equals(newest.envelope, latest.envelope)) throw new IOException("The host returned conflicting information for a previously seen release. Existing Pelvitra was preserved."); latest = newest; sequence = Math.max(sequence, newest.sequence); ManagerFiles.writeBytes(storage.resolve("latest.json"), newest.envelope); saveState(); message = "Release information checked."; log("Checked Pelvitra " + newest.version + ", signed manifest " + newest.sequence + "."); }
        catch (IOException exception) { checkManager(); message = exception.getMessage(); log(message); if (latest == null) try { Path recovered = storage.resolve("latest.json"); if (Files.isRegularFile(SafeFiles.checked(recovered), java.nio.file.LinkOption.NOFOLLOW_LINKS)) { latest = VerifiedUpdate.read(SafeFiles.read(recovered, VerifiedUpdate.MAX_ENVELOPE), publicKey, sequence); message += " Previously verified release information is available locally."; } } catch (IOException ignored) { log("Saved release information could not be verified."); } throw exception; }
        // The tool update check also runs after a successful release check.
        checkManager(); return snapshot();
    }

    /**
     * Never throws: failures are only logged, and a failure to log is ignored. The manifest is
     * written even when it is not newer than this tool, because that file is the only place
     * managerSequence survives a restart.
     */
    private void checkManager() {
        try { ManagerRelease newest = ManagerRelease.read(client.managerManifest(), publicKey, managerSequence); if (newest.sequence == managerSequence && managerUpdate != null && !Arrays.equals(newest.envelope, managerUpdate.envelope)) throw new IOException("The host returned conflicting Manager update information."); managerSequence = newest.sequence; ManagerFiles.writeBytes(storage.resolve("manager-update.json"), newest.envelope); managerUpdate = newest.newerThan(VerifiedUpdate.MANAGER_VERSION) ? newest : null; if (managerUpdate != null) log("Pelvitra Manager " + newest.version + " is available, signed sequence " + newest.sequence + "."); }
        catch (IOException exception) { try { log("Manager update check: " + exception.getMessage()); } catch (IOException ignored) {} }
    }

    /**
     * An existing installer file is reused only when both its size and hash match the signed
     * update; otherwise it is deleted and downloaded again with the expected size and hash handed
     * to the client.
     */
    public synchronized Path prepareManagerUpdate(java.util.function.Consumer<String> progress) throws IOException {
        ensureOpen(); ManagerRelease update = managerUpdate; if (update == null || !update.newerThan(VerifiedUpdate.MANAGER_VERSION)) throw new IOException("No newer Pelvitra Manager is available.");
        Path directory = ManagerFiles.directory(storage.resolve("manager-updates"));
        Path installer = SafeFiles.checked(directory.resolve("Pelvitra-Manager-" + update.version + ".msi"));
        if (Files.isRegularFile(installer, java.nio.file.LinkOption.NOFOLLOW_LINKS) && Files.size(installer) == update.size && SafeFiles.sha(installer).equals(update.hash)) return installer;
        Files.deleteIfExists(installer); progress.accept("Downloading Manager"); client.download(update.msiPath, installer, update.size, update.hash); progress.accept("Verified");
        log("Downloaded and verified Pelvitra Manager " + update.version + "."); return installer;
    }
    /**
     * The path must be exactly the expected file under manager-updates, and size and hash are
     * checked again right before launch since the file may have changed after
     * prepareManagerUpdate. Once the upgrade has started, a failure to log is ignored.
     */
    public synchronized void launchManagerInstaller(Path installer) throws IOException { if (managerUpdate == null) throw new IOException("No newer Pelvitra Manager is available."); Path checked = SafeFiles.checked(installer); if (!checked.equals(SafeFiles.checked(storage.resolve("manager-updates").resolve("Pelvitra-Manager-" + managerUpdate.version + ".msi")))) throw new IOException("Unexpected Manager installer location."); if (Files.size(checked) != managerUpdate.size || !SafeFiles.sha(checked).equals(managerUpdate.hash)) throw new IOException("The downloaded Manager installer changed and was not started."); Path launcher = ManagerUpgrade.launcher(); ManagerUpgrade.launch(storage, checked, managerUpdate, launcher, List.of()); try { log("Started the Pelvitra Manager " + managerUpdate.version + " upgrade."); } catch (IOException ignored) {} }
    /**
     * Returns the message once: a valid file is deleted after reading. Any read, parse or
     * validation failure returns null, and the file is kept unless the failure came from the
     * delete itself.
     */
    public synchronized String takeManagerUpdateResult() {
        Path result = storage.resolve("manager-updates/update-result.json");
        try { if (!Files.exists(result, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return null; Map<String, Object> value = Json.object(Json.parse(SafeFiles.read(result, 16_384))); Json.fields(value, "version state message code"); String version = Json.string(value.get("version")); String state = Json.string(value.get("state")); String text = Json.string(value.get("message")); if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+") || !Set.of("complete", "failed").contains(state) || text.length() > 8_192) return null; Files.delete(SafeFiles.checked(result)); return text; }
        catch (IOException | RuntimeException ignored) { return null; }
    }

    /**
     * Derives the installed version from the jar in the game folder and the install, update and
     * rollback flags from it and latest; busy is false in this result.
     */
    public synchronized Snapshot snapshot() {
        String installed = null; String error = null; InstallEngine.Installed installedJar = null;
        if (selected != null) try { Profiles.revalidateSelection(selected); installedJar = InstallEngine.inspect(selected.gameDir()); if (installedJar != null) installed = installedJar.version(); } catch (IOException unsafe) { error = unsafe.getMessage(); }
        // Installing needs a selection that still revalidates, a loaded release and compatibility
        // with both.
        boolean install = selected != null && latest != null && error == null;
        if (install) { error = compatibility(selected, latest); install = error == null; }
        // An update is offered for a newer version, or for the same version with a different hash.
        // Example: installed 1.2.0 and published 1.2.0 with another hash gives true.
        boolean update = false; if (installed != null && latest != null) try { var order = Versions.Version.parse(latest.version).compareTo(Versions.Version.parse(installed)); update = order > 0 || (order == 0 && installedJar != null && !installedJar.hash().equals(latest.hash)); } catch (IOException invalid) { error = invalid.getMessage(); install = false; }
        // A published version older than the installed one disables install and explains that
        // downgrade is left to Roll Back.
        if (installed != null && latest != null) try { if (Versions.Version.parse(latest.version).compareTo(Versions.Version.parse(installed)) < 0) { install = false; error = "Installed Pelvitra is newer than this published release. Automatic downgrade is disabled; Roll Back uses verified local history."; } } catch (IOException invalid) { install = false; }
        var record = selected == null ? null : history.get(selected.gameDir().toString());
        // Roll back is offered only when the installed jar is the one history records as current
        // and the previous release's folder in the cache holds an update.json.
        boolean rollback = installedJar != null && record != null && record.previous != null && cachedExists(record.previous) && Objects.equals(installedJar.hash(), record.current);
        return new Snapshot(selected, profiles, installed, latest == null ? null : latest.version, error == null ? message : error, update, install, rollback, false, latest == null ? "" : latest.notes, managerUpdate == null ? null : managerUpdate.version, managerUpdate == null ? "" : managerUpdate.notes);
    }

    /**
     * Returns the first reason found, or null when compatible: the release against the profile
     * itself, then any profile sharing the same game folder that uses another loader or is itself
     * incompatible, then any shared profile needing a different API jar index.
     */
    private String compatibility(Profiles.Profile profile, VerifiedUpdate release) {
        String reason = release.incompatibility(profile); if (reason != null) return reason;
        for (Profiles.Profile existing : profiles) if (existing.gameDir().equals(profile.gameDir()) && (existing.otherModLoader() || existing.fabric() && release.incompatibility(existing) != null)) return "This instance is shared with an incompatible modded profile. Choose a dedicated instance.";
        for (Profiles.Profile existing : profiles) if (existing.gameDir().equals(profile.gameDir()) && existing.fabric()) try { if (release.apiIndex(existing.minecraft()) != release.apiIndex(profile.minecraft())) return "This instance is shared with a profile of another Minecraft version, which needs a different Fabric API. Choose a dedicated instance."; } catch (IOException invalid) { return invalid.getMessage(); }
        return null;
    }

    /**
     * Checks only that update.json exists, without verifying it; a path that fails
     * SafeFiles.checked counts as missing.
     */
    private boolean cachedExists(String hash) { try { return Files.isRegularFile(SafeFiles.checked(cache.resolve(hash).resolve("update.json")), java.nio.file.LinkOption.NOFOLLOW_LINKS); } catch (IOException invalid) { return false; } }
    /**
     * Besides loading a release, callers use it as a pure check, ignoring the result. The signed
     * envelope is read with minimum sequence 0, its hash must equal the folder name, and any
     * exception from release.payload on the folder propagates.
     */
    private VerifiedUpdate cached(String hash) throws IOException { if (hash == null || !hash.matches("[0-9a-f]{64}")) throw new IOException("No verified previous release is retained."); Path directory = SafeFiles.child(cache, hash); VerifiedUpdate release = VerifiedUpdate.read(SafeFiles.read(directory.resolve("update.json"), VerifiedUpdate.MAX_ENVELOPE), publicKey, 0); if (!hash.equals(release.hash)) throw new IOException("Cached release identity does not match local history."); release.payload(directory); return release; }

    /**
     * A cache folder that verifies is reused. A damaged one fails unless repair is set, in which
     * case a fresh copy is downloaded to a new staging folder, verified and moved in atomically;
     * the damaged folder is first moved to recovery with a timestamp.
     */
    private ReleasePayload obtain(VerifiedUpdate release, boolean repair, java.util.function.Consumer<String> progress) throws IOException {
        Path target = SafeFiles.child(cache, release.hash);
        if (Files.exists(target, java.nio.file.LinkOption.NOFOLLOW_LINKS)) try { cached(release.hash); return release.payload(target); } catch (IOException damaged) { if (!repair) throw new IOException("The cached release is damaged or differs from the current signed release. Choose Repair to download a fresh verified copy.", damaged); }
        Path staging = Files.createTempDirectory(temp, "download-"); Path preserved = null;
        try {
            progress.accept("Downloading"); client.download(release.artifactPath, staging.resolve("pelvitra.jar"), release.size, release.hash);
            // apis and apiFiles are parallel lists: entry index gives both the download details
            // and the file name in staging.
            for (int index = 0; index < release.apis.size(); index++) { var api = release.apis.get(index); client.download(Json.string(api.get("path")), staging.resolve(release.apiFiles.get(index)), Json.integer(api.get("size_bytes")), Json.string(api.get("sha256"))); }
            // update.json is written only after the payload verifies, so a cache folder with it
            // reflects a verified download.
            progress.accept("Verifying"); release.payload(staging); ManagerFiles.writeBytes(staging.resolve("update.json"), release.envelope);
            if (Files.exists(target, java.nio.file.LinkOption.NOFOLLOW_LINKS)) { Path recovery = ManagerFiles.directory(storage.resolve("recovery")); preserved = SafeFiles.checked(recovery.resolve("cache-" + release.hash + "-" + System.currentTimeMillis())); Files.move(SafeFiles.checked(target), preserved, StandardCopyOption.ATOMIC_MOVE); log("Damaged cache was preserved in local recovery storage; a fresh verified copy replaced it."); }
            Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE); return release.payload(target);
        } finally { if (Files.exists(staging, java.nio.file.LinkOption.NOFOLLOW_LINKS)) ManagerFiles.deleteKnownDirectory(staging, cacheFiles(staging)); }
    }

    /**
     * Install and repair differ only in whether obtain may replace a damaged cache folder and in
     * the final message.
     */
    public synchronized Snapshot install(boolean accepted, java.util.function.Consumer<String> progress) throws IOException { return change(false, accepted, progress); }
    public synchronized Snapshot repair(boolean accepted, java.util.function.Consumer<String> progress) throws IOException { return change(true, accepted, progress); }

    /**
     * Steps run in order: checks, obtain, journal, hook, install, hook, artifact check, history,
     * save, delete receipt, backups, prune. The receipt is deleted only after state is saved, so
     * an interruption at any earlier step is left for reconcile.
     */
    private Snapshot change(boolean repair, boolean accepted, java.util.function.Consumer<String> progress) throws IOException {
        ensureOpen(); if (!accepted) throw new IOException("Agree to the Pelvitra terms before installing."); requireSelection(); if (latest == null) throw new IOException("Check for releases before installing Pelvitra."); String reason = compatibility(selected, latest); if (reason != null) throw new IOException(reason);
        try {
            // verifiedCurrent keeps the jar already in place as beforeHash only when a matching
            // cache folder verifies, so an unknown jar never becomes a roll-back target.
            ReleasePayload payload = obtain(latest, repair, progress); InstallEngine.Installed before = InstallEngine.inspect(selected.gameDir()); String beforeHash = verifiedCurrent(before); journal("install", before == null ? null : before.hash(), payload.hash()); hook.at(Point.BEFORE_INSTALL); progress.accept("Installing");
            InstallEngine.Result result = new InstallEngine(sandbox).install(selected, payload, roots); hook.at(Point.AFTER_INSTALL); payload.checkArtifact(result.installedPath());
            // A different, verified jar in place becomes the new previous; otherwise the old
            // previous is kept. Example: before B, installing P gives History(P, B).
            History previous = history.get(selected.gameDir().toString()); String previousHash = beforeHash != null && !beforeHash.equals(payload.hash()) ? beforeHash : previous == null ? null : previous.previous;
            // When nothing verified was in place or P was reinstalled, a different old current
            // that is still cached becomes previous. Example: history (A, Z) with the jar removed
            // by hand; installing P gives (P, A), or (P, Z) if A is no longer cached.
            if ((beforeHash == null || beforeHash.equals(payload.hash())) && previous != null && previous.current != null && !previous.current.equals(payload.hash())) try { cached(previous.current); previousHash = previous.current; } catch (IOException ignored) {}
            history.put(selected.gameDir().toString(), new History(payload.hash(), previousHash)); saveState(); finishJournal(); collectBackups(); prune(); message = (repair ? "Repaired Pelvitra " : result.updated() ? "Updated Pelvitra to " : "Installed Pelvitra ") + payload.version() + ". Restart Minecraft to use it."; if (result.cleanupPending()) message += " Temporary cleanup remains recoverable."; progress.accept("Complete"); log(message); return snapshot();
        } catch (IOException exception) { message = exception.getMessage(); log(message); throw exception; }
    }

    /**
     * Requires the installed jar to be history's current and a previous to exist; the previous
     * release is loaded from the cache and verified before the receipt is written.
     */
    public synchronized Snapshot rollback(java.util.function.Consumer<String> progress) throws IOException {
        ensureOpen(); requireSelection(); History record = history.get(selected.gameDir().toString()); InstallEngine.Installed installed = InstallEngine.inspect(selected.gameDir());
        if (record == null || record.previous == null || installed == null || !installed.hash().equals(record.current)) throw new IOException("No previous verified installation is available for Roll Back.");
        // History swaps after success. Example: (B, A) becomes (A, B), so another roll back
        // returns to B.
        try { progress.accept("Verifying"); VerifiedUpdate previous = cached(record.previous); ReleasePayload payload = previous.payload(cache.resolve(record.previous)); journal("rollback", installed.hash(), payload.hash()); hook.at(Point.BEFORE_INSTALL); progress.accept("Installing"); InstallEngine.Result result = new InstallEngine(sandbox).installVerifiedRollback(selected, payload, roots); hook.at(Point.AFTER_INSTALL); payload.checkArtifact(result.installedPath()); history.put(selected.gameDir().toString(), new History(record.previous, record.current)); saveState(); finishJournal(); collectBackups(); prune(); message = "Rolled back to Pelvitra " + payload.version() + ". Restart Minecraft to use it."; progress.accept("Complete"); log(message); return snapshot(); }
        catch (IOException exception) { message = exception.getMessage(); log(message); throw exception; }
    }

    /**
     * The receipt is written with no target, which journal stores as an empty string.
     */
    public synchronized Snapshot uninstall(boolean removeData, java.util.function.Consumer<String> progress) throws IOException {
        ensureOpen(); requireSelection(); InstallEngine.Installed installed = InstallEngine.inspect(selected.gameDir()); journal("uninstall", installed == null ? null : installed.hash(), null);
        // Removal counts only if inspect then finds nothing. History keeps the last known hash as
        // previous: (B, A) becomes (null, B) and (null, A) stays (null, A). With removeData,
        // settings are removed, the instance's history dropped, the cache pruned without keeping
        // the published release, and the recovery copy cleared.
        try { progress.accept("Removing Pelvitra"); hook.at(Point.BEFORE_UNINSTALL); new InstallEngine(sandbox).uninstall(selected); hook.at(Point.AFTER_UNINSTALL); if (InstallEngine.inspect(selected.gameDir()) != null) throw new IOException("Pelvitra removal did not complete. Retry safely."); History record = history.get(selected.gameDir().toString()); history.put(selected.gameDir().toString(), new History(null, record == null ? null : record.current != null ? record.current : record.previous)); saveState(); finishJournal(); progress.accept("Cleaning owned files"); collectBackups(); if (removeData) { removeSettings(); history.remove(selected.gameDir().toString()); saveState(); prune(false); clearRecovery(); }
            message = "Pelvitra is not installed. " + (removeData ? "Identified Pelvitra data was removed; unknown files were preserved." : "Your settings and a verified recovery release were preserved."); progress.accept("Complete"); log(message); return snapshot(); }
        catch (IOException exception) { message = exception.getMessage(); log(message); throw exception; }
    }

    /**
     * Reconcile runs before any change so a receipt left from an interrupted operation is settled
     * first.
     */
    private void requireSelection() throws IOException { if (selected == null) throw new IOException("Choose your Minecraft instance first."); Profiles.revalidateSelection(selected); if (sandbox != null && !SafeFiles.checked(selected.gameDir()).startsWith(sandbox)) throw new IOException("Synthetic Manager is restricted to its test sandbox."); reconcile(); }
    /**
     * Returns the hash only when a matching cache folder verifies; otherwise null.
     */
    private String verifiedCurrent(InstallEngine.Installed installed) { if (installed == null) return null; try { cached(installed.hash()); return installed.hash(); } catch (IOException ignored) { return null; } }
    /**
     * Missing hashes are stored as empty strings because Map.of rejects null values; reconcile
     * treats an empty string as absent.
     */
    private void journal(String action, String before, String target) throws IOException { ManagerFiles.write(storage.resolve("operation.json"), Map.of("schema_version", 1, "operation", action, "game_dir", selected.gameDir().toString(), "created_at", ManagerFiles.creation(selected.gameDir()), "before_hash", before == null ? "" : before, "target_hash", target == null ? "" : target)); }
    private void finishJournal() throws IOException { Files.deleteIfExists(SafeFiles.checked(storage.resolve("operation.json"))); }

    // Settles history after an operation whose receipt was left behind by an interruption.
    private void reconcile() throws IOException {
        // Does nothing without a receipt or a selection; a receipt for another game folder is left
        // in place until that instance is selected.
        Path operation = SafeFiles.checked(storage.resolve("operation.json")); if (!Files.isRegularFile(operation, java.nio.file.LinkOption.NOFOLLOW_LINKS) || selected == null) return;
        // A creation stamp that no longer matches is treated as a bad receipt, so it is moved
        // aside below.
        try { Map<String, Object> receipt = Json.object(Json.parse(SafeFiles.read(operation, 65_536))); Json.fields(receipt, "schema_version operation game_dir created_at before_hash target_hash"); if (Json.integer(receipt.get("schema_version")) != 1 || !Set.of("install", "rollback", "uninstall").contains(Json.string(receipt.get("operation")))) throw new IOException("Invalid operation receipt."); if (!selected.gameDir().toString().equals(receipt.get("game_dir"))) return; if (!ManagerFiles.creation(selected.gameDir()).equals(receipt.get("created_at"))) throw new IOException("Instance changed during interrupted operation; select it again."); InstallEngine.Installed installed = InstallEngine.inspect(selected.gameDir()); String before = Json.string(receipt.get("before_hash")); String target = Json.string(receipt.get("target_hash"));
            // Case: the installed jar is the target. The target must verify in the cache, else the
            // receipt is moved aside; previous becomes before when it differs and verifies,
            // otherwise the old previous.
            if (installed != null && !target.isEmpty() && installed.hash().equals(target)) { cached(target); String effectiveBefore = null; if (!before.isEmpty() && !before.equals(target)) try { cached(before); effectiveBefore = before; } catch (IOException ignored) {} History previous = history.get(selected.gameDir().toString()); history.put(selected.gameDir().toString(), new History(target, effectiveBefore != null ? effectiveBefore : previous == null ? null : previous.previous)); saveState(); message = "Recovered a completed Pelvitra change. The installed JAR is verified."; }
            else if (installed == null && receipt.get("operation").equals("uninstall")) { String effectiveBefore = null; if (!before.isEmpty()) try { cached(before); effectiveBefore = before; } catch (IOException ignored) {} history.put(selected.gameDir().toString(), new History(null, effectiveBefore)); saveState(); message = "Recovered a completed uninstall. Pelvitra is not installed."; }
            else message = "An interrupted change left the existing installation intact. You can retry safely.";
            // The receipt is deleted only after history is settled and saved.
            finishJournal(); collectBackups(); log(message); }
        catch (IOException corrupt) { Files.move(operation, SafeFiles.checked(operation.resolveSibling("operation-recovery-" + System.currentTimeMillis() + ".json")), StandardCopyOption.ATOMIC_MOVE); log("Interrupted operation receipt was preserved for diagnostics: " + corrupt.getMessage()); message = "An incomplete operation record needs attention and was preserved. Game files were unchanged; you can repair or uninstall the identified Pelvitra installation."; }
    }

    private void collectBackups() throws IOException {
        // Backups are looked for in a fixed folder under the instance's mods directory.
        Path mods = SafeFiles.checked(selected.gameDir().resolve("mods/.pelvitra-backups"));
        if (!Files.isDirectory(mods, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return;
        // Only .bak regular files whose metadata id is "pelvitra" are touched. A backup already in
        // the cache is deleted. Otherwise it is copied to the per-instance recovery file, capped
        // at 256 MiB, replacing only an earlier identified copy. Both files are re-hashed before
        // the original is deleted.
        try (var stream = Files.newDirectoryStream(mods)) { for (Path backup : stream) { if (!backup.getFileName().toString().endsWith(".bak") || !Files.isRegularFile(SafeFiles.checked(backup), java.nio.file.LinkOption.NOFOLLOW_LINKS)) continue; Map<String, Object> metadata; try { metadata = ReleaseBundle.metadata(backup); } catch (IOException uncertain) { continue; } if (metadata == null || !"pelvitra".equals(metadata.get("id"))) continue; String hash = SafeFiles.sha(backup); try { cached(hash); Files.delete(SafeFiles.checked(backup)); } catch (IOException notRetained) { Path preserved = SafeFiles.checked(recoveryDirectory().resolve("previous-installation.bak")); if (Files.exists(preserved, java.nio.file.LinkOption.NOFOLLOW_LINKS)) { var existing = ReleaseBundle.metadata(preserved); if (existing == null || !"pelvitra".equals(existing.get("id"))) throw new IOException("Unknown recovery file was preserved."); } ManagerFiles.copyVerified(backup, preserved, 256L * 1_048_576L, hash); if (!SafeFiles.sha(preserved).equals(hash) || !SafeFiles.sha(backup).equals(hash)) throw new IOException("Recovery copy changed; original backup was preserved."); Files.delete(SafeFiles.checked(backup)); } } }
    }

    /**
     * One recovery folder per instance, named by SafeFiles.sha of the game folder path's UTF-8
     * bytes.
     */
    private Path recoveryDirectory() throws IOException { String tag = SafeFiles.sha(selected.gameDir().toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)); return ManagerFiles.directory(storage.resolve("recovery").resolve(tag)); }
    /**
     * The recovery file is deleted only when its metadata id is "pelvitra"; anything else stays.
     */
    private void clearRecovery() throws IOException { Path preserved = SafeFiles.checked(recoveryDirectory().resolve("previous-installation.bak")); if (Files.isRegularFile(preserved, java.nio.file.LinkOption.NOFOLLOW_LINKS)) { var metadata = ReleaseBundle.metadata(preserved); if (metadata != null && "pelvitra".equals(metadata.get("id"))) Files.delete(preserved); } }
    /**
     * The default keeps the published release's cache folder as well.
     */
    private void prune() throws IOException { prune(true); }
    /**
     * Keeps every current and previous hash in history, plus the published release when asked.
     * Other folders with 64-hex names are deleted only if their signed update.json verifies and
     * its hash equals the name; failures are logged and kept, and other names are skipped.
     */
    private void prune(boolean keepCurrentRelease) throws IOException {
        var keep = new HashSet<String>(); for (History record : history.values()) { if (record.current != null) keep.add(record.current); if (record.previous != null) keep.add(record.previous); } if (keepCurrentRelease && latest != null) keep.add(latest.hash);
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(cache)) { for (Path entry : stream) { String name = entry.getFileName().toString(); if (!name.matches("[0-9a-f]{64}") || keep.contains(name)) continue; try { VerifiedUpdate known = VerifiedUpdate.read(SafeFiles.read(entry.resolve("update.json"), VerifiedUpdate.MAX_ENVELOPE), publicKey, 0); if (known.hash.equals(name)) ManagerFiles.deleteKnownDirectory(entry, cacheFiles(entry)); } catch (IOException preserve) { log("An unrecognized cached folder was preserved."); } } }
    }

    private void removeSettings() throws IOException {
        // Deleted only when enabled is a Boolean and all nine listed keys hold numbers; any other
        // content or parse failure is logged and kept.
        Path settings = SafeFiles.checked(selected.gameDir().resolve("config/pelvitra.json")); if (Files.isRegularFile(settings, java.nio.file.LinkOption.NOFOLLOW_LINKS)) try { Map<String, Object> value = Json.object(Json.parse(SafeFiles.read(settings, 1_048_576))); if (value.get("enabled") instanceof Boolean && Set.of("torch", "bounce", "spread", "sideWeight", "maintain", "direct", "lodFactor", "skyEnergy", "outsideDome").stream().allMatch(key -> value.get(key) instanceof Number)) Files.delete(settings); else log("Unrecognized pelvitra.json content was preserved."); } catch (IOException preserve) { log("Unrecognized pelvitra.json content was preserved."); }
        // The capacity file is deleted only when it starts with the fixed header line; a read
        // failure here is not caught.
        Path capacity = SafeFiles.checked(selected.gameDir().resolve("config/pelvitra-capacity.properties")); if (Files.isRegularFile(capacity, java.nio.file.LinkOption.NOFOLLOW_LINKS)) { String value = new String(SafeFiles.read(capacity, 1_048_576), java.nio.charset.StandardCharsets.UTF_8); if (value.startsWith("#Pelvitra: PathHop capacities last used per dimension")) Files.delete(capacity); else log("Unrecognized capacity settings were preserved."); }
    }

    /**
     * Rotates once the log exceeds 1 MiB, replacing any earlier previous log. Line breaks become
     * spaces, so each entry is one line starting with an ISO-8601 timestamp.
     */
    private void log(String text) throws IOException { Path file = SafeFiles.checked(storage.resolve("logs/manager.log")); if (Files.exists(file, java.nio.file.LinkOption.NOFOLLOW_LINKS) && Files.size(file) > 1_048_576) Files.move(file, SafeFiles.checked(file.resolveSibling("manager.previous.log")), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); Files.writeString(file, Instant.now() + " " + text.replace('\r', ' ').replace('\n', ' ') + "\n", java.nio.charset.StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND, java.nio.file.LinkOption.NOFOLLOW_LINKS); }
    /**
     * Allows slightly more than the 1 MiB rotation threshold, since the last entry can push the
     * file past it; falls back to the current message.
     */
    public synchronized String diagnostics() { try { Path file = storage.resolve("logs/manager.log"); return Files.exists(file, java.nio.file.LinkOption.NOFOLLOW_LINKS) ? new String(SafeFiles.read(file, 1_100_000), java.nio.charset.StandardCharsets.UTF_8) : message; } catch (IOException unavailable) { return message + "\nLocal diagnostics could not be read."; } }
    /**
     * A failure to log is ignored once the report exists.
     */
    public synchronized SupportReport.Result createReport(boolean premium) throws IOException { ensureOpen(); SupportReport.Result result = SupportReport.create(storage, selected, premium); message = "Report created. Review the text files and send only the individual files requested by support."; try { log("Created a local support report."); } catch (IOException ignored) {} return result; }

    /**
     * Called first by most public operations, so a closed instance fails before touching files.
     */
    private void ensureOpen() throws IOException { if (closed) throw new IOException("Manager is closed."); }
    /**
     * A second call returns at once; the client is closed first, then the lock released and its
     * channel closed.
     */
    @Override public synchronized void close() throws IOException { if (closed) return; closed = true; client.close(); lock.release(); lockChannel.close(); }
}
