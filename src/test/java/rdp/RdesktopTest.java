/*
 * Runs rdp.Rdesktop directly in a child JVM. The first test puts an empty executable named
 * rdesktop first on PATH and expects it to be found, yet the run still ends with exit code 1. The
 * second test expects each bad argument to give one line of output.
 */
package rdp;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThat;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RdesktopTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void onLinuxFindsRdesktopButNeedsTheJavaClient() throws Exception {
	// An empty file is enough, since the test only expects it to be found. Putting home first on
	// PATH makes it the first match.
	File rdesktop = home.newFile("rdesktop");
	rdesktop.setExecutable(true);
	Child child = new Child(home.getRoot(), "rdp.Rdesktop",
		"server=127.0.0.1", "port=3389");
	child.builder.environment().put("PATH",
		home.getRoot() + File.pathSeparator + System.getenv("PATH"));

	assertEquals(1, child.start().exitValue());
	assertThat(child.output(), containsString(
		"Found native Remote Desktop client: " + rdesktop.getCanonicalPath()));
	assertThat(child.output(), containsString("the Java RDP client is needed"));
    }

    @Test
    public void badArgumentGetsOneLine() throws Exception {
	// "bogus=1" fails getField and prints "Unknown option". "port" has no '=', so substring(0, -1)
	// throws and prints "Malformed argument". Both exit with code 2.
	for (String arg : new String[] { "bogus=1", "port" }) {
	    Child child = new Child(home.getRoot(), "rdp.Rdesktop", arg);
	    assertNotEquals(0, child.start().exitValue());
	    // "x\n".split("\n") drops the trailing empty string, so one line gives a length of 1.
	    assertEquals(1, child.output().split("\n").length);
	    assertThat(child.output(), containsString(arg));
	}
    }
}
