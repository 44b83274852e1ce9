/*
 * Tests how ManagerService finds and tracks Minecraft instances through the launcher's profiles
 * file. The cases are discovery, a selection kept across restarts, a launcher entry changed after
 * discovery, and selecting by a chosen folder. Several tests edit launcher_profiles.json or delete
 * instance files between calls, checking that the service reads the disk again rather than relying
 * on what it saw earlier.
 */
package pelvitra.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstanceTest {
    @TempDir Path temp;

    @Test
    void discoverListsTheFabricProfileMarksForgeAndSkipsABrokenEntry() throws Exception {
        try (Fixture fixture = new Fixture(temp)) {
            Path profiles = fixture.launcher.resolve("launcher_profiles.json");
            // Inserts a profile whose version is not installed at the start of the profiles
            // object; discover must skip it and still return the two good profiles.
            Files.writeString(profiles, Files.readString(profiles).replace("\"profiles\": {",
                    "\"profiles\": {\n    \"broken\": {\"name\": \"Broken\", \"lastVersionId\": \"missing-version\"},"));
            try (ManagerService service = fixture.service()) {
                ManagerService.Snapshot snapshot = service.discover();
                assertEquals(2, snapshot.profiles().size());
                Profiles.Profile fabric = Fixture.fabric(snapshot);
                // Name, game version, loader version, Java major version and game folder of the
                // Fabric profile, compared as one list.
                assertEquals(List.of("Fabric 1.21.1", "1.21.1", "0.16.5", 21, fixture.instance),
                        List.of(fabric.name(), fabric.minecraft(), fabric.loader(), fabric.javaMajor(), fabric.gameDir()));
                Profiles.Profile forge = snapshot.profiles().stream().filter(profile -> !profile.fabric()).findFirst().orElseThrow();
                assertTrue(forge.otherModLoader());
                // discover on its own selects nothing.
                assertNull(snapshot.selected());
            }
        }
    }

    @Test
    void selectionComesBackAtTheNextStartAndIsDroppedWhenTheFolderGoes() throws Exception {
        try (Fixture fixture = new Fixture(temp)) {
            try (ManagerService service = fixture.service()) {
                // The selection is made by one service and read back by a new one over the same
                // state, so it must be stored on disk.
                ManagerService.Snapshot selected = service.select(Fixture.fabric(service.discover()));
                assertTrue(selected.message().startsWith("Instance selected"));
            }
            try (ManagerService service = fixture.service()) {
                assertEquals(fixture.instance, service.discover().selected().gameDir());
            }
            // Files are deleted before their parent folders, since Files.delete fails on a folder
            // that is not empty.
            Files.delete(fixture.instance.resolve("logs/latest.log"));
            Files.delete(fixture.instance.resolve("logs"));
            Files.delete(fixture.instance.resolve("mods"));
            Files.delete(fixture.instance);
            try (ManagerService service = fixture.service()) {
                ManagerService.Snapshot snapshot = service.discover();
                assertNull(snapshot.selected());
                assertEquals("Selected Minecraft folder is missing. Locate the instance again.", snapshot.message());
            }
        }
    }

    @Test
    void aChangedLauncherEntryIsReported() throws Exception {
        try (Fixture fixture = new Fixture(temp); ManagerService service = fixture.service()) {
            Profiles.Profile fabric = Fixture.fabric(service.discover());
            Path profiles = fixture.launcher.resolve("launcher_profiles.json");
            // Renaming the profile after discover makes the held Profile stale, so select compares
            // it with the file and refuses.
            Files.writeString(profiles, Files.readString(profiles).replace("\"Fabric 1.21.1\"", "\"Renamed\""));
            IOException changed = assertThrows(IOException.class, () -> service.select(fabric));
            assertTrue(changed.getMessage().contains("Select the instance again"));
        }
    }

    @Test
    void chosenFoldersSelectTheInstanceOrTheProfileAScanKnows() throws Exception {
        try (Fixture fixture = new Fixture(temp); ManagerService service = fixture.service()) {
            service.discover();
            // A mods folder belonging to a scanned profile selects that profile, so the passed
            // versions are ignored: the loader is 0.16.5, not 0.15.0.
            Profiles.Profile known = service.selectDirect(fixture.instance.resolve("mods"), "1.20.1", "0.15.0", 17, true).selected();
            assertFalse(known.direct());
            assertEquals("0.16.5", known.loader());
            Path own = Files.createDirectories(fixture.root.resolve("Own instance/mods"));
            // A folder no scan knows becomes a direct selection; its game folder is the parent of
            // mods and it has no launcher entry.
            Profiles.Profile direct = service.selectDirect(own, "1.21.1", "0.16.5", 21, true).selected();
            assertTrue(direct.direct());
            assertEquals(own.getParent(), direct.gameDir());
            assertEquals(Map.of(), direct.entry());
            // A folder that does not exist is refused.
            assertThrows(IOException.class, () -> service.selectDirect(fixture.root.resolve("nowhere"), "1.21.1", "0.16.5", 21, true));
        }
    }
}
