/* Stand-in for at.jta's registry key (see Regor): the key's folder. */
package at.jta;

import java.io.File;

public class Key {
    final File folder;

    Key(File folder) {
	this.folder = folder;
    }
}
