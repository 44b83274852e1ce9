/*
 * Verifies a signed Pelvitra update in two layers and then checks downloaded files against it.
 * read takes the envelope bytes, checks the Ed25519 signature on the outer manifest, and checks
 * the manifest's fields. It then checks a second signature, made with the same key under another
 * domain, on the embedded release manifest. After that it validates the release and each Fabric
 * API record and builds a VerifiedUpdate from the checked values. payload wraps a download
 * directory in DownloadedPayload, which checks every file's size and SHA-256 before it can be
 * used. apiIndex and the incompatibility methods use Versions to match an instance profile against
 * the signed compatibility ranges.
 */
package pelvitra.installer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

final class VerifiedUpdate {
    /**
     * Caps the raw envelope, which read rejects before any JSON parsing if it is empty or larger.
     */
    static final int MAX_ENVELOPE = 128 * 1024;
    /**
     * Caps each decoded signed document, both the outer manifest and the embedded release
     * manifest, and through base64 also bounds their encoded text.
     */
    static final int MAX_MANIFEST = 64 * 1024;
    /**
     * Compared against the signed minimum_manager_version, and a release that needs a higher
     * version is refused.
     */
    static final String MANAGER_VERSION = "1.2.5";

    /**
     * Set only by the private constructor, after read has checked every value these fields are
     * taken from.
     */
    final byte[] envelope;
    final String version;
    final String hash;
    final String artifactPath;
    final long size;
    /**
     * The signed manifest_version. read rejects any value below the previousSequence it is given,
     * so passing back the last accepted value stops older release information from being taken.
     */
    final long sequence;
    final String notes;
    final String sourceCommit;
    final Map<String, Object> compatibility;
    final List<Map<String, Object>> apis;
    final List<String> apiFiles;

    /** Maximum Fabric APIs one signed release may carry. */
    static final int MAX_APIS = 8;

    /**
     * Version, hash and size come from the signed release, while path, notes, commit and sequence
     * come from the outer signed manifest. The envelope bytes are cloned and the two lists and the
     * compatibility map are copied.
     */
    private VerifiedUpdate(byte[] signedEnvelope, Map<String, Object> manifest, Map<String, Object> release,
            List<Map<String, Object>> apis, List<String> apiFiles) throws IOException {
        envelope = signedEnvelope.clone();
        version = Json.string(release.get("version"));
        Map<String, Object> artifact = Json.object(release.get("artifact"));
        hash = Json.string(artifact.get("sha256"));
        size = Json.integer(artifact.get("size_bytes"));
        artifactPath = Json.string(manifest.get("artifact_path"));
        notes = Json.string(manifest.get("release_notes"));
        sourceCommit = Json.string(manifest.get("source_commit"));
        sequence = Json.integer(manifest.get("manifest_version"));
        compatibility = Map.copyOf(Json.object(release.get("compatibility")));
        this.apis = List.copyOf(apis);
        this.apiFiles = List.copyOf(apiFiles);
    }

    /**
     * Any failure, including an oversized input, surfaces as the same IOException with the
     * security error as its cause.
     */
    static PublicKey key(byte[] spki) throws IOException {
        try {
            // Inputs above 1024 bytes are refused before KeyFactory sees them, and throwing
            // GeneralSecurityException sends them into the shared catch.
            if (spki.length > 1024) throw new GeneralSecurityException();
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(spki));
        } catch (GeneralSecurityException error) {
            throw new IOException("The Manager verification key is invalid.", error);
        }
    }

    static byte[] base64(Object value, int max) throws IOException {
        String text = Json.string(value);
        // Base64 text for max bytes has at most ceil(max/3)*4 characters, so longer text is
        // refused without decoding. For max 64 the limit is (66/3)*4 = 88.
        if (text.length() > ((max + 2) / 3) * 4) throw new IOException("Signed input is too large.");
        try {
            byte[] decoded = Base64.getDecoder().decode(text);
            // Re-encoding and comparing accepts exactly one spelling per byte string. For example,
            // text without its '=' padding still decodes but re-encodes differently, so it is
            // refused.
            if (decoded.length == 0 || decoded.length > max
                    || !Base64.getEncoder().encodeToString(decoded).equals(text)) {
                throw new IllegalArgumentException();
            }
            return decoded;
        } catch (IllegalArgumentException bad) {
            throw new IOException("Malformed signed input.");
        }
    }

    static void signature(byte[] data, Object encoded, PublicKey key, String domain) throws IOException {
        byte[] signature = base64(encoded, 64);
        // base64 already limits the result to 1..64 bytes, and an Ed25519 signature is exactly 64.
        if (signature.length != 64) throw new IOException("Release signature is malformed.");
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            // The domain name and a NUL byte are signed ahead of the data. A signature made for
            // one domain therefore does not verify the same bytes under the other, so the manifest
            // and release signatures cannot stand in for each other.
            verifier.update((domain + "\0").getBytes(StandardCharsets.US_ASCII));
            verifier.update(data);
            if (!verifier.verify(signature)) throw new IOException("Release signature is invalid. Nothing was installed.");
        } catch (GeneralSecurityException error) {
            throw new IOException("Release signature verification failed.", error);
        }
    }

    /**
     * Checks run from outer to inner: size, envelope shape, manifest signature, manifest fields,
     * release signature, release fields, then Fabric API records. JSON inside a signed blob is
     * parsed only after its signature verifies.
     */
    static VerifiedUpdate read(byte[] envelope, byte[] keyBytes, long previousSequence) throws IOException {
        if (envelope.length == 0 || envelope.length > MAX_ENVELOPE) {
            throw new IOException("Release information is missing or too large.");
        }
        Map<String, Object> signed = Json.object(Json.parse(envelope));
        Json.fields(signed, "schema_version signed_manifest signature");
        if (Json.integer(signed.get("schema_version")) != 1) {
            throw new IOException("Unsupported update envelope.");
        }

        // Decoded once and reused for both signature checks.
        PublicKey key = key(keyBytes);
        byte[] manifest = base64(signed.get("signed_manifest"), MAX_MANIFEST);
        // Verified over the exact decoded bytes, which are parsed only after this passes.
        signature(manifest, signed.get("signature"), key, "Pelvitra public update v1");
        Map<String, Object> update = Json.object(Json.parse(manifest));
        Json.fields(update, "schema_version product manifest_version published_at minimum_manager_version "
                + "release_notes source_commit artifact_path release_manifest release_signature fabric_api");
        long updateSchema = Json.integer(update.get("schema_version"));
        // Schemas 1 and 2 differ only in the shape of fabric_api, which is handled further down.
        if ((updateSchema != 1 && updateSchema != 2) || !"pelvitra".equals(update.get("product"))) {
            throw new IOException("Unsupported Pelvitra update information.");
        }

        long sequence = Json.integer(update.get("manifest_version"));
        // 9007199254740991 is 2^53 - 1, the largest integer a double holds exactly. An equal
        // sequence is accepted: with previousSequence 7, manifest_version 7 passes and 6 fails.
        if (sequence <= 0 || sequence > 9007199254740991L || sequence < previousSequence) {
            throw new IOException("The release host returned older or invalid release information. "
                    + "Existing Pelvitra was preserved.");
        }
        String published = Json.string(update.get("published_at"));
        // The pattern fixes the whole-second UTC form. Instant.parse then rejects values the
        // pattern lets through, such as month 13.
        if (!published.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ")) throw new IOException("Invalid release timestamp.");
        try { Instant.parse(published); } catch (RuntimeException invalid) { throw new IOException("Invalid release timestamp."); }
        String minimumManager = Json.string(update.get("minimum_manager_version"));
        if (!minimumManager.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) throw new IOException("Invalid minimum Manager version.");
        // For example, a minimum of 1.3.0 compares above 1.2.5 and stops the install.
        if (Versions.Version.parse(MANAGER_VERSION).compareTo(Versions.Version.parse(minimumManager)) < 0) {
            throw new IOException("This release needs a newer Pelvitra Manager. Update the Manager before installing.");
        }
        String notes = Json.string(update.get("release_notes"));
        // Length is counted in code points, not chars. DEL and every C0 control other than
        // newline, carriage return and tab are refused.
        if (notes.codePointCount(0, notes.length()) > 8000 || notes.chars().anyMatch(c -> c == 0x7f || (c < 0x20 && c != '\n' && c != '\r' && c != '\t'))) {
            throw new IOException("Invalid release notes.");
        }
        if (!Json.string(update.get("source_commit")).matches("[0-9a-f]{40}")) throw new IOException("Invalid release source revision.");
        // Only the shape is checked here; the exact path is compared once the release version and
        // hash are known.
        relativePath(Json.string(update.get("artifact_path")), "pelvitra.jar");

        byte[] releaseBytes = base64(update.get("release_manifest"), MAX_MANIFEST);
        // Same key but a different domain, so the signature over the outer manifest cannot verify
        // here.
        signature(releaseBytes, update.get("release_signature"), key, "Pelvitra release manifest v1");
        Map<String, Object> release = Json.object(Json.parse(releaseBytes));
        // The key id that the release must name is derived from the same key bytes by
        // SafeFiles.sha.
        validateRelease(release, SafeFiles.sha(keyBytes));

        // For version 1.4.0 this gives releases/1.4.0-<sha256>/. The JAR and every Fabric API file
        // must sit in exactly that directory.
        String directory = "releases/" + Json.string(release.get("version")) + "-"
                + Json.string(Json.object(release.get("artifact")).get("sha256")) + "/";
        if (!Json.string(update.get("artifact_path")).equals(directory + "pelvitra.jar")) {
            throw new IOException("Release paths do not match the signed artifact identity.");
        }
        // Collect the signed Fabric API records under `fabric_api`: schema 1 carries
        // exactly one record, schema 2 a list of them.
        List<Map<String, Object>> apis = new ArrayList<>();
        List<String> apiFiles = new ArrayList<>();
        // Schema 1 carries one record, whose file is always expected as fabric-api.jar.
        if (updateSchema == 1) {
            apis.add(Json.object(update.get("fabric_api")));
            apiFiles.add("fabric-api.jar");
        } else {
            // Between one and MAX_APIS records are allowed; a non-list, an empty list or a longer
            // one fails.
            if (!(update.get("fabric_api") instanceof List<?> list)
                    || list.isEmpty() || list.size() > MAX_APIS) {
                throw new IOException("Invalid Fabric API list.");
            }
            for (Object item : list) {
                Map<String, Object> api = Json.object(item);
                apis.add(api);
                apiFiles.add(Json.string(api.get("filename")));
            }
            // Two records with the same filename would resolve to one file in the release
            // directory.
            if (new HashSet<>(apiFiles).size() != apiFiles.size()) {
                throw new IOException("Duplicate Fabric API in one release.");
            }
        }
        // apis and apiFiles are filled in step, so the same index pairs a record with its file
        // name.
        for (int index = 0; index < apis.size(); index++) {
            validateApi(apis.get(index), apiFiles.get(index));
            if (!Json.string(apis.get(index).get("path")).equals(directory + apiFiles.get(index))) {
                throw new IOException("Release paths do not match the signed artifact identity.");
            }
        }
        return new VerifiedUpdate(envelope, update, release, apis, apiFiles);
    }

    /**
     * The whole string must match: the releases/ prefix, one directory segment that starts with a
     * letter or digit and holds no slash, then the leaf taken literally. This gives exactly three
     * segments.
     */
    static void relativePath(String value, String leaf) throws IOException {
        if (!value.matches("releases/[A-Za-z0-9][A-Za-z0-9.+_-]{0,180}/" + Pattern.quote(leaf))) {
            throw new IOException("Unsafe release artifact path.");
        }
    }

    /**
     * manifestKeyId is the value that the nested signature record must name as key_id.
     */
    private static void validateRelease(Map<String, Object> release, String manifestKeyId) throws IOException {
        Json.fields(release, "schema_version product version compatibility artifact signature provenance");
        if (Json.integer(release.get("schema_version")) != 1 || !"pelvitra".equals(release.get("product"))) {
            throw new IOException("Unsupported signed release.");
        }
        String version = Json.string(release.get("version"));
        // The version's shape is checked before it is parsed.
        if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][A-Za-z0-9][A-Za-z0-9.+-]*)?")) {
            throw new IOException("Invalid release version.");
        }
        Versions.Version.parse(version);
        Map<String, Object> compat = Json.object(release.get("compatibility"));
        Json.fields(compat, "minecraft fabric_loader java environment");
        // Each range must form a valid predicate string or list; it is matched against a profile
        // later.
        for (String item : List.of("minecraft", "fabric_loader", "java")) Versions.predicates(compat.get(item));
        if (!"client".equals(compat.get("environment"))) throw new IOException("Unsupported release environment.");

        Map<String, Object> artifact = Json.object(release.get("artifact"));
        Json.fields(artifact, "filename size_bytes sha256");
        // Ties the file name to the version, so version 1.4.0 requires pelvitra-1.4.0.jar.
        if (!Json.string(artifact.get("filename")).equals("pelvitra-" + version + ".jar")) {
            throw new IOException("Unsafe release filename.");
        }
        // The Pelvitra JAR may be up to 256 MiB. Fabric API files are capped at 32 MiB.
        identity(artifact, 256L * 1024 * 1024);

        Map<String, Object> nested = Json.object(release.get("signature"));
        Json.fields(nested, "algorithm domain key_id");
        // The record must name the algorithm, domain string and key id that read actually used to
        // verify the release manifest.
        if (!"Ed25519".equals(nested.get("algorithm")) || !"Pelvitra release manifest v1".equals(nested.get("domain"))
                || !manifestKeyId.equals(nested.get("key_id"))) {
            throw new IOException("Signed release uses an untrusted key or signature format.");
        }

        Map<String, Object> provenance = Json.object(release.get("provenance"));
        Json.fields(provenance, "git_commit dirty input_sha256 classpath_sha256 "
                + "missing_classpath_entries jdk built_at_utc qualification");
        // Commits must be 40 lowercase hex characters and digests 64. dirty must be a JSON boolean
        // of either value, and jdk must be non-blank and at most 256 characters.
        if (!Json.string(provenance.get("git_commit")).matches("[0-9a-f]{40}")
                || !(provenance.get("dirty") instanceof Boolean)
                || !Json.string(provenance.get("input_sha256")).matches("[0-9a-f]{64}")
                || !Json.string(provenance.get("classpath_sha256")).matches("[0-9a-f]{64}")
                || Json.integer(provenance.get("missing_classpath_entries")) < 0
                || Json.string(provenance.get("jdk")).isBlank()
                || Json.string(provenance.get("jdk")).length() > 256) {
            throw new IOException("Invalid signed release provenance.");
        }
        // Unlike published_at, any form that Instant.parse accepts is allowed here.
        try { Instant.parse(Json.string(provenance.get("built_at_utc"))); }
        catch (RuntimeException invalid) { throw new IOException("Invalid signed build time."); }
        if (!Set.of("repository-offline-and-driver-gates", "protected-build-integrity")
                .contains(Json.string(provenance.get("qualification")))) {
            throw new IOException("Unknown release verification scope.");
        }
    }

    /**
     * expectedName is the file's name under the release directory: fabric-api.jar for schema 1, or
     * the record's own filename for schema 2.
     */
    private static void validateApi(Map<String, Object> api, String expectedName) throws IOException {
        Json.fields(api, "id version filename size_bytes sha256 compatibility path");
        String version = Json.string(api.get("version"));
        Versions.Version.parse(version);
        // For example, version 0.92.0 requires the filename fabric-api-0.92.0.jar.
        if (!"fabric-api".equals(api.get("id")) || !Json.string(api.get("filename")).equals("fabric-api-" + version + ".jar")) {
            throw new IOException("Invalid Fabric API identity.");
        }
        // 32 MiB is 33554432 bytes.
        identity(api, 32L * 1024 * 1024);
        relativePath(Json.string(api.get("path")), expectedName);
        Map<String, Object> compat = Json.object(api.get("compatibility"));
        Json.fields(compat, "minecraft fabric_loader java");
        // Each compatibility value must form a valid predicate.
        for (String key : compat.keySet()) Versions.predicates(compat.get(key));
    }

    private static void identity(Map<String, Object> object, long maxSize) throws IOException {
        // The size must lie in 1..maxSize and the digest must be 64 lowercase hex characters.
        long size = Json.integer(object.get("size_bytes"));
        if (size <= 0 || size > maxSize || !Json.string(object.get("sha256")).matches("[0-9a-f]{64}")) {
            throw new IOException("Invalid artifact size or SHA-256.");
        }
    }

    /**
     * Building the payload verifies the downloaded files, so any exception here means the download
     * cannot be used.
     */
    ReleasePayload payload(Path root) throws IOException {
        return new DownloadedPayload(this, SafeFiles.checked(root));
    }

    /**
     * Selects the single Fabric API a signed release carries for one Minecraft
     * version.
     *
     * <p>Returns {@code -1} when no record matches. Two matching records are a
     * contradiction in the signed data and fail with an exception.
     */
    int apiIndex(String minecraft) throws IOException {
        int found = -1;
        for (int index = 0; index < apis.size(); index++) {
            // With records for Minecraft 1.20.x and 1.21.x, version 1.21.1 selects index 1, and
            // 1.19.2 returns -1.
            Map<?, ?> apiCompatibility = Json.object(apis.get(index).get("compatibility"));
            if (Versions.matches(minecraft, Versions.predicates(apiCompatibility.get("minecraft")))) {
                if (found >= 0) {
                    throw new IOException("This release lists two Fabric APIs for Minecraft " + minecraft
                            + ". Nothing was installed.");
                }
                found = index;
            }
        }
        return found;
    }

    /**
     * Returns null when the profile fits and a message otherwise. An IOException from predicate or
     * version parsing becomes the message too.
     */
    String incompatibility(Profiles.Profile profile) {
        try {
            if (!profile.fabric()) return "Fabric Loader is not installed in this instance.";
            if (!Versions.matches(profile.minecraft(), Versions.predicates(compatibility.get("minecraft")))) {
                return "This release needs Minecraft " + compatibility.get("minecraft") + ".";
            }
            // A release that publishes no Fabric API for this instance's Minecraft
            // cannot serve it.
            int api = apiIndex(profile.minecraft());
            if (api < 0) {
                return "This release has no Fabric API for Minecraft " + profile.minecraft() + ".";
            }
            Map<?, ?> apiCompatibility = Json.object(apis.get(api).get("compatibility"));
            // For each field the release range is checked before the Fabric API range, so the
            // release's message wins when both fail. Java is compared by its major number, e.g. 21
            // as version "21".
            for (String[] check : List.of(new String[]{"minecraft", profile.minecraft(), "Minecraft"},
                    new String[]{"fabric_loader", profile.loader(), "Fabric Loader"},
                    new String[]{"java", Integer.toString(profile.javaMajor()), "game Java"})) {
                if (!Versions.matches(check[1], Versions.predicates(compatibility.get(check[0])))) {
                    return "This release needs " + check[2] + " " + compatibility.get(check[0]) + ".";
                }
                if (!Versions.matches(check[1], Versions.predicates(apiCompatibility.get(check[0])))) {
                    return "Fabric API needs " + check[2] + " " + apiCompatibility.get(check[0]) + ".";
                }
            }
            return null;
        } catch (IOException error) {
            return error.getMessage();
        }
    }

    /**
     * Holds the files of one verified release; api and api(profile) return the FabricApi objects
     * verified in the constructor.
     */
    private static final class DownloadedPayload implements ReleasePayload {
        private final VerifiedUpdate update;
        private final Path artifact;
        private final List<FabricApi> apis = new ArrayList<>();

        /**
         * Every API file and the Pelvitra JAR are verified while the payload is built. A payload
         * object therefore exists only after all checks pass.
         */
        DownloadedPayload(VerifiedUpdate update, Path directory) throws IOException {
            this.update = update;
            artifact = SafeFiles.checked(directory.resolve("pelvitra.jar"));
            for (int index = 0; index < update.apis.size(); index++) {
                // API files are verified in signed-record order, and the Pelvitra JAR is checked
                // after them.
                apis.add(FabricApi.verified(SafeFiles.checked(directory.resolve(update.apiFiles.get(index))),
                        update.apis.get(index)));
            }
            checkArtifact(artifact);
        }

        @Override public Path artifact() { return artifact; }
        @Override public String version() { return update.version; }
        /**
         * Rebuilds the filename that validateRelease requires for the signed artifact.
         */
        @Override public String filename() { return "pelvitra-" + version() + ".jar"; }
        @Override public String hash() { return update.hash; }
        @Override public long size() { return update.size; }

        @Override
        public FabricApi api() {
            // Only a release with exactly one API record can answer without a profile.
            if (apis.size() != 1) throw new IllegalStateException("A multi-version release has one Fabric API per Minecraft version.");
            return apis.get(0);
        }

        @Override
        public FabricApi api(Profiles.Profile profile) throws IOException {
            // Reuses apiIndex, so two matching records still fail here.
            int index = update.apiIndex(profile.minecraft());
            if (index < 0) {
                throw new IOException("This release has no Fabric API for Minecraft " + profile.minecraft()
                        + ". Nothing was installed.");
            }
            return apis.get(index);
        }

        @Override
        public void checkArtifact(Path candidate) throws IOException {
            // The regular-file test, with symlinks not followed, and the size check run before
            // hashing; || stops at the first failure.
            if (!Files.isRegularFile(SafeFiles.checked(candidate), LinkOption.NOFOLLOW_LINKS)
                    || Files.size(candidate) != size()
                    || !SafeFiles.sha(candidate).equals(hash())) {
                throw new IOException("Pelvitra JAR size/SHA-256 verification failed. Nothing was installed.");
            }
            // The JAR's own metadata must repeat the signed id, version and client environment;
            // null metadata fails.
            Map<String, Object> metadata = ReleaseBundle.metadata(candidate);
            if (metadata == null
                    || !"pelvitra".equals(metadata.get("id"))
                    || !version().equals(metadata.get("version"))
                    || !"client".equals(metadata.get("environment"))) {
                throw new IOException("Protected JAR metadata does not match its signed release.");
            }
            Map<?, ?> depends = Json.object(metadata.get("depends"));
            // The JAR key fabricloader pairs with the signed fabric_loader. Objects.equals
            // compares the whole value, so a string ">=1.20" does not equal a one-item list
            // holding it.
            for (String[] field : List.of(new String[]{"minecraft", "minecraft"},
                    new String[]{"fabricloader", "fabric_loader"},
                    new String[]{"java", "java"})) {
                if (!Objects.equals(depends.get(field[0]), update.compatibility.get(field[1]))) {
                    throw new IOException("Protected JAR compatibility differs from its signed release.");
                }
            }
        }

        @Override
        public String incompatibility(Profiles.Profile profile) {
            try {
                if (!profile.fabric()) return "Fabric Loader is not installed in this instance.";
                if (!Versions.matches(profile.minecraft(), Versions.predicates(update.compatibility.get("minecraft")))) {
                    return "This release needs Minecraft " + update.compatibility.get("minecraft") + ".";
                }
                if (!Versions.matches(profile.loader(), Versions.predicates(update.compatibility.get("fabric_loader")))) {
                    return "This release needs Fabric Loader " + update.compatibility.get("fabric_loader") + ".";
                }
                // A non-positive Java major is reported as unsuitable without being parsed.
                if (profile.javaMajor() <= 0 || !Versions.matches(Integer.toString(profile.javaMajor()),
                        Versions.predicates(update.compatibility.get("java")))) {
                    return "This release needs game Java " + update.compatibility.get("java") + ".";
                }
                // The Fabric API selected for this instance must also accept it.
                return api(profile).incompatibility(profile);
            } catch (IOException error) {
                return error.getMessage();
            }
        }
    }
}
