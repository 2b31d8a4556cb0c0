/*
 * Stand-in for a Windows or Mac OS X host: runs the start (rdp.Rdesktop) on
 * this machine as if os.name and os.version were the given ones.
 *   java -cp target/rdp-launcher.jar host.Launcher "Windows 10" 10.0 name=value ...
 * The JDK picks its process and socket implementation from os.name once, at
 * first use, so one process and one socket are started before os.name is set.
 * java.io.tmpdir is made to end with a separator, as Windows' does.
 */
package host;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class Launcher {
    public static void main(String[] args) throws Exception {
	new ProcessBuilder("true").start().waitFor();
	ServerSocket listener = new ServerSocket(0, 1,
		InetAddress.getLoopbackAddress());
	new Socket(listener.getInetAddress(), listener.getLocalPort()).close();
	listener.close();

	System.setProperty("os.name", args[0]);
	System.setProperty("os.version", args[1]);
	String tmpdir = System.getProperty("java.io.tmpdir");
	if (!tmpdir.endsWith(File.separator)) {
	    System.setProperty("java.io.tmpdir", tmpdir + File.separator);
	}
	rdp.Rdesktop.main(Arrays.copyOfRange(args, 2, args.length));
    }
}
