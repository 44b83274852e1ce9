/*
 * Collects the mod id and "provides" aliases from a Fabric mod JAR's fabric.mod.json, and from
 * each nested JAR it lists under "jars", recursively. The strict path (read, then visit) validates
 * every entry name and throws on any malformed, missing, oversized or excess input. The loose path
 * (readLoose, looseMetadata) streams the archive, skips entries it cannot take, and ignores
 * failures inside nested JARs. Each top-level call makes its own ModIds instance, whose counters
 * form one budget shared across all nesting levels.
 */
package pelvitra.installer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

final class ModIds {
  /**
   * Running total of buffered entry bytes across every nesting level, held to 64 MiB.
   */
  private long nestedBytes;
  /**
   * Counts visit calls in the strict path and nested declarations in the loose path, capped at 512
   * per instance.
   */
  private int modules;

  static Set<String> read(Path jar) throws IOException {
    SafeFiles.checked(jar);
    // The 256 MiB size check runs before the archive is opened.
    if (Files.size(jar) > 256L * 1024 * 1024) throw new IOException("Mod JAR exceeds the inventory size limit.");
    ModIds reader = new ModIds();
    try (ZipFile zip = new ZipFile(jar.toFile())) {
      Map<String, byte[]> metadata = new HashMap<>();
      Set<String> names = new HashSet<>();
      for (ZipEntry entry : Collections.list(zip.entries())) {
        // Every entry's name is checked, not only the buffered ones, so one unsafe or duplicate
        // name anywhere rejects the whole JAR.
        reader.checkName(entry.getName(), names);
        if (entry.getName().equals("fabric.mod.json") || entry.getName().endsWith(".jar")) {
          try (InputStream input = zip.getInputStream(entry)) {
            metadata.put(entry.getName(), reader.bytes(input, entry.getName()));
          }
        }
      }
      // A top level without fabric.mod.json yields an empty set instead of an error.
      return reader.visit(metadata, 0);
    }
  }

  // Lenient readers: skip oversized or unreadable entries instead of failing.
  static Set<String> readLoose(Path jar) throws IOException {Map<String, byte[]> binary = looseEntries(jar); return binary.containsKey("fabric.mod.json") ? new ModIds().visitLoose(binary, 0) : Set.of();}
/**
 * looseCollect counts every entry, so a result of zero means the stream yielded none, and
 * looseEntries treats that as unreadable. The first copy of a duplicated name wins. An entry that
 * is too large or would exceed the budget is dropped without adding to nestedBytes. In visitLoose,
 * recursion stops once depth reaches 8, so deeper JARs are not opened. The modules counter is
 * shared, so the 512-declaration cap spans the whole tree.
 */
static Map<String, Object> looseMetadata(Path jar) throws IOException {byte[] data = looseEntries(jar).get("fabric.mod.json"); return data == null ? Map.of() : Json.object(Json.parseLoose(data));}private static Map<String, byte[]> looseEntries(Path jar) throws IOException {SafeFiles.checked(jar); try (ZipInputStream input = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar, LinkOption.NOFOLLOW_LINKS)))) {Map<String, byte[]> values = new HashMap<>(); if (new ModIds().looseCollect(input, values) == 0) throw new IOException("Not a readable mod JAR."); return values;}}private int looseCollect(ZipInputStream input, Map<String, byte[]> values) throws IOException {int count = 0;for (ZipEntry entry; (entry = input.getNextEntry()) != null;) {count++; String name = entry.getName(); if (values.containsKey(name) || (!name.equals("fabric.mod.json") && !name.endsWith(".jar"))) continue; int max = name.equals("fabric.mod.json") ? 128 * 1024 : 32 * 1024 * 1024; byte[] data = input.readNBytes(max + 1); if (data.length > max || nestedBytes + data.length > 64L * 1024 * 1024) continue; nestedBytes += data.length; values.put(name, data);}return count;}private Set<String> visitLoose(Map<String, byte[]> files, int depth) throws IOException {Map<String, Object> metadata = Json.object(Json.parseLoose(files.get("fabric.mod.json")));Set<String> aliases = new HashSet<>(); if (metadata.get("id") instanceof String id) aliases.add(id); if (metadata.get("provides") instanceof List<?> provides) for (Object alias : provides) if (alias instanceof String value) aliases.add(value); if (depth < 8 && metadata.get("jars") instanceof List<?> jars) for (Object value : jars) {if (++modules > 512) break; if (!(value instanceof Map<?, ?> declaration) || !(declaration.get("file") instanceof String path)) continue; byte[] nested = files.get(path); if (nested == null) continue; try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(nested))) {Map<String, byte[]> values = new HashMap<>(); looseCollect(input, values); if (values.containsKey("fabric.mod.json")) aliases.addAll(visitLoose(values, depth + 1));} catch (IOException ignored) {}}return Set.copyOf(aliases);}

  private void checkName(String name, Set<String> names) throws IOException {
    // The size test runs before add, so at most 20001 distinct names pass. Splitting with limit -1
    // keeps empty trailing segments, and "a/../b" is caught through its ".." segment.
    if (names.size() > 20000 || !names.add(name) || name.startsWith("/") || name.contains("\\") || name.contains(":") || Arrays.asList(name.split("/", -1)).contains("..")) throw new IOException("Unsafe or duplicate nested mod entries.");
  }

  private byte[] bytes(InputStream input, String name) throws IOException {
    int max = name.equals("fabric.mod.json") ? 128 * 1024 : 32 * 1024 * 1024;
    // Reading max+1 bytes detects overflow without reading the whole entry. For fabric.mod.json at
    // most 131073 bytes are read, and 131073 > 131072 fails.
    byte[] data = input.readNBytes(max + 1);
    if (data.length > max || (nestedBytes += data.length) > 64L * 1024 * 1024) throw new IOException("Nested mod metadata/JAR inventory is too large.");
    return data;
  }

  private Set<String> visit(Map<String, byte[]> metadata, int depth) throws IOException {
    // Depths 0 through 8 are allowed. Every call counts toward the 512 limit, including calls
    // whose archive has no metadata.
    if (depth > 8 || ++modules > 512) throw new IOException("Nested mod inventory is too deep/large.");
    byte[] own = metadata.get("fabric.mod.json");
    // Only the top level can reach this, because nested archives are checked for metadata before
    // recursing.
    if (own == null) return Set.of();
    Map<String, Object> object = Json.object(Json.parse(own));
    Set<String> aliases = new HashSet<>(); aliases.add(Json.string(object.get("id")));
    if (object.containsKey("provides")) {
      if (!(object.get("provides") instanceof List<?> providers)) throw new IOException("Invalid mod aliases.");
      for (Object provider : providers) aliases.add(Json.string(provider));
    }
    if (object.containsKey("jars")) {
      if (!(object.get("jars") instanceof List<?> jars)) throw new IOException("Invalid nested mod declarations.");
      for (Object entry : jars) {
        // Only names equal to fabric.mod.json or ending in .jar were buffered, so a declared file
        // with any other name is reported missing.
        byte[] nested = metadata.get(Json.string(Json.object(entry).get("file")));
        if (nested == null) throw new IOException("Declared nested mod JAR is missing.");
        Map<String, byte[]> child = new HashMap<>();
        Set<String> names = new HashSet<>();
        // Each nested archive gets a fresh name set, but its bytes still count against the shared
        // nestedBytes budget.
        try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(nested))) {
          for (ZipEntry e; (e = input.getNextEntry()) != null;) { checkName(e.getName(), names); if (e.getName().equals("fabric.mod.json") || e.getName().endsWith(".jar")) child.put(e.getName(), bytes(input, e.getName())); }
        }
        if (!child.containsKey("fabric.mod.json")) throw new IOException("Declared nested mod metadata is missing.");
        aliases.addAll(visit(child, depth + 1));
      }
    }
    // Returns an immutable copy, so callers cannot change the collected aliases.
    return Set.copyOf(aliases);
  }
}
