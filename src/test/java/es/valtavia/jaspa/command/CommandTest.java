/*
 * Drives Command over literal lines and checks each reader against the next token. It also checks
 * what peeking and pushBack leave behind, and the exact error message when the token is of the
 * wrong kind or the line has ended. The spatial-table case builds a real H2 table with a
 * constrained geometry column and resolves it through getNextSpatialTable and SpatialTableInfo.
 */
package es.valtavia.jaspa.command;

import static es.valtavia.jaspa.TestDB.execute;
import static es.valtavia.jaspa.TestDB.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.valtavia.jaspa.TestDB;
import es.valtavia.jaspa.datasource.JaspaJDBC;
import es.valtavia.jaspa.exceptions.JASPAIllegalArgumentException;
import es.valtavia.jaspa.topology.SpatialTableInfo;

import java.sql.Connection;

import org.junit.Test;

/**
 * Parsing of shell command lines, and the spatial tables that they name.
 */
public class CommandTest {

	/**
	 * Lets assertError apply any one reader to a Command built from the line under test.
	 */
	private interface Call {
		void run(Command command) throws Exception;
	}

	private static void assertError(String line, String message, Call call) throws Exception {
		try {
			// A null connection is passed, since the readers checked through assertError work on
			// the line alone.
			call.run(new Command(null, line));
			fail("no error for: " + line);
		} catch (JASPAIllegalArgumentException ex) {
			assertEquals(message, ex.getMessage());
		}
	}

	@Test
	public void parsesACommandLine() throws Exception {
		Command command = new Command(null, "check roads.geom_1 - 3.0 2.5 {MBD 5 x}");
		assertEquals("check", command.getNextString(true));
		assertEquals("roads.geom_1", command.getNextString(true));
		assertEquals("-", command.getNextString(true));
		assertEquals(Integer.valueOf(3), command.getNextInteger(true));
		assertEquals(Double.valueOf(2.5), command.getNextDouble(true));
		// Inside braces the words come back joined by spaces, and numbers come back in their
		// double form, so 5 becomes 5.0.
		assertEquals("MBD 5.0 x", command.getNextExpresion());
		assertFalse(command.hasNext());
		// With false, a reader at end of line returns null instead of throwing.
		assertNull(command.getNextString(false));
		assertNull(command.getNextInteger(false));
		assertNull(command.getNextDouble(false));
	}

	@Test
	public void peeksAndPushesBack() throws Exception {
		Command command = new Command(null, "a 7 {}");
		assertTrue(command.hasNext());
		assertTrue(command.isNextAString());
		assertFalse(command.isNextAInteger());
		assertEquals("a", command.getNextString(true));
		assertTrue(command.isNextAInteger());
		assertFalse(command.isNextAString());
		assertEquals(Integer.valueOf(7), command.getNextInteger(true));
		// pushBack returns the last token, so the same 7 is read again, this time as a double.
		command.pushBack();
		assertEquals(Double.valueOf(7), command.getNextDouble(true));
		// Empty braces give an empty expression, and after it the line is exhausted, so neither
		// peek is true.
		assertEquals("", command.getNextExpresion());
		assertFalse(command.isNextAString());
		assertFalse(command.isNextAInteger());
	}

	@Test
	public void refusesWhatIsNotExpected() throws Exception {
		Call word = new Call() { public void run(Command c) throws Exception { c.getNextString(true); } };
		Call number = new Call() { public void run(Command c) throws Exception { c.getNextDouble(true); } };
		Call integer = new Call() { public void run(Command c) throws Exception { c.getNextInteger(true); } };
		Call expression = new Call() { public void run(Command c) throws Exception { c.getNextExpresion(); } };
		assertError("", "A word was expected. Found end of line.", word);
		// Numbers are tokenized as doubles, which is why the messages show 5.0 and 3.5.
		assertError("5", "A word was expected. Found a number: 5.0", word);
		assertError("{", "A word was expected. Found a special char: {", word);
		assertError("", "A number was expected. Found end of line.", number);
		assertError("x", "A number was expected. Found a word: x", number);
		assertError("}", "A number was expected. Found a char: }", number);
		assertError("", "A number was expected. Found end of line.", integer);
		assertError("3.5", "An integer number was expected. Found a double: 3.5", integer);
		// 3000000000 is above Integer.MAX_VALUE (2147483647), so it stays the double 3.0E9 and is
		// refused as an integer.
		assertError("3000000000", "An integer number was expected. Found a double: 3.0E9", integer);
		assertError("x", "An integer number was expected. Found a word: x", integer);
		assertError("{", "An integer number expected. Found a char: {", integer);
		assertError("", "A expresion was expected. Found end of line.", expression);
		assertError("}", "An opening expresion was expected. Found: }", expression);
		assertError("{a b", "A closing expresion was expected. Found end of line", expression);
		// Braces do not nest: a second opening brace before the closing one is an error.
		assertError("{a {b}}", "A closing expresion was expected. Found an opening expresion", expression);
	}

	@Test
	public void readsSpatialTables() throws Exception {
		Connection conn = TestDB.h2();
		execute(conn, "CREATE TABLE \"roads\" (gid INT)");
		// The SRID is passed as text, yet SpatialTableInfo returns it as the Integer 25830.
		query(conn, "CALL AddGeometryColumn('roads', 'geom', '25830', 'MULTILINESTRING', 2)");
		JaspaJDBC jaspaCon = JaspaJDBC.getInstance(conn);
		// The three tokens are the bare table, table.column and schema.table.column forms; all
		// must resolve to the same column in H2's PUBLIC schema.
		Command command = new Command(jaspaCon, "roads roads.geom PUBLIC.roads.geom");
		for (int i = 0; i < 3; i++) {
			SpatialTableInfo table = command.getNextSpatialTable();
			assertEquals("PUBLIC", table.getSchemaName());
			assertEquals("roads", table.getTableName());
			assertEquals("geom", table.getColumnName());
			assertEquals("MULTILINESTRING", table.getGeomType());
			assertEquals(Integer.valueOf(25830), table.getSrid());
			assertEquals(Integer.valueOf(2), table.getCoordDim());
		}
		// An unknown table, an unknown column, an empty line and a brace where a table is expected
		// must each fail.
		for (String line : new String[] { "rivers", "roads.gid2", "", "{" }) {
			try {
				new Command(jaspaCon, line).getNextSpatialTable();
				fail("no error for: " + line);
			} catch (JASPAIllegalArgumentException ex) {
				// expected
			}
		}
		// a table with no constrained geometry column: the column must be named
		execute(conn, "CREATE TABLE \"plain\" (gid INT)");
		// The Command that assertError builds is ignored here; the call constructs
		// SpatialTableInfo directly.
		assertError("plain", "The table plain has 0 geometry columns: name one", new Call() {
			public void run(Command c) throws Exception { new SpatialTableInfo(JaspaJDBC.getInstance(conn), "plain"); }
		});
		conn.close();
	}
}
