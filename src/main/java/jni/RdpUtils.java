package jni;

/**
 * The RdpUtils native library (RdpUtils.dll / RdpUtils64.dll), loaded by
 * RDPClientChooser.loadJniLibrary.
 */
public class RdpUtils {
    public static native byte[] rdpEncrypt(String password);

    public static native boolean isWin64();

    public static native void hideWindowbyName(String windowtext);

    public static native void rdpWriteCred(String target, String user,
	    String password);

    public static native void rdpDeleteCred(String target);

    /**
     * @return the bytes as a string of hex digits
     */
    public static String printBytes(byte[] bytes) {
	// Each byte gives two uppercase hex digits, and a negative byte counts from 256, so {1, -1}
	// gives "01FF". An empty array gives an empty string.
	StringBuilder hex = new StringBuilder();
	for (int i = 0; i < bytes.length; i++) {
	    hex.append(String.format("%02X", bytes[i]));
	}
	return hex.toString();
    }
}
