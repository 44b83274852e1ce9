/*
 * Gathers a support report into a new folder under storage/reports. It holds a summary of the OS,
 * Java and selected instance and the start of the manager log, plus, for a selected instance, its
 * mods listing and latest.log. With hideUser set, each text passes through hide before it is
 * written. The folder is then opened in the desktop's file browser where the platform allows, and
 * the result says whether that worked.
 */
package pelvitra.installer;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A local folder of plain text files for support. Nothing is uploaded. */
public final class SupportReport {
    /**
     * 1 MiB; longer logs are cut, not refused.
     */
    private static final int MAX_LOG = 1_048_576;

    public record Result(Path directory, boolean folderOpened) {}

    private SupportReport() {}

    static Result create(Path storage, Profiles.Profile selected, boolean hideUser) throws IOException {
        Path reports = ManagerFiles.directory(storage.resolve("reports"));
        // The stamp is to the second, so a second report in the same second gets -2, then -3 and
        // so on.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Path directory = SafeFiles.child(reports, "report-" + stamp);
        for (int attempt = 2; Files.exists(directory, LinkOption.NOFOLLOW_LINKS); attempt++) {
            directory = SafeFiles.child(reports, "report-" + stamp + "-" + attempt);
        }
        // createDirectory throws if the name appeared since the check, rather than writing into
        // another report's folder.
        Files.createDirectory(directory);
        write(directory, "summary.txt", summary(selected), hideUser);
        Path log = SafeFiles.checked(storage.resolve("logs/manager.log"));
        // A missing log is simply left out of the report.
        if (Files.isRegularFile(log, LinkOption.NOFOLLOW_LINKS)) write(directory, "manager.log", head(log), hideUser);
        if (selected != null) {
            write(directory, "mods.txt", mods(selected.gameDir()), hideUser);
            Path latest = SafeFiles.checked(selected.gameDir().resolve("logs/latest.log"));
            if (Files.isRegularFile(latest, LinkOption.NOFOLLOW_LINKS)) write(directory, "latest.log", head(latest), hideUser);
        }
        return new Result(directory, open(directory));
    }

    private static String summary(Profiles.Profile selected) {
        StringBuilder text = new StringBuilder();
        text.append("Pelvitra Manager ").append(VerifiedUpdate.MANAGER_VERSION).append('\n');
        text.append("OS: ").append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version"))
                .append(' ').append(System.getProperty("os.arch")).append('\n');
        text.append("Java: ").append(System.getProperty("java.version")).append(' ')
                .append(System.getProperty("java.vendor")).append('\n');
        // Without a selection, only the OS and Java lines are written.
        if (selected == null) return text.append("Selected instance: none\n").toString();
        text.append("Selected instance: ").append(selected.name()).append('\n');
        text.append("Game folder: ").append(selected.gameDir()).append('\n');
        text.append("Launcher folder: ").append(selected.launcherRoot()).append('\n');
        text.append("Launcher profile: ").append(selected.direct() ? "chosen by hand" : selected.id()).append('\n');
        text.append("Minecraft: ").append(selected.minecraft()).append('\n');
        text.append("Fabric Loader: ").append(selected.loader()).append('\n');
        text.append("Game Java: ").append(selected.javaMajor()).append('\n');
        try {
            // Errors from inspect, such as two Pelvitra JARs, go into the summary instead of
            // stopping the report.
            InstallEngine.Installed installed = InstallEngine.inspect(selected.gameDir());
            text.append("Installed Pelvitra: ").append(installed == null ? "none"
                    : installed.version() + " (SHA-256 " + installed.hash() + ")").append('\n');
        } catch (IOException unreadable) {
            text.append("Installed Pelvitra: could not be read: ").append(unreadable.getMessage()).append('\n');
        }
        return text.toString();
    }

    private static String mods(Path gameDir) throws IOException {
        Path mods = SafeFiles.checked(gameDir.resolve("mods"));
        if (!Files.isDirectory(mods, LinkOption.NOFOLLOW_LINKS)) return "No mods folder.\n";
        List<String> names = new ArrayList<>();
        // Every entry is listed, not only JARs, so the backups folder and .pending leftovers show
        // too.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(mods)) {
            for (Path item : stream) names.add(item.getFileName().toString());
        }
        Collections.sort(names);
        return String.join("\n", names) + "\n";
    }

    /** The start of a log, at most 1 MiB. */
    private static String head(Path file) throws IOException {
        try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
            byte[] data = input.readNBytes(MAX_LOG + 1);
            // At most MAX_LOG bytes are decoded; a multi-byte character split at the cut becomes a
            // replacement character.
            String text = new String(data, 0, Math.min(data.length, MAX_LOG), StandardCharsets.UTF_8);
            return data.length > MAX_LOG ? text + "\n[cut at 1 MiB]\n" : text;
        }
    }

    private static void write(Path directory, String name, String text, boolean hideUser) throws IOException {
        ManagerFiles.writeBytes(directory.resolve(name), (hideUser ? hide(text) : text).getBytes(StandardCharsets.UTF_8));
    }

    /** The home folder's path and the user name become placeholders. */
    private static String hide(String text) {
        String home = System.getProperty("user.home", "");
        String user = System.getProperty("user.name", "");
        // The home path is replaced first, so a path that contains the user name becomes <home>
        // before the name pass.
        if (!home.isBlank()) text = text.replace(home, "<home>");
        if (!user.isBlank()) {
            // Whole word and case-insensitive: with user.name alex, Alex becomes <user> but alexa
            // stays; quoteReplacement makes the replacement literal text.
            text = Pattern.compile("\\b" + Pattern.quote(user) + "\\b", Pattern.CASE_INSENSITIVE)
                    .matcher(text).replaceAll(Matcher.quoteReplacement("<user>"));
        }
        return text;
    }

    private static boolean open(Path directory) {
        try {
            // Headless systems and those without an open action give false rather than throwing.
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) return false;
            Desktop.getDesktop().open(directory.toFile());
            return true;
        } catch (Exception | LinkageError unavailable) {
            return false;
        }
    }
}
