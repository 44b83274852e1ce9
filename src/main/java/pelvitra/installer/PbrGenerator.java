/*
 * Reads the block textures from a Minecraft client jar, derives a specular map and a normal map
 * for each one from its luminance and a wrap-around blur of it, and writes them as a resource
 * pack. generate decodes every top-level block PNG into float RGBA first, so that ore textures can
 * look up the stone they sit in. It then runs maps on the first 16x16 frame of each 16-wide
 * texture and repeats the result once per animation frame. install wraps generate by building into
 * a randomly named sibling folder and swapping it in only after generation succeeded. It refuses
 * to replace a folder that fails requireOwnPack, and the PbrModel supplies the material rules,
 * per-block overrides and scale factors.
 */
package pelvitra.installer;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/**
 * The PBR pass: block textures by analysis of luminance and local curvature.
 *
 * Per texture it writes two PNGs. _s carries four byte channels: roughness,
 * F0, porosity (R, G, B) and emission (A). _n carries the surface normal
 * (R, G), the baked ambient occlusion (B) and the height (A), following the
 * LabPBR 1.3 convention.
 */
public final class PbrGenerator {

    /**
     * Entry prefix inside the jar. Texture names used throughout are entry paths with this prefix
     * and the ".png" suffix removed.
     */
    static final String BLOCKS = "assets/minecraft/textures/block/";

    /**
     * Everything a pack written by generate can contain: pack.mcmeta, plus block PNGs with
     * lowercase names ending in _s or _n. requireOwnPack checks an existing folder against this
     * before replacing it.
     */
    private static final Pattern OWN_FILE = Pattern.compile(
        BLOCKS + "[a-z0-9_]+_[sn]\\.png|pack\\.mcmeta");

    /** Tile size the pass works on. */
    private static final int FRAME = 16;

    private PbrGenerator() {}

    public static List<String> blockNames(Path clientJar) throws IOException {
        List<String> out = new ArrayList<>();
        try (ZipFile zip = open(clientJar)) {
            for (String entry : blockEntries(zip)) {
                // Strips the prefix and the four-character ".png", so
                // "assets/minecraft/textures/block/stone.png" becomes "stone".
                out.add(entry.substring(BLOCKS.length(), entry.length() - 4));
            }
        }
        Collections.sort(out);
        return out;
    }

    public record Result(int textures, Map<String, Integer> classes, Path pack) {}

    /** Runs the pass straight into outDir. Intermediate results never land on disk. */
    public static Result generate(Path clientJar, PbrModel model, Path outDir) throws IOException {
        // The model is validated before the jar is opened; a non-empty message aborts the whole
        // pass.
        String problem = model.problem();
        if (!problem.isEmpty()) {
            throw new IOException(problem);
        }
        // Every texture is decoded before any map is built, because ores need their host texture.
        // The TreeMap keeps names sorted, so the writing order is stable.
        Map<String, Tex> textures = new TreeMap<>();
        Map<String, Integer> classes = new TreeMap<>();
        int written = 0;

        try (ZipFile zip = open(clientJar)) {
            for (String entry : blockEntries(zip)) {
                Tex tex = decode(zip, entry);
                if (tex != null) {
                    textures.put(entry.substring(BLOCKS.length(), entry.length() - 4), tex);
                }
            }

            Path blockDir = outDir.resolve(BLOCKS);
            Files.createDirectories(blockDir);
            for (var entry : textures.entrySet()) {
                Tex tex = entry.getValue();
                // Animated textures are vertical strips of 16px frames, so width alone decides
                // whether a texture qualifies.
                if (tex.width() != FRAME) {
                    continue; // only 16px wide tiles are generated
                }
                String name = entry.getKey();
                // The copy keeps only the first frame. A texture shorter than 16 rows is padded
                // with zeros, and those pixels have alpha 0, so they count as transparent.
                float[] rgba = Arrays.copyOf(tex.rgba(), FRAME * FRAME * 4);
                float[] base = null;
                // Ores derive their property mask from the stone they sit in.
                if (name.endsWith("_ore") || name.equals("ancient_debris_side")) {
                    // The host is picked by prefix: "deepslate_iron_ore" uses deepslate,
                    // "nether_gold_ore" uses netherrack, and "ancient_debris_side" falls through
                    // to stone.
                    String vanilla = name.startsWith("deepslate") ? "deepslate"
                        : name.startsWith("nether") ? "netherrack" : "stone";
                    Tex v = textures.get(vanilla);
                    // A missing or non-16-wide host leaves base null, so maps builds no ore mask
                    // and treats the whole tile as stone.
                    if (v != null && v.width() == FRAME) {
                        base = Arrays.copyOf(v.rgba(), FRAME * FRAME * 4);
                    }
                }
                Maps maps = maps(name, rgba, base, model);
                if (maps == null) {
                    continue;
                }
                // Integer division: a 48-pixel-tall strip gives 3 frames, and any leftover rows
                // beyond whole frames are dropped.
                int frames = tex.height() / FRAME;
                writePng(blockDir.resolve(name + "_s.png"), maps.specular, frames);
                writePng(blockDir.resolve(name + "_n.png"), maps.normal, frames);
                // Counts by the material maps reports, which is after "ore" has become "stone" and
                // "copper_ox" has become "copper".
                classes.merge(maps.material, 1, Integer::sum);
                written++;
            }
        }

        Map<String, Object> pack = new LinkedHashMap<>();
        // requireOwnPack accepts an existing pack only if this description starts with "Pelvitra
        // PBR", so changing that prefix locks out packs written before.
        pack.put("description", PbrModel.PACK_MARK + " (LabPBR 1.3, made by Pelvitra Manager)");
        pack.put("pack_format", 64L);
        pack.put("supported_formats", List.of(1L, 9999L));
        pack.put("min_format", 1L);
        pack.put("max_format", 9999L);
        // The fields are wrapped under a top-level "pack" key.
        ManagerFiles.write(outDir.resolve("pack.mcmeta"), Map.of("pack", pack));

        // Here pack is outDir itself; install replaces it with the final folder.
        return new Result(written, classes, outDir);
    }

    /**
     * Generates the PBR pack directly into resourcepacks/pelvitra-pbr. The old
     * pack is only moved aside once the new one stands complete beside it, so
     * any failure rolls back, and a folder on that path that is not a Pelvitra
     * PBR pack is never touched.
     */
    public static Result install(Path mcRoot, Path clientJar, PbrModel model) throws IOException {
        Path minecraft = SafeFiles.checked(mcRoot);
        if (!Files.isDirectory(minecraft, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The Minecraft folder of this instance is missing.");
        }
        Path rp = ManagerFiles.directory(minecraft.resolve("resourcepacks"));
        Path pack = SafeFiles.checked(rp.resolve(PbrModel.PACK));
        // The existence check does not follow links, so a symlink at this path counts as present
        // and then fails the no-follow directory test in requireOwnPack.
        boolean hadPack = Files.exists(pack, LinkOption.NOFOLLOW_LINKS);
        if (hadPack) {
            requireOwnPack(pack);
        }
        // The random suffix keeps staging and backup names from clashing with leftovers from
        // earlier runs.
        String id = UUID.randomUUID().toString();
        Path staging = SafeFiles.checked(rp.resolve(".pelvitra-pbr-new-" + id));
        Path backup = SafeFiles.checked(rp.resolve(".pelvitra-pbr-old-" + id));
        boolean moved = false;

        Result result;
        try {
            // The existing pack stays untouched until generate has written the complete new pack
            // into staging.
            result = generate(clientJar, model, staging);
            if (hadPack) {
                // The old pack is moved aside first, then staging takes its place; moved turns
                // true only once the new pack sits at the final path.
                Files.move(pack, backup);
            }
            Files.move(staging, pack);
            moved = true;
            if (hadPack) {
                try {
                    // A failed delete leaves the hidden backup folder behind, but the install
                    // still counts as done.
                    deleteTree(backup);
                } catch (IOException ignored) {
                    // The new pack is in place; this backup can wait.
                }
            }
        } catch (IOException e) {
            // The backup is restored only if it exists and nothing occupies the pack path, for
            // example when the first move succeeded but the second failed.
            if (hadPack && Files.exists(backup, LinkOption.NOFOLLOW_LINKS)
                    && !Files.exists(pack, LinkOption.NOFOLLOW_LINKS)) {
                Files.move(backup, pack);
            }
            throw e;
        } finally {
            // On any failure, runtime exceptions included, the partial staging folder is removed.
            // After success, staging has become the pack and must not be deleted.
            if (!moved) {
                deleteTree(staging);
            }
        }
        // The result points at the final folder instead of the staging path generate reported.
        return new Result(result.textures(), result.classes(), pack);
    }

    /**
     * The client jar of this instance's own Minecraft version, or null if it
     * is not there.
     */
    public static Path clientJarOf(Profiles.Profile profile) {
        // A missing launcher root or a blank version makes the jar unknowable, so the method
        // answers null rather than throwing.
        if (profile == null || profile.launcherRoot() == null || profile.minecraft() == null
                || profile.minecraft().isBlank()) {
            return null;
        }
        try {
            String version = profile.minecraft();
            // Looks for launcherRoot/versions/<version>/<version>.jar. Any IO or runtime failure
            // while resolving it also yields null.
            Path jar = SafeFiles.child(
                profile.launcherRoot().resolve("versions").resolve(version),
                version + ".jar");
            return Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS) ? jar : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Three checks in order: the path is a real directory, pack.mcmeta's description starts with
     * the pack mark, and every file matches OWN_FILE. Any failure throws the same refusal.
     */
    private static void requireOwnPack(Path pack) throws IOException {
        if (!Files.isDirectory(pack, LinkOption.NOFOLLOW_LINKS)) {
            throw refused();
        }
        String description;
        try {
            // Unreadable or malformed metadata that surfaces as IOException becomes a refusal, so
            // the caller sees one consistent message.
            description = Json.string(Json.object(Json
                .object(Json.parse(SafeFiles.read(pack.resolve("pack.mcmeta"), 4096))).get("pack"))
                .get("description"));
        } catch (IOException e) {
            throw refused();
        }
        if (!description.startsWith(PbrModel.PACK_MARK)) {
            throw refused();
        }
        // The identifying description is not enough to take ownership: the
        // file list has to look like what this generator writes.
        try (Stream<Path> files = Files.walk(pack)) {
            // Directories are skipped. Every other entry must match OWN_FILE and be a regular
            // file, so a symlink anywhere in the tree blocks replacement.
            for (Path file : files.toList()) {
                if (file.equals(pack) || Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                // Normalises Windows separators so the forward-slash pattern matches on every
                // platform.
                String rel = pack.relativize(file).toString().replace('\\', '/');
                if (!OWN_FILE.matcher(rel).matches()
                        || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    throw refused();
                }
            }
        }
    }

    private static IOException refused() {
        return new IOException("resourcepacks/pelvitra-pbr exists and is not a Pelvitra PBR pack; it was left untouched.");
    }

    private static void deleteTree(Path path) throws IOException {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse path order puts children before their parents, so each directory is empty by
            // the time it is deleted.
            for (Path item : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(item);
            }
        }
    }

    // -----------------------------------------------------------------------
    // Analysis
    // -----------------------------------------------------------------------

    private static ZipFile open(Path clientJar) throws IOException {
        // The caller owns the returned ZipFile and closes it with try-with-resources.
        return new ZipFile(SafeFiles.checked(clientJar).toFile());
    }

    private static List<String> blockEntries(ZipFile zip) {
        List<String> out = new ArrayList<>();
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            // Keeps only direct children of the block folder: a further '/' after the prefix marks
            // a subfolder entry, which is skipped.
            if (name.startsWith(BLOCKS) && name.endsWith(".png")
                    && name.indexOf('/', BLOCKS.length()) < 0) {
                out.add(name);
            }
        }
        Collections.sort(out);
        return out;
    }

    private static Tex decode(ZipFile zip, String entry) throws IOException {
        BufferedImage image;
        try (InputStream in = zip.getInputStream(zip.getEntry(entry))) {
            // ImageIO.read returns null when no reader understands the data; such entries are
            // skipped by the caller.
            image = ImageIO.read(in);
        }
        if (image == null) {
            return null;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        float[] rgba = new float[w * h * 4];
        Raster raster = image.getRaster();
        ColorModel cm = image.getColorModel();
        int bands = raster.getNumBands();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int o = (y * w + x) * 4;
                // For indexed images, band 0 holds a palette index that is resolved to packed
                // ARGB. The unsigned shift extracts alpha without sign extension.
                if (cm instanceof IndexColorModel icm) {
                    int argb = icm.getRGB(raster.getSample(x, y, 0));
                    rgba[o] = ((argb >> 16) & 0xFF) / 255f;
                    rgba[o + 1] = ((argb >> 8) & 0xFF) / 255f;
                    rgba[o + 2] = (argb & 0xFF) / 255f;
                    rgba[o + 3] = ((argb >>> 24) & 0xFF) / 255f;
                } else if (bands <= 2) { // grey, optionally with alpha
                    float l = sample(raster, cm, x, y, 0);
                    rgba[o] = rgba[o + 1] = rgba[o + 2] = l;
                    rgba[o + 3] = bands == 2 ? sample(raster, cm, x, y, 1) : 1f;
                } else {
                    rgba[o] = sample(raster, cm, x, y, 0);
                    rgba[o + 1] = sample(raster, cm, x, y, 1);
                    rgba[o + 2] = sample(raster, cm, x, y, 2);
                    rgba[o + 3] = bands >= 4 ? sample(raster, cm, x, y, 3) : 1f;
                }
            }
        }
        return new Tex(w, h, rgba);
    }

    /** Sample normalised against the actual component size. */
    private static float sample(Raster raster, ColorModel cm, int x, int y, int band) {
        // Normalises by the component's own bit depth, so 8-bit samples divide by 255 and 16-bit
        // samples by 65535, giving 0..1 either way.
        int max = (1 << cm.getComponentSize(band)) - 1;
        return raster.getSample(x, y, band) / (float) max;
    }

    /** The pass for one texture, or null where the automation keeps hands off. */
    static Maps maps(String name, float[] rgba, float[] base, PbrModel model) {
        int f = FRAME;
        // A per-block override with a non-empty material wins over the name rule; if neither gives
        // a material, the texture gets no maps.
        PbrModel.Block override = model.block(name);
        String mat = override != null && !override.material.isEmpty()
            ? override.material : PbrModel.ruleFor(name);
        if (mat == null) {
            return null;
        }

        int n = f * f;
        boolean[] opaque = new boolean[n];
        double[] lum = new double[n];
        List<Double> val = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Pixels with alpha above 0.1 count as opaque. Luminance uses the Rec. 709 weights,
            // and only opaque pixels feed the statistics.
            opaque[i] = rgba[i * 4 + 3] > 0.1f;
            lum[i] = 0.2126 * rgba[i * 4] + 0.7152 * rgba[i * 4 + 1] + 0.0722 * rgba[i * 4 + 2];
            if (opaque[i]) {
                val.add(lum[i]);
            }
        }
        if (val.isEmpty()) {
            return null;
        }

        // Contrast stretch between the 5th and 95th percentiles: with lo 0.2 and hi 0.6, a
        // luminance of 0.4 maps to 0.5. The 0.001 floor avoids dividing by zero on flat textures,
        // where every value then maps to 0.
        double lo = percentile(val, 5);
        double hi = percentile(val, 95);
        double[] cv = new double[n];
        for (int i = 0; i < n; i++) {
            cv[i] = clamp((lum[i] - lo) / Math.max(hi - lo, 0.001), 0, 1);
        }
        // Names matched by INVERT flip the height field, so bright pixels sit low.
        if (PbrModel.INVERT.matcher(name).find()) {
            for (int i = 0; i < n; i++) {
                cv[i] = 1 - cv[i];
            }
        }

        // Ore placement so that only ore pixels receive the material.
        boolean[] ore = null;
        // A pixel counts as ore when any RGB channel differs from the host stone by more than
        // 0.12. The texture then uses stone's material values, with ore pixels overwritten further
        // down.
        if (mat.equals("ore")) {
            if (base != null) {
                ore = new boolean[n];
                for (int i = 0; i < n; i++) {
                    double d = 0;
                    for (int c = 0; c < 3; c++) {
                        d = Math.max(d, Math.abs(rgba[i * 4 + c] - base[i * 4 + c]));
                    }
                    ore[i] = d > 0.12;
                }
            }
            mat = "stone";
        } else if (mat.equals("copper_ox")) {
            // A pixel is patina when green exceeds red by more than 0.02; only those pixels get
            // the non-metal values below.
            ore = new boolean[n]; // true where the pixel is not green patina
            for (int i = 0; i < n; i++) {
                ore[i] = !(rgba[i * 4 + 1] > rgba[i * 4] + 0.02);
            }
            mat = "copper";
        }

        PbrModel.Material m = model.material(mat);
        double smooth = m.smooth;
        double var = m.variation;
        double normal = m.normal;
        double ao = m.ao;
        int f0 = m.f0;
        int porosity = m.porosity;
        int sss = m.sss;
        if (mat.equals("gem")) { // per-gem F0
            // Every matching key applies in map iteration order, so the last match decides F0.
            for (var entry : PbrModel.GEM_F0.entrySet()) {
                if (name.contains(entry.getKey())) {
                    f0 = entry.getValue();
                }
            }
        }
        double cap = mat.equals("ice") ? 0.8 : model.cap;

        // Local curvature adds roughness; the cavity doubles as AO.
        double[] blur = blur(cv);
        double[] cavity = new double[n];
        double[] rough = new double[n];
        int[] metal = new int[n];
        int[] pores = new int[n];
        // Integer arithmetic maps sss 1..255 onto 65..255: sss 255 gives 65+190, while sss 1 gives
        // 65, because 190/255 truncates to 0.
        int basePores = sss > 0 ? 65 + sss * 190 / 255 : porosity; // SSS -> LabPBR porosity
        for (int i = 0; i < n; i++) {
            cavity[i] = clamp(blur[i] - cv[i], 0, 1);
            // Example: smooth 0.5, variation 0.2, cv 1 and no cavity give 0.5 + 0.2 = 0.7, which
            // is then limited to cap.
            rough[i] = clamp(smooth + var * (cv[i] - 0.5) * 2 - 0.6 * cavity[i], 0, cap);
            metal[i] = f0;
            pores[i] = basePores;
        }
        if (ore != null && (name.endsWith("_ore") || name.contains("ancient_debris"))) {
            double oreRoughness = 0.35;
            int oreMetal = 10;
            // The whole table is scanned and the last matching row wins, so
            // "deepslate_diamond_ore" takes 0.62 and 44. Names matching no row keep 0.35 and 10.
            for (String[] row : new String[][] {
                {"diamond", "0.62", "44"}, {"emerald", "0.60", "40"},
                {"lapis", "0.50", "20"}, {"gold", "0.50", "231"},
                {"quartz", "0.55", "12"}, {"redstone", "0.45", "14"},
                {"copper", "0.40", "234"}, {"iron", "0.38", "10"},
                {"coal", "0.30", "10"}, {"debris", "0.35", "10"},
            }) {
                if (name.contains(row[0])) {
                    oreRoughness = Double.parseDouble(row[1]);
                    oreMetal = Integer.parseInt(row[2]);
                }
            }
            for (int i = 0; i < n; i++) {
                if (ore[i]) {
                    rough[i] = clamp(oreRoughness + 0.05 * (cv[i] - 0.5), 0, cap);
                    metal[i] = oreMetal;
                    pores[i] = 0;
                }
            }
        } else if (ore != null) {
            // Green patina pixels lose the copper's metal values.
            for (int i = 0; i < n; i++) {
                if (!ore[i]) {
                    rough[i] = clamp(0.20 + 0.05 * (cv[i] - 0.5), 0, cap);
                    metal[i] = 10;
                    pores[i] = 20;
                }
            }
        }

        // LabPBR 255 means: this pixel is not emissive.
        int[] emit = new int[n];
        Arrays.fill(emit, 255);
        // Each matching pattern rewrites emission for the whole tile, with its value as a
        // luminance floor. Example: floor 0.5, brightest 0.9 and luminance 0.7 give e 0.5, stored
        // as 127; e at or below 0.02 stays 255.
        for (var entry : PbrModel.EMIT) {
            if (!entry.getKey().matcher(name).find()) {
                continue;
            }
            double floor = entry.getValue();
            // The brightest opaque luminance sets the top of the range. Raising it to at least
            // floor+0.001 keeps the divisor positive.
            double maxLum = Math.max(maxOf(val), floor + 0.001);
            for (int i = 0; i < n; i++) {
                double e = clamp((lum[i] - floor) / (maxLum - floor), 0, 1);
                if (e > 0.02) {
                    emit[i] = (int) Math.rint(e * 254);
                    // Glowing pixels are made at most 0.3 rough.
                    rough[i] = Math.min(rough[i], 0.3);
                } else {
                    emit[i] = 255;
                }
            }
        }

        int[] specular = new int[n * 4];
        int[] normalMap = new int[n * 4];
        for (int y = 0; y < f; y++) {
            for (int x = 0; x < f; x++) {
                int i = y * f + x;
                int o = i * 4;
                // Transparent pixels get fixed values: a flat normal (128,128) with B and A at
                // 255, and a specular pixel with only G set.
                if (!opaque[i]) {
                    specular[o] = 0;
                    specular[o + 1] = 0x0A;
                    specular[o + 2] = 0;
                    specular[o + 3] = 255;
                    normalMap[o] = 128;
                    normalMap[o + 1] = 128;
                    normalMap[o + 2] = 255;
                    normalMap[o + 3] = 255;
                    continue;
                }
                // Channel A carries the emission.
                specular[o] = byteOf(Math.rint(rough[i] * 255));
                specular[o + 1] = byteOf(metal[i]);
                specular[o + 2] = byteOf(pores[i]);
                specular[o + 3] = byteOf(emit[i]);
                // Normal from the height field; AO is baked linearly into B.
                double dx = (cv[y * f + (x + 1) % f] - cv[y * f + (x + f - 1) % f]) * 0.5;
                double dy = (cv[((y + 1) % f) * f + x] - cv[((y + f - 1) % f) * f + x]) * 0.5;
                // Normal depth multiplies the material's strength by the model-wide scale and any
                // per-block override factor.
                double depth = normal * model.normalScale * (override != null ? override.normal : 1);
                double aoStrength = ao * (override != null ? override.ao : 1);
                double nx = -dx * depth;
                double ny = -dy * depth;
                double nz = 1;
                double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
                // Occlusion never drops below 0.55, however deep the cavity or strong the AO.
                double occl = clamp(1 - aoStrength * cavity[i], 0.55, 1);
                // Height spans 0.75..1, stored as bytes 191..255.
                double height = 0.75 + 0.25 * cv[i];
                // Maps normal components from -1..1 onto 0..255; a flat surface gives 127.5, which
                // rint rounds to 128.
                normalMap[o] = byteOf(Math.rint((nx / len * 0.5 + 0.5) * 255));
                normalMap[o + 1] = byteOf(Math.rint((ny / len * 0.5 + 0.5) * 255));
                normalMap[o + 2] = byteOf(Math.rint(occl * 255));
                normalMap[o + 3] = byteOf(Math.rint(height * 255));
            }
        }
        return new Maps(mat, specular, normalMap);
    }

    /** Writes the map as an RGBA PNG, repeating the tile once per frame in a vertical strip. */
    private static void writePng(Path path, int[] rgba, int frames) throws IOException {
        // Each frame repeats the same maps, because only the first frame was analysed.
        BufferedImage image = new BufferedImage(FRAME, FRAME * frames, BufferedImage.TYPE_INT_ARGB);
        for (int frame = 0; frame < frames; frame++) {
            for (int y = 0; y < FRAME; y++) {
                for (int x = 0; x < FRAME; x++) {
                    int o = (y * FRAME + x) * 4;
                    // Channels are packed into a 32-bit ARGB int. Every value is already within
                    // 0..255 from byteOf, so no masking is needed.
                    image.setRGB(x, frame * FRAME + y,
                        rgba[o + 3] << 24 | rgba[o] << 16 | rgba[o + 1] << 8 | rgba[o + 2]);
                }
            }
        }
        ImageIO.write(image, "png", path.toFile());
    }

    private static double[] blur(double[] v) {
        int f = FRAME;
        double[] out = new double[v.length];
        for (int y = 0; y < f; y++) {
            for (int x = 0; x < f; x++) {
                int i = y * f + x;
                // Averages each pixel with its four neighbours, wrapping around the edges; maps
                // reads cavities where the blurred value exceeds the original.
                out[i] = (v[i] + v[((y + f - 1) % f) * f + x] + v[((y + 1) % f) * f + x]
                    + v[y * f + (x + f - 1) % f] + v[y * f + (x + 1) % f]) / 5.0;
            }
        }
        return out;
    }

    /** Linear-interpolating percentile, matching numpy's default. */
    static double percentile(List<Double> values, double p) {
        // The list must be non-empty, which maps guarantees. With five values and p=95, rank is
        // 3.8, giving s[3] + 0.8 * (s[4] - s[3]).
        double[] s = values.stream().mapToDouble(Double::doubleValue).sorted().toArray();
        double rank = p / 100.0 * (s.length - 1);
        int low = (int) Math.floor(rank);
        int high = Math.min(low + 1, s.length - 1);
        return s[low] + (s[high] - s[low]) * (rank - low);
    }

    private static double maxOf(List<Double> values) {
        // An empty list yields negative infinity; maps never passes one, and it raises the result
        // to at least floor+0.001 anyway.
        double m = Double.NEGATIVE_INFINITY;
        for (double v : values) {
            m = Math.max(m, v);
        }
        return m;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Clamps to 0..255 and truncates to an int. */
    private static int byteOf(double v) {
        return (int) Math.max(0, Math.min(255, v));
    }

    /**
     * Pixels are row-major, four floats per pixel in 0..1, in R, G, B, A order.
     */
    private record Tex(int width, int height, float[] rgba) {}
    /**
     * Material is the name after remapping. Both arrays hold 16x16 pixels, four 0..255 ints each.
     */
    private record Maps(String material, int[] specular, int[] normal) {}
}
