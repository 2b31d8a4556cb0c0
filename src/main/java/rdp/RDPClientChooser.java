/*
 * Decides whether a native RDP client should carry the session instead of the Java client, and if
 * so runs it until the session ends. The native client is mstsc.exe on Windows, or the Remote
 * Desktop Connection application under /Applications on Mac OS X 10.5 or later. On Windows,
 * RunNativeRDPClient first extracts the RdpUtils JNI library from the jar into the temp directory
 * and loads it. The platform runner then starts a JTServer thread and polls until it sets
 * Options.localport, writes an .rdp settings file that points the native client at that loopback
 * port, stores credentials, launches the client and waits. Afterwards it deletes the file and the
 * stored credentials. All settings pass through static Options fields; in RemoteApp mode a
 * temp-directory lock file plus a per-user registry value keyed by server let a second instance
 * reuse a running tunnel, and a false result tells the caller to run the Java client.
 */
package rdp;

import at.jta.Key;
import at.jta.RegistryErrorException;
import at.jta.Regor;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;

import jni.RdpUtils;

import org.apache.log4j.Logger;

import rdp.applet.JTServer;

/**
 * Contains the logic for determining whether or not a native RDP client will be
 * used.
 */
public class RDPClientChooser {
    static Logger logger = Logger.getLogger(RDPClientChooser.class);

    /**
     * Static so getRdpSettingsFile can hand out the file written by runWindowsRdpClient or
     * runMacRdpClient; CreateRdpFile writes to a local of the same name and leaves this field
     * alone.
     */
    private static File rdpSettingsFile = null;
    /**
     * Set by CreateRdpFile or runMacRdpClient; used as the working directory of every launched
     * process and deleted after the client exits, which only succeeds once the settings file
     * inside it is gone.
     */
    private File tempDir = null;
    /**
     * Together with lock, held from a successful tryLock until the RemoteApp tunnel is registered
     * or abandoned; every exit of that path releases the lock and nulls both fields.
     */
    private RandomAccessFile rand_lockfile = null;
    private FileLock lock = null;
    /**
     * Subkey under HKEY_CURRENT_USER where each server name is a DWORD value holding the local
     * tunnel port of the instance that serves it.
     */
    final static String regPath = "Software\\SonicWALL\\TSAC\\JavaRemoteApp";
    /**
     * Placed in java.io.tmpdir so concurrent instances of the same user resolve the same file and
     * serialize on its lock.
     */
    final static String lockfilename = "sw_javardp.lock";

    public RDPClientChooser() {
	logger.info("RDPClientChooser");
    }

    /**
     * Determine whether or not to run the native RDP client. On Windows,
     * mstsc.exe is used. On Mac OS X 10.5 or later, Microsoft Remote Desktop
     * Connection is used if it is installed. Otherwise false is returned and
     * the Java RDP client is run.
     */
    public boolean RunNativeRDPClient(String[] args) {

	String os = System.getProperty("os.name");
	String version = System.getProperty("os.version");
	logger.debug("RDPClientChooser.RunNativeRDPClient");

	// Extract and load the native RdpUtils library
	if (os.toLowerCase().startsWith("windows")) {
	    // The DLL is chosen by JVM bitness (sun.arch.data.model), not OS bitness, because a JVM
	    // can only load a library built for its own word size.
	    String path = System.getProperty("java.io.tmpdir");
	    String model = System.getProperty("sun.arch.data.model");
	    if (model.equals("64")) {
		Options.libs = "RdpUtils64.dll";
	    } else {
		Options.libs = "RdpUtils.dll";
	    }
	    // Both calls build the path as the tmpdir string plus the file name, so they point at the
	    // same file; a failed load makes loadJniLibrary exit the JVM instead of returning.
	    RDPClientChooser.copyNativeDllToPath(path, Options.libs);
	    RDPClientChooser.loadJniLibrary(path);
	}

	// mstsc.exe is used only if findExecutable both finds it and can start it; a null result
	// selects the Java client.
	if (os.toLowerCase().startsWith("windows")) {
	    try {
		String mstscPath = RDPClientChooser.findExecutable("mstsc.exe");
		if (mstscPath == null) {
		    return false;
		}
		logger.info("Found native Remote Desktop client: " + mstscPath);
		// The runner's result is returned as is, so its false also means falling back to the Java
		// client.
		return this.runWindowsRdpClient(mstscPath);
	    } catch (IOException e) {
		// Not expected to happen, but if it does, go with Java client.
		logger.warn("Error searching for mstsc.exe: " + e);
		return false;
	    }
	} else if (os.toLowerCase().startsWith("linux")) {
	    try {
		// rdesktop is searched for only to log its location; both outcomes return false, so Linux
		// always runs the Java client.
		String rdesktopPath = RDPClientChooser.findExecutable("rdesktop");
		if (rdesktopPath == null) {
		    return false;
		}
		logger.info("Found native Remote Desktop client: " + rdesktopPath);
		return false; /* rdp client for linux is not available */

	    } catch (IOException e) {
		// Not expected to happen, but if it does, go with Java client.
		logger.warn("Error searching for rdesktop: " + e);
		return false;
	    }
	} else if (os.toLowerCase().startsWith("mac os x")) {
	    logger.info("Mac OS X version: " + version);
	    // Only the first two components are compared, e.g. "10.6.8" gives 10 and 6 and passes,
	    // "11.2" passes on first > 10, while "10.4.11" fails and falls through to false.
	    String[] vs = version.split("\\.");
	    int first = Integer.parseInt(vs[0]);
	    int second = Integer.parseInt(vs[1]);
	    // Requires Mac OS X 10.5 or later
	    if ((first == 10 && second >= 5) || (first > 10)) {
		// The client counts as installed only when this exact bundle path exists.
		File rdp = new File("/Applications/Remote Desktop Connection.app");
		if (rdp.exists()) {
		    logger.info("MAC OS X Microsoft Remote Desktop Connection exists");
		    try {
			// An IOException from the Mac runner falls back to the Java client.
			return this.runMacRdpClient(args);
		    } catch (IOException e) {
			logger.info("Fail on running runMacRdpClient(args).");
			return false;
		    }
		} else {
		    logger.info("MAC OS X Microsoft Remote Desktop Connection not found");
		    return false;
		}
	    }
	}

	// Reached for any other OS and for Mac versions below 10.5.
	return false;
    }

    /**
     * Read from windows registry value of DWORD type
     */
    private static long ReadDWORDFromReg(String regPath, String value) {
	// Stays 0 unless the registry string starts with "0x"; a missing key, any exception or bad hex
	// also yields 0, which callers read as no registered port.
	long n = 0;

	try {
	    Regor regor = new Regor();
	    // HKEY_CURRENT_USER
	    Key key = regor.openKey(Regor.HKEY_CURRENT_USER, regPath);
	    if (key == null)
		return 0;

	    // readDword returns the value as a hex string that replaces the name parameter; e.g.
	    // "0x1f90" becomes 8080, while anything above 0x7fffffff overflows Integer.parseInt and
	    // gives 0.
	    value = regor.readDword(key, value);
	    regor.closeKey(key);
	} catch (Exception e) {
	    logger.info("ReadDWORDFromReg raise exception");
	    return 0;
	}

	// Convert hex string to number
	if (value.startsWith("0x")) {
	    try {
		value = value.substring(2); // remove prefix "0x"
		n = Integer.parseInt(value, 16);
	    } catch (NumberFormatException e) {
		logger.debug("ReadDWORDFromReg raised NumberFormatException");
		return 0;
	    }
	}
	return n;
    }

    /**
     * Write to windows registry new value of DWORD type
     * 
     * @return true shows success
     */
    private static boolean WriteDWORDToReg(String regPath, String value,
	    long port) {
	// Opens the key under HKEY_CURRENT_USER, creating it if absent, and stores the port as a
	// decimal string through saveDword; false means the key could not be opened or created, or the
	// registry call failed.
	try {
	    Regor regor = new Regor();
	    Key key = regor.openKey(Regor.HKEY_CURRENT_USER, regPath);
	    if (key == null) {
		key = regor.createKey(Regor.HKEY_CURRENT_USER, regPath);
	    }
	    if (key == null) {
		return false;
	    }

	    regor.saveDword(key, value, Long.toString(port));
	    regor.closeKey(key);
	    return true;
	} catch (RegistryErrorException e) {
	    return false;
	}
    }

    /*
     * Delete an entry from registry
     */
    private static boolean DeleteReg(String regPath, String value) {
	// Removes this server's value so later instances stop trying to join a tunnel port whose
	// listener is gone.
	try {
	    Regor regor = new Regor();
	    Key key = regor.openKey(Regor.HKEY_CURRENT_USER, regPath);
	    regor.deleteEntry(key, value);
	    regor.closeKey(key);
	    return true;
	} catch (RegistryErrorException e) {
	    return false;
	}
    }

    /**
     * Writes the mstsc settings file from Options into a fresh temp directory and returns it, or
     * null if the directory or file can't be created. As side effects it sets tempDir and resets
     * Options.console to 0, so a console/admin request only reaches the first file written.
     */
    private File CreateRdpFile() {
	// Encrypt the password with the native library
	byte[] result = RdpUtils.rdpEncrypt(Options.password);

	String rdpPasswd = RdpUtils.printBytes(result);

	File rdpSettingsFile = null;

	// Create a temporary directory in the OS default temp directory to
	// write the RDP settings
	try {
	    tempDir = RDPClientChooser.createTempDir("SecureRDP", "_rdp");
	} catch (IOException e1) {
	    // Not able to create the temp directory.
	    return null;
	}

	// Only bit 7 of each UTF-16 char is tested: 'é' (0xE9) sets it and forces the generic name,
	// while plain ASCII never does.
	boolean containMultiByte = false;
	int n = Options.bookmarkname.length();
	for (int i = 0; i < n; i++) {
	    int ch = Options.bookmarkname.charAt(i);
	    if ((ch & 0x0080) == 0x0080) {
		containMultiByte = true;
		break;
	    }
	}

	// Dots become commas, then every character that is not a digit, letter or space becomes an
	// underscore, e.g. "srv.lab 1" gives "srv,lab 1" and then "srv_lab 1 - SecureRDP.rdp".
	String temp = Options.bookmarkname.replaceAll("\\.", ",");
	String target = "";

	PrintWriter rdpSettings = null;
	// If the bookmark name contains non-ASCII characters,
	// use a generic file name.
	if (containMultiByte) {
	    target = "SecureRDP.rdp";
	} else {
	    target = temp.replaceAll("[^\\dA-Za-z ]", "_");
	    target = target + " - SecureRDP.rdp";
	}

	try {
	    rdpSettingsFile = new File(tempDir, target);
	    // Files registered with deleteOnExit are removed in reverse order of registration, so
	    // registering the file before its directory lets the directory be empty when its turn
	    // comes.
	    rdpSettingsFile.deleteOnExit();
	    tempDir.deleteOnExit();
	    rdpSettings = new PrintWriter(new BufferedWriter(new FileWriter(
		    rdpSettingsFile)));
	} catch (IOException e) {
	    return null;
	}

	rdpSettings.println("domain:s:" + Options.domain);
	rdpSettings
		.println("full address:s:" + "127.0.0.2" + ":" + Options.localport);
	logger.info("tunnel port: " + Options.localport);
	rdpSettings.println("screen mode id:i:"
		+ (Options.fullscreen ? "2" : "1"));
	rdpSettings.println("desktopwidth:i:" + Options.width);
	rdpSettings.println("desktopheight:i:" + Options.height);
	rdpSettings.println("session bpp:i:" + Options.server_bpp);
	rdpSettings.println("displayconnectionbar:i:"
		+ Options.displayconnectionbar);

	logger.info("console/admin: " + Options.console);
	rdpSettings.println("connect to console:i:" + Options.console);
	rdpSettings.println("administrative session:i:" + Options.console);
	// Cleared after writing, so a reconnect or a second file in this JVM opens a normal session.
	Options.console = 0;

	rdpSettings.println("audiomode:i:" + Options.audiomode);
	rdpSettings.println("keyboardhook:i:" + Options.keyboardhook);
	rdpSettings.println("redirectclipboard:i:" + Options.redirectclipboard);
	rdpSettings.println("redirectdrives:i:" + Options.redirectdrives);
	rdpSettings.println("redirectprinters:i:" + Options.redirectprinters);
	rdpSettings.println("redirectcomports:i:" + Options.redirectcomports);
	rdpSettings.println("redirectsmartcards:i:" + Options.redirectsmartcards);
	rdpSettings
		.println("redirectposdevices:i:" + Options.redirectposdevices);
	// Arguments are appended to the shell command only when both parts are non-empty; otherwise
	// the command alone is written, even if empty.
	if ((Options.command.length() > 0) && (Options.appcmdline.length() > 0))
	    rdpSettings.println("alternate shell:s:" + Options.command + " "
		    + Options.appcmdline);
	else
	    rdpSettings.println("alternate shell:s:" + Options.command);

	rdpSettings.println("shell working directory:s:" + Options.directory);
	rdpSettings.println("remoteapplicationmode:i:" + Options.remoteapp);
	// In RemoteApp mode the program and its optional arguments are also written as separate keys.
	if (Options.remoteapp == 1) {
	    rdpSettings.println("remoteapplicationprogram:s:" + Options.command);
	    if (Options.appcmdline.length() > 0)
		rdpSettings.println("remoteapplicationcmdline:s:"
			+ Options.appcmdline);
	}
	rdpSettings.println("disable wallpaper:i:" + Options.wallpaper);
	rdpSettings.println("allow font smoothing:i:" + Options.fontsmoothing);
	rdpSettings.println("allow desktop composition:i:"
		+ Options.desktopcomposition);
	rdpSettings.println("disable full window drag:i:" + Options.windowdrag);
	rdpSettings.println("disable menu anims:i:" + Options.menuanims);
	rdpSettings.println("disable themes:i:" + Options.themes);
	rdpSettings.println("bitmapcachepersistenable:i:" + Options.bitmapcache);
	rdpSettings.println("autoreconnection enabled:i:"
		+ Options.autoreconnection);
	// Derived from one bit of the performance flags: any set RDP5_NO_CURSORSETTINGS bit writes 1,
	// otherwise 0.
	rdpSettings.println("disable cursor setting:i:"
		+ ((Options.rdp5_performanceflags & Rdp.RDP5_NO_CURSORSETTINGS) > 0 ? "1"
			: "0"));

	rdpSettings.println("authentication level:i:0");
	// Credentials are not prompted for; mstsc is expected to take them from the entry stored for
	// TERMSRV/127.0.0.2.
	rdpSettings.println("prompt for credentials:i:0");
	rdpSettings.println("negotiate security layer:i:1");
	rdpSettings.println("compression:i:"
		+ (Options.bitmap_compression ? "1" : "0"));

	rdpSettings.println("use multimon:i:" + Options.dualMonitors);
	rdpSettings.println("span monitors:i:" + Options.spanMonitors);
	rdpSettings.close();

	return rdpSettingsFile;
    }

    /**
     * In RemoteApp mode it first tries to hand the connection to an instance already tunnelling to
     * the same server, and otherwise starts its own tunnel and registers its port. Returns true
     * once mstsc was started and has finished, or was handed to the existing tunnel; false means
     * fall back to the Java client.
     */
    private boolean runWindowsRdpClient(String mstscPath) {
	String path = System.getProperty("java.io.tmpdir");
	// With a 32-bit JVM on 64-bit Windows, mstsc is launched with an environment holding only
	// SystemRoot; otherwise it inherits the JVM's environment.
	boolean isWin64 = RdpUtils.isWin64();
	String jvmType = System.getProperty("sun.arch.data.model");

	File lockfile = new File(path, lockfilename);

	/* check whether another instance already tunnels to this server */
	if (Options.remoteapp == 1) {
	    FileChannel lockchannel = null;
	    // Up to five attempts one second apart. Post-decrement leaves 4 after a first-try success,
	    // -1 after five failures and 0 after an exception, so the positive check below means the
	    // lock is held; a lock obtained on the fifth try also leaves 0 and is released by the
	    // cleanup below without any registry lookup.
	    int trylocktime = 5;

	    while (trylocktime-- > 0) {
		try {
		    rand_lockfile = new RandomAccessFile(lockfile, "rw");
		    lockchannel = rand_lockfile.getChannel();
		    lock = lockchannel.tryLock();
		    if (null == lock) {
			if (rand_lockfile != null)
			    rand_lockfile.close();

			Thread.sleep(1000);
		    } else
			break;
		} catch (Exception ex) {
		    trylocktime = 0;
		    break;
		}
	    }

	    if (trylocktime > 0) {
		// Port stored by the instance that already serves this server name, or 0 if none.
		long lPort = this.ReadDWORDFromReg(regPath, Options.server);
		if (lPort > 0) {
		    /* test if the socket is created */
		    ServerSocket server = null;
		    byte[] loopback = { 127, 0, 0, 2 };

		    try {
			server = new ServerSocket((int) lPort, 0, InetAddress
				.getByAddress(loopback));
			if (server != null) {
			    server.close();
			}
		    } catch (IOException e) {
			/*
			 * Not able to bind on this port, some one listen on it.
			 * This mean other instance already exist
			 */
			Options.localport = (int) lPort;
			File rdpFile;

			if (((rdpFile = CreateRdpFile()) != null)) {
			    try {
				Process p = null;

				if (isWin64 && "32".equals(jvmType)) {
				    p = Runtime.getRuntime().exec(
					    new String[] {
						    mstscPath,
						    rdpFile.getCanonicalPath() },
					    new String[] { "SystemRoot="
						    + System.getenv("SystemRoot") },
					    tempDir);
				} else {
				    p = Runtime.getRuntime().exec(
					    new String[] {
						    mstscPath,
						    rdpFile.getCanonicalPath() },
					    null, tempDir);
				}

				try {
				    // The process is not waited for; the lock is released and true returned as
				    // soon as mstsc has been started against the other instance's tunnel.
				    if ((lock != null) && lock.isValid()) {
					lock.release();
					lock = null;
				    }
				    if (rand_lockfile != null) {
					rand_lockfile.close();
					rand_lockfile = null;
				    }
				} catch (IOException ex) {
				}
				return true;
			    } catch (IOException ex) {

			    }
			}
		    }
		}
	    }

	    // Reached whenever joining did not happen (no lock, no stored port, free port, or launch
	    // failure), so the lock is never held into the second phase.
	    try {
		if ((lock != null) && lock.isValid()) {
		    lock.release();
		    lock = null;
		}
		if (rand_lockfile != null) {
		    rand_lockfile.close();
		    rand_lockfile = null;
		}
	    } catch (IOException ex) {
	    }

	}

	/* Hide Windows Terminal Services Loading window */
	String windowtext = "Terminal Services Loading";
	RdpUtils.hideWindowbyName(windowtext);
	FileChannel lockchannel = null;
	int trylocktime = 5;

	// This second lock stays held while the tunnel starts and its port is written to the registry,
	// so another instance waiting in tryLock cannot read the registry before the value exists.
	if (Options.remoteapp == 1) {
	    while (trylocktime-- > 0) {
		try {
		    rand_lockfile = new RandomAccessFile(lockfile, "rw");
		    lockchannel = rand_lockfile.getChannel();
		    lock = lockchannel.tryLock();
		    if (null == lock) {
			if (rand_lockfile != null) {
			    rand_lockfile.close();
			    rand_lockfile = null;
			}
			Thread.sleep(1000);
		    } else
			break;
		} catch (Exception ex) {
		    trylocktime = 0;
		    break;
		}
	    }
	}

	// Reset before JTServer starts, because the RemoteApp wait below ends only when this flag
	// turns true.
	Options.remoteappexit = false;
	Runnable jts = new JTServer(Options.port, Options.server);
	new Thread(jts).start();
	// No timeout: the loop polls once a second until JTServer publishes a non-zero
	// Options.localport.
	while (true) {
	    try {
		Thread.sleep(1000);
	    } catch (Exception e) {
	    }

	    if (Options.localport != 0)
		break;
	}
	logger.debug("JTServer start...");

	try {
	    // A null result is checked only after credentials are stored and the port registered, so
	    // the lock-release branch below covers that case.
	    rdpSettingsFile = this.CreateRdpFile();

	    /*
	     * Store the credentials so that mstsc.exe can use them
	     */
	    if ((Options.username.length() > 0)
		    && (Options.password.length() > 0)
		    && (System.getProperty("os.name").toLowerCase()
			    .startsWith("windows"))) {
		try {
		    // The return value isn't checked; only an IOException from the search skips
		    // rdpWriteCred.
		    RDPClientChooser.findExecutable("cmdkey.exe");

		    String domainNameFormat = "";
		    if (Options.domain.length() == 0) {
			domainNameFormat = Options.username;
		    } else {
			domainNameFormat = Options.domain + "\\"
				+ Options.username;
		    }
		    RdpUtils.rdpWriteCred("TERMSRV/127.0.0.2", domainNameFormat,
			    Options.password);
		} catch (IOException e) {
		    logger.warn("Error searching for cmdkey.exe: " + e);
		} catch (Throwable t) {
		    logger.warn("Error executing cmdkey.exe", t);
		}
	    }

	    // Publishes this instance's port so later instances can join the tunnel.
	    if (Options.remoteapp == 1)
		WriteDWORDToReg(regPath, Options.server, Options.localport);

	    // On failure the RemoteApp lock must still be released, or waiting instances would give up
	    // after their five tries.
	    if (rdpSettingsFile == null || !rdpSettingsFile.isFile()) {
		if (Options.remoteapp == 1) {
		    try {
			if ((lock != null) && lock.isValid()) {
			    lock.release();
			    lock = null;
			}
			if (rand_lockfile != null) {
			    rand_lockfile.close();
			    rand_lockfile = null;
			}
		    } catch (Exception ex) {
		    }
		}

		return false;
	    }

	    logger.info("RDP settings written to \""
		    + rdpSettingsFile.getCanonicalPath() + "\".");

	    // Execute the RDP client; wait for it to complete.
	    try {
		Process p = null;
		if (isWin64 && "32".equals(jvmType)) {
		    p = Runtime.getRuntime().exec(
			    new String[] { mstscPath,
				    rdpSettingsFile.getCanonicalPath() },
			    new String[] { "SystemRoot="
				    + System.getenv("SystemRoot") }, tempDir);
		} else {
		    p = Runtime.getRuntime().exec(
			    new String[] { mstscPath,
				    rdpSettingsFile.getCanonicalPath() }, null,
			    tempDir);
		}
		logger.info("SystemRoot: " + System.getenv("SystemRoot"));
		// Set to 1 only after the native client process has been started.
		Options.jtunnelFlag = 1;
		if (Options.remoteapp == 1) {
		    try {
			if ((lock != null) && lock.isValid()) {
			    lock.release();
			    lock = null;
			}
			if (rand_lockfile != null) {
			    rand_lockfile.close();
			    rand_lockfile = null;
			}
		    } catch (Exception ex) {
		    }
		    /* wait until the remote application exits */
		    while (false == Options.remoteappexit) {
			Thread.sleep(100);
		    }

		    /* wait 3 seconds before deleting the registry entry */
		    for (int i = 3; i > 0; i--) {
			Thread.sleep(1000);
		    }

		    // if there is a second connection, reg and wait again
		    if (Options.second_conn) {
			this.WriteDWORDToReg(regPath, Options.server, Options.localport);
			Options.remoteappexit = false;
			while (false == Options.remoteappexit) {
			    Thread.sleep(100);
			}

		    }
		    // The registry entry is deleted only after all waits, so joining instances keep
		    // finding the port while the tunnel lives.
		    this.DeleteReg(regPath, Options.server);
		} else
		    p.waitFor();
	    } catch (Throwable t) {
		logger.warn(
			"Error executing native RDP client; falling back to Java client",
			t);
		return false;
	    }

	    // The file is deleted first, because File.delete removes a directory only when it is
	    // empty.
	    rdpSettingsFile.delete();
	    tempDir.delete();

	    /*
	     * Remove the stored credentials again
	     */
	    if ((Options.username.length() > 0)
		    && (Options.password.length() > 0)
		    && (System.getProperty("os.name").toLowerCase()
			    .startsWith("windows"))) {
		try {
		    RDPClientChooser.findExecutable("cmdkey.exe");
		    RdpUtils.rdpDeleteCred("TERMSRV/127.0.0.2");
		} catch (IOException e) {
		    logger.warn("Delete Credential failed: " + e);
		} catch (Throwable t) {
		    logger.warn("Delete Credential failed:", t);
		}
	    }

	    return true;
	} catch (IOException e) {
	    logger.error(e, e);
	    logger.warn("RDP Client Completed");
	    return false;
	}
    }

    /**
     * Starts JTServer and waits for its port, then writes a settings file that includes the
     * username and clear password and targets 127.0.0.1. When both username and password are set
     * it adds a keychain item, then strips the quarantine attribute and opens the file with the
     * native client. After waiting for the client it deletes the keychain item, then the file and
     * directory.
     */
    private boolean runMacRdpClient(String[] args) throws IOException {
	String[] rdpcmd, keychaincmd;

	logger.info("RunMacRemoteDesktopConnection()");

	// start JTServer
	Runnable jts_mac = new JTServer(Options.port, Options.server);
	new Thread(jts_mac).start();

	// Same unbounded one-second poll as on Windows, ended only by a non-zero Options.localport.
	while (true) {
	    try {
		Thread.sleep(1000);
	    } catch (Exception e) {
	    }
	    if (Options.localport != 0)
		break;
	}

	logger.debug("JTServer start...");

	try {
	    tempDir = RDPClientChooser.createTempDir("SecureRDP", "_rdp");

	    // to get bookmark name
	    String temp = Options.bookmarkname.replaceAll("\\.", ",");
	    String target = temp.replaceAll("[^\\dA-Za-z ]", "_");
	    // Unlike the Windows name, spaces also become underscores, e.g. "My srv.1" becomes
	    // "My_srv_1-SecureRDP.rdp".
	    target = target.replaceAll(" ", "_");
	    // Assigns the static field, so getRdpSettingsFile returns this file.
	    rdpSettingsFile = new File(tempDir, target + "-SecureRDP" + ".rdp");
	    rdpSettingsFile.deleteOnExit();
	    tempDir.deleteOnExit();
	    PrintWriter rdpSettings = new PrintWriter(new BufferedWriter(
		    new FileWriter(rdpSettingsFile)));

	    rdpSettings.println("username:s:" + Options.username);
	    rdpSettings.println("clear password:s:" + Options.password);
	    rdpSettings.println("domain:s:" + Options.domain);
	    rdpSettings.println("full address:s:" + "127.0.0.1" + ":"
		    + Options.localport);
	    rdpSettings.println("screen mode id:i:"
		    + (Options.fullscreen ? "2" : "1"));
	    rdpSettings.println("desktopwidth:i:" + Options.width);
	    rdpSettings.println("desktopheight:i:" + Options.height);
	    rdpSettings.println("session bpp:i:" + Options.server_bpp);
	    rdpSettings.println("displayconnectionbar:i:"
		    + Options.displayconnectionbar);

	    rdpSettings.println("connect to console:i:" + Options.console);
	    rdpSettings.println("administrative session:i:" + Options.console);
	    // Cleared after writing, as in CreateRdpFile.
	    Options.console = 0;

	    rdpSettings.println("use multimon:i:" + Options.dualMonitors);
	    rdpSettings.println("span monitors:i:" + Options.spanMonitors);
	    rdpSettings.println("audiomode:i:" + Options.audiomode);
	    rdpSettings.println("keyboardhook:i:" + Options.keyboardhook);
	    rdpSettings.println("redirectclipboard:i:"
		    + Options.redirectclipboard);
	    rdpSettings.println("redirectdrives:i:" + Options.redirectdrives);
	    rdpSettings.println("redirectprinters:i:" + Options.redirectprinters);
	    rdpSettings.println("redirectcomports:i:" + Options.redirectcomports);
	    rdpSettings
		    .println("redirectsmartcards:i:" + Options.redirectsmartcards);
	    rdpSettings.println("redirectposdevices:i:"
		    + Options.redirectposdevices);

	    rdpSettings.println("alternate shell:s:" + Options.command);
	    rdpSettings.println("shell working directory:s:"
		    + Options.directory);
	    logger.info("remoteapp: " + Options.remoteapp);
	    rdpSettings.println("remoteapplicationmode:i:" + Options.remoteapp);
	    rdpSettings.println("remoteapplicationprogram:s:" + Options.command);
	    rdpSettings.println("disable wallpaper:i:" + Options.wallpaper);
	    rdpSettings.println("allow font smoothing:i:" + Options.fontsmoothing);
	    rdpSettings.println("allow desktop composition:i:"
		    + Options.desktopcomposition);
	    rdpSettings
		    .println("disable full window drag:i:" + Options.windowdrag);
	    rdpSettings.println("disable menu anims:i:" + Options.menuanims);
	    rdpSettings.println("disable themes:i:" + Options.themes);
	    rdpSettings.println("bitmapcachepersistenable:i:" + Options.bitmapcache);
	    rdpSettings.println("autoreconnection enabled:i:"
		    + Options.autoreconnection);
	    rdpSettings.println("disable cursor setting:i:"
		    + ((Options.rdp5_performanceflags & Rdp.RDP5_NO_CURSORSETTINGS) > 0 ? "1"
			    : "0"));
	    rdpSettings.println("authentication level:i:0");
	    rdpSettings.println("enableCredSSPSupport:i:0");
	    rdpSettings.println("prompt for credentials:i:0");
	    rdpSettings.println("negotiate security layer:i:1");
	    rdpSettings.println("compression:i:"
		    + (Options.bitmap_compression ? "1" : "0"));
	    rdpSettings.close();

	    if (!rdpSettingsFile.isFile()) {
		return false;
	    }

	    logger.info("RDP settings written to \""
		    + rdpSettingsFile.getCanonicalPath() + "\".");

	    // The domain is prefixed only when the username has no backslash yet, e.g. "bob" with
	    // "CORP" gives "CORP\bob", while "CORP\bob" is kept as is.
	    String account = Options.username;
	    if ((Options.username.indexOf('\\') == -1)
		    && (Options.domain.length() > 0)) {
		account = Options.domain + "\\" + Options.username;
	    }

	    // use shell script to start RDP connection and wait to finish
	    rdpcmd = new String[] {
		    "/bin/sh",
		    "-c",
		    "open -a 'Remote Desktop Connection' -W '"
			    + rdpSettingsFile.getCanonicalPath() + "'" };

	    // Add credential to system keychain to prevent from popping out
	    // Enter key dialog.
	    keychaincmd = new String[] {
		    "/usr/bin/security",
		    "add-generic-password",
		    "-a",
		    account,
		    "-s",
		    "Remote Desktop Connection 2 Password for 127.0.0.1",
		    "-T", "/Applications/Remote Desktop Connection.app", "-U",
		    "-w" };

	    // Execute the RDP client by using Runtime.getRuntime().exec(); wait
	    // for the process to complete.
	    try {
		Process p = null;

		if ((Options.username.length() > 0)
			&& (Options.password.length() > 0)) {
		    // The keychain is touched only when both username and password are set, the same
		    // condition used for the deletion below.
		    p = Runtime.getRuntime().exec(
			    keychaincmd,
			    new String[] { "HOME="
				    + System.getProperty("user.home") }, tempDir);
		    // -w last: security asks for the password, then for it retyped
		    PrintWriter password = new PrintWriter(p.getOutputStream());
		    password.println(Options.password);
		    password.println(Options.password);
		    password.close();
		    p.waitFor();
		}

		logger.info("user.home: " + System.getProperty("user.home"));
		// Runs to completion before the client is opened, so the settings file has lost the
		// quarantine attribute before the client reads it.
		p = Runtime.getRuntime().exec(
			"xattr -d -r com.apple.quarantine "
				+ rdpSettingsFile.getCanonicalPath(),
			new String[] { "HOME="
				+ System.getProperty("user.home") }, tempDir);
		p.waitFor();

		p = Runtime.getRuntime().exec(
			rdpcmd,
			new String[] { "HOME="
				+ System.getProperty("user.home") }, tempDir);
		logger.info("RDP Client launched ...");
		// Set only after the client process has been started, as on Windows.
		Options.jtunnelFlag = 1;
		p.waitFor();

		// Remove the credential from the keychain again
		if ((Options.username.length() > 0)
			&& (Options.password.length() > 0)) {
		    // Uses the same account and service strings as the add command, so it removes exactly
		    // that item.
		    p = Runtime.getRuntime().exec(
			    new String[] { "/usr/bin/security",
				    "delete-generic-password", "-a", account,
				    "-s",
				    "Remote Desktop Connection 2 Password for 127.0.0.1" },
			    new String[] { "HOME="
				    + System.getProperty("user.home") }, tempDir);
		    p.waitFor();
		}

	    } catch (Throwable t) {
		logger.warn(
			"Error executing native RDP client; falling back to Java client",
			t);
		// The file and directory are removed on this path too, in the same order as on success.
		rdpSettingsFile.delete();
		tempDir.delete();
		return false;
	    }

	    rdpSettingsFile.delete();
	    tempDir.delete();
	} catch (IOException e) {
	    logger.error(e, e);
	    return false;
	}

	// Logged at warn level, although this is the normal success path.
	logger.warn("RDP Client Completed");
	return true;

    }

    /**
     * Find the specified executable in SystemRoot\System32 or the System PATH.
     * 
     * @param exe
     * @return the canonical path to the executable, or null if not found.
     * @throws IOException
     *             if there is a serious error finding the executable.
     */
    private static String findExecutable(String exe) throws IOException {
	/*
	 * Look in the 'SystemRoot\System32' directory first, then search the
	 * system PATH.
	 */
	String mstscPath = System.getenv("SystemRoot") + "\\System32";

	// Where SystemRoot is not set, getenv returns null and the string becomes "null\System32", so
	// the lookup usually moves on to the PATH search.
	File mstscFile = new File(mstscPath, exe);
	// Existence alone is not enough; testExecute must also be able to start the file.
	if (mstscFile.exists() && testExecute(mstscFile.getCanonicalPath())) {

	    return mstscFile.getCanonicalPath();
	}

	String path = getSystemPath();
	// Entries are split on File.pathSeparator (";" on Windows, ":" elsewhere) and the first one
	// that holds a startable file wins.
	String[] paths = path.split(File.pathSeparator);

	for (int i = 0; i < paths.length; i++) {
	    File exeFile = new File(paths[i], exe);
	    if (exeFile.exists() && testExecute(exeFile.getCanonicalPath())) {
		return exeFile.getCanonicalPath();
	    }
	}
	return null;
    }

    /**
     * Starting the process is the executability check; it is destroyed at once, and only an
     * IOException from exec yields false.
     */
    private static boolean testExecute(String exe) {
	try {
	    Process p = Runtime.getRuntime().exec(exe);
	    p.destroy();
	    return true;
	} catch (IOException e) {
	    return false;
	}
    }

    private static String getSystemPath() throws IOException {
	String os = System.getProperty("os.name");

	if (os.toLowerCase().startsWith("windows")) {
	    return getSystemPathWindows();
	} else {
	    return getSystemPathUnix();
	}
    }

    private static String getSystemPathUnix() throws IOException {
	// PATH is read from the output of env; the last line starting with "path=" in any letter case
	// wins, and null is returned if none appears.
	Process proc = Runtime.getRuntime().exec("env");
	BufferedReader in = new BufferedReader(new InputStreamReader(proc
		.getInputStream()));

	String line;
	String path = null;
	while ((line = in.readLine()) != null) {
	    if (line.toLowerCase().startsWith("path=")) {
		path = line.substring(5);
	    }
	}
	in.close();

	return path;
    }

    private static String getSystemPathWindows() throws IOException {
	// Same parsing as on Unix, fed by the output of cmd /c set.
	Process proc = Runtime.getRuntime().exec(
		new String[] { "cmd", "/c", "set" });
	BufferedReader in = new BufferedReader(new InputStreamReader(proc
		.getInputStream()));

	String line;
	String path = null;
	while ((line = in.readLine()) != null) {
	    if (line.toLowerCase().startsWith("path=")) {
		path = line.substring(5);
	    }
	}
	in.close();

	return path;
    }

    /**
     * Null until one of the runners has written a settings file.
     */
    public static File getRdpSettingsFile() {
	return rdpSettingsFile;
    }

    /**
     * Copies the named native library stored in the jar to destFolder
     * 
     * @param destFolder
     * @return the copied file, or null on failure
     */
    private static File copyNativeDllToPath(String destFolder, String dll) {
	// ensure the folders to the folder exist
	new File(destFolder).mkdirs();

	// setup the full path to where the dll will be written
	File destFile = new File(destFolder + dll);
	// The library copy is removed when the JVM exits.
	destFile.deleteOnExit();
	logger.info("RdpUtils location = " + destFile);
	try {
	    // Get the local resource that are saved in the jar
	    InputStream is = RDPClientChooser.class.getResourceAsStream("/"
		    + dll);
	    if (is == null)
		return null;

	    // Read the library
	    int szb = is.available();
	    // available() is only a first size guess: whenever the buffer is full it grows by 8192
	    // bytes, and reading stops at a non-positive count; e.g. a guess of 0 starts with an empty
	    // array that grows to 8192 on the first pass.
	    int off = 0;
	    byte[] buff = new byte[szb];

	    while (true) {
		if (off == buff.length)
		    buff = Arrays.copyOf(buff, off + 8192);
		int read = is.read(buff, off, buff.length - off);
		if (read <= 0)
		    break;
		off += read;
	    }
	    is.close();

	    // Open an output stream to the library location
	    FileOutputStream fos = new FileOutputStream(destFile);
	    // The buffer size matches the byte array, so the single write below goes out in one block.
	    BufferedOutputStream out = new BufferedOutputStream(fos, buff.length);

	    // Write the library to the destination
	    out.write(buff, 0, off);
	    out.close();
	} catch (Exception exception) {
	    // Any failure yields null; the caller ignores the result, and the following loadJniLibrary
	    // then fails and exits.
	    return null;
	}
	return destFile;
    }

    /**
     * Load RdpUtils native library.
     *
     */
    private static void loadJniLibrary(String dllpath) {
	String lib;
	String libPath;
	String separator = System.getProperty("path.separator");

	String model = System.getProperty("sun.arch.data.model");
	if (model.equals("64")) {
	    // mapLibraryName yields "RdpUtils64.dll" or "RdpUtils.dll" on Windows, the same names
	    // Options.libs holds, so this path matches the copied file.
	    lib = System.mapLibraryName("RdpUtils64");
	} else {
	    lib = System.mapLibraryName("RdpUtils");
	}

	libPath = dllpath + lib;

	logger.info("Loading JNI library: " + libPath);

	try {
	    // System.load needs an absolute path, which here is the tmpdir string plus the mapped
	    // name.
	    System.load(libPath);
	    logger.info("JNI library loaded successfully.");
	} catch (Throwable t) {
	    logger.info("Could not load " + lib);

	    // On failure the search path is logged for diagnosis before exiting.
	    String javaLibraryPath = System.getProperty("java.library.path");
	    if (javaLibraryPath != null) {
		logger.info("Contents of java.library.path:");
		String path[] = javaLibraryPath.split(separator);
		for (int i = 0; i < path.length; i++) {
		    logger.info("  " + path[i]);
		}
	    } else {
		logger.info("java.library.path is null");
	    }
	    String newline = System.getProperty("line.separator");
	    String message = "There was a problem loading the Password JNI library."
		    + newline
		    + "Please use compatible version of Java installed.  SonicWALL recommends"
		    + newline + "Sun Java 1.4 or higher.";

	    // The JVM then exits with status 0, so no client of either kind runs.
	    logger.info(newline + message + newline + newline
		    + "Press CTRL-C to exit");

	    // do a hard exit with status code = 0
	    System.exit(0);
	}
    }

    /**
     * Creates a new temp directory based on the specified prefix and suffix
     * 
     * @param prefix
     * @param suffix
     * @return the created directory
     * @throws IOException
     */
    public static File createTempDir(String prefix, String suffix)
	    throws IOException {
	// createTempFile reserves a unique name; the file is deleted and a directory of that name is
	// created, and the result of mkdirs is not checked.
	File targetDirectory = File.createTempFile(prefix, suffix);
	targetDirectory.delete();
	targetDirectory.mkdirs();
	return targetDirectory;
    }
}
