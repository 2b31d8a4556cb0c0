/*
 * Runs host.Launcher in a child JVM that reports Mac OS X, with a temporary user.home, while the
 * test plays the RDP server on a loopback port. One test follows a session through the tunnel and
 * its keychain entry; the other expects version 10.4 to end without one.
 */
package rdp;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import host.RdpServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The start on the stand-in Mac OS X host (stubs/, see README) */
public class MacHostTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void remoteDesktopConnectionRunsThroughTheTunnel() throws Exception {
	ServerSocket server = Child.rdpServer();
	Child child = new Child(home.getRoot(), "host.Launcher", "Mac OS X",
		"10.15", "server=127.0.0.1", "port=" + server.getLocalPort(),
		"username=alice", "password=secret", "domain=CORP",
		"bookmarkname=Mac").start();

	// Blocks up to the 30 s timeout that rdpServer sets; a connection here means the client went
	// through the tunnel.
	Socket session = server.accept();
	String settings = RdpServer.receive(session);
	assertThat(keychain(), containsString("CORP\\alice\tRemote Desktop "
		+ "Connection 2 Password for 127.0.0.1\tsecret\t"
		+ "/Applications/Remote Desktop Connection.app\n"));
	session.close();

	assertEquals(0, child.exitValue());
	assertThat(keychain(), not(containsString("alice")));
	// The address must be the tunnel's port taken from the child's log, not the server's own port.
	assertThat(settings, containsString("full address:s:127.0.0.1:"
		+ child.tunnelPort() + "\n"));
	assertThat(settings, containsString("username:s:alice\n"));
	assertThat(settings, containsString("clear password:s:secret\n"));
	assertThat(settings, containsString("domain:s:CORP\n"));
    }

    private String keychain() throws Exception {
	return new String(Files.readAllBytes(new File(home.getRoot(),
		".keychain").toPath()), "UTF-8");
    }

    @Test
    public void beforeMacOsX105NeedsTheJavaClient() throws Exception {
	Child child = new Child(home.getRoot(), "host.Launcher", "Mac OS X",
		"10.4", "server=127.0.0.1").start();

	// Exit code 1 is Rdesktop's path when no native client ran, and the missing JTServer log line
	// shows that no tunnel was started.
	assertEquals(1, child.exitValue());
	assertThat(child.output(), not(containsString("JTServer")));
    }
}
