package rdp;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A run of the start (rdp.Rdesktop), or of the stand-in host launcher, in a
 * JVM of its own, with the given user.home and its output in a file there.
 */
class Child {
    final ProcessBuilder builder;
    final File output;
    Process process;

    /**
     * The child uses the test's own JVM and class path, so the stubs are visible. user.home points
     * at the temporary folder, so ~/.registry and .keychain land there.
     */
    Child(File home, String... args) {
	List<String> command = new ArrayList<>(Arrays.asList(
		System.getProperty("java.home") + "/bin/java", "-Duser.home="
			+ home, "-cp", System.getProperty("java.class.path")));
	command.addAll(Arrays.asList(args));
	output = new File(home, "output");
	// Standard error is merged into the file, so log lines and error messages are read together.
	builder = new ProcessBuilder(command).redirectErrorStream(true)
		.redirectOutput(output);
    }

    Child start() throws IOException {
	process = builder.start();
	return this;
    }

    int exitValue() throws InterruptedException {
	// The 60-second limit fails the test instead of hanging it.
	assertTrue("still running", process.waitFor(60, TimeUnit.SECONDS));
	return process.exitValue();
    }

    String output() throws IOException {
	return new String(Files.readAllBytes(output.toPath()), "UTF-8");
    }

    int tunnelPort() throws IOException {
	// This must match the text of JTServer's "listening" log line.
	Matcher m = Pattern.compile("JTServer listening on [0-9.]+:(\\d+)")
		.matcher(output());
	assertTrue("no tunnel", m.find());
	return Integer.parseInt(m.group(1));
    }

    /** The RDP server's end of the tunnel, on this machine */
    static ServerSocket rdpServer() throws IOException {
	ServerSocket server = new ServerSocket(0, 50,
		InetAddress.getLoopbackAddress());
	// The 30-second accept timeout fails a test whose child never connects.
	server.setSoTimeout(30000);
	return server;
    }
}
