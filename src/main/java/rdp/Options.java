/*
 * Holds one connection's settings in static fields, which Rdesktop.main sets by reflection through
 * Options.class.getField, so each public field name is an argument name and its type picks the
 * parse: int, boolean or String. The last three fields are volatile because JTServer's threads
 * write them while another thread reads them.
 */
package rdp;

/**
 * The settings of one connection, set by the start from its name=value
 * arguments, and the tunnel's state that RDPClientChooser polls.
 */
public class Options {
    public static String server = "";
    /**
     * Set from "port=" by Integer.parseInt; a value that does not parse ends the start with
     * "Malformed argument" and exit code 2, as for every int field.
     */
    public static int port = 3389;
    public static String username = "";
    public static String password = "";
    public static String domain = "";
    public static String bookmarkname = "";
    public static String command = "";
    public static String appcmdline = "";
    public static String directory = "";
    public static String libs = "";

    /**
     * Boolean fields take Boolean.parseBoolean, so any value other than "true", in any case, gives
     * false without an error.
     */
    public static boolean fullscreen = false;
    public static int width = 800;
    public static int height = 600;
    public static int server_bpp = 16;
    public static int displayconnectionbar = 0;
    public static int console = 0;
    public static int audiomode = 0;
    public static int keyboardhook = 0;
    public static int redirectclipboard = 0;
    public static int redirectdrives = 0;
    public static int redirectprinters = 0;
    public static int redirectcomports = 0;
    public static int redirectsmartcards = 0;
    public static int redirectposdevices = 0;
    public static int remoteapp = 0;
    public static int wallpaper = 0;
    public static int fontsmoothing = 0;
    public static int desktopcomposition = 0;
    public static int windowdrag = 0;
    public static int menuanims = 0;
    public static int themes = 0;
    public static int bitmapcache = 0;
    public static int autoreconnection = 0;
    public static int rdp5_performanceflags = 0;
    public static boolean bitmap_compression = false;
    public static int dualMonitors = 0;
    public static int spanMonitors = 0;
    public static int jtunnelFlag = 0;

    /* set by the tunnel (JTServer), polled by RDPClientChooser */
    public static volatile int localport = 0;
    /**
     * JTServer.relay sets this once a relayed connection ends, including when server:port cannot
     * be reached.
     */
    public static volatile boolean remoteappexit = false;
    /**
     * Becomes true when the tunnel accepts a connection after its first one.
     */
    public static volatile boolean second_conn = false;
}
