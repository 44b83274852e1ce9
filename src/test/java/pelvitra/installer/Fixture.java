/*
 * Builds the world the installer tests run in: a real temporary root, a release site served over
 * local HTTP, a launcher folder holding one Minecraft instance, and a state folder. publish puts
 * releases on the site, service and ready build ManagerService objects over these paths, and close
 * stops the server. Tests therefore open the fixture in try-with-resources.
 */
package pelvitra.installer;

import com.sun.net.httpserver.HttpServer;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import pelvitra.stubs.MinecraftFolder;
import pelvitra.stubs.ReleaseHost;

/** A stand-in release host serving a site, a stand-in launcher folder, and services over them. */
final class Fixture implements AutoCloseable {
    /**
     * Dependency that every release from publish lists; the tests expect the matching fabric-api
     * jar to sit beside the mod after an install.
     */
    static final String API = "0.102.0+1.21.1:1.21.1";
    final Path root;
    final Path site;
    final Path launcher;
    final Path instance;
    final Path state;
    final HttpServer host;
    final URI latest;

    Fixture(Path root) throws Exception {
        // The root is turned into a real path so that paths reported by the service compare equal
        // to these fields.
        this.root = root.toRealPath();
        site = this.root.resolve("site");
        launcher = this.root.resolve("launcher");
        instance = MinecraftFolder.create(launcher);
        state = this.root.resolve("state");
        // Port 0 lets the system choose a free port, which is read back to build the latest URI.
        host = ReleaseHost.serve(site, 0);
        latest = URI.create("http://127.0.0.1:" + host.getAddress().getPort() + "/pelvitra/latest.json");
    }

    long publish(String version) throws Exception {
        return publish(version, "1.21.1");
    }

    long publish(String version, String minecraft) throws Exception {
        return ReleaseHost.publish(site, version, minecraft, ">=0.16.0", ">=21", "Notes for " + version, List.of(API));
    }

    ManagerService service() throws Exception {
        return service(point -> {});
    }

    ManagerService service(ManagerService.Hook hook) throws Exception {
        // root is passed as the last folder argument; a service given another folder there refuses
        // to touch this instance.
        return new ManagerService(state, latest, ManagerService.configuration().trustedSpki(), true, List.of(launcher), root, hook);
    }

    /** A service whose instance is selected and whose release is checked. */
    ManagerService ready(ManagerService.Hook hook) throws Exception {
        ManagerService service = service(hook);
        service.select(fabric(service.discover()));
        service.checkUpdates();
        return service;
    }

    static Profiles.Profile fabric(ManagerService.Snapshot snapshot) {
        return snapshot.profiles().stream().filter(Profiles.Profile::fabric).findFirst().orElseThrow();
    }

    @Override
    public void close() {
        host.stop(0);
    }
}
