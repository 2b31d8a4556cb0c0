package rdp;

import java.lang.reflect.Field;

import org.apache.log4j.Logger;

/**
 * The start: each argument name=value sets the Options field of that name,
 * then the native RDP client runs if RDPClientChooser finds one.
 */
public class Rdesktop {
    static Logger logger = Logger.getLogger(Rdesktop.class);

    public static void main(String[] args) {
	for (int i = 0; i < args.length; i++) {
	    // Only the first '=' splits the argument, so "password=a=b" sets "a=b". A later argument
	    // of the same name overrides an earlier one.
	    int eq = args[i].indexOf('=');
	    try {
		Field field = Options.class.getField(args[i].substring(0, eq));
		String value = args[i].substring(eq + 1);
		if (field.getType() == int.class) {
		    field.setInt(null, Integer.parseInt(value));
		} else if (field.getType() == boolean.class) {
		    // This never fails: any value other than "true", in any case, gives false.
		    field.setBoolean(null, Boolean.parseBoolean(value));
		} else {
		    field.set(null, value);
		}
	    } catch (NoSuchFieldException e) {
		System.err.println("Unknown option: " + args[i]);
		// Exit 2 marks a bad argument, apart from the 1 returned when no native client ran.
		System.exit(2);
	    } catch (Exception e) {
		// no '=', or a number that does not parse
		System.err.println("Malformed argument (name=value): " + args[i]);
		System.exit(2);
	    }
	}

	if (new RDPClientChooser().RunNativeRDPClient(args)) {
	    // halt, not exit: a RemoteApp launch that reuses another instance's
	    // tunnel returns at once, and its settings file, marked
	    // deleteOnExit, must outlive us until mstsc has read it
	    Runtime.getRuntime().halt(0);
	}
	logger.info("No native RDP client ran: the Java RDP client is needed,"
		+ " and it is not part of this launcher.");
	System.exit(1);
    }
}
