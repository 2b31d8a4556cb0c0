package rdp;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import host.RdpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The start on the stand-in Windows host (stubs/, see README) */
public class WindowsHostTest {
    static final File CREDENTIAL = new File("/tmp/rdputils-cred-TERMSRV_127.0.0.2");

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Uses Regor's layout, in which a value is a file under ~/.registry; it is named after the
     * server address and holds the tunnel port in decimal.
     */
    private File registryValue() {
	return new File(home.getRoot(), ".registry/HKEY_CURRENT_USER/"
		+ "Software/SonicWALL/TSAC/JavaRemoteApp/127.0.0.1");
    }

    private Child windows(int port, String... options) throws Exception {
	Child child = new Child(home.getRoot(), "host.Launcher", "Windows 10",
		"10.0", "server=127.0.0.1", "port=" + port, "command=notepad");
	// Extra options come after the fixed ones. Rdesktop sets the fields in order, so a later
	// name=value overrides an earlier one.
	child.builder.command().addAll(Arrays.asList(options));
	return child.start();
    }

    @Test
    public void desktopSessionRunsMstscThroughTheTunnel() throws Exception {
	ServerSocket server = Child.rdpServer();
	Child child = windows(server.getLocalPort(), "username=alice",
		"password=secret", "domain=CORP", "bookmarkname=My.Desk",
		"appcmdline=x.txt");

	Socket session = server.accept();
	String settings = RdpServer.receive(session);
	// Read before the session closes, since the test expects the file removed after the child
	// exits.
	assertEquals("CORP\\alice\nsecret\n",
		new String(Files.readAllBytes(CREDENTIAL.toPath()), "UTF-8"));
	session.close();

	assertEquals(0, child.exitValue());
	assertThat(settings, containsString("full address:s:127.0.0.2:"
		+ child.tunnelPort() + "\n"));
	assertThat(settings, containsString("domain:s:CORP\n"));
	// The shell is the command and appcmdline joined by a space: "notepad" + " " + "x.txt".
	assertThat(settings, containsString("alternate shell:s:notepad x.txt\n"));
	assertFalse(CREDENTIAL.exists());
    }

    @Test
    public void remoteAppRegistersItsTunnelUntilTheAppEnds() throws Exception {
	ServerSocket server = Child.rdpServer();
	Child child = windows(server.getLocalPort(), "remoteapp=1");

	Socket session = server.accept();
	assertThat(RdpServer.receive(session),
		containsString("remoteapplicationprogram:s:notepad\n"));
	assertEquals(String.valueOf(child.tunnelPort()),
		new String(Files.readAllBytes(registryValue().toPath()), "UTF-8"));
	// While the app runs, the child stays alive and the registry holds its port; once the session
	// closes it exits with 0 and the value is gone.
	assertTrue(child.process.isAlive());
	session.close();

	assertEquals(0, child.exitValue());
	assertFalse(registryValue().exists());
    }

    @Test
    public void remoteAppReusesTheRegisteredTunnel() throws Exception {
	// This socket plays the tunnel of another instance. Its port is written where registryValue
	// looks, so the child's settings should point here and not at port 1.
	ServerSocket otherTunnel = new ServerSocket(0, 50,
		InetAddress.getByName("127.0.0.2"));
	otherTunnel.setSoTimeout(30000);
	registryValue().getParentFile().mkdirs();
	Files.write(registryValue().toPath(),
		String.valueOf(otherTunnel.getLocalPort()).getBytes("UTF-8"));
	Child child = windows(1, "remoteapp=1");

	Socket session = otherTunnel.accept();
	String settings = RdpServer.receive(session);
	// The child is expected to exit while the session is still open, because a reusing launch
	// returns at once.
	assertEquals(0, child.exitValue());
	session.close();

	assertThat(settings, containsString("full address:s:127.0.0.2:"
		+ otherTunnel.getLocalPort() + "\n"));
	assertThat(child.output(), not(containsString("JTServer")));
    }
}
