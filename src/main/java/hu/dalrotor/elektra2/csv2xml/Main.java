/*
 * Reads one CSV file per path, guesses its encoding, and parses its lines into CSVData chapters
 * and instances through a state machine. It then checks the chapter 0 fields, picks a
 * DocumentProcessor by MC01 and MEV, builds the XML tree, indents it and writes it next to the
 * source. Errors are collected in a side file created on the first error. The static commandLine
 * flag decides whether messages go to stderr or to dialog boxes.
 */
package hu.dalrotor.elektra2.csv2xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Converts .CSV data files to ELEKTRA 2.0 .xml format.
 *
 */

public class Main {

	/**
	 * Application entry point.
	 * Always needs an argument, or launches a file open dialog.
	 * @param args command line arguments. Possible source file name or none
	 */
	public static void main(String[] args) {

		// Any Throwable from any path prints a stack trace and exits with status 1, so remaining
		// paths are not processed.
		try {

			// load native look&feel

			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

			// check command line args or show file open dialog

			String[] paths = args;
			// With no arguments, messages switch to dialogs and the user picks a single file;
			// cancelling returns without any message.
			if (paths.length == 0) {
				commandLine = false;
				JFileChooser fileChooser = new JFileChooser();
				FileNameExtensionFilter filter = new FileNameExtensionFilter("CSV files", "csv");
				fileChooser.addChoosableFileFilter(filter);
				fileChooser.setFileFilter(filter);
				int result = fileChooser.showOpenDialog(null);
				if (result != JFileChooser.APPROVE_OPTION) return;
				paths = new String[] { fileChooser.getSelectedFile().getPath() };
			}

			for (String path : paths) {
				processPath(path);
			}

		} catch (Throwable e)
		{
			e.printStackTrace();
			System.exit(1);
		}

	}

	/**
	 * Stays true unless the file dialog was used; showMessage reads it.
	 */
	private static boolean commandLine = true;

	/**
	 * Type 'E' gives an error message; any other character gives an info message.
	 */
	private static void showMessage(String msg, char type) {

		if (commandLine) {
			System.err.println("CSV -> XML: " + (type == 'E' ? "ERROR" : "INFO") + ": " + msg);
		} else {
			JOptionPane.showMessageDialog(null, msg, "CSV -> XML", (type == 'E') ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
		}

	}

	private static void showError(String errPath, PrintWriter[] errLog, int line, String msg) throws IOException {

		if (errLog[0] == null) {
			errLog[0] = new PrintWriter(
					new OutputStreamWriter(
							new FileOutputStream(errPath)
									));
		}
		errLog[0].println(line + ". sor / line");
		errLog[0].println(" " + msg);

	}

	private static void processPath(String path) throws Exception {

		// The dot counts only if it lies in the file name. For "dir.x/file": dot at 3, name length
		// 4, 10-4=6, 3<6, so ext=10 and the output is "dir.x/file-output.xml".
		int ext = path.lastIndexOf(".");
		if (ext < path.length() - (new File(path)).getName().length()) ext = path.length();	// no extension
		String outPath = path.substring(0, ext) + "-output.xml";
		String errPath = path.substring(0, ext) + "-error.txt";

		// read CSV file
	
		int chapter = -1;
		int instance = -1;
	
		int state = 0;
		int lineNo = 0;
	
		// determine file encoding (UTF-8 or anything else which is assumed to be ISO-8859-2)

		String enc;

		// The whole file is read into memory so it can be scanned for encoding and then decoded
		// from the same bytes.
		int len = (int)(new File(path)).length();
		InputStream is = new FileInputStream(path);
		byte[] buf = new byte[len];
		(new DataInputStream(is)).readFully(buf);
		is.close();

		PrintWriter[] errLog = new PrintWriter[1];

		// code holds how many continuation bytes are still expected. "C3 A1" sets code to 1, then
		// back to 0; "E9 20" sets code to 2 and then fails on 0x20. Pure ASCII passes as UTF-8.
		boolean utf8 = true;
		for (int ofs = 0, code = 0; utf8 && ofs < buf.length; ofs++) {
			int b = (buf[ofs] & 0xFF);
			if (code == 0) {
				if (b >= 0x80 && b < 0xC0) {			// invalid UTF-8 first octet
					utf8 = false;
				} else if (b >= 0xF8) {					// invalid UTF-8 first octet
					utf8 = false;
				} else if (b >= 0xC0 && b < 0xE0) {		// U+0080 .. U+07FF (110..)
					code = 1;
				} else if (b >= 0xE0 && b < 0xF0) {		// U+0800 .. U+FFFF (1110..)
					code = 2;
				} else if (b >= 0xF0 && b < 0xF8) {		// U+10000 .. U+10FFFF (11110..)
					code = 3;
				}
			} else {
				if (b >= 0x80 && b < 0xC0) {
					code--;
				} else {
					utf8 = false;				// invalid continuation octet
				}
			}
		}
		enc = utf8 ? "UTF-8" : "ISO-8859-2";

		boolean success = true;

		BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buf), enc));
		String inputLineRaw;
		CSVData csv = new CSVData();
		while ((inputLineRaw = br.readLine()) != null) {
			// A byte order mark survives decoding as U+FEFF at the start of the first line and is
			// dropped here.
			if (inputLineRaw.startsWith("\ufeff")) {
				inputLineRaw = inputLineRaw.substring(1);
			}

			// Quotes become spaces, so quoted fields keep their text but not their quotes; commas
			// act as separators only on lines with no semicolon.
			String inputLine = inputLineRaw.replace('\"', ' ').trim(); // remove double-quotes
			if (inputLine.indexOf(';') < 0 && inputLine.indexOf(',') >= 0) { // split either on ; or ,
				inputLine = inputLine.replace(',', ';');
			}
			// Counted before skipping comments and blank lines so reported line numbers match the
			// file.
			lineNo++;

			if (inputLine.startsWith("#") || inputLine.equals("")) continue;

			String[] items = inputLine.split(";");
			if (items.length == 0) continue;

			for (int i = 0; i < items.length; i++) {
				items[i] = (items[i] == null) ? null : items[i].trim();
			}

			int count;
			// Trailing items empty after trimming are cut off: "a; b ; " gives ["a","b",""] and
			// count 2.
			for (count = items.length; count > 0 && (items[count - 1] == null || items[count - 1].length() == 0); count--);
			String[] its = new String[count];
			System.arraycopy(items, 0, its, 0, count);

			// Lines such as ";;" carry no item and are skipped.
			boolean itemsProvided = false;
			for (String item : its) {
				if (item.length() > 0) itemsProvided = true;
			}
			if (!itemsProvided) continue;

			// States: 0 expects the opening header, 1 the chapter and instance numbers, 2 the
			// braced item header, 3 data rows until the next header. An error in states 0-2 keeps
			// the state, so the next line is tried again.
			if (state == 0) {

				// on the first useful line the header {chapter;order} is expected

				if (its.length >= 2 && its[0].equals("{fejezet") && its[1].equals("sorrend}")) {
					state = 1;
					continue;
				} else {
					showError(errPath, errLog, lineNo, "{fejezet;sorrend} sor hi\u0102\u02c7nyzik\n{fejezet;sorrend} line missing");
					success = false;
					continue;
				}

			} else if (state == 1) {

				// on the second useful line the chapter/instance name and order is expected

				if (its.length < 2) {
					showError(errPath, errLog, lineNo, "Hiba a fejezet-azonos\u0102\u00adt\u0102\u0142ban vagy a sorrendben\nError in chapter id or order");
					success = false;
					continue;
				}

				try {

					// Chapter must be 0..999 and instance 1..999; parse and range failures both
					// end in the catch.
					chapter = Integer.parseInt(its[0], 10);
					instance = Integer.parseInt(its[1], 10);

					if (!(chapter >= 0 && chapter <= 999) || !(instance >= 1 && instance <= 999)) {
						throw new Exception("");
					}

					// Chapters and instances are padded with nulls so the numbers are list
					// indices; instance index 0 stays null. Repeating a chapter/instance pair
					// reuses its holder.
					while (csv.getChapters().size() <= chapter) {
						csv.getChapters().add(null);
					}
					if (csv.getChapters().get(chapter) == null) {
						csv.getChapters().set(chapter, new CSVData.SourceChapter());
					}
					while (csv.getChapters().get(chapter).getInstances().size() <= instance) {
						csv.getChapters().get(chapter).getInstances().add(null);
					}
					if (csv.getChapters().get(chapter).getInstances().get(instance) == null) {
						csv.getChapters().get(chapter).getInstances().set(instance, new CSVData.SourceChapterInstance());
					}

				} catch (Exception e) {
					showError(errPath, errLog, lineNo, "Hiba a fejezet-azonos\u0102\u00adt\u0102\u0142ban vagy a sorrendben\nError in chapter id or order");
					success = false;
					continue;
				}


				state = 2;
				continue;

			} else if (state == 2) {

				// on the third useful line the item titles are expected

				if (its.length == 0 || !(its[0].startsWith("{") && its[its.length - 1].endsWith("}"))) {
					showError(errPath, errLog, lineNo, "T\u0102\u00a9telfejl\u0102\u00a9c-sor hi\u0102\u02c7nyzik\nItem header line missing");
					success = false;
					continue;
				}

				// Clearing drops keys and rows stored if this pair appeared earlier in the file.
				CSVData.SourceChapterInstance ch = csv.getChapters().get(chapter).getInstances().get(instance);

				ch.clear();
				// "{" is cut from the first key and "}" from the last; a single item "{A}" loses
				// both and becomes "A".
				for (int i = 0; i < its.length; i++) {
					String key = its[i];
					if (i == 0) key = key.substring(1);
					if (i + 1 == its.length) key = key.substring(0, key.length() - 1);
					ch.addKey(key);
				}

				state = 3;
				continue;

			} else if (state == 3) {

				// on any line, check if still data rows are expected, OR the next header line for a new chapter/instance

				if (its.length >= 2 && its[0].equals("{fejezet") && its[1].equals("sorrend}")) {
					// next header encountered
					state = 1;
					// Reset until state 1 reads the next numbers.
					chapter = -1;
					instance = -1;
					continue;
				}

				CSVData.SourceChapterInstance ch = csv.getChapters().get(chapter).getInstances().get(instance);

				// data row: store key-value pairs in a HashMap

				HashMap<String, String> data = new HashMap<String, String>();
				// Items beyond the key count are ignored; keys without an item are absent from the
				// map.
				for (int i = 0; i < its.length && i < ch.getKeyCount(); i++) {
					// In chapter 0, MEV and MHO keep their last two characters after zero padding:
					// "5" gives "05", "2024" gives "24", "" gives "00".
					if (chapter == 0 && (ch.getKey(i).equals("MEV") || ch.getKey(i).equals("MHO"))) {
						String tmp = "00" + its[i];
						tmp = tmp.substring(tmp.length() - 2);
						data.put(ch.getKey(i), tmp);
					} else {
						data.put(ch.getKey(i), its[i]);
					}
				}
				ch.addRow(data);

			}
		}

		// error if chapter 0 has no item data

		HashMap<String, String> row = new HashMap<String, String>();
		// Only the first row of chapter 0, instance 1, is checked. If it is missing, row stays an
		// empty map, so each field check below also reports an error.
		if (csv.getChapters().size() == 0 || csv.getChapters().get(0) == null
				|| csv.getChapters().get(0).getInstances().size() <= 1
				|| csv.getChapters().get(0).getInstances().get(1) == null
				|| csv.getChapters().get(0).getInstances().get(1).getRowCount() == 0) {
			showError(errPath, errLog, 0, "Nem tal\u0102\u02c7lhat\u0102\u0142 vagy \u0102\u013dres a 0. fejezet\nChapter 0 not found or empty");
			success = false;
		} else {
			row = csv.getChapters().get(0).getInstances().get(1).getRow(0);
		}

		// check MC01, MEV etc. codes

		String mc01 = row.get("MC01");
		String mev = row.get("MEV");
		String mho = row.get("MHO");
		String m003g = row.get("M003_G");
		String m003 = row.get("M003");

		if (mc01 == null || mc01.length() != 4) {
			showError(errPath, errLog, 0, "0. fejezet: MC01 hossza 4 kell legyen\nChapter 0: MC01 must be of length 4");
			success = false;
		}
		if (mev == null || mev.length() != 2) {
			showError(errPath, errLog, 0, "0. fejezet: MEV hossza 2 kell legyen\nChapter 0: MEV must be of length 2");
			success = false;
		}
		if (mho == null || mho.length() != 2) {
			showError(errPath, errLog, 0, "0. fejezet: MHO hossza 2 kell legyen\nChapter 0: MHO must be of length 2");
			success = false;
		}
		if (m003g == null || m003g.length() != 8) {
			showError(errPath, errLog, 0, "0. fejezet: M003_G hossza 8 kell legyen\nChapter 0: M003_G must be of length 8");
			success = false;
		}
		if (m003 == null || m003.length() != 8) {
			showError(errPath, errLog, 0, "0. fejezet: M003 hossza 8 kell legyen\nChapter 0: M003 must be of length 8");
			success = false;
		}

		// A processor is looked up even after earlier failures, so an unknown form type is
		// reported together with the other errors.
		DocumentProcessor processor = DocumentProcessor.getInstance(mc01, mev);
		if (processor == null) {
			showError(errPath, errLog, 0, "Ismeretlen k\u0102\u00a9rd\u0139\u2018\u0102\u00advsablon: MC01=" + mc01 + ", MEV=" + mev + "\nUnknown form type: MC01=" + mc01 + ", MEV=" + mev);
			success = false;
		}

		// Every path that clears success calls showError, so errLog[0] is open here. The output
		// file is deleted so none is left from an earlier run.
		if (!success) {

			try { errLog[0].close(); } catch (Exception e) {}
			try { (new File(outPath)).delete(); } catch (Exception e) {}
			showMessage("A feldolgoz\u0102\u02c7s sor\u0102\u02c7n hib\u0102\u02c7kat tal\u0102\u02c7ltunk, l\u0102\u02c7sd: " + errPath + "\nErrors found during processing, see: " + errPath, 'E');

		} else {

			// generate .xml output

			try {
	
				// processDocument builds the tree and processSpecific then works on it;
				// indentation is added here because the transformer does not indent.
				Document doc = processor.processDocument(csv);
				processor.processSpecific(csv, doc);
				formatDocument(doc, "    ");
	
				// remove error log

				try { errLog[0].close(); } catch (Exception e) {}
				// On success errLog[0] is null and the close fails inside its own catch; an error
				// file left by an earlier run is deleted.
				try { (new File(errPath)).delete(); } catch (Exception e) {}

				// write .xml output

				outputDocument(doc, outPath);

				showMessage("A feldolgoz\u0102\u02c7s sikeres, az eredm\u0102\u00a9ny: " + outPath + "\nProcessing successful, result in " + outPath, 'I');
	
			} catch (Exception err) {
	
				// The failure is reported, but processing of later paths continues.
				err.printStackTrace();
				showMessage(err.getMessage(), 'E');
	
			}
		}

	}

	/**
	 * Whitespace text is removed first so the inserted indentation is the only layout text.
	 */
	private static void formatDocument(Document doc, String indent) {
		normalizeDocument(doc.getDocumentElement());
		formatDocument(doc, doc.getDocumentElement(), "\n", indent);
	}

	private static void normalizeDocument(Element el) {

		// The loop advances by hand because removing a node changes its siblings. Adjacent text
		// nodes are merged, CRLF becomes LF, whitespace-only text and CDATA are removed, elements
		// are recursed into, and other node types such as comments are removed.
		for (Node n = el.getFirstChild(); n != null; ) {

			short type = n.getNodeType();
			if (type == Node.TEXT_NODE) {
				String s = n.getNodeValue();
				Node m = n.getNextSibling();
				// merge adjacent text nodes into the first one
				while (m != null && m.getNodeType() == Node.TEXT_NODE) {
					s += m.getNodeValue();
					Node next = m.getNextSibling();
					m.getParentNode().removeChild(m);
					m = next;
				}
				if (s.trim().length() > 0) {
					n.setNodeValue(s.replaceAll("\\r\\n", "\n"));
					n = n.getNextSibling();
				} else {
					m = n.getNextSibling();
					n.getParentNode().removeChild(n);
					n = m;
				}
			} else if (type == Node.CDATA_SECTION_NODE) {
				String s = n.getNodeValue();
				if (s.trim().length() > 0) {
					n.setNodeValue(s);
					n = n.getNextSibling();
				} else {
					Node m = n.getNextSibling();
					n.getParentNode().removeChild(n);
					n = m;
				}
			} else if (type == Node.ELEMENT_NODE) {
				normalizeDocument((Element)n);
				n = n.getNextSibling();
			} else {
				Node m = n.getNextSibling();
				n.getParentNode().removeChild(n);
				n = m;
			}

		}

	}

	// format a document

	private static void formatDocument(Document doc, Node node, String crlf, String indent) {
		Element documentElement = doc.getDocumentElement();

		// Every node except the root gets a line break and its parent's indentation before it.
		if (node != documentElement) {
			Text te = doc.createTextNode(crlf);
			node.getParentNode().insertBefore(te, node);
		}

		if (node.getNodeType() == Node.ELEMENT_NODE) {
			// An element holding only text, or nothing, is left alone, so its value gets no added
			// whitespace and an empty element stays empty.
			boolean allText = true, nonWhiteSpaceText = false;
			for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
				allText = allText && n.getNodeType() == Node.TEXT_NODE;
				nonWhiteSpaceText = nonWhiteSpaceText || (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() > 0);
			}
			if (!allText) {
				String indentCrlf = crlf + indent;
				for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
					// Children are indented only when no child text has content; the closing line
					// break below is added either way.
					if (!nonWhiteSpaceText) formatDocument(doc, n, indentCrlf, indent);
				}
				// Puts the closing tag on its own line: <root><a>x</a></root> becomes <root>, then
				// a line with four spaces before <a>x</a>, then </root>.
				node.appendChild(doc.createTextNode(crlf));
			}
		}
	}

	// store a .xml file

	private static void outputDocument(Document doc, String path) throws Exception {

		// Indentation is already in the tree, so INDENT is "no"; the declaration is written with
		// UTF-8.
		Transformer tr = TransformerFactory.newInstance().newTransformer();

		Properties prop = new Properties();
		prop.put(OutputKeys.METHOD, "xml");
		prop.put(OutputKeys.INDENT, "no");
		prop.put(OutputKeys.VERSION, "1.0");
		prop.put(OutputKeys.ENCODING, "UTF-8");
		prop.put(OutputKeys.OMIT_XML_DECLARATION, "no");

		tr.setOutputProperties(prop);

		// Only the root element is serialized, so nodes outside it are not written.
		DOMSource source = new DOMSource(doc.getDocumentElement());
		OutputStream out = new FileOutputStream(path);
		StreamResult result = new StreamResult(out);
        tr.transform(source, result);
        out.close();

	}

}
