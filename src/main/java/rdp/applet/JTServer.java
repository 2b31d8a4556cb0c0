package rdp.applet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

import rdp.Options;

/**
 * The local tunnel of the native RDP client: listens on a free port of the
 * loopback address that the .rdp file names (127.0.0.2 on Windows, 127.0.0.1
 * elsewhere), publishes it in Options.localport and relays each accepted
 * connection to server:port, both ways.
 */
public class JTServer implements Runnable {
    static Logger logger = Logger.getLogger(JTServer.class);

    private int port;
    private String server;
    private boolean accepted = false;

    public JTServer(int port, String server) {
	this.port = port;
	this.server = server;
    }

    public void run() {
	String address = System.getProperty("os.name").toLowerCase()
		.startsWith("windows") ? "127.0.0.2" : "127.0.0.1";
	try {
	    // Port 0 lets the system pick a free port. Binding to a loopback address means only this
	    // machine can connect.
	    ServerSocket listener = new ServerSocket(0, 50,
		    InetAddress.getByName(address));
	    logger.info("JTServer listening on " + address + ":"
		    + listener.getLocalPort());
	    // The port is published only after binding, so a poller that reads a nonzero value can
	    // connect at once. If binding fails, it stays 0.
	    Options.localport = listener.getLocalPort();
	    while (true) {
		final Socket client = listener.accept();
		// accepted is touched only by this thread. From the second connection on, second_conn is
		// set before the relay thread starts.
		if (accepted)
		    Options.second_conn = true;
		accepted = true;
		// Each connection gets its own thread so that accepting goes on.
		new Thread(() -> relay(client)).start();
	    }
	} catch (IOException e) {
	    logger.error("JTServer: " + e);
	}
    }

    private void relay(Socket client) {
	try {
	    // The server is dialled only once a client has arrived, one connection per client.
	    Socket remote = new Socket(server, port);
	    new Thread(() -> copy(client, remote)).start();
	    copy(remote, client);
	} catch (IOException e) {
	    logger.warn("JTServer: cannot reach " + server + ":" + port + ": "
		    + e);
	    try {
		client.close();
	    } catch (IOException e1) {
	    }
	}
	// This is set when any relayed connection ends, and also when the server could not be reached.
	Options.remoteappexit = true;
    }

    /* Copies until either side ends, then closes both */
    private static void copy(Socket from, Socket to) {
	try {
	    InputStream in = from.getInputStream();
	    OutputStream out = to.getOutputStream();
	    byte[] buf = new byte[8192];
	    int n;
	    // read gives -1 at the end of the stream. It cannot give 0 here, because the buffer is not
	    // empty.
	    while ((n = in.read(buf)) > 0) {
		out.write(buf, 0, n);
	    }
	} catch (IOException e) {
	    // one side closed: the relayed connection ends
	}
	// Closing both sockets ends the read of the opposite copy as well, so both relay threads
	// finish.
	try {
	    from.close();
	    to.close();
	} catch (IOException e) {
	}
    }
}
