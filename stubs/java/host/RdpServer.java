/*
 * Stand-in for an RDP server: listens on the given port of the loopback
 * address; for each client, reads what it sends until it closes or is idle
 * for a second, prints it, answers and closes the connection.
 *   java -cp target/rdp-launcher.jar host.RdpServer 3389
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class RdpServer {
    public static void main(String[] args) throws IOException {
	ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50,
		InetAddress.getLoopbackAddress());
	while (true) {
	    try (Socket client = listener.accept()) {
		System.out.println(receive(client));
		client.getOutputStream().write(
			"RDP server stand-in: session ends\n".getBytes("UTF-8"));
	    } catch (IOException e) {
		System.out.println("RDP server stand-in: " + e);
	    }
	}
    }

    /** @return what the client sent until it closed or was idle for a second */
    public static String receive(Socket client) throws IOException {
	client.setSoTimeout(1000);
	InputStream in = client.getInputStream();
	ByteArrayOutputStream received = new ByteArrayOutputStream();
	byte[] buf = new byte[8192];
	try {
	    int n;
	    while ((n = in.read(buf)) > 0) {
		received.write(buf, 0, n);
	    }
	} catch (SocketTimeoutException e) {
	    // idle: the client has sent all it sends before an answer
	}
	return received.toString("UTF-8");
    }
}
