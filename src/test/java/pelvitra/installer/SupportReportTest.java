package pelvitra.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupportReportTest {
    @TempDir Path temp;

    @Test
    void reportHoldsTheInstanceFactsAndCanHideTheUser() throws Exception {
        String user = System.getProperty("user.name");
        try (Fixture fixture = new Fixture(temp)) {
            fixture.publish("0.4.0");
            Files.writeString(fixture.instance.resolve("logs/latest.log"), "Setting user: " + user + "\n", java.nio.file.StandardOpenOption.APPEND);
            try (ManagerService service = fixture.ready(point -> {})) {
                service.install(true, step -> {});
                Path plain = service.createReport(false).directory();
                List<String> files;
                try (Stream<Path> listed = Files.list(plain)) {
                    files = listed.map(path -> path.getFileName().toString()).sorted().toList();
                }
                assertEquals(List.of("latest.log", "manager.log", "mods.txt", "summary.txt"), files);
                String summary = Files.readString(plain.resolve("summary.txt"));
                assertTrue(summary.contains("Minecraft: 1.21.1") && summary.contains("Fabric Loader: 0.16.5"), summary);
                assertTrue(summary.contains("Installed Pelvitra: 0.4.0 (SHA-256 "), summary);
                assertTrue(Files.readString(plain.resolve("mods.txt")).contains("pelvitra-0.4.0.jar"));
                assertTrue(Files.readString(plain.resolve("latest.log")).contains(user));

                Path hidden = service.createReport(true).directory();
                Pattern name = Pattern.compile("\\b" + Pattern.quote(user) + "\\b", Pattern.CASE_INSENSITIVE);
                try (Stream<Path> listed = Files.list(hidden)) {
                    for (Path file : listed.toList()) {
                        String text = Files.readString(file);
                        assertFalse(name.matcher(text).find() || text.contains(System.getProperty("user.home")), file.toString());
                    }
                }
                assertTrue(Files.readString(hidden.resolve("latest.log")).contains("Setting user: <user>"));
            }
        }
    }
}
