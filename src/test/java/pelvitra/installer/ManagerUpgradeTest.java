/*
 * Tests the Manager's own update path. The helper script built by ManagerUpgrade must carry its
 * whole configuration. Of the result files the helper leaves behind, a failed one is not returned
 * and stays on disk, while a complete one is returned once and then consumed.
 */
package pelvitra.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pelvitra.stubs.ReleaseHost;

class ManagerUpgradeTest {
    @TempDir Path temp;

    @Test
    void helperCarriesItsConfigurationAndTheResultIsReadOnce() throws Exception {
        try (Fixture fixture = new Fixture(temp)) {
            // Publishes a manager release 1.3.0 to the site, which ManagerRelease.read then parses
            // using the configured trusted SPKI.
            ReleaseHost.publishManager(fixture.site, "1.3.0", "");
            ManagerRelease release = ManagerRelease.read(Files.readAllBytes(fixture.site.resolve("pelvitra/manager.json")),
                    ManagerService.configuration().trustedSpki(), 0);
            Path executable = Files.createDirectories(fixture.root.resolve("Pelvitra Manager")).resolve("Pelvitra Manager.exe");
            Map<String, Object> configuration = ManagerUpgrade.configuration(fixture.state, fixture.root.resolve("Pelvitra-Manager-1.3.0.msi"),
                    release, executable, List.of("--after-update"));
            String script = ManagerUpgrade.script(configuration);
            // The configuration is embedded in the script as a Base64 literal passed to
            // FromBase64String; the test pulls it out and decodes it back into JSON.
            Matcher embedded = Pattern.compile("FromBase64String\\('([A-Za-z0-9+/=]+)'\\)").matcher(script);
            assertTrue(embedded.find());
            Object decoded = Json.parse(Base64.getDecoder().decode(embedded.group(1)));
            // Both sides are parsed before comparing, so the check is of content rather than of
            // formatting.
            assertEquals(Json.parse(ManagerFiles.json(configuration).getBytes(StandardCharsets.UTF_8)), decoded);
            assertEquals(release.hash, Json.object(decoded).get("hash"));

            try (ManagerService service = fixture.service()) {
                Path result = fixture.state.resolve("manager-updates/update-result.json");
                Files.writeString(result, "{\"version\":\"1.3.0\",\"state\":\"failed\",\"message\":\"Code 1603.\"}");
                // A failed result gives null and the file is left in place.
                assertNull(service.takeManagerUpdateResult());
                assertTrue(Files.exists(result));
                Files.writeString(result, "{\"version\":\"1.3.0\",\"state\":\"complete\",\"message\":\"Pelvitra Manager 1.3.0 is installed.\",\"code\":0}");
                // A complete result returns its message and consumes the file, so the following
                // call gives null.
                assertEquals("Pelvitra Manager 1.3.0 is installed.", service.takeManagerUpdateResult());
                assertNull(service.takeManagerUpdateResult());
            }
        }
    }
}
