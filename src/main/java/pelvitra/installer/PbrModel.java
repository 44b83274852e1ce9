/*
 * Holds the tuning values for each PBR material class and the per-block overrides, checks them
 * against fixed ranges, and reads and writes them as JSON settings. Static tables map a block name
 * to a material class by its first matching regex, falling back to stone, and pair name patterns
 * with emission strengths. defaults() builds the fixed set of classes. load() starts from those
 * defaults, overwrites them from the file and rejects unknown classes. Both save() and load() run
 * problem() first and refuse values outside their ranges.
 */
package pelvitra.installer;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public final class PbrModel {
  public static final String PACK = "pelvitra-pbr";
  public static final String PACK_MARK = "Pelvitra PBR";
  public static final double DEFAULT_NORMAL_SCALE = 0.25;
  public static final double DEFAULT_CAP = 0.72;
  /**
   * Marker for a block that names no explicit class: save() leaves out its "material" key, and
   * load() gives this value back when the key is absent.
   */
  public static final String BY_NAME = "";
  /**
   * Tuning values for one class; only the name is fixed, and it is the key the owning model stores
   * it under.
   */
  public static final class Material {
    public final String name;
    public double smooth, variation, normal, ao; public int f0, porosity, sss;
    Material(String n, double s, double v, int f, int p, int sss, double nm, double ao) {
      name = n; smooth = s; variation = v; f0 = f; porosity = p; this.sss = sss; normal = nm; this.ao = ao; }
    Material copy() { return new Material(name, smooth, variation, f0, porosity, sss, normal, ao); }
    public void copyFrom(Material s) { smooth = s.smooth; variation = s.variation; f0 = s.f0; porosity = s.porosity; sss = s.sss; normal = s.normal; ao = s.ao; }
    /**
     * Gives the message for the first out-of-range field, or an empty string when all pass. The
     * negated form also rejects NaN, because every comparison with NaN is false.
     */
    String problem() {
      if (!(smooth >= 0 && smooth <= 1)) return name + ": smoothness base must be 0-1.";
      if (!(variation >= 0 && variation <= 1)) return name + ": variation must be 0-1.";
      if (f0 < 0 || f0 > 255) return name + ": F0 / metal id must be 0-255.";
      if (porosity < 0 || porosity > 64) return name + ": porosity must be 0-64.";
      if (sss < 0 || sss > 255) return name + ": SSS must be 0-255.";
      if (!(normal >= 0 && normal <= 10)) return name + ": normal strength must be 0-10.";
      if (!(ao >= 0 && ao <= 4)) return name + ": AO strength must be 0-4.";
      return "";
    }
  }
  /**
   * Per-block override holding a class, which may be BY_NAME, plus multipliers for normal and AO
   * strength.
   */
  public static final class Block {
    public final String name; public String material; public double normal = 1.0, ao = 1.0;
    public Block(String name, String material, double normal, double ao) {
      this.name = name; this.material = material; this.normal = normal; this.ao = ao; }
    String problem() {
      if (!(normal >= 0 && normal <= 10)) return name + ": normal multiplier must be 0-10.";
      if (!(ao >= 0 && ao <= 4)) return name + ": AO multiplier must be 0-4.";
      return "";
    }
  }
  // Ordered: the first pattern that matches a block name gives its material class.
  record Rule(Pattern pattern, String material) { } static final List<Rule> RULES = new ArrayList<>();
  /**
   * Name pattern paired with emission strength; each strength is parsed from its string in the
   * static block below.
   */
  static final List<Map.Entry<Pattern, Double>> EMIT = new ArrayList<>();
  static final Pattern INVERT = Pattern.compile("^bricks$|mud_bricks|^nether_bricks|red_nether_bricks|tiles$");
  static final Map<String, Integer> GEM_F0 = new LinkedHashMap<>();
  static {
    GEM_F0.put("diamond", 44); GEM_F0.put("emerald", 40); GEM_F0.put("lapis", 20); GEM_F0.put("amethyst", 15); GEM_F0.put("redstone", 14); GEM_F0.put("quartz", 12);
    // Row order is the match order, so specific rows must come first: "white_glazed_terracotta"
    // hits glazed before terracotta, and "smooth_quartz" hits quartz before polished. Rows with a
    // null class make ruleFor return null.
    for (String[] a : new String[][]{
      {"(^|_)glass|^tinted_glass|_stained_glass|^water|^lava|^fire_\\d|^soul_fire|^portal|^end_portal|^end_gateway|destroy_stage|^debug|^structure_void|^barrier|^light_\\d", null},
      {"^iron_(block|bars|door|trapdoor)$|^chain$|^anvil|^cauldron|^hopper|heavy_weighted", "iron"}, {"^gold_block$|light_weighted", "gold"},
      {"^(waxed_)?(cut_|chiseled_)?copper(_block|_bulb.*|_grate|_door.*|_trapdoor)?$", "copper"}, {"^(waxed_)?(exposed|weathered|oxidized)_", "copper_ox"},
      {"^netherite_block$", "netherite"}, {"^(diamond|emerald|lapis|amethyst|redstone)_block$|^budding_amethyst$", "gem"},
      {"_ore$|^ancient_debris", "ore"}, {"quartz", "quartz"}, {"glazed_terracotta", "glazed"}, {"terracotta", "terracotta"},
      {"concrete_powder", "soil"}, {"concrete", "concrete"}, {"^(polished_|smooth_)|^calcite$|^dripstone_block", "polished"},
      {"bricks?$|^chiseled_.*bricks|cracked_.*bricks|^bricks", "bricks"}, {"tiles$|^chiseled_(deepslate|tuff|polished)", "tiles"},
      {"^(cobble|mossy_cobble|gravel|cobbled_|tuff$|suspicious_gravel|basalt_side|basalt_top)", "rough"},
      {"^(dirt|coarse_dirt|rooted_dirt|podzol|mycelium|farmland|sand$|red_sand$|suspicious_sand|soul_sand|soul_soil|grass_block_side|dirt_path)", "soil"},
      {"^mud$|^muddy", "mud"}, {"^clay$|^packed_mud", "clay"}, {"_wool$|^white_wool", "wool"},
      {"_planks$|bookshelf|^crafting_table|^barrel|^composter|^chest|^note_block|^jukebox|^beehive|^bee_nest|^loom|^fletching|^smithing|^cartography|^lectern|_trapdoor$|_door_(top|bottom)$", "planks"},
      {"^stripped_", "stripped"}, {"_log(_top)?$|_wood$|_stem(_top)?$|_hyphae$|^mangrove_roots|^bamboo_block", "bark"},
      {"_leaves$|^azalea_leaves|^flowering_azalea_leaves", "leaves"}, {"^grass_block_top$|^moss_block$|_nylium|^warped_wart|^nether_wart_block", "grass"},
      {"obsidian", "obsidian"}, {"prismarine|^sea_lantern", "prismarine"}, {"ice$", "ice"}, {"^snow|^powder_snow", "snow"},
      {"^netherrack|^blackstone|^basalt|^magma|^soul_|^crimson|^warped|^shroomlight", "nether"}, {"^honey_block|^slime_block", "jelly"}
    }) RULES.add(new Rule(Pattern.compile(a[0]), a[1]));
    for (String[] e : new String[][]{
      {"^glowstone$","0.55"}, {"^sea_lantern$","0.55"}, {"^shroomlight$","0.6"}, {"^jack_o_lantern$","0.55"}, {"^redstone_lamp_on$","0.5"},
      {"^magma$","0.45"}, {"froglight","0.5"}, {"^crying_obsidian$","0.35"}, {"^(furnace|blast_furnace|smoker)_front_on$","0.55"},
      {"^respawn_anchor_top$","0.45"}, {"^beacon$","0.7"}, {"^copper_bulb_lit|_copper_bulb_lit","0.6"}, {"^ochre_froglight|^verdant_froglight|^pearlescent_froglight","0.5"}
    }) EMIT.add(Map.entry(Pattern.compile(e[0]), Double.parseDouble(e[1])));
  }
  /**
   * problem() allows 0-4 for normalScale and 0-1 for cap.
   */
  public double normalScale = DEFAULT_NORMAL_SCALE, cap = DEFAULT_CAP;
  /**
   * Insertion order fixes the order of materials(), of the validation loop and of the saved JSON.
   */
  private final Map<String, Material> materials = new LinkedHashMap<>();
  /**
   * A TreeMap keeps blocks sorted by name, so blocks() and the saved "blocks" object come out in
   * alphabetical order.
   */
  private final Map<String, Block> blocks = new TreeMap<>();
  public static PbrModel defaults() {
    PbrModel m = new PbrModel();
    // Each row holds name, smoothness, variation, F0, porosity, SSS, normal and AO. Decimal
    // literals box to Double and whole ones to Integer, which is what the casts below expect.
    // Writing 1 where a double belongs would throw ClassCastException.
    for (Object[] x : new Object[][]{
      {"stone",.22,.08,10,20,0,2.2,1.4},{"rough",.12,.08,10,30,0,2.6,1.6},{"polished",.55,.06,10,0,0,.7,.8},
      {"bricks",.30,.10,10,20,0,2.0,1.6},{"tiles",.40,.08,10,10,0,1.6,1.4},{"quartz",.62,.04,12,0,0,.6,.8},
      {"glazed",.68,.03,12,0,0,.5,.6},{"terracotta",.28,.05,10,25,0,.9,.9},{"concrete",.42,.03,10,5,0,.5,.6},
      {"soil",.08,.06,10,60,0,1.4,1.3},{"mud",.45,.10,10,0,0,1.2,1.2},{"clay",.25,.05,10,40,0,.8,.8},
      {"wool",.03,.02,10,64,0,1.5,1.2},{"planks",.28,.08,10,30,0,1.5,1.3},{"bark",.15,.08,10,40,0,2.2,1.5},
      {"stripped",.35,.06,10,25,0,1.0,1.0},{"leaves",.30,.05,10,0,200,1.5,1.2},{"grass",.20,.08,10,30,0,1.6,1.3},
      {"obsidian",.68,.04,10,0,0,.8,.9},{"prismarine",.45,.08,10,0,0,1.4,1.2},{"ice",.80,.03,5,0,0,.3,.4},
      {"snow",.25,.05,10,30,0,.6,.6},{"nether",.18,.08,10,30,0,2.2,1.5},{"gem",.65,.04,40,0,0,.8,.8},
      {"iron",.50,.06,230,0,0,1.0,1.0},{"gold",.55,.05,231,0,0,1.0,1.0},{"copper",.45,.06,234,0,0,1.0,1.0},
      {"netherite",.45,.05,255,0,0,1.0,1.0},{"jelly",.72,.02,10,0,150,.4,.5}}) {
      m.materials.put((String) x[0], new Material((String) x[0], (Double) x[1], (Double) x[2], (Integer) x[3],
        (Integer) x[4], (Integer) x[5], (Double) x[6], (Double) x[7]));
    } return m;
  }
  /**
   * The list is new, but it holds the model's own Material objects, so edits made through it
   * change this model.
   */
  public List<Material> materials() { return new ArrayList<>(materials.values()); }
  public Material material(String name) { return materials.get(name); }
  /**
   * Builds a whole default model only to read its class names, in insertion order.
   */
  public static List<String> materialNames() { return List.copyOf(defaults().materials.keySet()); }
  public List<Block> blocks() { return new ArrayList<>(blocks.values()); }
  /**
   * Stores the given object itself and replaces any block with the same name.
   */
  public void putBlock(Block b) { blocks.put(b.name, b); }
  /**
   * Each block is copied, so later edits to the caller's objects don't reach the model. If two
   * entries share a name, the last one wins.
   */
  public void setBlocks(List<Block> values) {
    blocks.clear();
    for (Block block : values) blocks.put(block.name, new Block(block.name, block.material, block.normal, block.ao));
  }
  public static Path settingsFile() throws IOException {
    return ManagerService.standardStateRoot().resolve("pbr").resolve("settings.json");
  }
  public void removeBlock(String name) { blocks.remove(name); }
  public Block block(String n) { return blocks.get(n); }
  /**
   * Writes the values into this model's existing Material objects, so references held elsewhere
   * stay valid. This expects s to hold every class this model has. Blocks are copied rather than
   * shared.
   */
  public void copyFrom(PbrModel s) {
    normalScale = s.normalScale; cap = s.cap;
    for (Material m : materials.values()) m.copyFrom(s.materials.get(m.name));
    blocks.clear();
    for (Block b : s.blocks.values()) blocks.put(b.name, new Block(b.name, b.material, b.normal, b.ao));
  }
  /**
   * Uses find(), so an unanchored pattern can match anywhere in the name. "oak_planks" gives
   * planks, "glass_pane" gives null, and "andesite" matches no row and gives stone.
   */
  public static String ruleFor(String name) {
    for (Rule rule : RULES) if (rule.pattern().matcher(name).find()) return rule.material(); return "stone";
  }
  /**
   * Checks the globals, then the classes, then the blocks in sorted order, and reports only the
   * first problem found.
   */
  public String problem() {
    if (!(normalScale >= 0 && normalScale <= 4)) return "The global normal multiplier must be 0-4.";
    if (!(cap >= 0 && cap <= 1)) return "The smoothness ceiling must be 0-1.";
    for (Material m : materials.values()) if (!m.problem().isEmpty()) return m.problem();
    for (Block b : blocks.values()) if (!b.problem().isEmpty()) return b.problem(); return "";
  }
  /**
   * Validation comes first, so a settings file is never written with out-of-range values.
   */
  public void save(Path file) throws IOException {
    String problem = problem(); if (!problem.isEmpty()) throw new IOException(problem);
    Map<String,Object> root = new LinkedHashMap<>();
    root.put("schema", 1L); root.put("normal_multiplier", normalScale); root.put("smoothness_ceiling", cap);
    Map<String,Object> ms = new LinkedHashMap<>();
    for (Material m : materials.values()) {
      Map<String,Object> node = new LinkedHashMap<>(); node.put("smoothness", m.smooth); node.put("variation", m.variation);
      // Integer fields are stored as Long, so they are written as JSON integers. number() accepts
      // Long when reading them back.
      node.put("f0", (long) m.f0); node.put("porosity", (long) m.porosity); node.put("sss", (long) m.sss);
      node.put("normal", m.normal); node.put("ao", m.ao); ms.put(m.name, node);
    } root.put("materials", ms);
    Map<String,Object> bs = new LinkedHashMap<>();
    for (Block b : blocks.values()) { Map<String,Object> node = new LinkedHashMap<>();
      // A block with BY_NAME gets no "material" key. Its multipliers are always written.
      if (!b.material.equals(BY_NAME)) node.put("material", b.material); node.put("normal", b.normal); node.put("ao", b.ao);
      bs.put(b.name, node); }
    // The parent directory is created before the write, so the first save works on a fresh state
    // root.
    root.put("blocks", bs); ManagerFiles.directory(file.toAbsolutePath().getParent()); ManagerFiles.write(file, root);
  }
  public static PbrModel load(Path file) throws IOException {
    // A missing file yields the defaults. With NOFOLLOW_LINKS, a symbolic link counts as existing
    // even when its target is gone.
    PbrModel model = defaults(); if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return model;
    // The read is passed a limit of 1,048,576 bytes.
    Map<String,Object> root = Json.object(Json.parse(SafeFiles.read(file, 1_048_576)));
    // The schema must equal 1: a JSON 1 arrives through number() and becomes 1.0.
    if (number(root.get("schema")) != 1.0) throw new IOException("Unsupported PBR settings version.");
    // Both globals are required, because a missing key yields null and number() rejects it.
    model.normalScale = number(root.get("normal_multiplier")); model.cap = number(root.get("smoothness_ceiling"));
    // Classes absent from the file keep their default values. A name that is not a known class
    // fails the whole load.
    for (var e : Json.object(root.get("materials")).entrySet()) {
      Material m = model.materials.get(e.getKey()); if (m == null) throw new IOException("Unknown PBR material class in settings.");
      Map<String,Object> n = Json.object(e.getValue()); m.smooth = number(n.get("smoothness")); m.variation = number(n.get("variation"));
      // The cast truncates, so 12.9 becomes 12. A value such as 300 passes here and is rejected by
      // problem() at the end.
      m.f0 = (int) number(n.get("f0")); m.porosity = (int) number(n.get("porosity")); m.sss = (int) number(n.get("sss"));
      m.normal = number(n.get("normal")); m.ao = number(n.get("ao"));
    }
    for (var e : Json.object(root.get("blocks")).entrySet()) {
      Map<String,Object> n = Json.object(e.getValue());
      // A block without "material" gets BY_NAME. Any named class must already exist in the model.
      String material = n.containsKey("material") ? Json.string(n.get("material")) : BY_NAME;
      if (!material.equals(BY_NAME) && !model.materials.containsKey(material)) throw new IOException("Unknown PBR material class in settings.");
      model.putBlock(new Block(e.getKey(), material, number(n.get("normal")), number(n.get("ao"))));
    }
    // Validation runs after all values are applied, so a model that breaks a range is never
    // returned.
    String problem = model.problem(); if (!problem.isEmpty()) throw new IOException(problem); return model;
  }
  /**
   * Accepts only Long or BigDecimal; any other type, or null for a missing key, throws "Malformed
   * PBR settings.".
   */
  private static double number(Object value) throws IOException {
    if (value instanceof Long integer) return integer;
    if (value instanceof BigDecimal decimal) return decimal.doubleValue();
    throw new IOException("Malformed PBR settings.");
  }
}
