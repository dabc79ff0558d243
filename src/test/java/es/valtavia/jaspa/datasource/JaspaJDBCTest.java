/*
 * Checks, for each supported database, which JaspaJDBC subclass getInstance picks and what it
 * answers for naming, identity, session and transaction. It then runs truncateTable,
 * getSpatialConstraints and dropSchemaAndContent against real tables and confirms the effect with
 * plain SQL. The H2 tests use a fresh in-memory database; the PostgreSQL test needs the server
 * that TestDB.pg reaches.
 */
package es.valtavia.jaspa.datasource;

import static es.valtavia.jaspa.TestDB.execute;
import static es.valtavia.jaspa.TestDB.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.valtavia.jaspa.TestDB;

import java.sql.Connection;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The database layer on H2 and on PostgreSQL, reached through JaspaJDBC.getInstance.
 */
public class JaspaJDBCTest {

	/**
	 * Called by H2 as a function, with the connection that H2 hands to it.
	 */
	public static boolean closeInternal(Connection conn) throws Exception {
		// Returns whether the connection is closed after close(), so the caller in h2Flavour sees
		// the outcome from inside H2.
		JaspaJDBC.getInstance(conn).close();
		return conn.isClosed();
	}

	@Test
	public void h2Flavour() throws Exception {
		Connection conn = TestDB.h2();
		JaspaJDBC jaspaCon = JaspaJDBC.getInstance(conn);
		assertTrue(jaspaCon instanceof Jaspa4H2JDBC);
		assertEquals("PUBLIC", jaspaCon.getCurrentSchema());
		assertEquals("SA", jaspaCon.getCurrentUser());
		assertEquals(query(conn, "CALL DATABASE()"), jaspaCon.getCurrentDatabase());
		assertEquals(query(conn, "CALL SESSION_ID()"), ((Jaspa4H2JDBC) jaspaCon).getSesionID());
		// On H2, constraint names carry prefix, schema, table and column, and index names carry
		// table and column; the PostgreSQL forms in postgresqlFlavour differ.
		assertEquals("CK_PUBLIC_roads_geom", jaspaCon.buildConstraintName("PUBLIC", "roads", "geom", "CK"));
		assertEquals("IDX_roads_geom", jaspaCon.buildIndexName("PUBLIC", "roads", "geom"));
		assertEquals("IDENTITY", jaspaCon.getIdentityType());
		assertEquals(0, jaspaCon.getCurrentTransactionID());

		execute(conn, "CREATE SCHEMA \"s\"");
		execute(conn, "CREATE TABLE \"s\".\"t\" (a INT)");
		execute(conn, "INSERT INTO \"s\".\"t\" VALUES (1), (2)");
		jaspaCon.truncateTable("s", "t");
		assertEquals(0L, query(conn, "SELECT COUNT(*) FROM \"s\".\"t\""));
		// on H2 without CASCADE: the schema must be empty
		execute(conn, "DROP TABLE \"s\".\"t\"");
		jaspaCon.dropSchemaAndContent("s");
		assertEquals(0L, query(conn, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = 's'"));

		// Registers closeInternal as an SQL function so it runs with the connection H2 supplies.
		// The false result shows that close() left that connection open, while the call on the
		// outer connection below does close it.
		execute(conn, "CREATE ALIAS CLOSE_INTERNAL FOR \"" + getClass().getName() + ".closeInternal\"");
		assertEquals(false, query(conn, "CALL CLOSE_INTERNAL()"));
		jaspaCon.close();
		assertTrue(conn.isClosed());
	}

	@Test
	public void h2SpatialConstraints() throws Exception {
		Connection conn = TestDB.h2();
		execute(conn, "CREATE TABLE \"roads\" (gid INT)");
		query(conn, "CALL AddGeometryColumn('roads', 'geom', '4326', 'LINESTRING', 3)");
		Hashtable<String, JaspaJDBC.Geom> geomHash = new Hashtable<String, JaspaJDBC.Geom>();
		JaspaJDBC.getInstance(conn).getSpatialConstraints(geomHash, "PUBLIC", "roads");
		assertEquals(1, geomHash.size());
		// The map key joins schema, table and column with underscores, the form SpatialTableInfo
		// looks up.
		JaspaJDBC.Geom geom = geomHash.get("PUBLIC_roads_geom");
		assertEquals("LINESTRING", geom.geomType);
		assertEquals(Integer.valueOf(4326), geom.srid);
		assertEquals(Integer.valueOf(3), geom.coorddim);
		conn.close();
	}

	@Test
	public void postgresqlFlavour() throws Exception {
		Connection conn = TestDB.pg();
		JaspaJDBC jaspaCon = JaspaJDBC.getInstance(conn);
		assertTrue(jaspaCon instanceof Jaspa4PGJDBC);
		assertEquals("public", jaspaCon.getCurrentSchema());
		assertEquals(query(conn, "SELECT session_user"), jaspaCon.getCurrentUser());
		assertEquals(query(conn, "SELECT current_database()"), jaspaCon.getCurrentDatabase());
		assertEquals(0, ((Jaspa4PGJDBC) jaspaCon).getSesionID());
		assertEquals("CK_geom", jaspaCon.buildConstraintName("public", "roads", "geom", "CK"));
		assertEquals("idx_roads_geom", jaspaCon.buildIndexName("public", "roads", "geom"));
		assertEquals("SERIAL", jaspaCon.getIdentityType());
		// Autocommit is off so that txid_current() and getCurrentTransactionID fall in the same
		// transaction; with autocommit each statement would run in its own and the IDs would
		// differ.
		conn.setAutoCommit(false);
		assertEquals(((Number) query(conn, "SELECT txid_current()")).intValue(), jaspaCon.getCurrentTransactionID());
		conn.commit();
		conn.setAutoCommit(true);

		// Dropping first lets the test run again after a run that stopped before removing the
		// schema.
		execute(conn, "DROP SCHEMA IF EXISTS jaspa_test CASCADE");
		execute(conn, "CREATE SCHEMA jaspa_test");
		execute(conn, "CREATE TABLE jaspa_test.t (a INT)");
		execute(conn, "INSERT INTO jaspa_test.t VALUES (1), (2)");
		jaspaCon.truncateTable("jaspa_test", "t");
		assertEquals(0L, query(conn, "SELECT COUNT(*) FROM jaspa_test.t"));

		// a table without CHECK constraints leaves the map as it was
		Hashtable<String, JaspaJDBC.Geom> geomHash = new Hashtable<String, JaspaJDBC.Geom>();
		geomHash.put("x", new JaspaJDBC.Geom("s", "t", "c"));
		jaspaCon.getSpatialConstraints(geomHash, "jaspa_test", "t");
		assertEquals(1, geomHash.size());

		// Unlike the H2 case, the table is still in the schema here, so the drop has to remove its
		// content too.
		jaspaCon.dropSchemaAndContent("jaspa_test");
		assertEquals(0L, query(conn, "SELECT COUNT(*) FROM pg_namespace WHERE nspname = 'jaspa_test'"));
		jaspaCon.close();
		assertTrue(conn.isClosed());
	}
}
