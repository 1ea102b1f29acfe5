/*
 * Each test starts the program as a child process through Program.sql, feeds it DESCRIBE commands
 * on standard input and looks for fixed blocks of text in what it prints, so column widths and
 * spacing in the expected strings are part of what is checked. A one-time setup builds every
 * object over a separate JDBC connection: a table of varied types, a view in another schema, a
 * mixed-case quoted table beside a lower-case one, a function with a defaulted argument, a
 * procedure with an INOUT argument, and rows written straight into the synonym and package catalog
 * tables. Program.run strips blanks at line ends, so no expected line ends in a space.
 */
package com.aliyun.polardb2;

import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DESCRIBE of tables, views, routines and synonyms, through the stand-in's PolarDB catalog parts. */
class DescribeTest {

    /**
     * Runs once before all tests of the class; every object is dropped before it is created, so a
     * rerun against the same database starts from the same state.
     */
    @BeforeAll
    static void objects() throws Exception {
        // One multi-statement string on one connection; each DELETE before a catalog INSERT keeps
        // a rerun from adding a second synonym or package row of the same name.
        Program.execute("DROP SCHEMA IF EXISTS ds CASCADE; CREATE SCHEMA ds; DROP TABLE IF EXISTS ds_t, \"DsMixed\", dsmixed;"
                + "CREATE TABLE ds_t(id integer NOT NULL, name varchar(30), code char(3), amount numeric(10,2),"
                + " big numeric, d date, ts timestamp(3), arr int[], a_rather_long_column_name int);"
                + "CREATE VIEW ds.ds_v AS SELECT id, name FROM ds_t;"
                + "CREATE TABLE \"DsMixed\"(m int); CREATE TABLE dsmixed(lower_only int);"
                + "DROP FUNCTION IF EXISTS ds_f; CREATE FUNCTION ds_f(b int, a varchar DEFAULT 'x') RETURNS numeric AS 'SELECT 1.0' LANGUAGE sql;"
                + "CREATE OR REPLACE PROCEDURE ds_p(INOUT a int) AS 'SELECT 1' LANGUAGE sql;"
                + "DELETE FROM pg_catalog.pg_synonym WHERE synname = 'ds_syn';"
                + "INSERT INTO pg_catalog.pg_synonym VALUES ('ds_syn', 'ds', 'ds_v');"
                + "DROP SCHEMA IF EXISTS ds_pk CASCADE; CREATE SCHEMA ds_pk;"
                + "CREATE FUNCTION ds_pk.f1(p_n int) RETURNS text AS 'SELECT null::text' LANGUAGE sql;"
                + "DELETE FROM pg_catalog.pg_pkg WHERE pkgname = 'ds_pk';"
                + "INSERT INTO pg_catalog.pg_pkg VALUES ('ds_pk', 'public'::regnamespace)");
    }

    @Test
    void tableListsColumnsWithTheirTypes() throws Exception {
        // Names print upper-cased, and the expected types are mapped: varchar(30) shows as
        // VARCHAR2(30), numeric with no precision as NUMBER(38), and int[] as INTEGER[].
        String out = Program.sql("desc ds_t\n");
        assertTrue(out.contains("\n Name                                       Null?    Data Type\n"
                + " ------------------------------------------ -------- ---------------------------\n"
                + " ID                                         NOT NULL INTEGER\n"
                + " NAME                                                VARCHAR2(30)\n"
                + " CODE                                                CHAR(3)\n"
                + " AMOUNT                                              NUMBER(10,2)\n"
                + " BIG                                                 NUMBER(38)\n"
                + " D                                                   DATE\n"
                + " TS                                                  TIMESTAMP(3)\n"
                + " ARR                                                 INTEGER[]\n"), out);
        // At linesize 50 the name column narrows from 42 to 24 characters, so the 25-character
        // A_RATHER_LONG_COLUMN_NAME prints its first 24 and puts the last letter E on a line of
        // its own.
        out = Program.sql("set linesize 50\ndesc ds_t\n");
        assertTrue(out.contains("\n ID                       NOT NULL INTEGER\n"), out);
        assertTrue(out.contains("\n A_RATHER_LONG_COLUMN_NAM          INTEGER\n E\n"), out);
    }

    @Test
    void viewWithItsSchema() throws Exception {
        // A schema-qualified name; the view's ID shows no NOT NULL even though the table's column
        // has one.
        String out = Program.sql("desc ds.ds_v\n");
        assertTrue(out.contains(" ID                                                  INTEGER\n"
                + " NAME                                                VARCHAR2(30)\n"), out);
    }

    @Test
    void functionAndProcedureListTheirArguments() throws Exception {
        // Two describes in one session, so both headers and both argument lists land in the same
        // output.
        String out = Program.sql("desc ds_f\ndesc ds_p\n");
        assertTrue(out.contains("\nFUNCTION DS_F RETURNS NUMBER\n Argument Name"), out);
        // Argument A was declared with DEFAULT 'x', which shows as DEFAULT in the last column; an
        // unsized varchar shows as VARCHAR2 with no length.
        assertTrue(out.contains("\n B                                      INTEGER                      IN\n"
                + " A                                      VARCHAR2                     IN     DEFAULT\n"), out);
        assertTrue(out.contains("\nPROCEDURE DS_P\n"), out);
        // The procedure's header has no RETURNS part, and its INOUT argument shows its mode as
        // IN/OUT.
        assertTrue(out.contains("\n A                                      INTEGER                      IN/OUT\n"), out);
    }

    @Test
    void packageListsItsMembersWithTheirArguments() throws Exception {
        // ds_pk is both a schema holding f1 and the name of the package row, so describing it
        // lists f1 with its arguments; a text return type shows as CLOB.
        String out = Program.sql("desc ds_pk\n");
        assertTrue(out.contains("\nFUNCTION F1 RETURNS CLOB\n Argument Name"), out);
        assertTrue(out.contains("\n P_N                                    INTEGER                      IN\n"), out);
    }

    @Test
    void synonymShowsItsTarget() throws Exception {
        // ds_syn names ds.ds_v, so the view's columns print.
        String out = Program.sql("desc ds_syn\n");
        assertTrue(out.contains(" NAME                                                VARCHAR2(30)\n"), out);
    }

    @Test
    void quotedNamesMatchExactlyAndOthersInAnyCase() throws Exception {
        // The quoted name matches only the mixed-case table, so the lower-case table's LOWER_ONLY
        // column must not appear.
        String out = Program.sql("desc \"DsMixed\"\n");
        assertTrue(out.contains(" M ") && !out.contains("LOWER_ONLY"), out);
        // An unquoted name matches in any case, so DS_T finds ds_t.
        out = Program.sql("desc DS_T\n");
        assertTrue(out.contains(" TS "), out);
    }

    @Test
    void errors() throws Exception {
        // All the errors come from one session, so each one must leave the session running; after
        // disconnect a describe only prints Not connected.
        String out = Program.sql("desc ds_nosuch\ndesc 'ds_t'\ndesc a.b.c\ndisconnect\ndesc ds_t\n");
        assertTrue(out.contains("ERROR: Object ds_nosuch not found."), out);
        assertTrue(out.contains("ERROR: Illegal Identifier."), out);
        assertTrue(out.contains("ERROR: Describe string must be of the form:  [schema.]object"), out);
        assertTrue(out.contains("Disconnected from PostgreSQL Database.\nNot connected\n"), out);
    }
}
