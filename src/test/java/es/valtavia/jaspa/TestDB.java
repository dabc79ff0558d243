/*
 * Gives tests a database with the install script loaded, either a fresh in-memory H2 one or a
 * PostgreSQL server found through settings. It also holds small JDBC helpers: run a statement, run
 * a query and take its first value, and turn WKT into a GBLOB carrying an SRID or a GBLOB result
 * back into a JTS geometry.
 */
package es.valtavia.jaspa;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Test helpers: databases with JASPA loaded, and GBLOBs from WKT.
 */
public class TestDB {

	private static int count = 0;

	/**
	 * A new in-memory H2 database with the install script run.
	 */
	public static Connection h2() throws SQLException {
		// The counter names each database test0, test1 and so on, so every call gets an empty
		// database rather than one that another test has filled.
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:test" + (count++), "sa", "");
		execute(conn, "RUNSCRIPT FROM 'classpath:/es/valtavia/jaspa/h2/jaspa_h2.sql'");
		return conn;
	}

	/**
	 * The PostgreSQL that .ci/run starts; the settings jaspa.pg.host, .port, .database, .user and
	 * .password (system properties, or JASPA_PG_HOST and so on in the environment) point elsewhere.
	 */
	public static Connection pg() throws SQLException {
		return DriverManager.getConnection("jdbc:postgresql://" + setting("host", "localhost") + ":" + setting("port", "5432")
				+ "/" + setting("database", "jaspa"), setting("user", "jaspa"), setting("password", "jaspa"));
	}

	private static String setting(String name, String def) {
		// A system property wins over the environment variable, which wins over the default; for
		// "host" these are jaspa.pg.host, JASPA_PG_HOST and localhost.
		String value = System.getProperty("jaspa.pg." + name, System.getenv("JASPA_PG_" + name.toUpperCase()));
		return (value == null) ? def : value;
	}

	public static void execute(Connection conn, String sql) throws SQLException {
		Statement st = conn.createStatement();
		st.execute(sql);
		st.close();
	}

	public static byte[] gblob(String wkt, int srid) throws Exception {
		Geometry geom = new WKTReader().read(wkt);
		// The SRID is set before encoding so that the GBLOB carries it.
		geom.setSRID(srid);
		return Core.getGBLOBFromJTSGeometry(geom);
	}

	/**
	 * The first column of the first row of a query, its parameters bound in order; null for a
	 * statement that returns no rows.
	 */
	public static Object query(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		Object res = null;
		// execute is false for a statement with no result set, such as an INSERT, so res stays
		// null; closing the statement also closes the result set.
		if (ps.execute()) {
			ResultSet rs = ps.getResultSet();
			res = rs.next() ? rs.getObject(1) : null;
		}
		ps.close();
		return res;
	}

	/**
	 * A geometry result of a query.
	 */
	public static Geometry queryGeom(Connection conn, String sql, Object... params) throws Exception {
		return Core.getJTSGeometryFromGBLOB((byte[]) query(conn, sql, params));
	}
}
