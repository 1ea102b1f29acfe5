/*
 * Creates a small table once, then each test runs queries under SET and COLUMN settings and
 * matches the exact layout printed. Widths traced from the expected text: an integer column is 11
 * wide and right-aligned, and varchar(12) gives a 12-wide left-aligned column. Output must match
 * to the character, including blank lines between blocks.
 */
package com.aliyun.polardb2;

import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** How query results are laid out, and the COLUMN settings that change it. */
class FormatTest {

    @BeforeAll
    static void table() throws Exception {
        // Row 2's name fills the full 12 characters and its amount is too wide for 999.99; row 3's
        // nulls exercise null display.
        Program.execute("DROP TABLE IF EXISTS fm; CREATE TABLE fm(id int, name varchar(12), amount numeric(8,2));"
                + "INSERT INTO fm VALUES (1, 'alpha', 12.5), (2, 'a longer one', 12345.678), (3, NULL, NULL)");
    }

    @Test
    void numbersRightTextLeftUnderDashedHeadings() throws Exception {
        String out = Program.sql("select id, name from fm order by id;\n");
        // Row 3's null name prints as blanks, which vanish once line-end blanks are stripped,
        // leaving just the number.
        assertTrue(out.contains("\n         ID NAME\n----------- ------------\n          1 alpha\n          2 a longer one\n          3\n"), out);
    }

    @Test
    void narrowLineSizeWrapsTheRow() throws Exception {
        // 11 + 1 + 12 = 24 columns is more than 20, so NAME moves under ID with its own heading
        // and dashes.
        String out = Program.sql("set linesize 20\nselect id, name from fm where id = 2;\n");
        assertTrue(out.contains("\n         ID\n-----------\nNAME\n------------\n          2\na longer one\n"), out);
    }

    @Test
    void pageSizeRepeatsHeadingsAfterNewPageLines() throws Exception {
        // Each page is 2 blank lines, the heading, the dashes and one row, which is 5 lines, so
        // every row starts a new page.
        String out = Program.sql("set pagesize 5\nset newpage 2\nselect id from fm order by id;\n");
        assertTrue(out.contains("\n\n\n         ID\n-----------\n          1\n\n\n         ID\n-----------\n          2\n"), out);
    }

    @Test
    void headingColsepNullTimingAndSqlCase() throws Exception {
        // sqlcase upper upper-cases the statement text, literals included, so 'abc' comes back as
        // ABC.
        String out = Program.sql("set heading off\nselect id from fm where id = 1;\nset heading on\nset colsep '|'\n"
                + "set null '(null)'\nselect id, name from fm where id = 3;\nset timing on\nselect 1 as t;\nset timing off\n"
                + "set sqlcase upper\nselect 'abc' as lowered;\n");
        assertTrue(out.contains("\n\n          1\n\n"), out);
        assertTrue(out.contains("\n         ID|NAME\n-----------|------------\n          3|(null)\n"), out);
        assertTrue(out.matches("(?s).*\nElapsed: \\d+ ms\n.*"), out);
        assertTrue(out.contains("\nABC\n"), out);
    }

    @Test
    void refCursorRowsFollowTheRow() throws Exception {
        // The function body ends with a line holding only /, which runs it; the query returns an
        // open cursor as its second column.
        String out = Program.sql("create or replace function fm_rc() returns refcursor as $$\ndeclare\n  c refcursor;\n"
                + "begin\n  open c for select id from fm order by id;\n  return c;\nend;\n$$ language plpgsql;\n/\n"
                + "select 'x' as label, fm_rc() as cur;\n");
        assertTrue(out.contains("CURSOR STATEMENT : 2\n\nCURSOR STATEMENT : 2\n\n         ID\n-----------\n          1\n          2\n          3\n"), out);
    }

    @Test
    void columnHeadingFormatWrapAndTruncate() throws Exception {
        // The heading splits at | into two lines, and format a5 cuts each line to 5 characters and
        // wraps values in pieces of 5: "a longer one" gives "a lon", "ger o", "ne". 12345.68 does
        // not fit 999.99, so it prints as hashes.
        String out = Program.sql("column name heading 'First|Second' format a5\ncolumn amount format 999.99\n"
                + "select name, amount from fm order by id;\ncolumn name truncated\nselect name from fm where id = 2;\n"
                + "column name off\nselect name from fm where id = 2;\n");
        assertTrue(out.contains("\nFirst\nSecon  AMOUNT\n----- -------\nalpha    12.5\na lon #######\nger o\nne\n\n"), out);
        // truncated keeps only the first 5 characters and drops the rest of the value.
        assertTrue(out.contains("\nSecon\n-----\na lon\n\n"), out);
        // off brings back the default heading and width.
        assertTrue(out.contains("\nNAME\n------------\na longer one\n"), out);
    }

    @Test
    void columnListingAndClearing() throws Exception {
        // Listing, clearing and bad options in one session; each error must leave the following
        // commands running.
        String out = Program.sql("column name format a5\ncolumn id heading 'Key'\ncolumn\ncolumn id\ncolumn id clear\n"
                + "column id\nclear columns\ncolumn\ncolumn x bogus\ncolumn x format zz\n");
        assertTrue(out.contains("COLUMN   NAME ON\nFORMAT   a5\nWRAPPED\n\nCOLUMN   ID ON\nHEADING  'Key'\nWRAPPED\n"
                + "COLUMN   ID ON\nHEADING  'Key'\nWRAPPED\nERROR: COLUMN \"ID\" does not exist.\ncolumns cleared\n"
                + "ERROR: No COLUMNs are defined.\nERROR: COLUMN option \"bogus\" is unknown.\n"
                + "ERROR: Format string \"zz\" is illegal.\n"), out);
    }
}
