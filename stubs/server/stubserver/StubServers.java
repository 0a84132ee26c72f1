// Part of the stand-in for the vendor's servers: surefire's run listener, which starts VendorServer
// in a JVM of its own (apart from the JVM's security providers that Robolectric changes) before the
// tests and stops it after them.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class StubServers extends RunListener {
    private static final String[] PASSED_ON = {"jdk.net.hosts.file", "stub.keystore", "stub.data"};
    private Process server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java");
        for (String name : PASSED_ON)
            builder.command().add("-D" + name + "=" + System.getProperty(name));
        String classes = new File(VendorServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        builder.command().add("-Djava.awt.headless=true");
        builder.command().add("-cp");
        builder.command().add(classes);
        builder.command().add(VendorServer.class.getName());
        server = builder.inheritIO().redirectInput(ProcessBuilder.Redirect.PIPE).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // the proxy's port opens last, once everything else is served
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (!server.isAlive())
                break;
            try (Socket probe = new Socket("localhost", VendorServer.PROXY_PORT)) {
                return;
            } catch (IOException notYet) {
                // still starting
            }
        }
        throw new IllegalStateException("the stand-in server did not start");
    }

    @Override
    public void testRunFinished(Result result) {
        server.destroy();
    }
}
