/*
 * Runs JTServer in this JVM against a loopback server. The test checks that it relays both ways,
 * sets second_conn on a second accept, and sets remoteappexit once a relay ends.
 */
package rdp.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import rdp.Options;

public class JTServerTest {
    private static String read(Socket socket, int n) throws Exception {
	byte[] bytes = new byte[n];
	new DataInputStream(socket.getInputStream()).readFully(bytes);
	return new String(bytes, "UTF-8");
    }

    @Test(timeout = 20000)
    public void relaysBothWaysAndFlagsSecondConnectionAndEnd() throws Exception {
	ServerSocket server = new ServerSocket(0, 50,
		InetAddress.getLoopbackAddress());
	// The Options fields are static and persist within the JVM, so the port is reset to make the
	// poll wait for this server.
	Options.localport = 0;
	new Thread(new JTServer(server.getLocalPort(), "127.0.0.1")).start();
	while (Options.localport == 0) {
	    Thread.sleep(10);
	}

	Socket client = new Socket("127.0.0.1", Options.localport);
	Socket session = server.accept();
	client.getOutputStream().write("ping".getBytes("UTF-8"));
	assertEquals("ping", read(session, 4));
	session.getOutputStream().write("pong".getBytes("UTF-8"));
	assertEquals("pong", read(client, 4));
	assertFalse(Options.second_conn);

	new Socket("127.0.0.1", Options.localport);
	server.accept();
	// The accept loop sets second_conn before it starts the relay thread that connects to the
	// server, so the flag is already set once server.accept returns.
	assertTrue(Options.second_conn);

	assertFalse(Options.remoteappexit);
	session.close();
	// Closing the session ends copy(remote, client), which closes both sockets, so the client
	// reads end of stream (-1). After that, relay sets remoteappexit, which the loop below waits
	// for within the 20 s timeout.
	assertEquals(-1, client.getInputStream().read());
	while (!Options.remoteappexit) {
	    Thread.sleep(10);
	}
    }
}
