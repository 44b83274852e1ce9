/*
 * Describes one verified release to InstallEngine: the path, name, version and hash of the
 * artifact it copies, the Fabric API it adds when mods has none, and the compatibility check it
 * makes before changing anything.
 */
package pelvitra.installer;

import java.io.IOException;
import java.nio.file.Path;

/** The verified files of one signed release, as InstallEngine installs them. */
interface ReleasePayload {
    Path artifact();

    String version();

    String filename();

    String hash();

    long size();

    /** The one Fabric API of a release that signed exactly one. */
    FabricApi api();

    /** The Fabric API the release signed for this instance's Minecraft version. */
    FabricApi api(Profiles.Profile profile) throws IOException;

    void checkArtifact(Path candidate) throws IOException;

    /** Null when the instance can take this release, otherwise the reason it cannot. */
    String incompatibility(Profiles.Profile profile);
}
