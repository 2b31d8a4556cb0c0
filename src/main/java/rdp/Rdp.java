package rdp;

/**
 * This flag combines with others by OR; 0x40 is bit 6.
 */
public class Rdp {
    /* RDP5 performance flag: disable cursor settings */
    public static final int RDP5_NO_CURSORSETTINGS = 0x40;
}
