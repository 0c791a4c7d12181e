package hu.dalrotor.elektra2.csv2xml;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * CSV file content holder.
 *
 */
public class CSVData {

	/**
	 * Holder of the header and data lines of a chapter instance.
	 *
	 */
	public static class SourceChapterInstance {

		/**
		 * Header line keys initializations.
		 */
		public SourceChapterInstance() {

			keys = new ArrayList<String>();
			rows = new ArrayList<HashMap<String, String>>();

		}

		/**
		 * Clears all data content of the instance.
		 */
		public void clear() {

			keys.clear();
			rows.clear();

		}

		/**
		 * Adds an element of the header line.
		 * @param key the element to add
		 */
		public void addKey(String key) {

			keys.add(key);

		}

		/**
		 * Determines the size of the header line.
		 * @return number of columns (elements) in the header (number of keys)
		 */
		public int getKeyCount() {

			return keys.size();

		}

		/**
		 * Provides an element of the header line.
		 * @param col index of the element to provide
		 * @return element string or null if index out of bounds
		 */
		public String getKey(int col) {

			// Out-of-range indexes, including negative ones, return null instead of throwing, so
			// callers must check for null.
			return (col >= 0 && col < keys.size()) ? keys.get(col) : null;

		}

		/**
		 * Adds an item line to the instance.
		 * @param rec the set of items to add, indexed by key
		 */
		public void addRow(HashMap<String, String> rec) {

			rows.add(rec);

		}

		/**
		 * Determines the number of rows (data items).
		 * @return number of rows
		 */
		public int getRowCount() {

			return rows.size();

		}

		/**
		 * Provides a data item as a set of key-indexed data elements.
		 * @param row the index of the data item
		 * @return set of key-indexed data elements or null if index out of bounds
		 */
		public HashMap<String, String> getRow(int row) {

			// Out-of-range indexes return null instead of throwing.
			return (row >= 0 && row < rows.size()) ? rows.get(row) : null;

		}

		/**
		 * The order of the keys gives the column positions. Each row maps a key to its cell, so a
		 * row's values can only be reached by header names.
		 */
		private ArrayList<String> keys;							// keys
		private ArrayList<HashMap<String, String>> rows;		// data lines

	}

	/**
	 * Holder of the data lines of a chapter. Can have one or more instance.
	 *
	 */
	public static class SourceChapter {

		public SourceChapter() {

			instances = new ArrayList<SourceChapterInstance>();

		}

		public ArrayList<SourceChapterInstance> getInstances() {

			return instances;

		}

		/**
		 * The list index is the instance number. Slots without a declared instance, including slot
		 * 0, may hold null.
		 */
		private ArrayList<SourceChapterInstance> instances;				// data matrices of the instances

	}

	public ArrayList<SourceChapter> getChapters() {

		return sourceChapters;

	}

	/**
	 * The list index is the chapter number. Chapters that never appear in the input stay null.
	 */
	private ArrayList<SourceChapter> sourceChapters = new ArrayList<SourceChapter>();		// data holders of the chapters

}
