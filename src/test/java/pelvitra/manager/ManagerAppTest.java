package pelvitra.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javafx.application.Application;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pelvitra.stubs.MinecraftFolder;

class ManagerAppTest {
    @TempDir Path temp;

    /** Starts the window from the class path, as javafx:run starts it from the module path. */
    public static final class Start {
        public static void main(String[] args) {
            Application.launch(ManagerApp.class, args);
        }
    }

    @Test
    void demoPreviewOfThePbrTabWritesAPictureOfTheWindow() throws Exception {
        Path jar = temp.resolve("client.jar");
        MinecraftFolder.clientJar(jar);
        Path picture = temp.resolve("preview/window.png");
        ProcessBuilder builder = new ProcessBuilder(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Start.class.getName(),
                "--demo", "--preview", picture.toString(), "--state", "pbr", "--pbr-jar", jar.toString()));
        builder.environment().put("LOCALAPPDATA", temp.toString());
        builder.redirectErrorStream(true).redirectOutput(temp.resolve("output.txt").toFile());
        Process process = builder.start();
        assertTrue(process.waitFor(90, TimeUnit.SECONDS), "the preview did not finish");
        assertEquals(0, process.exitValue(), Files.readString(temp.resolve("output.txt")));
        assertEquals(1060, ImageIO.read(picture.toFile()).getWidth());
    }
}
