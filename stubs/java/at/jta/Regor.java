/*
 * Stand-in for the at.jta Windows registry library, which no package registry
 * serves: a key is a folder and a value a file under ~/.registry, so that two
 * processes share them as they share the registry.
 */
package at.jta;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Regor {
    public static final String HKEY_CURRENT_USER = "HKEY_CURRENT_USER";

    private static File folder(String hive, String path) {
	return new File(System.getProperty("user.home"), ".registry/" + hive
		+ "/" + path.replace('\\', '/'));
    }

    /** @return the key, or null when it is absent */
    public Key openKey(String hive, String path) {
	File folder = folder(hive, path);
	return folder.isDirectory() ? new Key(folder) : null;
    }

    public Key createKey(String hive, String path) {
	folder(hive, path).mkdirs();
	return openKey(hive, path);
    }

    /** @return the value as 0x and hex digits */
    public String readDword(Key key, String name)
	    throws RegistryErrorException {
	try {
	    String value = new String(Files.readAllBytes(new File(key.folder,
		    name).toPath()), "US-ASCII");
	    return "0x" + Long.toHexString(Long.parseLong(value));
	} catch (IOException e) {
	    throw new RegistryErrorException("no value " + name + ": " + e);
	}
    }

    /** @param value the number in decimal */
    public void saveDword(Key key, String name, String value)
	    throws RegistryErrorException {
	try {
	    Files.write(new File(key.folder, name).toPath(),
		    value.getBytes("US-ASCII"));
	} catch (IOException e) {
	    throw new RegistryErrorException("cannot save " + name + ": " + e);
	}
    }

    public void deleteEntry(Key key, String name)
	    throws RegistryErrorException {
	if (!new File(key.folder, name).delete()) {
	    throw new RegistryErrorException("no value " + name);
	}
    }

    public void closeKey(Key key) {
    }
}
