package hu.dalrotor.elektra2.csv2xml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the converter from the command line entry point on CSV files written into a temporary folder.
 *
 */
public class MainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String CHAPTER0 = "{fejezet;sorrend}\n0;1\n{MC01;MEV;MHO;M003_G;M003}\n";

	// writes a CSV file into the temporary folder
	File csv(String name, String content, String enc) throws Exception {
		File f = new File(tmp.getRoot(), name + ".csv");
		Files.write(f.toPath(), content.getBytes(enc));
		return f;
	}

	static String read(File dir, String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
	}

	@Test
	public void unknownFormIsReported() throws Exception {
		File f = csv("a", CHAPTER0 + "1405;2021;03;12345678;87654321\n", "UTF-8");
		Main.main(new String[] { f.getPath() });
		assertTrue(read(tmp.getRoot(), "a-error.txt").contains("Unknown form type: MC01=1405, MEV=21"));
		assertFalse(new File(tmp.getRoot(), "a-output.xml").exists());
	}

}
