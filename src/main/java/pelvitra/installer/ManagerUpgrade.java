/*
 * Starts a hidden Windows PowerShell helper that installs a downloaded Manager MSI. configuration
 * gathers the helper's inputs: this process's id and start time, the MSI path with its expected
 * hash, size and version, the executable with its arguments and directory, and file paths under
 * manager-updates. script puts that map, as Base64 JSON, into a bundled template. launch runs the
 * result with -EncodedCommand and waits for the helper's ready file.
 */
package pelvitra.installer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

final class ManagerUpgrade {

  /**
   * Accepts the launcher only when the running jar is exactly app/PelvitraManager.jar beside it,
   * which fails when run outside the packaged install.
   */
  static Path launcher() throws IOException {
    // jpackage-generated launchers set jpackage.app-path to the launcher executable, so it is
    // absent when the code runs outside such a launcher.
    String application = System.getProperty("jpackage.app-path");
    if (application == null || application.isBlank()) {
      throw new IOException("Open the installed Pelvitra Manager to update it.");
    }
    Path launcher = SafeFiles.checked(Path.of(application));
    try {
      Path running =
          SafeFiles.checked(
              Path.of(ManagerService.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
      // The launcher's directory plus app/PelvitraManager.jar must equal the location of the code
      // that contains ManagerService.
      if (!launcher.getParent().resolve("app/PelvitraManager.jar").equals(running)
          || !Files.isRegularFile(launcher, LinkOption.NOFOLLOW_LINKS)) {
        throw new IOException("The installed Manager location could not be verified.");
      }
      return launcher;
    } catch (URISyntaxException e) {
      throw new IOException("The installed Manager location could not be verified.", e);
    }
  }

  static Map<String, Object> configuration(
      Path data, Path msi, ManagerRelease release, Path executable, List<String> arguments)
      throws IOException {
    Path updates = ManagerFiles.directory(data.resolve("manager-updates"));
    Map<String, Object> config = new LinkedHashMap<>();
    config.put("parent", ProcessHandle.current().pid());
    // Start time in epoch milliseconds, or 0 when the platform does not report it.
    config.put(
        "parentStarted", ProcessHandle.current().info().startInstant().orElse(Instant.EPOCH).toEpochMilli());
    config.put("msi", SafeFiles.checked(msi).toString());
    config.put("hash", release.hash);
    config.put("size", release.size);
    config.put("version", release.version);
    config.put("exe", SafeFiles.checked(executable).toString());
    config.put("arguments", List.copyOf(arguments));
    config.put("directory", SafeFiles.checked(executable.getParent()).toString());
    // Each launch gets a ready file with a random name, so it waits only for its own file.
    config.put("ready", updates.resolve("ready-" + UUID.randomUUID() + ".txt").toString());
    config.put("result", updates.resolve("update-result.json").toString());
    config.put("log", updates.resolve("update-install.log").toString());
    // Every string value and every list item is checked; numeric entries such as parent and size
    // are not.
    for (Object value : config.values()) {
      if (value instanceof String text) validateArgument(text);
      if (value instanceof List<?> values) {
        for (Object item : values) validateArgument(item.toString());
      }
    }
    return config;
  }

  /**
   * Rejects values longer than 4096 characters, values containing a double quote and values with
   * any control character below 0x20.
   */
  private static void validateArgument(String value) throws IOException {
    if (value.length() > 4096
        || value.indexOf('"') >= 0
        || value.chars().anyMatch(c -> c < 0x20)) {
      throw new IOException("The update path contains unsupported characters.");
    }
  }

  static String script(Map<String, Object> configuration) throws IOException {
    String script;
    try (InputStream input = ManagerUpgrade.class.getResourceAsStream("/manager/upgrade.ps1")) {
      if (input == null) throw new IOException("Manager update helper is missing.");
      // Reads at most 32769 bytes; the decoded template must be no longer than 32768 characters
      // and must contain the placeholder.
      script = new String(input.readNBytes(32769), StandardCharsets.UTF_8);
    }
    if (script.length() > 32768 || !script.contains("@@CONFIG@@")) {
      throw new IOException("Manager update helper is invalid.");
    }
    // Base64 output uses only letters, digits, +, / and =, so the configuration goes into the
    // script text without escaping.
    return script.replace(
        "@@CONFIG@@",
        Base64.getEncoder().encodeToString(ManagerFiles.json(configuration).getBytes(StandardCharsets.UTF_8)));
  }

  static Process launch(
      Path data, Path msi, ManagerRelease release, Path executable, List<String> arguments)
      throws IOException {
    Map<String, Object> configuration = configuration(data, msi, release, executable, arguments);
    Path ready = Path.of((String) configuration.get("ready"));
    String command =
        Base64.getEncoder().encodeToString(script(configuration).getBytes(StandardCharsets.UTF_16LE));
    // The 30000-character cap keeps the whole command line under the Windows limit of 32767
    // characters.
    if (command.length() > 30000) throw new IOException("The update paths are too long for Windows.");
    String root = System.getenv("SystemRoot");
    if (root == null) throw new IOException("Windows update tools were not found.");
    Path powershell = Path.of(root, "System32/WindowsPowerShell/v1.0/powershell.exe");
    Process process =
        new ProcessBuilder(
                powershell.toString(),
                "-NoProfile",
                "-NonInteractive",
                "-WindowStyle",
                "Hidden",
                "-EncodedCommand",
                command)
            .directory(data.toFile())
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start();
    try {
      // The helper signals a successful start by creating the ready file.
      long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
      // Polls every 50 ms; a helper that exits early or gives no signal within ten seconds is
      // killed and reported as a failed start.
      while (System.nanoTime() < deadline && process.isAlive()) {
        if (Files.isRegularFile(SafeFiles.checked(ready), LinkOption.NOFOLLOW_LINKS)) {
          return process;
        }
        Thread.sleep(50);
      }
      process.destroyForcibly();
      throw new IOException("The update helper could not start. Manager was kept open; try again.");
    } catch (InterruptedException e) {
      process.destroyForcibly();
      // Restores the interrupt status after killing the helper.
      Thread.currentThread().interrupt();
      throw new IOException("The update was interrupted.", e);
    } finally {
      // The ready file is deleted in every outcome, success included, so it serves only as a
      // one-time start signal.
      Files.deleteIfExists(SafeFiles.checked(ready));
    }
  }
}
