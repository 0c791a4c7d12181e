package hu.dalrotor.elektra2.csv2xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class DocumentProcessor {
	private Document docEmpty;
	
	private static class NL implements NodeList {
		private List<Node> nodes;

		NL(Node[] nodes) {
			this.nodes = Arrays.asList(nodes);
		}

		NL(List<Node> nodes) {
			this.nodes = nodes;
		}

		@Override
		public Node item(int index) {
			// An out-of-range index returns null, as NodeList.item requires, so callers test for
			// null instead of catching exceptions.
			return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
		}

		@Override
		public int getLength() {
			return nodes.size();
		}
	}
	
	/**
	 * Only direct children are matched. A null parent or tag gives an empty list, never null.
	 */
	private static NodeList getChildElements(Node parent, String tagName) {
		ArrayList<Node> result = new ArrayList<Node>();
		if (parent != null && tagName != null) {
			Node node = parent.getFirstChild();
			while (node != null) {
				if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(tagName)) {
					result.add(node);
				}
				node = node.getNextSibling();
			}
		}
		return new NL(result);
	}

	/**
	 * The class name is built as DocumentProcessor$DocumentProcessor_<MC01>_<MEV>. Any lookup
	 * or construction failure returns null instead of throwing.
	 */
	public static DocumentProcessor getInstance(String mc01, String mev) {
		try {
			return (DocumentProcessor) Class.forName(DocumentProcessor.class.getName() + 
				"$" + "DocumentProcessor_" + mc01 + "_" + mev).getConstructor().newInstance();
		} catch (Exception ex) {
			return null;
		}
	}
	
	public DocumentProcessor(byte[] emptyXML) throws Exception {
		// The parsed empty document is kept and shared. processDocument only imports from it, but
		// the subclasses also read it through getEmptyDocument.
		docEmpty = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(emptyXML));
	}
	
	public Document processDocument(CSVData csv) throws Exception {
		// Clone the skeleton document 
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = d.createElement("form");
		d.appendChild(root);
		// The namespace is set as a plain attribute, so the elements created in d are not in that
		// namespace from the DOM's point of view.
		root.setAttribute("xmlns", "http://iform-html.kdiv.hu/schemas/form");
		Node node = docEmpty.getDocumentElement().getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("chapter")) {
				NodeList cl = getChildElements(node, "identifier");
				if (cl.getLength() > 0) {
					// Texts under a chapter are not expected, so getTextContent of the identifier
					// element is taken as the CSV chapter index.
					String srcIdStr = cl.item(0).getTextContent();  // no texts in the doc, so the first and only child must be the identifier node
					int srcId;
					try {
						srcId = Integer.parseInt(srcIdStr, 10);
						// A template chapter that is not present in the CSV, or whose identifier is
						// not a number, is dropped from the output entirely. Any other exception
						// while filling a chapter is passed on to the caller.
						if (srcId >= 0 && srcId < csv.getChapters().size() && csv.getChapters().get(srcId) != null) {
							for (int n = 0; n < csv.getChapters().get(srcId).getInstances().size(); n++) {
								// Null instances produce no chapter. The order element gets the
								// instance index n, so gaps in the instance list show up as gaps
								// in order.
								if (csv.getChapters().get(srcId).getInstances().get(n) != null) {
									// clone the chapter
									Element chp = (Element)d.importNode(node, true); 
									// set the order element
									cl = getChildElements(chp, "order");
									// no texts in the doc, so the first and only child must be the order node (may be missing)
									if (cl.item(0) != null)
										cl.item(0).setTextContent(""+n);
									root.appendChild(chp);

									// process chapter instance
									CSVData.SourceChapterInstance ci = csv.getChapters().get(srcId).getInstances().get(n);
									// is there any table?
									cl = getChildElements(chp, "table");
									if (cl.getLength() > 0) {
										// Only the first table is filled. The first row found at
										// any depth serves as the template, and rows are added to
										// that row's parent.
										NodeList rowlist = ((Element)cl.item(0)).getElementsByTagName("row");  // TODO: maybe only direct descendants?
										// is there any row?
										if (rowlist.getLength() > 0) {
											Element firstrow = (Element)rowlist.item(0);	// clone the first row
											Element newrow = (Element)firstrow.cloneNode(true);
											// get the row_list element
											Node rlistl = firstrow.getParentNode();
											// delete all rows from the row_list
											for (int i = rowlist.getLength()-1; i >= 0; i--)
												rlistl.removeChild(rowlist.item(i));
											// append rows from the CSV
											for (int i = 0; i < ci.getRowCount(); i++) {
												Element r = (Element)newrow.cloneNode(true);
												// append current row to the row_list
												rlistl.appendChild(r);
												// set the data elements
												Node dl = r.getFirstChild();
												HashMap<String, String> row = ci.getRow(i);
												while (dl != null) {
													// get the data node (for the current row)
													if (dl.getNodeType() == Node.ELEMENT_NODE && 
														dl.getNodeName().equals("data")) {
														// get identifier node
														NodeList identifiers = getChildElements(dl, "identifier");
														// get value node
														NodeList values = getChildElements(dl, "value");
														Node identifier = identifiers.item(0);	// no texts in the doc, so the first and only child must be the identifier node
														Node value = values.item(0);	// no texts in the doc, so the first and only child (if exists) must be the value node
														// do we have such a field?
														if (identifier != null) {	
															String curid = identifier.getTextContent();
															if (row.containsKey(curid)) {
																String val = row.get(curid);
																if (value == null && val != null && val.length() > 0) {
																	value = d.createElement("value");
																	dl.appendChild(value);
																}
																if (value != null)
																	value.setTextContent(val);
															}
														}	// cur field exists
													}
													dl = dl.getNextSibling();
												}
											}
										}	// table structure & row count
									}
									// set normal data
									if (ci.getRowCount() > 0) {
										HashMap<String, String> row = ci.getRow(0);
										NodeList dl = getChildElements(chp, "data");
										for (int i = 0; i < dl.getLength(); i++) {
											Element data = (Element)dl.item(i);
											// skip if it is nested deeper than 1 level (it will be processed separately, elsewhere)
											if (!data.getParentNode().getNodeName().equals("row")) {
												// get identifier node
												NodeList identifiers = getChildElements(data, "identifier");
												// get value node
												NodeList values = getChildElements(data, "value");
												Node identifier = identifiers.item(0);	// no texts in the doc, so the first and only child must be the identifier node
												Node value = values.item(0);	// no texts in the doc, so the first and only child (if exists) must be the value node
												// do we have such a field?
												if (identifier != null) {
													if (row.containsKey(identifier.getTextContent())) {
														String val = row.get(identifier.getTextContent());
														// Unlike the row loop, this branch does not check
														// val for null. A null map value would throw here
														// and be passed on to the caller.
														if (value == null && val.length() > 0) {
															value = d.createElement("value");
															data.appendChild(value);
														}
														if (value != null)
															value.setTextContent(val);
													}
												}
											}
										}
									}
								}	// is this a valid instance?
							}	// loop through all instances
						}	// chapter is defined in CSV
					} catch (NumberFormatException ex) {
					}
				}	// chapter has identifier
			} else {	// not a chapter, just clone it
				root.appendChild(d.importNode(node, true));
			}
			node = node.getNextSibling();
		}	// loop through root node's children
		return d;
	}
	
	abstract void processSpecific(CSVData csv, Document d);
	
	public Document getEmptyDocument() {
		return docEmpty;
	}
	
	// Turns every row of instance 1 of CSV chapter 3 into a separate chapter 2.
	public abstract static class DocumentProcessor_1405 extends DocumentProcessor {
		public DocumentProcessor_1405(byte[] emptyXML) throws Exception {
			super(emptyXML);
		}
		
		@Override
		void processSpecific(CSVData csv, Document d) {
			Element root = d.getDocumentElement();
			// find the last chapter
			Node chp = root.getLastChild();
			while (chp != null && !chp.getNodeName().equals("chapter"))
				chp = chp.getPreviousSibling();
			if (chp == null)	// no chapters at all
				return;
			// New chapters are inserted right after the last existing chapter, keeping any
			// trailing non-chapter nodes after them. Rows stay in CSV order because afterchapter
			// is fixed.
			Node afterchapter = chp.getNextSibling();
			// Only instance 1 of CSV chapter 3 is read. Each of its rows becomes chapter
			// identifier 2, with order equal to the row number starting at 1.
			if (csv.getChapters().size() > 3 && csv.getChapters().get(3) != null && csv.getChapters().get(3).getInstances().size() > 1) {
				CSVData.SourceChapterInstance ci = csv.getChapters().get(3).getInstances().get(1);
				if (ci == null) return;
				// add as many chapters as many rows we have
				for (int i = 0; i < ci.getRowCount(); i++) {
					Element chap = d.createElement("chapter");
					root.insertBefore(chap, afterchapter);
					Element order = d.createElement("order");
					order.setTextContent(""+(i+1));
					chap.appendChild(order);
					Element id = d.createElement("identifier");
					id.setTextContent("2");
					chap.appendChild(id);
					// pairs of CSV column name and data identifier
					String arr[] = {
						"V01", "M0995",
						"V02_EV", "LIAA101_EV",
						"V02_HO", "LIAA101_HO",
						"V03", "MLI06",
						"V04", "M0571",
						"V05", "MLI07",
						"V06", "MLI08",
						"V07_HO", "LIAA112_HO",
						"V07_NAP", "LIAA112_NAP",
						"V08_HO", "LIAA121_HO",
						"V08_NAP", "LIAA121_NAP",
						"V09_EV", "LIAA102_EV",
						"V09_HO", "LIAA102_HO",
						"V10", "LIAA103",
						"V11", "LIAA104",
						"V12", "LIAA109",
						"V13", "LIAA108",
						"V14", "LIAA105",
						"V15", "LIAA106",
						"V16", "LIAA114",
						"V17", "LIAA115",
						"V18", "LIAA116",
						"V19", "LIAA118",
						"V20", "LIAA113",
						"V21", "LIAA119",
						"V22", "LIAA120",
						"V23", "LIAA122",
						"V24", "M009_2",
						"TETEL_SORSZAM", "TETEL_SORSZAM_CSV"
					};
					// arr holds pairs: even slots are CSV column names and odd slots the data
					// identifiers written out. A missing column produces an empty value, not an
					// omitted one.
					for (int e = 0; e < arr.length; e+=2) {
						Element data = d.createElement("data");
						chap.appendChild(data);
						Element ident = d.createElement("identifier");
						ident.setTextContent(arr[e+1]);
						data.appendChild(ident);
						Element value = d.createElement("value");
						String v = ci.getRow(i).get(arr[e]);
						if (v == null) 
							v = "";
						value.setTextContent(v);
						data.appendChild(value);
					}
				}
			}
		}
	}
	public static class DocumentProcessor_1405_19 extends DocumentProcessor_1405 {
		private static byte[] emptyXML = getXMLResource("1405", "19");
		public DocumentProcessor_1405_19() throws Exception {
			super(emptyXML);
		}		
	}
	public static class DocumentProcessor_1405_20 extends DocumentProcessor_1405 {
		private static byte[] emptyXML = getXMLResource("1405", "20");
		public DocumentProcessor_1405_20() throws Exception {
			super(emptyXML);
		}		
	}

	public abstract static class DocumentProcessor_1470 extends DocumentProcessor {
		public DocumentProcessor_1470(byte[] emptyXML) throws Exception {
			super(emptyXML);
		}
		@Override
		void processSpecific(CSVData csv, Document d) {
			Element root = d.getDocumentElement();
			// open chapter (4) exists?
			if (csv.getChapters().size() <= 4 || csv.getChapters().get(4) == null)
				return;
			if (csv.getChapters().get(4).getInstances().size() <= 1 || csv.getChapters().get(4).getInstances().get(1) == null)
				return;
			CSVData.SourceChapterInstance ci = csv.getChapters().get(4).getInstances().get(1);
			// chapters by EBOPS code, and the same chapters in creation order
			HashMap<String, Node> en = new HashMap<String, Node>(), in = new HashMap<String, Node>();
			ArrayList<Node> eer = new ArrayList<Node>(), ier = new ArrayList<Node>();
			Element et = null, it = null;
			Node empe = getEmptyDocument().getDocumentElement().getFirstChild();
			while (empe != null) {
				if (empe.getNodeType() == Node.ELEMENT_NODE && empe.getNodeName().equals("chapter")) {
					NodeList tii = getChildElements(empe, "identifier");
					if (tii.getLength() > 0) {
						String tid = tii.item(0).getTextContent().trim();
						if (tid.equals("1"))	// E-RA
							et = (Element)empe;
						else if (tid.equals("2"))	// I-RA
							it = (Element)empe;
					}
				}
				empe = empe.getNextSibling();
			}
			for (int i = 0; i < ci.getRowCount(); i++) {
				String iranya = ci.getRow(i).get("IRANY");
				if (!"1".equals(iranya) && !"2".equals(iranya))	// this line belongs to neither E-RA nor I-RA
					continue;
				int irval = (iranya.charAt(0) == '1') ? 'I' : 'E';
				String iranystr = ""+(char)irval;
				String ebops = ci.getRow(i).get("EBOPS");
				if (ebops == null)
					ebops = "000";	// we received no EBOPS column, use input 000 instead
				else if (ebops.length() < 3) {
					ebops = ("0000" + ebops);
					ebops = ebops.substring(ebops.length()-3, ebops.length());	// add leading zeros
				}
				if (ebops.length() != 3)	// invalid EBOPS field
					continue;
				Element ch = null;
				boolean first = false;
				if (irval == 'I') {
					ch = (Element)in.get(ebops);
					if (ch == null) {
						ch = (Element)d.importNode(it, true);
						ier.add(ch);
						in.put(ebops, ch);
						setData(ch, "EBOPS_I", ebops);
						first = true;
					}
				} else {
					ch = (Element)en.get(ebops);
					if (ch == null) {
						ch = (Element)d.importNode(et, true);
						eer.add(ch);
						en.put(ebops, ch);
						setData(ch, "EBOPS_E", ebops);
						first = true;
					}
				}
				// copy master info
				Element tbl = (Element)getChildElements(ch, "table").item(0);
				NodeList rl = getChildElements(tbl, "row");
				// The first template row is cloned before the rows are cleared. When the chapter
				// is first created, all of its template rows are dropped and numbering restarts
				// from 1.
				Element nrow = (Element)rl.item(0).cloneNode(true);	// clone first row as a sample for this line

				int rc = rl.getLength();
				if (first) {
					for (int j = rl.getLength()-1; j >= 0; j--)
						tbl.removeChild(rl.item(j));		
					rc = 0;
				}
				tbl.appendChild(nrow);
				// SORSZAM counts rows within one EBOPS chapter: rc is the number of rows already
				// present before this one was appended.
				setData(nrow, "SORSZAM_"+iranystr, ""+(rc+1));
				String val = ci.getRow(i).get("ORSZAG");
				if (val == null)
					val = "";
				setData(nrow, "ORSZ_"+iranystr, val);
				val = ci.getRow(i).get("OSSZEG");
				if (val == null)
					val = "";
				setData(nrow, "ERTEK_"+iranystr, val);
			}
			Node afterMaster = null;
			Node chp = root.getFirstChild();
			// find the first master chapter 0
			while (chp != null) {
				if (chp.getNodeType() == Node.ELEMENT_NODE && chp.getNodeName().equals("chapter")) {
					NodeList tii = getChildElements(chp, "identifier");
					if (tii.getLength() > 0) {
						String tid = tii.item(0).getTextContent().trim();
						if (tid.equals("0")) {	// master chapter
							afterMaster = chp.getNextSibling();	// position of the next chapter after the master chapter
							break;
						}
					}
				}
				chp = chp.getNextSibling();
			}
			// append E-RA
			for (int i = 0; i < eer.size(); i++) {
				Element order = (Element)getChildElements(eer.get(i), "order").item(0);
				order.setTextContent(""+(i+1));
				root.insertBefore(eer.get(i), afterMaster);
			}
			// append I-RA
			for (int i = 0; i < ier.size(); i++) {
				Element order = (Element)getChildElements(ier.get(i), "order").item(0);
				order.setTextContent(""+(i+1));
				root.insertBefore(ier.get(i), afterMaster);
			}
			
			// replace chapter 4 with a fresh copy from the empty document
			Element chapter4 = null, emptyChapter4 = null;
			chp = d.getDocumentElement().getFirstChild();
			while (chp != null) {
				if (chp.getNodeType() == Node.ELEMENT_NODE && chp.getNodeName().equals("chapter")) {
					NodeList tii = getChildElements(chp, "identifier");
					if (tii.getLength() > 0) {
						String tid = tii.item(0).getTextContent().trim();
						if (tid.equals("4")) {
							chapter4 = (Element)chp;
							break;
						}
					}
				}
				chp = chp.getNextSibling();
			}

			chp = getEmptyDocument().getDocumentElement().getFirstChild();
			while (chp != null) {
				if (chp.getNodeType() == Node.ELEMENT_NODE && chp.getNodeName().equals("chapter")) {
					NodeList tii = getChildElements(chp, "identifier");
					if (tii.getLength() > 0) {
						String tid = tii.item(0).getTextContent().trim();
						if (tid.equals("4")) {
							emptyChapter4 = (Element)chp;
							break;
						}
					}
				}
				chp = chp.getNextSibling();
			}
			// Chapter 4 of d is replaced by a fresh copy from the empty document, with the new
			// node inserted before the old one is removed. A null chapter4 makes insertBefore append
			// instead.
			Element newChapter4 = (Element)d.importNode(emptyChapter4, true);
			d.getDocumentElement().insertBefore(newChapter4, chapter4);
			if (chapter4 != null)
				chapter4.getParentNode().removeChild(chapter4);
		}
	}
	public static class DocumentProcessor_1470_20 extends DocumentProcessor_1470 {
		private static byte[] emptyXML = getXMLResource("1470", "20");
		public DocumentProcessor_1470_20() throws Exception {
			super(emptyXML);
		}		
	}
	public static class DocumentProcessor_1470_21 extends DocumentProcessor_1470 {
		private static byte[] emptyXML = getXMLResource("1470", "21");
		public DocumentProcessor_1470_21() throws Exception {
			super(emptyXML);
		}		
	}

	public abstract static class DocumentProcessor_Intrastat extends DocumentProcessor {
		public abstract boolean pado();	// whether the PADO column is used
		public abstract String ptaName();	// FTA for 2012, RTA for 2010
		public DocumentProcessor_Intrastat(byte[] emptyXML) throws Exception {
			super(emptyXML);
		}
		@Override
		void processSpecific(CSVData csv, Document d) {
			// nothing to do without CSV chapter 1
			if (csv.getChapters().size() <= 1 || csv.getChapters().get(1) == null)
				return;

			String keySeparator = "", csT_SORSZ, csTEKOD, csUKOD, csPTA, csSZAORSZ, csKGM, csKIEGME, csSZAOSSZ, csSTAERT, csPADO;
			csT_SORSZ = "T_SORSZ";
			csTEKOD = "TEKOD";
			csUKOD = "UKOD";
			csPTA = ptaName();
			csSZAORSZ = "SZAORSZ";
			csKGM = "KGM";
			csKIEGME = "KIEGME";
			csSZAOSSZ = "SZAOSSZ";
			csSTAERT = "STAERT";
			csPADO = "PADO";
			keySeparator = ",";

			ArrayList<IntrastatRecord> recs = new ArrayList<IntrastatRecord>();
			HashMap<String, Integer> keymap = new HashMap<String, Integer>();
			// gather and sum all possible records
			for (int j = 0; j < csv.getChapters().get(1).getInstances().size(); j++)
				if (csv.getChapters().get(1).getInstances().get(j) != null) // loop through all used instances
					for (int i = 0; i < csv.getChapters().get(1).getInstances().get(j).getRowCount(); i++) {
						HashMap<String, String> r = csv.getChapters().get(1).getInstances().get(j).getRow(i);
						IntrastatRecord rec = new IntrastatRecord(
							r.get(csTEKOD),
							r.get(csUKOD),
							r.get(csPTA),
							r.get(csSZAORSZ),
							pado() ? r.get(csPADO) : "",
							parse1000(r.get(csKGM)), 
							parse1000(r.get(csKIEGME)), 
							parse1000(r.get(csSZAOSSZ)), 
							parse1000(r.get(csSTAERT)));
						if (rec.valid) {
							if (rec.wsTEKOD == null) rec.wsTEKOD = "";
							if (rec.wsUKOD == null) rec.wsUKOD = "";
							if (rec.wsPTA == null) rec.wsPTA = "";
							if (rec.wsSZAORSZ == null) rec.wsSZAORSZ = "";
							if (rec.wsPADO == null) rec.wsPADO = "";
							// Rows with the same TEKOD, UKOD, PTA, SZAORSZ and PADO are merged
							// into one record and their four quantities summed. Missing fields are
							// normalised to "" first, so null and empty produce the same key.
							String key = rec.wsTEKOD + keySeparator + rec.wsUKOD + keySeparator + rec.wsPTA + keySeparator + rec.wsSZAORSZ + keySeparator + rec.wsPADO;
							Integer idx = keymap.get(key);
							// keymap only ever stores indexes that recs.set has just filled, so
							// the padding loops never actually add entries here.
							if (idx != null && idx >= 0) {
								for (int k = recs.size(); k <= idx; k++)
									recs.add(null);
								recs.get(idx).kgm1000 += rec.kgm1000;
								recs.get(idx).kiegme1000 += rec.kiegme1000;
								recs.get(idx).szaossz1000 += rec.szaossz1000;
								recs.get(idx).staert1000 += rec.staert1000;
							} else {
								idx = recs.size();
								for (int k = recs.size(); k <= idx; k++)
									recs.add(null);
								recs.set(idx, rec);
								keymap.put(key, idx);
							}
						}
					}
			Element emptyRoot = getEmptyDocument().getDocumentElement();
			Element riport = d.getDocumentElement();
			Element chapter2 = null, row = null;
			Element emptyChapter1 = null;
			NodeList riportl = getChildElements(riport, "chapter");
			// remove chapter 1, find chapter 2 (backwards, so removing does not disturb the list)
			for (int i = riportl.getLength()-1; i >= 0; i--) {
				int chId = Integer.parseInt(getChildElements(riportl.item(i), "identifier").item(0).getTextContent().trim(), 10);
				if (chId == 2)
					chapter2 = (Element)riportl.item(i);
				else if (chId == 1)
					riport.removeChild(riportl.item(i));
			}
			Node chapterl_n = getChildElements(emptyRoot, "chapter").item(0);
			while (chapterl_n != null) {
				if (chapterl_n.getNodeType() == Node.ELEMENT_NODE && chapterl_n.getNodeName().equals("chapter")) {
					NodeList ch_idl = getChildElements(chapterl_n, "identifier");
					if (Integer.parseInt(ch_idl.item(0).getTextContent().trim(), 10) == 1) {
						emptyChapter1 = (Element)chapterl_n;
						break;
					}
				}
				chapterl_n = chapterl_n.getNextSibling();
			}
			// The row template comes from chapter 1 of the empty document, since the chapter 1
			// instances in d were removed above.
			row = (Element)getChildElements(getChildElements(emptyChapter1, "table").item(0), "row").item(0);
			Element tbl = null;
			for (int i = 0; i < recs.size(); i++) {
				// a new chapter for every 25 records
				if (i % 25 == 0) {
					Element chap = (Element)d.importNode(emptyChapter1, true);
					tbl = (Element)getChildElements(chap, "table").item(0);
					NodeList rowl = getChildElements(tbl, "row");
					// delete all rows from the row_list
					for (int i2 = rowl.getLength()-1; i2 >= 0; i2--)
						rowl.item(i2).getParentNode().removeChild(rowl.item(i2));
					// New chapters go before chapter 2. If there is no chapter 2, chapter2 is
					// null and insertBefore appends them at the end.
					riport.insertBefore(chap, chapter2);
					getChildElements(chap, "order").item(0).setTextContent(""+(i/25+1));
				}
				Node tmpl_row = d.importNode(row, true);
				tbl.appendChild(tmpl_row);
				// Adding 100001 and dropping the first digit gives a five-digit zero-padded
				// sequence number: i=0 gives "00001". Past 99999 records the leading digit is
				// lost.
				setData((Element)tmpl_row, csT_SORSZ, (""+(100001+i)).substring(1));
				setData((Element)tmpl_row, csTEKOD, recs.get(i).wsTEKOD);
				setData((Element)tmpl_row, csUKOD, recs.get(i).wsUKOD);
				setData((Element)tmpl_row, csPTA, recs.get(i).wsPTA);
				setData((Element)tmpl_row, csSZAORSZ, recs.get(i).wsSZAORSZ);
				if (pado())
					setData((Element)tmpl_row, csPADO, recs.get(i).wsPADO);
				setData((Element)tmpl_row, csKGM, format1000(recs.get(i).kgm1000));
				setData((Element)tmpl_row, csKIEGME, format1000(recs.get(i).kiegme1000));
				setData((Element)tmpl_row, csSZAOSSZ, format1000(recs.get(i).szaossz1000));
				setData((Element)tmpl_row, csSTAERT, format1000(recs.get(i).staert1000));
			}
		}
	}

	public static class DocumentProcessor_2010_20 extends DocumentProcessor_Intrastat {
		private static byte[] emptyXML = getXMLResource("2010", "20");
		@Override public boolean pado() { return true; }
		@Override public String ptaName() { return "RTA"; }
		public DocumentProcessor_2010_20() throws Exception {
			super(emptyXML);
		}		
	}
	public static class DocumentProcessor_2010_21 extends DocumentProcessor_Intrastat {
		private static byte[] emptyXML = getXMLResource("2010", "21");
		@Override public boolean pado() { return true; }
		@Override public String ptaName() { return "RTA"; }
		public DocumentProcessor_2010_21() throws Exception {
			super(emptyXML);
		}		
	}
	public static class DocumentProcessor_2012_20 extends DocumentProcessor_Intrastat {
		private static byte[] emptyXML = getXMLResource("2012", "20");
		@Override public boolean pado() { return false; }
		@Override public String ptaName() { return "FTA"; }
		public DocumentProcessor_2012_20() throws Exception {
			super(emptyXML);
		}		
	}
	public static class DocumentProcessor_2012_21 extends DocumentProcessor_Intrastat {
		private static byte[] emptyXML = getXMLResource("2012", "21");
		@Override public boolean pado() { return false; }
		@Override public String ptaName() { return "FTA"; }
		public DocumentProcessor_2012_21() throws Exception {
			super(emptyXML);
		}		
	}
	
	private static byte[] getXMLResource(String mc01, String mev) {
		try {
			// The resource is resolved relative to this class's package. A missing file makes is
			// null, and the resulting failure is rethrown unchecked while the class initialises.
			InputStream is = DocumentProcessor.class.getResourceAsStream("adat_"+mc01+"_"+mev+"_0_empty.xml");
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[65536];
			while (true) {
				int n = is.read(buf);
				if (n > 0)
					b.write(buf, 0, n);
				else
					break;
			}
			is.close();
			return b.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * setData updates the first direct data child whose identifier matches csvname, creating the
	 * value element if needed. If none matches, it appends a new data element with both identifier
	 * and value.
	 */
	private static void setData(Element parent, String csvname, String value) {
		if (parent == null)
			return;
		Node n = parent.getFirstChild();
		while (n != null) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("data")) {
				Element ident = (Element)getChildElements(n, "identifier").item(0);	// there should be exactly one
				Element val = (Element)getChildElements(n, "value").item(0);	// may or may not exist
				if (ident != null && ident.getTextContent().equals(csvname)) {
					if (val == null) {
						val = n.getOwnerDocument().createElement("value");
						n.appendChild(val);
					}
					val.setTextContent(value);
					return;
				}
			}
			n = n.getNextSibling();
		}
		Element n2 = parent.getOwnerDocument().createElement("data");
		parent.appendChild(n2);
		Element ident = parent.getOwnerDocument().createElement("identifier");
		Element val = parent.getOwnerDocument().createElement("value");
		ident.setTextContent(csvname);
		val.setTextContent(value);
		n2.appendChild(ident);
		n2.appendChild(val);
	}	
	
	private static class IntrastatRecord {
		String wsTEKOD;
		String wsUKOD;
		String wsPTA;
	    String wsSZAORSZ;
	    String wsPADO;
	    long kgm1000=0;
	    long kiegme1000=0;
	    long szaossz1000=0;
	    long staert1000=0;
	    
	    boolean valid = false;
	    public IntrastatRecord() {
	    	
	    }
	    public IntrastatRecord(String wsTEKOD, String wsUKOD, String wsPTA, String wsSZAORSZ, String wsPADO,
	    		long kgm1000, long kiegme1000, long szaossz1000, long staert1000) {
		    this.wsTEKOD = wsTEKOD;
		    this.wsUKOD = wsUKOD;
		    this.wsPTA = wsPTA;
		    this.wsSZAORSZ = wsSZAORSZ;
		    this.wsPADO = wsPADO;
		    this.kgm1000 = kgm1000;
		    this.kiegme1000 = kiegme1000;
		    this.szaossz1000 = szaossz1000;
		    this.staert1000 = staert1000;
		    valid = true;
	    }
	}

	// Parses a decimal number into thousandths.
	private static long parse1000(String s) { 
		long r = 0, m = 1, d = 0;
		if (s == null)
			return 0;
		s = s.trim();
		if (s.length() == 0)
			return 0;
		// Any malformed or oversized input throws an unchecked exception. This aborts the whole
		// processSpecific call, not just the one row.
		if (s.length() > 999)
			throw new RuntimeException("x");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A '-' anywhere in the string makes the whole value negative, and repeated minus
			// signs do not cancel. Spaces are skipped, so "1 234" parses as 1234.
			if (c == '-') {
				m = -1;
			} else if (c == '.' || c == ',') {
				if (d != 0)
					throw new RuntimeException("x");
				d = 1;
			} else if (c == ' ') {
				;
			} else if (c < '0' || c > '9')
				throw new RuntimeException("x");
			else {
				// This digit cap and the d cap together keep r*1000 from overflowing a long before
				// the divide by d below.
				if (r >= 100000000000000000L)
					throw new RuntimeException("x");
				r *= 10;
				r += c-'0';
				if (d != 0) {
					if (d >= 10000000)
						throw new RuntimeException("x");
					d *= 10;
				}
			}
		} 
		// d counts the decimal digits as a power of ten: "12,5" gives r=125 and d=10, so the
		// result is 125*1000/10 = 12500. A trailing separator ("12.") leaves d=1 and scales like
		// an integer.
		if (d != 0 && d != 1)
			return (r*m*1000)/d;
		else
			return r*m*1000;
	}
	
	// Formats a value given in thousandths.
	private static String format1000(long value) {
		if (value == 0) 
			return "";
		boolean negative = value < 0;
		long abs = negative ? -value : value;
		if (abs < 1000)
			return (negative ? "-0," : "0,") + (""+(abs+1000)).substring(1);
		else
			return ""+(negative ? (value-500)/1000 : (value+500)/1000);
	}
}
