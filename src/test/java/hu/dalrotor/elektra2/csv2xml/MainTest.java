/*
 * Exercises the CSV-to-XML converter end to end through Main.main: each test writes a CSV into a
 * temporary folder, runs main on its path, then checks either the sibling "<name>-output.xml" with
 * XPath or the "<name>-error.txt" report. The tests cover rejected inputs and four form layouts,
 * checking chapter splitting, column renaming, zero padding and merging of rows as seen in the
 * output.
 */
package hu.dalrotor.elektra2.csv2xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * Runs the converter from the command line entry point on CSV files written into a temporary folder.
 *
 */
public class MainTest {

	/**
	 * Each test gets a fresh folder that is deleted afterwards, so output files from one test can
	 * never satisfy assertions in another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Semicolon-separated chapter 0 header; tests append one data line whose first two values
	 * (MC01, MEV) select the form layout.
	 */
	static final String CHAPTER0 = "{fejezet;sorrend}\n0;1\n{MC01;MEV;MHO;M003_G;M003}\n";

	// writes a CSV file into the temporary folder
	File csv(String name, String content, String enc) throws Exception {
		File f = new File(tmp.getRoot(), name + ".csv");
		// The encoding parameter lets form1470 write ISO-8859-2 bytes for its accented country
		// names.
		Files.write(f.toPath(), content.getBytes(enc));
		return f;
	}

	static String read(File dir, String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
	}

	// converts a CSV from the command line and parses its output
	Document convert(String name, String content, String enc) throws Exception {
		Main.main(new String[] { csv(name, content, enc).getPath() });
		// The output name is derived from the input name, so "f1405.csv" is read back as
		// "f1405-output.xml" in the same folder.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(tmp.getRoot(), name + "-output.xml"));
	}

	static String x(Document doc, String expr) throws Exception {
		// The result comes back as a string, so counts read as "3", concatenations as one joined
		// string, and missing nodes as "".
		return XPathFactory.newInstance().newXPath().evaluate(expr, doc);
	}

	@Test
	public void unknownFormIsReported() throws Exception {
		File f = csv("a", CHAPTER0 + "1405;2021;03;12345678;87654321\n", "UTF-8");
		Main.main(new String[] { f.getPath() });
		// Form 1405 with year 2021 is rejected while 1405 with 2019 converts in form1405, so the
		// year takes part in picking the form; the report shows the year as "21" and no XML is
		// written.
		assertTrue(read(tmp.getRoot(), "a-error.txt").contains("Unknown form type: MC01=1405, MEV=21"));
		assertFalse(new File(tmp.getRoot(), "a-output.xml").exists());
	}

	@Test
	public void missingChapter0IsReportedAndNextFileProcessed() throws Exception {
		File a = csv("a", "foo;bar\n1;2\n", "UTF-8");
		File b = csv("b", "{fejezet;sorrend}\n1;1\n{TEKOD}\n123\n", "UTF-8");
		File c = csv("c", CHAPTER0 + "1405;2021;03;12345678;87654321\n", "UTF-8");
		// One call with three paths: each file gets its own error report, so a failure in a or b
		// does not stop c being processed.
		Main.main(new String[] { a.getPath(), b.getPath(), c.getPath() });
		String errA = read(tmp.getRoot(), "a-error.txt");
		assertTrue(errA.contains("{fejezet;sorrend} line missing") && errA.contains("Chapter 0 not found or empty"));
		assertTrue(read(tmp.getRoot(), "b-error.txt").contains("Chapter 0 not found or empty"));
		assertTrue(read(tmp.getRoot(), "c-error.txt").contains("Unknown form type"));
		assertFalse(new File(tmp.getRoot(), "a-output.xml").exists() || new File(tmp.getRoot(), "b-output.xml").exists());
	}

	@Test
	public void form1405() throws Exception {
		// Three chapter 3 rows give three chapter 2 elements ordered 1, 2, 3; row b shows V01,
		// V02_EV and V24 renamed to M0995, LIAA101_EV and M009_2, plus an empty MLI06.
		Document doc = convert("f1405", CHAPTER0 + "1405;2019;03;12345678;87654321\n{fejezet;sorrend}\n3;1\n{V01;V02_EV;V24}\na;2001;x\nb;2002;y\nc;2003;z\n", "UTF-8");
		assertEquals("3", x(doc, "count(/form/chapter[identifier='2'])"));
		assertEquals("123", x(doc, "concat(/form/chapter[2]/order, /form/chapter[3]/order, /form/chapter[4]/order)"));
		assertEquals("b2002y", x(doc, "concat(/form/chapter[3]/data[identifier='M0995']/value, /form/chapter[3]/data[identifier='LIAA101_EV']/value, /form/chapter[3]/data[identifier='M009_2']/value)"));
		assertEquals("1", x(doc, "count(/form/chapter[3]/data[identifier='MLI06']/value[.=''])"));
	}

	@Test
	public void form1470() throws Exception {
		// Comma-separated input: IRANY 2 rows go to chapter 1, IRANY 1 rows form one chapter 2 per
		// EBOPS (9 padded to "009", then 210), and the IRANY 3 row yields no row, giving 2 + 1 + 1
		// = 4 numbered rows.
		Document doc = convert("f1470", "{fejezet,sorrend}\n0,1\n{MC01,MEV,MHO,M003_G,M003}\n1470,2021,03,12345678,87654321\n{fejezet,sorrend}\n4,1\n"
				+ "{IRANY,EBOPS,ORSZAG,OSSZEG}\n1,9,Magyarország,100\n2,205,Németország,200\n1,9,Ausztria,300\n3,9,X,1\n1,210,Csehország,5\n", "ISO-8859-2");
		assertEquals("205", x(doc, "/form/chapter[identifier='1']/data[identifier='EBOPS_E']/value"));
		assertEquals("2", x(doc, "count(/form/chapter[identifier='2'])"));
		assertEquals("009", x(doc, "/form/chapter[identifier='2'][order='1']/data[identifier='EBOPS_I']/value"));
		assertEquals("2Ausztria", x(doc, "concat(/form/chapter[identifier='2'][order='1']//row[2]/data[identifier='SORSZAM_I']/value, /form/chapter[identifier='2'][order='1']//row[2]/data[identifier='ORSZ_I']/value)"));
		assertEquals("1Csehország", x(doc, "concat(/form/chapter[identifier='2'][order='2']//row/data[identifier='SORSZAM_I']/value, /form/chapter[identifier='2'][order='2']//row/data[identifier='ORSZ_I']/value)"));
		assertEquals("Németország", x(doc, "/form/chapter[identifier='1']//row/data[identifier='ORSZ_E']/value"));
		assertEquals("4", x(doc, "count(//row[data/identifier='SORSZAM_E' or data/identifier='SORSZAM_I'])"));
		assertEquals("0", x(doc, "count(/form/chapter[identifier='4']//value)"));
	}

	@Test
	public void intrastat2010() throws Exception {
		// Rows 1 and 3 share their keys including PADO P1, so they merge: KGM 12,5 + 0,25 gives
		// "13", SZAOSSZ "1 234" + 1 gives "1235", STAERT 0,1 + 0,3 gives "0,400"; the P2 row stays
		// separate.
		Document doc = convert("f2010", CHAPTER0 + "2010;2020;3;12345678;87654321\n{fejezet;sorrend}\n1;1\n{TEKOD;UKOD;RTA;SZAORSZ;PADO;KGM;KIEGME;SZAOSSZ;STAERT}\n"
				+ "01012100;11;DE;DE;P1;12,5;;1 234;0,1\n01012100;11;DE;DE;P2;1;;;\n01012100;11;DE;DE;P1;0,25;;1;0,3\n", "UTF-8");
		assertEquals("2003", x(doc, "concat(//data[identifier='MEV']/value, //data[identifier='MHO']/value)"));
		assertEquals("2", x(doc, "count(//row)"));
		assertEquals("00001 P1 13 1235 0,400", x(doc, "concat(//row[1]/data[identifier='T_SORSZ']/value, ' ', //row[1]/data[identifier='PADO']/value, ' ', "
				+ "//row[1]/data[identifier='KGM']/value, ' ', //row[1]/data[identifier='SZAOSSZ']/value, ' ', //row[1]/data[identifier='STAERT']/value)"));
		assertEquals("00002 P2", x(doc, "concat(//row[2]/data[identifier='T_SORSZ']/value, ' ', //row[2]/data[identifier='PADO']/value)"));
	}

	@Test
	public void intrastat2012() throws Exception {
		StringBuilder rows = new StringBuilder("{fejezet;sorrend}\n1;1\n{TEKOD;UKOD;FTA;SZAORSZ;PADO;KGM;KIEGME;SZAOSSZ;STAERT}\n");
		// Twenty-six rows with distinct TEKOD values, one more than the first chapter takes.
		for (int i = 0; i < 26; i++) {
			rows.append(10000000 + i).append(";11;AT;AT;P;1;;2;3\n");
		}
		Document doc = convert("f2012", CHAPTER0 + "2012;2021;03;12345678;87654321\n" + rows, "UTF-8");
		// The rows split into chapter 1 order 1 with 25 rows and order 2 with the remaining 1; FTA
		// is kept and PADO is dropped.
		assertEquals("12", x(doc, "concat(/form/chapter[identifier='1'][1]/order, /form/chapter[identifier='1'][2]/order)"));
		assertEquals("25 1", x(doc, "concat(count(/form/chapter[identifier='1'][1]//row), ' ', count(/form/chapter[identifier='1'][2]//row))"));
		assertEquals("AT", x(doc, "//row[1]/data[identifier='FTA']/value"));
		assertEquals("0", x(doc, "count(//data[identifier='PADO'])"));
	}

}
