package com.aliyun.polardb2;

import java.util.ArrayList;

/**
 * A column of a result or of a COLUMN command: its description, its display settings and the text
 * of the cell being printed.
 */
public class Column implements Cloneable {
	public String colName = "";
	public String colLabel = "";
	public int colType;
	public String colTypeName = "";
	public int colNullable;
	public boolean colSigned;
	public int colSize;
	public int colPrecision;
	public int colScale;
	/** "", "WRAPPED" or "TRUNCATED" */
	public String wrapper = "";
	public String formatString = "";
	/** "", "ON" or "OFF" */
	public String onOff = "";
	public boolean isHeading = false;
	public String headSep = "";
	public int headRows;
	public String text = "";

	public Column() {
	}

	public Column(String text, int colSize, String wrapper) {
		this.text = text;
		this.colSize = colSize;
		this.wrapper = wrapper;
	}

	/**
	 * The display lines of text: one for each of its lines, which WRAPPED cuts into pieces of
	 * colSize; TRUNCATED keeps only the first colSize characters of the first line.
	 */
	private ArrayList<String> lines() {
		ArrayList<String> lines = new ArrayList<String>();
		for (String part : text.split("\n", -1)) {
			if (wrapper.equals("TRUNCATED")) {
				lines.add(part.substring(0, Math.min(part.length(), Math.max(colSize, 0))));
				break;
			}
			if (wrapper.equals("WRAPPED") && colSize > 0) {
				while (part.length() > colSize) {
					lines.add(part.substring(0, colSize));
					part = part.substring(colSize);
				}
			}
			lines.add(part);
		}
		return lines;
	}

	public String getLine(int n) {
		ArrayList<String> lines = lines();
		return n < lines.size() ? lines.get(n) : "";
	}

	public boolean hasLine(int n) {
		return n < lines().size();
	}

	@Override
	public Column clone() {
		try {
			return (Column) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString() {
		String s = "COLUMN   " + colName + " " + onOff;
		if (isHeading) {
			s += "\nHEADING  '" + colLabel + "'" + (headSep.length() > 0 ? " headsep '" + headSep + "'" : "");
		}
		if (formatString.length() > 0) {
			s += "\nFORMAT   " + formatString;
		}
		if (wrapper.length() > 0) {
			s += "\n" + wrapper;
		}
		return s;
	}
}
