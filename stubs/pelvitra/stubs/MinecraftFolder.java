/*
 * STAND-IN for Minecraft and its official launcher, which are not on this machine. JDK-only:
 *
 *   java stubs/pelvitra/stubs/MinecraftFolder.java LAUNCHER_DIR
 *
 * lays out LAUNCHER_DIR as an official-launcher folder: launcher_profiles.json with a Fabric
 * profile (Minecraft 1.21.1, Fabric Loader 0.16.5, Java 21) and a Forge profile, each with its own
 * instance folder under instances/; the version JSONs; and a client jar versions/1.21.1/1.21.1.jar
 * holding a few block textures drawn here (no game code, no real art).
 */
package pelvitra.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public final class MinecraftFolder {
    public static final String MINECRAFT = "1.21.1";
    public static final String LOADER = "0.16.5";
    public static final String FABRIC_VERSION = "fabric-loader-" + LOADER + "-" + MINECRAFT;
    public static final String FORGE_VERSION = MINECRAFT + "-forge-52.0.16";

    private MinecraftFolder() {}

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: MinecraftFolder LAUNCHER_DIR");
            System.exit(2);
        }
        Path instance = create(Path.of(args[0]));
        System.out.println("Launcher folder " + Path.of(args[0]).toAbsolutePath() + " with the Fabric instance " + instance);
    }

    /** Lays out the launcher folder and returns the Fabric instance's game folder. */
    public static Path create(Path launcherDir) throws IOException {
        Path root = Files.createDirectories(launcherDir.toAbsolutePath().normalize());
        Path fabric = Files.createDirectories(root.resolve("instances/Fabric " + MINECRAFT));
        Path forge = Files.createDirectories(root.resolve("instances/Forge " + MINECRAFT));
        Files.createDirectories(fabric.resolve("mods"));
        Files.createDirectories(forge.resolve("mods"));
        Files.createDirectories(fabric.resolve("logs"));
        Files.writeString(fabric.resolve("logs/latest.log"), "[main/INFO]: Loading Minecraft " + MINECRAFT
                + " with Fabric Loader " + LOADER + "\n[main/INFO]: Game folder " + fabric + "\n");
        Files.writeString(root.resolve("launcher_profiles.json"), "{\n  \"profiles\": {\n"
                + profile("fabric-" + MINECRAFT, "Fabric " + MINECRAFT, FABRIC_VERSION, fabric) + ",\n"
                + profile("forge-" + MINECRAFT, "Forge " + MINECRAFT, FORGE_VERSION, forge) + "\n  },\n  \"version\": 3\n}\n");
        version(root, MINECRAFT, "{\"id\": \"" + MINECRAFT + "\", \"type\": \"release\", \"mainClass\": \"net.minecraft.client.main.Main\","
                + " \"javaVersion\": {\"component\": \"java-runtime-delta\", \"majorVersion\": 21}}");
        version(root, FABRIC_VERSION, "{\"id\": \"" + FABRIC_VERSION + "\", \"inheritsFrom\": \"" + MINECRAFT + "\", \"type\": \"release\","
                + " \"libraries\": [{\"name\": \"net.fabricmc:fabric-loader:" + LOADER + "\"}, {\"name\": \"net.fabricmc:intermediary:" + MINECRAFT + "\"}]}");
        version(root, FORGE_VERSION, "{\"id\": \"" + FORGE_VERSION + "\", \"inheritsFrom\": \"" + MINECRAFT + "\", \"type\": \"release\","
                + " \"libraries\": [{\"name\": \"net.minecraftforge:forge:" + MINECRAFT + "-52.0.16\"}]}");
        clientJar(root.resolve("versions/" + MINECRAFT + "/" + MINECRAFT + ".jar"));
        return fabric;
    }

    private static String profile(String id, String name, String version, Path game) {
        return "    \"" + id + "\": {\"name\": \"" + name + "\", \"type\": \"custom\", \"lastVersionId\": \"" + version
                + "\", \"gameDir\": \"" + game.toString().replace("\\", "\\\\") + "\", \"icon\": \"Furnace\"}";
    }

    private static void version(Path root, String id, String json) throws IOException {
        Files.writeString(Files.createDirectories(root.resolve("versions/" + id)).resolve(id + ".json"), json + "\n");
    }

    /** A client jar with 16x16 stone, deepslate, iron_ore, oak_planks, glass, glowstone and a two-frame magma strip. */
    public static void clientJar(Path jar) throws IOException {
        Files.createDirectories(jar.toAbsolutePath().getParent());
        try (OutputStream file = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(file)) {
            BufferedImage stone = noise(16, 16, 0x7f7f7f, 24, 1);
            texture(zip, "stone", stone);
            texture(zip, "deepslate", noise(16, 16, 0x4d4d50, 18, 2));
            BufferedImage ore = noise(16, 16, 0x7f7f7f, 24, 1);
            for (int[] spot : new int[][] {{3, 4}, {4, 4}, {10, 9}, {11, 9}, {11, 10}, {6, 12}}) ore.setRGB(spot[0], spot[1], 0xffd8af93);
            texture(zip, "iron_ore", ore);
            BufferedImage planks = noise(16, 16, 0xa2834f, 16, 3);
            for (int x = 0; x < 16; x++) for (int y : new int[] {3, 7, 11, 15}) planks.setRGB(x, y, 0xff6b5430);
            texture(zip, "oak_planks", planks);
            BufferedImage glass = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < 16; i++) {
                glass.setRGB(i, 0, 0xffdbf2f5);
                glass.setRGB(i, 15, 0xffdbf2f5);
                glass.setRGB(0, i, 0xffdbf2f5);
                glass.setRGB(15, i, 0xffdbf2f5);
            }
            texture(zip, "glass", glass);
            texture(zip, "glowstone", noise(16, 16, 0xd9b060, 60, 4));
            texture(zip, "magma", noise(16, 32, 0x8a3a12, 50, 5));
        }
    }

    private static BufferedImage noise(int width, int height, int rgb, int spread, long seed) {
        Random random = new Random(seed);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int shift = random.nextInt(2 * spread + 1) - spread;
                int r = clamp((rgb >> 16 & 0xff) + shift), g = clamp((rgb >> 8 & 0xff) + shift), b = clamp((rgb & 0xff) + shift);
                image.setRGB(x, y, 0xff000000 | r << 16 | g << 8 | b);
            }
        }
        return image;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static void texture(ZipOutputStream zip, String name, BufferedImage image) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        zip.putNextEntry(new ZipEntry("assets/minecraft/textures/block/" + name + ".png"));
        zip.write(png.toByteArray());
        zip.closeEntry();
    }
}
