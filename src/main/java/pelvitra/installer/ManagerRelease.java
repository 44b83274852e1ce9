/*
 * Reads a signed Manager update envelope and turns it into a checked release record. The signature
 * is verified over the raw manifest bytes before the manifest is parsed, and then each manifest
 * field is checked for format or range. read is the only way to create an instance, and newerThan
 * compares the release version with the version that is running.
 */
package pelvitra.installer;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;

final class ManagerRelease {
  static final String DOMAIN = "Pelvitra Manager update v1";
  static final long MAX_MSI = 256L * 1024 * 1024;

  /**
   * A copy of the whole envelope as received, not only the signed manifest.
   */
  final byte[] envelope;
  final String version;
  final String msiPath;
  final String hash;
  final String notes;
  final long sequence;
  final long size;

  /**
   * Reads fields from the manifest map that read has already checked.
   */
  private ManagerRelease(byte[] source, Map<String, Object> values) throws IOException {
    envelope = source.clone();
    version = Json.string(values.get("version"));
    msiPath = Json.string(values.get("msi_path"));
    hash = Json.string(values.get("sha256"));
    notes = Json.string(values.get("notes"));
    sequence = Json.integer(values.get("sequence"));
    size = Json.integer(values.get("size_bytes"));
  }

  static ManagerRelease read(byte[] source, byte[] publicKey, long minimum) throws IOException {
    if (source.length == 0 || source.length > VerifiedUpdate.MAX_ENVELOPE) {
      throw new IOException("Manager update information is missing or too large.");
    }
    Map<String, Object> envelope = Json.object(Json.parse(source));
    Json.fields(envelope, "schema_version signed_manifest signature");
    if (Json.integer(envelope.get("schema_version")) != 1) {
      throw new IOException("Unsupported Manager update envelope.");
    }
    // The manifest stays as raw bytes here, so the signature covers exactly the bytes that are
    // parsed next.
    byte[] manifestBytes = VerifiedUpdate.base64(envelope.get("signed_manifest"), VerifiedUpdate.MAX_MANIFEST);
    VerifiedUpdate.signature(
        manifestBytes, envelope.get("signature"), VerifiedUpdate.key(publicKey), DOMAIN);
    Map<String, Object> manifest = Json.object(Json.parse(manifestBytes));
    Json.fields(manifest, "schema_version product sequence published_at version msi_path sha256 size_bytes notes");
    if (Json.integer(manifest.get("schema_version")) != 1 || !"pelvitra-manager".equals(manifest.get("product"))) {
      throw new IOException("Unsupported Manager update information.");
    }
    long sequence = Json.integer(manifest.get("sequence"));
    // The sequence must be between 1 and 2^53−1 and not below minimum; a sequence equal to minimum
    // is accepted.
    if (sequence <= 0 || sequence > 9007199254740991L || sequence < minimum) {
      throw new IOException("The release host returned older Manager update information.");
    }
    String published = Json.string(manifest.get("published_at"));
    // The pattern sets the shape, and Instant.parse then rejects impossible values such as month
    // 13, which the pattern lets through.
    if (!published.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ")) {
      throw new IOException("Invalid Manager update timestamp.");
    }
    try {
      Instant.parse(published);
    } catch (RuntimeException e) {
      throw new IOException("Invalid Manager update timestamp.");
    }
    String version = Json.string(manifest.get("version"));
    if (!version.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")) {
      throw new IOException("Invalid Manager update version.");
    }
    Versions.Version.parse(version);
    // The path is built from the version, so version 1.2.3 requires
    // ../downloads/Pelvitra-Manager-1.2.3.msi.
    if (!Json.string(manifest.get("msi_path"))
        .equals("../downloads/Pelvitra-Manager-" + version + ".msi")) {
      throw new IOException("Manager update path does not match its version.");
    }
    if (!Json.string(manifest.get("sha256")).matches("[0-9a-f]{64}")) {
      throw new IOException("Invalid Manager update hash.");
    }
    long size = Json.integer(manifest.get("size_bytes"));
    if (size <= 0 || size > MAX_MSI) {
      throw new IOException("Invalid Manager update size.");
    }
    String notes = Json.string(manifest.get("notes"));
    // Notes may have at most 2000 code points and no control characters other than line feed,
    // carriage return and tab; DEL is rejected too.
    if (notes.codePointCount(0, notes.length()) > 2000
        || notes.chars().anyMatch(c -> c == 127 || (c < 32 && c != 10 && c != 13 && c != 9))) {
      throw new IOException("Invalid Manager update notes.");
    }
    return new ManagerRelease(source, manifest);
  }

  boolean newerThan(String currentVersion) throws IOException {
    // Only a strictly greater version counts as newer, so an equal version returns false.
    return Versions.Version.parse(version).compareTo(Versions.Version.parse(currentVersion)) > 0;
  }
}
