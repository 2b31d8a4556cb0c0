/* Stand-in for at.jta's registry error (see Regor). */
package at.jta;

public class RegistryErrorException extends Exception {
    public RegistryErrorException(String message) {
	super(message);
    }
}
