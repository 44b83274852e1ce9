/*
 * Writes state and copies files through a temporary sibling that is forced to disk and then
 * atomically moved over the target, so the target holds either its old content or the complete new
 * content. json turns maps, collections, strings and simple scalars into compact JSON for write.
 * The other helpers create storage directories, read creation times and remove a history directory
 * only when it holds nothing but the expected files. Each path passes through SafeFiles.checked
 * before use, and the target is checked again just before the final move.
 */
package pelvitra.installer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class ManagerFiles {

  /**
   * Map keys are written with toString, and entries follow the map's own iteration order;
   * BigDecimal or any other unlisted type raises IllegalArgumentException.
   */
  static String json(Object value) {
    if (value == null) {
      return "null";
    }
    if (value instanceof String text) {
      StringBuilder json = new StringBuilder("\"");
      for (char ch : text.toCharArray()) {
        switch (ch) {
          case '"' -> json.append("\\\"");
          case '\\' -> json.append("\\\\");
          case '\n' -> json.append("\\n");
          case '\r' -> json.append("\\r");
          case '\t' -> json.append("\\t");
          default -> {
            if (ch < 32) {
              json.append(String.format("\\u%04x", (int) ch));
            } else {
              json.append(ch);
            }
          }
        }
      }
      return json.append('"').toString();
    }
    if (value instanceof Map<?, ?> values) {
      List<String> entries = new ArrayList<>();
      for (Map.Entry<?, ?> entry : values.entrySet()) {
        entries.add(json(entry.getKey().toString()) + ":" + json(entry.getValue()));
      }
      return "{" + String.join(",", entries) + "}";
    }
    if (value instanceof Collection<?> values) {
      return "["
          + String.join(
              ",", values.stream().map(ManagerFiles::json).toList())
          + "]";
    }
    if (value instanceof Boolean || value instanceof Long || value instanceof Integer) {
      return value.toString();
    }
    // NaN and infinities fall through to the exception because JSON cannot represent them.
    if (value instanceof Double number && Double.isFinite(number)) {
      return number.toString();
    }
    throw new IllegalArgumentException("Unsupported state value.");
  }

  static void write(Path path, Object state) throws IOException {
    writeBytes(path, (json(state) + "\n").getBytes(StandardCharsets.UTF_8));
  }

  static void writeBytes(Path path, byte[] contents) throws IOException {
    Path target = SafeFiles.checked(path);
    // The temporary file is a hidden sibling with a random name, so the move stays within one
    // directory; CREATE_NEW fails rather than reuse an existing file.
    Path temp = SafeFiles.checked(target.resolveSibling("." + target.getFileName() + "-" + UUID.randomUUID() + ".pending"));
    try {
      try (FileChannel channel = FileChannel.open(
              temp, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE,
              LinkOption.NOFOLLOW_LINKS)) {
        ByteBuffer buffer = ByteBuffer.wrap(contents);
        while (buffer.hasRemaining()) {
          channel.write(buffer);
        }
        // Content and metadata are flushed before the move, so a crash cannot leave a renamed but
        // incomplete file.
        channel.force(true);
      }
      SafeFiles.checked(target);
      Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // After a successful move the temporary file is gone and this does nothing; after a failure
      // it removes the partial file and leaves the target as it was.
      Files.deleteIfExists(SafeFiles.checked(temp));
    }
  }

  static Path directory(Path path) throws IOException {
    Path safe = SafeFiles.checked(path);
    Files.createDirectories(safe);
    SafeFiles.checked(safe);
    // The path is checked again after createDirectories and must be a real directory, not a link
    // to one.
    if (!Files.isDirectory(safe, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("Manager storage path is not a directory.");
    }
    return safe;
  }

  static void copyVerified(Path sourcePath, Path targetPath, long maximum, String hash) throws IOException {
    Path source = SafeFiles.checked(sourcePath);
    Path target = SafeFiles.checked(targetPath);
    Path temp = SafeFiles.checked(target.resolveSibling("." + target.getFileName() + "-" + UUID.randomUUID() + ".pending"));
    try {
      try (FileChannel input = FileChannel.open(source, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
          FileChannel output =
              FileChannel.open(
                  temp,
                  StandardOpenOption.CREATE_NEW,
                  StandardOpenOption.WRITE,
                  LinkOption.NOFOLLOW_LINKS)) {
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        long size = 0;
        int read;
        while ((read = input.read(buffer)) >= 0) {
          size += read;
          // The total is checked before the chunk is written, so with maximum 100 a read that
          // returns 150 bytes throws before any of those bytes reach the copy.
          if (size > maximum) {
            throw new IOException("Recovery artifact exceeds its size limit.");
          }
          buffer.flip();
          while (buffer.hasRemaining()) {
            output.write(buffer);
          }
          buffer.clear();
        }
        output.force(true);
      }
      // The copy and the source are both hashed again, and the target is replaced only when both
      // match the expected hash.
      if (!SafeFiles.sha(temp).equals(hash) || !SafeFiles.sha(source).equals(hash)) {
        throw new IOException("Recovery copy changed; original backup was preserved.");
      }
      SafeFiles.checked(target);
      Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      Files.deleteIfExists(SafeFiles.checked(temp));
    }
  }

  static String creation(Path path) throws IOException {
    // FileTime.toString produces ISO 8601 text.
    return Files.readAttributes(SafeFiles.checked(path), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS)
        .creationTime().toString();
  }

  static void deleteKnownDirectory(Path path, Set<String> names) throws IOException {
    Path directory = SafeFiles.checked(path);
    if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
      return;
    }
    // This first pass only inspects the directory; any entry that is not in names or is not a
    // regular file stops the method before anything is deleted.
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
      for (Path child : stream) {
        if (!names.contains(child.getFileName().toString())
            || !Files.isRegularFile(SafeFiles.checked(child), LinkOption.NOFOLLOW_LINKS)) {
          throw new IOException("Unknown files in Manager history were preserved: " + directory);
        }
      }
    }
    // Names that are not present are skipped, and the final delete fails if the directory still
    // has entries.
    for (String name : names) {
      Files.deleteIfExists(SafeFiles.checked(directory.resolve(name)));
    }
    Files.delete(directory);
  }
}
