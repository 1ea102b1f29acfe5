/*
 * Formats rows of multi-line columns and their headings as fixed-width text, wrapping at the line
 * size and reprinting headings at page breaks. The public printRow overloads split the columns
 * into line-sized groups with getNextColumnRow and print each group through the private printRow.
 * Every call takes and returns a running line count so checkPageSize can tell when pageSize is
 * reached. At a break, printPreHeader emits the pause, form feed or blank lines, and
 * printColumnHeaders reprints headings whose line count becomes the new row count.
 */
package com.aliyun.polardb2;

import com.aliyun.polardb2.exception.InternalException;

import java.util.ArrayList;
import java.util.Vector;

public class PrintUtils {

	/**
	 * Prints with a single-space separator and discards the returned line count.
	 */
	public static void printRow(Column[] columns, Settings settings, String prefix) throws InternalException {
		printRow(columns, settings, prefix, " ");
	}

	public static int printRow(Column[] columns, Settings settings, String prefix, String columnSep) throws InternalException {
		// With no headers and honorPageSize false, no page-break check runs, so the result is just
		// the number of physical lines printed.
		return printRow(null, columns, settings, prefix, columnSep, false, false, 0);
	}

	/**
	 * Prints one output line per line index until no column has a line at the next index. Returns
	 * lastRowNumber plus the lines printed since the last page break, so callers can pass the
	 * count into the next call.
	 */
	private static int printRow(Vector<Column> columnHeaders, Column[] columns, Settings settings, String prefix, String columnSep, boolean printEmptyRowOnWrap,
			   boolean honorPageSize, int lastRowNumber) throws InternalException {
		boolean hasMore = true;
		int currentRow = 0;
		int rows = 0;
		boolean broken = false;
		while (hasMore) {
			// Once the count reaches pageSize, checkPageSize prints the break and headings and
			// returns the new count, so the local counter restarts at zero.
			if (honorPageSize && columnHeaders != null && (lastRowNumber + rows) >= settings.pageSize) {
				lastRowNumber = checkPageSize(columnHeaders, settings, lastRowNumber + rows);
				rows = 0;
			}
			rows++;

			Util.print(prefix, settings);
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < columns.length; i++) {
				Column col = columns[i];
				String field = col.getLine(currentRow);

				// Trailing whitespace is stripped and padding is buffered in sb, which is flushed
				// only when a later non-blank field needs it.
				String trimmedField = field.replaceAll("\\s+$", "");
				if (trimmedField.length() > 0) {
					Util.print(sb.toString(), settings);
					Util.print(trimmedField, settings);
					sb = new StringBuilder();
				}

				// For example, colSize 10 and field "abc" adds 7 spaces, plus the separator unless
				// this is the last column.
				sb.append(Util.padRight("", ' ', col.colSize - trimmedField.length()));
				if (i < columns.length - 1) {
					sb.append(columnSep);
				}
			}

			// with trims on while spooling, trailing spaces are cut off
			if (settings.trims.equals("ON") && settings.spool.equals("ON")) {
				// Trailing padding is dropped only when trims and spool are both on; otherwise the
				// row keeps its full width.
				String padding = sb.toString();
				padding = padding.replaceAll("\\s+$", "");
				if (padding.length() > 0) {
					Util.print(padding, settings);
				}
			} else {
				Util.print(sb.toString(), settings);
			}

			currentRow++;
			hasMore = hasMoreRows(columns, currentRow);
			if (hasMore) {
				// A newline separates physical lines, and broken marks the row as wrapped.
				Util.println("", settings);
				broken = true;
			}
		}
		if (printEmptyRowOnWrap && broken) {
			// without this empty line, wrapped columns would end up all smushed together from one
			// row to the next
			if ((rows + lastRowNumber) < settings.pageSize) {
				Util.println("", settings);
				rows++;
			}
		}

		return (rows + lastRowNumber);
	}

	/**
	 * Prints a row that may be wider than lineSize by printing its columns in groups that each
	 * fit, wrapping the overflow of a too-wide last column onto following lines. numRowsBeforeThis
	 * is the line count already on the page, and the updated count is returned.
	 */
	public static int printRow(Column[] columns, Settings settings, String prefix, String columnSep, int lineSize, int numRowsBeforeThis) throws InternalException {
		// Width is the prefix plus every colSize plus one separator between neighbours; for
		// example, prefix 2, columns 10 and 20 and separator 1 give 33.
		int length = prefix.length();
		for (int i=0; i<columns.length; i++) {
			if (i>0) {
				length += columnSep.length();
			}
			length += columns[i].colSize;
		}

		// A lineSize no larger than the prefix length is treated as unlimited, so the row prints
		// in one pass.
		if (lineSize<prefix.length()+1 || length <=lineSize) {
			// the whole row fits on one line
			return PrintUtils.printRow(PrintUtils.ArrayToVector(columns), columns, settings, prefix, columnSep, true, true, numRowsBeforeThis);
		}

		int rowCount = numRowsBeforeThis;
		int lastColumn = -1;
		int columnStart = 0;
		boolean broken = false;
		int[] indexes = PrintUtils.getNextColumnRow(ArrayToVector(columns), lastColumn, lineSize,
				columnSep.length(), columnStart);

		while (indexes.length > 0) {
			if (lastColumn != -1) {
				// only check if this is not the very first row
				rowCount = PrintUtils.checkPageSize(columns, settings, rowCount);
			}

			lastColumn = indexes[indexes.length -1];

			Column[] cols = new Column[indexes.length];
			length = prefix.length();
			for (int i=0; i<indexes.length; i++) {
				cols[i] = columns[indexes[i]];
				if (i>0) {
					length += columnSep.length();
				}
				length += cols[i].colSize;
			}

			String nextVal = "";
			// The excess over settings.lineSize is cut from the group's last column; for example,
			// width 95 on an 80-character line narrows it by 15.
			if (length > settings.lineSize) {
				// wrap value
				if (cols[cols.length - 1].wrapper.equals("TRUNCATED")) {
					// A TRUNCATED column is narrowed only on a copy, and nextVal stays empty, so
					// no continuation is printed.
					cols[cols.length - 1] = cols[cols.length - 1].clone();
					cols[cols.length - 1].colSize -= length - settings.lineSize;
					// done. nextval already "" from above
				} else {
					String text = cols[cols.length - 1].text;
					cols[cols.length - 1] = cols[cols.length - 1].clone();  // need to clone the column - lest the original ref be used in future re-prints (eg on page header re-print)
					cols[cols.length - 1].colSize -= length - settings.lineSize;
					cols[cols.length - 1].wrapper = "WRAPPED";
					// The split point is the length that getLine reports for the narrowed copy's
					// first line. The text is padded to that length, on the left for signed
					// columns, so substring cannot run past its end.
					int truncateIndex = cols[cols.length - 1].getLine(0).length();

					if (cols[cols.length - 1].colSigned) {
						text = Util.padLeft(text, ' ', truncateIndex);
					} else {
						text = Util.padRight(text, ' ', truncateIndex);
					}

					// Text after the split becomes the continuation, with a leading newline
					// dropped.
					nextVal = text.substring(truncateIndex);
					if (nextVal.startsWith("\n")) {
						nextVal = nextVal.substring(1);
					}
					cols[cols.length - 1].text = text.substring(0, truncateIndex);
				}

			}

			// The headers passed are the full column set, so a page break here reprints every
			// heading, not only this group's.
			rowCount = PrintUtils.printRow(PrintUtils.ArrayToVector(columns), cols, settings, prefix, columnSep, false, true, rowCount);
			indexes = PrintUtils.getNextColumnRow(PrintUtils.ArrayToVector(columns), lastColumn, lineSize,
					columnSep.length(), columnStart);

			boolean printedNext = false;
			if (nextVal.length() > 0) {
				// wrap!
				Column c = cols[cols.length - 1];
				// The continuation reuses the cloned column, capped at settings.lineSize wide, and
				// the recursive call wraps it again if it is still too long.
				c.text = nextVal;
				
				if (c.colSize > settings.lineSize) {
					c.colSize = settings.lineSize;
				}
				Util.println("", settings);
				if (rowCount >= settings.pageSize) {
					rowCount = PrintUtils.checkPageSize(columns, settings, rowCount);
				}
				rowCount = PrintUtils.printRow(new Column[] {c}, settings, prefix, columnSep, settings.lineSize, rowCount);
				printedNext = true;
				nextVal = "";
			}
			if (printedNext) {
				broken = true;
			}

			if (indexes.length > 0) {
				Util.println("", settings);
				broken = true;
			}
		}

		// A blank line follows a wrapped row only if it fits on the page, and it is counted.
		if (broken) {
			// without this empty line, wrapped columns would end up all smushed together from one row to the next
			if (rowCount<settings.pageSize) {
				Util.println("", settings);
				rowCount++;
			}
		}

		return rowCount;
	}

	/**
	 * Returns the total number of rows in this set of columns
	 */
	public static int getNumberOfRows(Column[] columns) {
		// numRows is not reset between columns, so a column raises it only past the index that
		// earlier columns reached. For example, after a first column reaches 3, a column whose
		// hasLine(3) is false leaves it at 3.
		int numRows = 0;

		for (int i = 0; i < columns.length; i++) {
			while (columns[i].hasLine(numRows)) {
				numRows++;
			}
		}
		return numRows;
	}

	/**
	 * Returns true if there are more rows in at least one of the columns
	 */
	private static boolean hasMoreRows(Column[] columns, int currentIndex) {
		for (int i = 0; i < columns.length; i++) {
			Column col = columns[i];
			if (col.hasLine(currentIndex)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prints the headings and returns how many lines they used.
	 */
	public static int printColumnHeaders(Vector columns, Settings settings) throws InternalException {
		return printColumnHeaders(columns, settings, true);
	}

	/**
	 * Lays out headings in the same groups that getNextColumnRow gives printRow: per group, label
	 * lines plus a dash underline. With print false nothing is written and only the line count is
	 * returned, which countHeaderRows relies on. Returns 0 when heading is off.
	 */
	private static int printColumnHeaders(Vector columns, Settings settings, boolean print) throws InternalException {
		int maxHeadRows = 0;
		int localRows = 0;
		String colLabelNext = "";
		int headKount = 0;

		if (settings.heading.equals("ON")) {
			int[] indexes = null;
			int lastColumn = -1;
			int rowNum = -1;
			int currentIndex = 0;
			int columnStart = 0;

			do {
				rowNum++;
				// An empty group means every column has been headed.
				indexes = PrintUtils.getNextColumnRow(columns, lastColumn, settings.lineSize, settings.colSep.length(), columnStart);

				if (indexes.length < 1) {
					return headKount;
				}

				for (int i = 0; i < indexes.length; i++) {
					// count the heading lines from each column label's headSep
					Column c = (Column) columns.elementAt(indexes[i]);
					
					if (c.headSep.length() == 0) {
						localRows = 1;
					} else {
						// A label split by the first headSep character needs one line per segment;
						// for example, "A|B|C" with "|" needs 3. maxHeadRows is not reset between
						// groups.
						localRows = characterKounter(c.colLabel, c.headSep.charAt(0)) + 1;
					}

					if (localRows > maxHeadRows) {
						maxHeadRows = localRows;
					}
				}

				String[] header = new String[maxHeadRows];
				String underline = "";
				columnStart = 0;

				for (int i = 0; i < maxHeadRows; i++) {
					header[i] = "";
					for (int j = 0; j < indexes.length; j++) {
						Column c = (Column) columns.elementAt(indexes[j]);
						currentIndex = header[i].length();
						int preferredSize = c.colSize;
						// A column wider than the space left on the line is narrowed to fill it,
						// except signed columns, which raise InternalException.
						if (settings.lineSize - currentIndex < preferredSize) {
							// wrap column
							if (c.colSigned) {
								// can't do it for signed
								throw new InternalException("Line size is less than size of column (\"" + c.colName + "\").", 1);
							}

							// make it only fill to end of line
							preferredSize = settings.lineSize - currentIndex;
							// The overflow width is reduced below lineSize by repeated
							// subtraction; for example, colSize 170 with 20 left on an
							// 80-character line gives 150, then 70.
							columnStart = c.colSize - preferredSize;
							while (columnStart >= settings.lineSize) {
								columnStart -= settings.lineSize;
							}
						}

						colLabelNext = PrintUtils.getColLabel(c, (i + 1), maxHeadRows, preferredSize);

						header[i] += colLabelNext;
						if (j < (indexes.length - 1)) // don't pad the last colname
						{
							header[i] += settings.colSep;
						}

						// The underline is built only during the first header line, with one dash
						// per column width and the same separators.
						if (i == 0) {
							underline += Util.padRight("", '-', preferredSize);
							if (j < (indexes.length - 1)) {
								underline += settings.colSep;
							}
						}
					}
				}

				// Blank header lines are neither printed nor counted, while the underline always
				// counts as one line.
				for (int i = 0; i < header.length; i++) {
					if (header[i].trim().length() > 0) {
						if (print) {
							Util.println(header[i], settings);
						}
						headKount++;
					}
				}

				if (print) {
					Util.println(underline, settings);
				}
				headKount++;

				if (indexes.length > 0) {
					lastColumn = indexes[indexes.length - 1];
				}
			} while (indexes != null && indexes.length > 0);
			return headKount;
		}
		return headKount;
	}

	/**
	 * Returns the indexes of the next group of columns after lastColumn. The first candidate is
	 * always included however wide it is, so each call advances until the columns run out and the
	 * array is empty.
	 */
	private static int[] getNextColumnRow(Vector columns, int lastColumn, int lineSize, int sepLength, int columnStart) {
		boolean done = false;
		ArrayList<Integer> al = new ArrayList();
		int currentIndex = columnStart;

		for (int i = (lastColumn + 1); i < columns.size() && !done; i++) {
			Column c = (Column) columns.elementAt(i);

			if (i == (lastColumn + 1)) { // add the next column (no block mode)
				al.add(new Integer(i));
				// With lineSize 80 and separator 1, sizes 30, 40 and 20 give widths 31 and then
				// 72; 20 does not fit in the 8 left, so the group is columns 0 and 1.
				currentIndex = c.colSize + sepLength;
			} else if (c.colSize <= (lineSize - currentIndex)) // block mode
			{
				al.add(new Integer(i));
				currentIndex += c.colSize + sepLength;
			} else if ((c.colSize > (lineSize - currentIndex)) && (c.colSize > lineSize) && (c.colSize <= 2 * lineSize - currentIndex) && currentIndex < lineSize) {
				// A column wider than a whole line still joins as the group's last if it fits in
				// the rest of this line plus one more line.
				al.add(new Integer(i));
				done = true; // wrap column mode
			} else {
				done = true;
			}
		}

		int[] retArr = new int[al.size()];
		for (int i = 0; i < retArr.length; i++) {
			retArr[i] = al.get(i);
		}

		return retArr;
	}

	private static int characterKounter(String inStr, char inChar) {
		StringBuffer sb = new StringBuffer(inStr);
		int kounter = 0;

		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);

			if (c == inChar) {
				kounter++;
			}
		}

		return kounter;
	}

	/**
	 * Returns the header line rowKount's piece of a column label. Without headSep the whole label
	 * sits on the last header line with blank lines above it; otherwise the rowKount-th segment is
	 * used. The piece is cut to allowedSize and padded to it, right-aligned when signed.
	 */
	private static String getColLabel(Column c, int rowKount, int maxRows, int allowedSize) {
		String returnLabel = "";
		
		if (c.headSep.length() == 0) {
			if (rowKount < maxRows) {
				returnLabel = Util.padRight("", ' ', allowedSize);
			} else {
				returnLabel = c.colLabel;
			}
		} else {
			returnLabel = PrintUtils.parseLabel(c.colLabel, c.headSep.charAt(0), rowKount);
		}

		if (returnLabel.length() > allowedSize) {
			returnLabel = returnLabel.substring(0, allowedSize);
		}

		if (c.colSigned) {
			returnLabel = Util.padLeft(returnLabel, ' ', allowedSize);
		} else {
			returnLabel = Util.padRight(returnLabel, ' ', allowedSize);
		}

		return returnLabel;
	}

	private static String parseLabel(String srcStr, char headsep, int rowIndex) {
		// rowIndex is 1-based; for example, "Total|Sales" split on '|' gives "Sales" for row 2 and
		// "" for row 3.
		String[] tokens = srcStr.split("[" + headsep + "]");
		if (rowIndex > tokens.length) {
			return "";
		} else {
			return tokens[rowIndex - 1].trim();
		}
	}

	// is the printout at the page size ? If so, reset with newpage space and reprint the column headings
	private static int checkPageSize(Vector columns, Settings settings, int currentRow) throws InternalException {
		// The pre-header is printed at every break, but headings are reprinted only if they plus
		// newPage fit within pageSize; otherwise currentRow is returned unchanged.
		if (currentRow >= settings.pageSize) {
			PrintUtils.printPreHeader(settings);
			if (settings.pageSize > countHeaderRows(columns, settings) + settings.newPage) {
				// don't attempt if cluttered with header and no more rows
				// than we have to
				return (PrintUtils.printColumnHeaders(columns, settings) + settings.newPage);
			}
		}

		return currentRow;
	}

	private static int checkPageSize(Column[] columns, Settings settings, int currentRow) throws InternalException {
		// Below pageSize it returns early and skips the Vector copy.
		if (currentRow < settings.pageSize) {
			return currentRow;
		}

		return checkPageSize(ArrayToVector(columns), settings, currentRow);
	}

	private static Vector ArrayToVector(Object[] array) {
		Vector v = new Vector();
		for (int i = 0; i < array.length; i++) {
			v.addElement(array[i]);
		}
		return v;
	}

	public static int countHeaderRows(Vector<Column> columns, Settings settings) throws InternalException {
		if (settings.heading.equals("ON")) {
			// Counts heading lines by running the header layout with printing turned off.
			return PrintUtils.printColumnHeaders(columns, settings, false);
		} else {
			return 0;
		}
	}

	/**
	 * Pauses with pauseText when pause is on. Unless pageSize is 0, it then emits a form feed when
	 * newPage is 0, or otherwise newPage blank lines.
	 */
	public static void printPreHeader(Settings settings) {
		if (settings.pause.equals("ON")) {
			settings.pauseFunction(settings.pauseText);
		}
		if (settings.pageSize == 0) {
			// no preheader
			return;
		}

		if (settings.newPage == 0) {
			Util.print("\f", settings);
		} else {
			for (int i = 0; i < settings.newPage; i++) {
				Util.println("", settings);
			}
		}
	}
}
