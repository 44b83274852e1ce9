/*
 * Tests the PBR tooling. PbrModel settings must survive a save and load and must reject bad files
 * with set messages. ruleFor must give light-coloured blocks and similar names their proper
 * material class. PbrGenerator must write _s and _n maps into the instance's resource pack,
 * rebuild its own pack on each install, and refuse a pack at that path that is not its own.
 */
package pelvitra.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pelvitra.stubs.MinecraftFolder;

class PbrTest {
    @TempDir Path temp;

    @Test
    void settingsRoundTripAndBadFilesAreRefused() throws Exception {
        PbrModel model = PbrModel.defaults();
        model.normalScale = 0.5;
        model.cap = 0.6;
        model.material("stone").smooth = 0.3;
        model.putBlock(new PbrModel.Block("stone_bricks", "polished", 2, 0.5));
        // A block set to BY_NAME is not written with a material entry, as the check after saving
        // shows, yet loading still gives BY_NAME.
        model.putBlock(new PbrModel.Block("oak_planks", PbrModel.BY_NAME, 1, 1));
        Path file = temp.resolve("settings.json");
        model.save(file);
        assertFalse(Files.readString(file).contains("\"oak_planks\":{\"material\""));
        PbrModel loaded = PbrModel.load(file);
        // Both global values and one material value are compared in a single list.
        assertEquals(List.of(0.5, 0.6, 0.3), List.of(loaded.normalScale, loaded.cap, loaded.material("stone").smooth));
        assertEquals("polished", loaded.block("stone_bricks").material);
        assertEquals(2.0, loaded.block("stone_bricks").normal);
        assertEquals(PbrModel.BY_NAME, loaded.block("oak_planks").material);

        String saved = Files.readString(file);
        // Each corruption starts again from the same saved text, so exactly one field is wrong per
        // load.
        Files.writeString(file, saved.replace("\"stone\":", "\"plastic\":"));
        assertEquals("Unknown PBR material class in settings.", assertThrows(IOException.class, () -> PbrModel.load(file)).getMessage());
        Files.writeString(file, saved.replace("\"smoothness_ceiling\":0.6", "\"smoothness_ceiling\":1.5"));
        assertEquals("The smoothness ceiling must be 0-1.", assertThrows(IOException.class, () -> PbrModel.load(file)).getMessage());
        Files.writeString(file, saved.replace("\"normal_multiplier\":0.5", "\"normal_multiplier\":\"x\""));
        assertEquals("Malformed PBR settings.", assertThrows(IOException.class, () -> PbrModel.load(file)).getMessage());
        // Half the file is not valid JSON; only the exception type is checked here.
        Files.writeString(file, saved.substring(0, saved.length() / 2));
        assertThrows(IOException.class, () -> PbrModel.load(file));
    }

    @Test
    void lightColouredBlocksAndThePressurePlateKeepTheirClass() {
        // A leading light_ or fire_ does not decide the class, and a name made only of such a word
        // and digits gives null.
        assertEquals("wool", PbrModel.ruleFor("light_blue_wool"));
        assertEquals("concrete", PbrModel.ruleFor("light_gray_concrete"));
        assertEquals("gold", PbrModel.ruleFor("light_weighted_pressure_plate"));
        assertEquals("stone", PbrModel.ruleFor("fire_coral_block"));
        assertNull(PbrModel.ruleFor("light_00"));
        assertNull(PbrModel.ruleFor("fire_0"));
    }

    @Test
    void applyWritesThePackIntoTheInstanceAndReplacesOnlyItsOwn() throws Exception {
        Path instance = MinecraftFolder.create(temp.resolve("launcher"));
        Path jar = temp.resolve("launcher/versions/1.21.1/1.21.1.jar");
        // Block names come from the fixture's game jar and are listed here in alphabetical order.
        assertEquals(List.of("deepslate", "glass", "glowstone", "iron_ore", "magma", "oak_planks", "stone"), PbrGenerator.blockNames(jar));

        PbrGenerator.Result result = PbrGenerator.install(instance, jar, PbrModel.defaults());
        Path pack = instance.resolve("resourcepacks/pelvitra-pbr");
        assertEquals(pack, result.pack());
        // Six of the seven blocks get maps, and glass gets none; classes counts those six per
        // material class as 4 stone, 1 nether and 1 planks.
        assertEquals(6, result.textures());
        assertEquals(Map.of("stone", 4, "nether", 1, "planks", 1), result.classes());
        Path blocks = pack.resolve("assets/minecraft/textures/block");
        for (String name : List.of("stone", "deepslate", "iron_ore", "oak_planks", "glowstone", "magma")) {
            assertTrue(Files.exists(blocks.resolve(name + "_s.png")) && Files.exists(blocks.resolve(name + "_n.png")), name);
        }
        assertFalse(Files.exists(blocks.resolve("glass_s.png")));
        assertEquals(32, ImageIO.read(blocks.resolve("magma_n.png").toFile()).getHeight());
        BufferedImage glowstone = ImageIO.read(blocks.resolve("glowstone_s.png").toFile());
        boolean emissive = false;
        // Alpha is the top byte of the ARGB int, and any glowstone specular pixel below full alpha
        // counts as emissive here.
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) emissive |= (glowstone.getRGB(x, y) >>> 24) < 255;
        assertTrue(emissive);
        assertTrue(Files.readString(pack.resolve("pack.mcmeta")).contains("Pelvitra PBR"));

        // A stray file in the pack's texture folder is gone after a second install, so the pack is
        // rebuilt rather than merged.
        Files.writeString(blocks.resolve("old_s.png"), "earlier pack");
        assertEquals(6, PbrGenerator.install(instance, jar, PbrModel.defaults()).textures());
        assertFalse(Files.exists(blocks.resolve("old_s.png")));

        Path other = temp.resolve("other");
        Path foreign = Files.createDirectories(other.resolve("resourcepacks/pelvitra-pbr"));
        // A pack at the same path whose pack.mcmeta is not Pelvitra's must make install throw and
        // must keep its single file.
        Files.writeString(foreign.resolve("pack.mcmeta"), "{\"pack\":{\"description\":\"Someone else's pack\",\"pack_format\":34}}");
        IOException refused = assertThrows(IOException.class, () -> PbrGenerator.install(other, jar, PbrModel.defaults()));
        assertEquals("resourcepacks/pelvitra-pbr exists and is not a Pelvitra PBR pack; it was left untouched.", refused.getMessage());
        try (var left = Files.list(foreign)) {
            assertEquals(1, left.count());
        }
    }
}
