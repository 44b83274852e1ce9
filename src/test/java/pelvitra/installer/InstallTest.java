/*
 * Drives ManagerService end to end against a Fixture. The tests cover install, update, rollback
 * and repair of the mod jar; uninstall with and without data; recovery from a receipt left by an
 * interrupted install; and refusals that must leave the mods folder as it was. Each test publishes
 * releases, calls the service, and checks both the returned Snapshot and the files on disk.
 */
package pelvitra.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallTest {
    @TempDir Path temp;

    /**
     * Sorted regular-file names in the instance's mods folder. Folders such as the backup folder
     * are skipped, and listing order does not matter.
     */
    private static List<String> mods(Fixture fixture) throws IOException {
        try (Stream<Path> files = Files.list(fixture.instance.resolve("mods"))) {
            return files.filter(Files::isRegularFile).map(path -> path.getFileName().toString()).sorted().toList();
        }
    }

    /**
     * Counts only cache entries named by exactly 64 lowercase hex characters, so other names in
     * the cache folder are not counted.
     */
    private static long cachedReleases(Fixture fixture) throws IOException {
        try (Stream<Path> folders = Files.list(fixture.state.resolve("cache"))) {
            return folders.filter(path -> path.getFileName().toString().matches("[0-9a-f]{64}")).count();
        }
    }

    @Test
    void installUpdateRollBackAndRepair() throws Exception {
        try (Fixture fixture = new Fixture(temp)) {
            fixture.publish("0.4.0");
            try (ManagerService service = fixture.ready(point -> {})) {
                ManagerService.Snapshot installed = service.install(true, step -> {});
                assertEquals("Installed Pelvitra 0.4.0. Restart Minecraft to use it.", installed.message());
                assertEquals(List.of("fabric-api-0.102.0+1.21.1.jar", "pelvitra-0.4.0.jar"), mods(fixture));
                // After the first install there is no earlier version to roll back to.
                assertFalse(installed.canRollback());

                fixture.publish("0.5.0");
                // Publishing only changes the site; the service sees 0.5.0 after checkUpdates
                // runs.
                assertTrue(service.checkUpdates().updateAvailable());
                ManagerService.Snapshot updated = service.install(true, step -> {});
                assertEquals("Updated Pelvitra to 0.5.0. Restart Minecraft to use it.", updated.message());
                assertEquals(List.of("fabric-api-0.102.0+1.21.1.jar", "pelvitra-0.5.0.jar"), mods(fixture));
                assertTrue(updated.canRollback());

                // Rollback swaps between the two latest versions: the first call goes back to
                // 0.4.0 and the second returns to 0.5.0.
                assertEquals("0.4.0", service.rollback(step -> {}).installedVersion());
                assertEquals(List.of("fabric-api-0.102.0+1.21.1.jar", "pelvitra-0.4.0.jar"), mods(fixture));
                assertEquals("0.5.0", service.rollback(step -> {}).installedVersion());

                Path jar = fixture.instance.resolve("mods/pelvitra-0.5.0.jar");
                // Digest of the intact jar, compared after each repair to show that the same bytes
                // came back.
                String good = SafeFiles.sha(jar);
                Files.writeString(jar, "damage", StandardOpenOption.APPEND);
                // A jar whose bytes no longer match its release is reported as needing an update
                // even though its version is current.
                assertTrue(service.snapshot().updateAvailable());
                assertEquals("Repaired Pelvitra 0.5.0. Restart Minecraft to use it.", service.repair(true, step -> {}).message());
                assertEquals(good, SafeFiles.sha(jar));
                // Repair leaves no backup copy of the damaged jar behind.
                assertFalse(Files.exists(fixture.instance.resolve("mods/.pelvitra-backups/pelvitra-0.5.0.jar.bak")));
                // A truncated jar reads as no mod at all; Repair still puts the signed build back.
                Files.write(jar, java.util.Arrays.copyOf(Files.readAllBytes(jar), 20));
                assertEquals(null, service.snapshot().installedVersion());
                service.repair(true, step -> {});
                assertEquals(good, SafeFiles.sha(jar));
            }
        }
    }

    @Test
    void uninstallKeepsSettingsAndRecoveryUnlessDataGoesToo() throws Exception {
        try (Fixture fixture = new Fixture(temp)) {
            fixture.publish("0.4.0");
            // The settings file in config must survive the first uninstall and be deleted by the
            // second, which removes data.
            Path settings = Files.createDirectories(fixture.instance.resolve("config")).resolve("pelvitra.json");
            String ownSettings = "{\"enabled\": true, \"torch\": 1, \"bounce\": 1, \"spread\": 1, \"sideWeight\": 1, \"maintain\": 1,"
                    + " \"direct\": 1, \"lodFactor\": 1, \"skyEnergy\": 1, \"outsideDome\": 1}";
            try (ManagerService service = fixture.ready(point -> {})) {
                service.install(true, step -> {});
                Files.writeString(settings, ownSettings);
                // With false the mod jar goes, while Fabric API, the settings and the one cached
                // release stay.
                ManagerService.Snapshot removed = service.uninstall(false, step -> {});
                assertEquals(null, removed.installedVersion());
                assertEquals(List.of("fabric-api-0.102.0+1.21.1.jar"), mods(fixture));
                assertTrue(Files.exists(settings));
                assertEquals(1, cachedReleases(fixture));

                service.install(true, step -> {});
                removed = service.uninstall(true, step -> {});
                // With true the settings are deleted and the cache is emptied as well.
                assertTrue(removed.message().contains("Identified Pelvitra data was removed"));
                assertFalse(Files.exists(settings));
                assertEquals(0, cachedReleases(fixture));
            }
        }
    }

    @Test
    void anInterruptedInstallLeavesAReceiptThatTheNextSelectionReconciles() throws Exception {
        try (Fixture fixture = new Fixture(temp)) {
            fixture.publish("0.4.0");
            // The hook throws at AFTER_INSTALL, so the install fails after that point instead of
            // finishing normally.
            try (ManagerService service = fixture.ready(point -> {
                if (point == ManagerService.Point.AFTER_INSTALL) throw new IOException("Power lost.");
            })) {
                assertThrows(IOException.class, () -> service.install(true, step -> {}));
            }
            // The operation receipt is still on disk after the failed service has closed.
            assertTrue(Files.exists(fixture.state.resolve("operation.json")));
            try (ManagerService service = fixture.service()) {
                // A new service over the same state finds the receipt during discover, reports the
                // jar as verified and deletes the receipt.
                ManagerService.Snapshot recovered = service.discover();
                assertEquals("Recovered a completed Pelvitra change. The installed JAR is verified.", recovered.message());
                assertEquals("0.4.0", recovered.installedVersion());
                assertFalse(Files.exists(fixture.state.resolve("operation.json")));
            }
        }
    }

    @Test
    void refusedChangesLeaveTheModsFolderAlone() throws Exception {
        try (Fixture fixture = new Fixture(temp)) {
            // A release for 1.21.4 does not fit the 1.21.1 instance, so canInstall is false and
            // install throws.
            fixture.publish("0.5.0", "1.21.4");
            try (ManagerService service = fixture.ready(point -> {})) {
                assertFalse(service.snapshot().canInstall());
                IOException minecraft = assertThrows(IOException.class, () -> service.install(true, step -> {}));
                assertEquals("This release needs Minecraft 1.21.4.", minecraft.getMessage());

                fixture.publish("0.5.0");
                service.checkUpdates();
                // Without agreement to the terms, install throws before any file lands in mods.
                IOException terms = assertThrows(IOException.class, () -> service.install(false, step -> {}));
                assertEquals("Agree to the Pelvitra terms before installing.", terms.getMessage());
                assertEquals(List.of(), mods(fixture));
                service.install(true, step -> {});

                // 0.4.1 is lower than the installed 0.5.0, so it is refused and the mods folder
                // still holds 0.5.0.
                fixture.publish("0.4.1");
                assertFalse(service.checkUpdates().canInstall());
                IOException downgrade = assertThrows(IOException.class, () -> service.install(true, step -> {}));
                assertTrue(downgrade.getMessage().contains("Automatic downgrade is disabled"), downgrade.getMessage());
                assertEquals(List.of("fabric-api-0.102.0+1.21.1.jar", "pelvitra-0.5.0.jar"), mods(fixture));
            }
            // A second service gets its own state and a sandbox folder that does not hold the
            // instance; uninstall is refused and the mods are kept.
            Path elsewhere = Files.createDirectories(fixture.root.resolve("sandbox"));
            try (ManagerService service = new ManagerService(fixture.root.resolve("state2"), fixture.latest,
                    ManagerService.configuration().trustedSpki(), true, List.of(fixture.launcher), elsewhere, point -> {})) {
                service.select(Fixture.fabric(service.discover()));
                service.checkUpdates();
                IOException outside = assertThrows(IOException.class, () -> service.uninstall(false, step -> {}));
                assertEquals("Synthetic Manager is restricted to its test sandbox.", outside.getMessage());
                assertNotEquals(List.of(), mods(fixture));
            }
        }
    }
}
