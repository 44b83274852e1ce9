package pelvitra.installer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pelvitra.stubs.ReleaseHost;

class ReleaseCheckTest {
    @TempDir Path temp;

    @Test
    void checkFindsThePublishedReleaseAndItsNotes() throws Exception {
        try (Fixture fixture = new Fixture(temp); ManagerService service = fixture.service()) {
            fixture.publish("0.4.0");
            ManagerService.Snapshot snapshot = service.checkUpdates();
            assertEquals("0.4.0", snapshot.availableVersion());
            assertEquals("Notes for 0.4.0", snapshot.releaseNotes());
        }
    }

    @Test
    void olderOrAlteredManifestsAreRefusedAndTheVerifiedReleaseStays() throws Exception {
        try (Fixture fixture = new Fixture(temp); ManagerService service = fixture.service()) {
            Path latest = fixture.site.resolve("pelvitra/latest.json");
            fixture.publish("0.4.0");
            byte[] older = Files.readAllBytes(latest);
            fixture.publish("0.5.0");
            service.checkUpdates();
            Files.write(latest, older);
            IOException refused = assertThrows(IOException.class, service::checkUpdates);
            assertTrue(refused.getMessage().contains("older"), refused.getMessage());
            assertEquals("0.5.0", service.snapshot().availableVersion());
            fixture.publish("0.6.0");
            String text = Files.readString(latest);
            // One character of the signed manifest changes; its signature no longer matches.
            int at = text.indexOf("\"signed_manifest\":\"") + 30;
            Files.writeString(latest, text.substring(0, at) + (text.charAt(at) == 'A' ? 'B' : 'A') + text.substring(at + 1));
            assertThrows(IOException.class, service::checkUpdates);
            assertEquals("0.5.0", service.snapshot().availableVersion());
            fixture.host.stop(0);
            assertThrows(IOException.class, service::checkUpdates);
            assertEquals("0.5.0", service.snapshot().availableVersion());
        }
    }

    @Test
    void newerManagerIsDownloadedAndAStaleInstallerGoesAtTheNextStart() throws Exception {
        try (Fixture fixture = new Fixture(temp)) {
            fixture.publish("0.4.0");
            ReleaseHost.publishManager(fixture.site, "1.3.0", "Faster checks");
            Path stale = fixture.state.resolve("manager-updates/Pelvitra-Manager-1.2.9.msi");
            try (ManagerService service = fixture.service()) {
                ManagerService.Snapshot snapshot = service.checkUpdates();
                assertEquals("1.3.0", snapshot.managerUpdate());
                assertEquals("Faster checks", snapshot.managerNotes());
                Path installer = service.prepareManagerUpdate(step -> {});
                assertArrayEquals(Files.readAllBytes(fixture.site.resolve("downloads/Pelvitra-Manager-1.3.0.msi")), Files.readAllBytes(installer));
                IOException outside = assertThrows(IOException.class, () -> service.launchManagerInstaller(installer));
                assertEquals("Open the installed Pelvitra Manager to update it.", outside.getMessage());
                Files.writeString(stale, "old");
            }
            try (ManagerService service = fixture.service()) {
                assertFalse(Files.exists(stale));
                assertTrue(Files.exists(fixture.state.resolve("manager-updates/Pelvitra-Manager-1.3.0.msi")));
                assertEquals("1.3.0", service.snapshot().managerUpdate());
            }
        }
    }

    @Test
    void downloadThatDoesNotMatchItsSignedHashLeavesNothingBehind() throws Exception {
        try (Fixture fixture = new Fixture(temp)) {
            fixture.publish("0.4.0");
            ManagerService service = fixture.ready(point -> {});
            try (var folders = Files.list(fixture.site.resolve("pelvitra/releases"))) {
                Path jar = folders.findFirst().orElseThrow().resolve("pelvitra.jar");
                Files.write(jar, "tampered".getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
            }
            IOException refused = assertThrows(IOException.class, () -> service.install(true, step -> {}));
            assertTrue(refused.getMessage().contains("SHA-256"), refused.getMessage());
            assertNull(service.snapshot().installedVersion());
            try (var left = Files.list(fixture.state.resolve("temp"))) {
                assertEquals(0, left.count());
            }
            service.close();
        }
    }

    @Test
    void packagedConfigurationAndOriginRules() throws Exception {
        ManagerService.Config config = ManagerService.configuration();
        assertEquals(URI.create("http://127.0.0.1:8765/pelvitra/latest.json"), config.latestUrl());
        assertTrue(config.testOnly());
        VerifiedUpdate.key(config.trustedSpki());
        UpdateClient.validateOrigin(URI.create("https://releases.example/pelvitra/latest.json"), false);
        UpdateClient.validateOrigin(URI.create("http://localhost:1/latest.json"), true);
        for (String refused : new String[] {"http://127.0.0.1:1/latest.json", "https://user@releases.example/latest.json",
                "https://releases.example/latest.json?x=1", "/pelvitra/latest.json"}) {
            assertThrows(IOException.class, () -> UpdateClient.validateOrigin(URI.create(refused), false), refused);
        }
        assertThrows(IOException.class, () -> UpdateClient.validateOrigin(URI.create("http://192.0.2.1/latest.json"), true));
    }
}
