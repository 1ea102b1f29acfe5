package com.aliyun.polardb2.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Text and version helpers for building catalog queries.
 */
public class DBUtils {

    private DBUtils() {
    }

    /** Doubles each single quote, for a value placed inside '...'. */
    public static String escapeSingleQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /** Strips the quote characters around value, and turns each doubled quote inside into one. */
    public static String removeEscapeChar(String value, char quote) {
        if (value == null || value.length() < 2 || value.charAt(0) != quote || value.charAt(value.length() - 1) != quote) {
            return value;
        }
        String q = String.valueOf(quote);
        return value.substring(1, value.length() - 1).replace(q + q, q);
    }

    /**
     * Splits value at every separator outside quotes, leaving out empty parts. A quoted part stays
     * whole; removeQuotes drops its quote characters, otherwise they are kept.
     */
    public static String[] split(String value, char[] separators, char quote, boolean removeQuotes) {
        ArrayList<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        boolean inQuotes = false;
        for (char c : value.toCharArray()) {
            if (c == quote) {
                inQuotes = !inQuotes;
                if (removeQuotes) {
                    continue;
                }
            } else if (!inQuotes && new String(separators).indexOf(c) >= 0) {
                if (part.toString().trim().length() > 0) {
                    parts.add(part.toString().trim());
                }
                part.setLength(0);
                continue;
            }
            part.append(c);
        }
        if (part.toString().trim().length() > 0) {
            parts.add(part.toString().trim());
        }
        return parts.toArray(new String[0]);
    }

    public static boolean isPolarDB84OrGreater(Connection conn) throws SQLException {
        DatabaseMetaData meta = conn.getMetaData();
        return meta.getDatabaseMajorVersion() > 8
                || (meta.getDatabaseMajorVersion() == 8 && meta.getDatabaseMinorVersion() >= 4);
    }
}
