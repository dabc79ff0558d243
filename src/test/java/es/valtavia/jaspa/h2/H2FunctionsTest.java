/*
 * Runs the SQL functions and aggregates of the install script in fresh in-memory H2 databases,
 * feeding geometries as GBLOBs made from WKT and reading results back as values or JTS geometries.
 * Each test gets its own connection from setUp, closed in tearDown, so the table helper can create
 * table t once per test. Expected values are worked out from the input coordinates, and failures
 * are matched by a fragment of the SQL error message.
 */
package es.valtavia.jaspa.h2;

import static es.valtavia.jaspa.TestDB.execute;
import static es.valtavia.jaspa.TestDB.gblob;
import static es.valtavia.jaspa.TestDB.query;
import static es.valtavia.jaspa.TestDB.queryGeom;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vividsolutions.jts.geom.Geometry;

import es.valtavia.jaspa.Core;
import es.valtavia.jaspa.TestDB;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The functions and aggregates that the install script loads into H2, called from SQL.
 */
public class H2FunctionsTest {

	private Connection conn;

	@Before
	public void setUp() throws Exception {
		conn = TestDB.h2();
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	/**
	 * Passes when the statement throws an SQLException whose message contains the fragment; the
	 * full message is shown if it does not.
	 */
	private void assertFails(String message, String sql, Object... params) throws Exception {
		try {
			query(conn, sql, params);
			fail("no error for " + sql);
		} catch (SQLException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains(message));
		}
	}

	@Test
	public void addGeometryColumnEnforcesTypeSridAndDimension() throws Exception {
		execute(conn, "CREATE TABLE \"roads\" (gid INT)");
		execute(conn, "CREATE TABLE \"rivers\" (gid INT)");
		// The five-argument form takes the current schema, PUBLIC; the six-argument call below
		// names it.
		assertEquals("PUBLIC.roads.geom SRID:4326 TYPE:POINT DIMS:2",
				query(conn, "CALL AddGeometryColumn('roads', 'geom', '4326', 'POINT', 2)"));
		query(conn, "CALL AddGeometryColumn('PUBLIC', 'rivers', 'geom', '4326', 'POINT', 2)");
		for (String table : new String[] { "roads", "rivers" }) {
			String insert = "INSERT INTO \"" + table + "\" VALUES (1, ?)";
			query(conn, insert, gblob("POINT(1 2)", 4326));
			// Each insert changes one property of the accepted point, so each constraint is shown
			// to fire on its own.
			assertFails("enforce_srid", insert, gblob("POINT(1 2)", 4230));
			assertFails("enforce_geotype", insert, gblob("LINESTRING(1 2, 3 4)", 4326));
			assertFails("enforce_dims", insert, gblob("POINT(1 2 3)", 4326));
		}
		assertFails("Invalid srid number: x", "CALL AddGeometryColumn('roads', 'g2', 'x', 'POINT', 2)");
		assertFails("Invalid type name", "CALL AddGeometryColumn('roads', 'g3', '4326', 'CIRCLE', 2)");
		assertFails("Invalid dimension", "CALL AddGeometryColumn('roads', 'g4', '4326', 'POINT', 4)");
	}

	@Test
	public void bufferAreasFollowTheEndCap() throws Exception {
		// A square cap around a point at distance 1 is a 2 by 2 square, area 4.
		assertEquals(4, queryGeom(conn, "CALL ST_Buffer(?, 1, 'square')", gblob("POINT(0 0)", 4326)).getArea(), 1e-9);
		byte[] line = gblob("LINESTRING(0 0, 10 0)", 4326);
		assertEquals(20, queryGeom(conn, "CALL ST_Buffer(?, 1, 'flat')", line).getArea(), 1e-9);
		assertEquals(24, queryGeom(conn, "CALL ST_Buffer(?, 1, 'SQUARE')", line).getArea(), 1e-9);
		Geometry round = queryGeom(conn, "CALL ST_Buffer(?, 1, 'round')", line);
		// The round ends together make a regular 32-sided polygon inscribed in the unit circle,
		// area 16·sin(π/16) ≈ 3.12, added to the 20 of the body.
		assertEquals(20 + 16 * Math.sin(Math.PI / 16), round.getArea(), 1e-9);
		assertEquals(4326, round.getSRID());
		assertFails("Unknown end cap", "CALL ST_Buffer(?, 1, 'butt')", line);
	}

	@Test
	public void makePolygonSubtractsTheHoles() throws Exception {
		byte[] shell = gblob("LINESTRING(0 0, 10 0, 10 10, 0 10, 0 0)", 4326);
		Geometry polygon = queryGeom(conn, "CALL ST_MakePolygon(?, (?, ?))", shell,
				gblob("LINESTRING(1 1, 2 1, 2 2, 1 2, 1 1)", 4326), gblob("LINESTRING(5 5, 8 5, 8 8, 5 8, 5 5)", 4326));
		// The 10 by 10 shell loses a 1 by 1 hole and a 3 by 3 hole.
		assertEquals(100 - 1 - 9, polygon.getArea(), 1e-9);
		assertEquals(4326, polygon.getSRID());
		// Both a shell that is an open line and a hole given as a point are refused.
		assertFails("closed LINESTRING", "CALL ST_MakePolygon(?, (?,))", gblob("LINESTRING(0 0, 10 0, 10 10)", 4326), gblob("LINESTRING(1 1, 2 1, 2 2, 1 1)", 4326));
		assertFails("closed LINESTRING", "CALL ST_MakePolygon(?, (?,))", shell, gblob("POINT(1 1)", 4326));
	}

	@Test
	public void distanceSpheroidUsesTheDatumEllipsoid() throws Exception {
		byte[] p0 = gblob("POINT(0 0)", 4326);
		byte[] p1 = gblob("POINT(1 0)", 4326);
		// The two expected values differ only in the SRID argument, so the ellipsoid comes from
		// that argument and not from the points' own SRID.
		assertEquals(111319.49, (Double) query(conn, "CALL ST_Distance_Spheroid(?, ?, 4326)", p0, p1), 0.005);
		assertEquals(111323.87, (Double) query(conn, "CALL ST_Distance_Spheroid(?, ?, 4230)", p0, p1), 0.005);
		// the nearest points of a line and a point
		assertEquals(111319.49, (Double) query(conn, "CALL ST_Distance_Spheroid(?, ?, 4326)", gblob("LINESTRING(0 -1, 0 1)", 4326), p1), 0.005);
		assertFails("Unknown SRID: 999999", "CALL ST_Distance_Spheroid(?, ?, 999999)", p0, p1);
	}

	@Test
	public void lengthSpheroidIn2DAnd3D() throws Exception {
		byte[] line = gblob("LINESTRING(0 0 0, 1 0 3000, 2 0 3000)", 4326);
		double s = 111319.49079327357;
		assertEquals(2 * s, (Double) query(conn, "CALL ST_Length2D_Spheroid(?, 4326)", line), 1e-6);
		// The first segment rises 3000 while crossing one degree, so its 3D length is the
		// hypotenuse; the second segment is level and adds s.
		assertEquals(Math.sqrt(s * s + 3000 * 3000) + s, (Double) query(conn, "CALL ST_Length3D_Spheroid(?, 4326)", line), 1e-6);
		// The gap between the two parts of a multilinestring is not counted, so two one-degree
		// parts give 2s.
		assertEquals(2 * s, (Double) query(conn, "CALL ST_Length3D_Spheroid(?, 4326)", gblob("MULTILINESTRING((0 0, 1 0), (5 0, 6 0))", 4326)), 1e-6);
		assertFails("Unknown SRID", "CALL ST_Length2D_Spheroid(?, -1)", line);
	}

	private void table(String... wkts) throws Exception {
		// Each call creates t, so it can be used once per test; the v values (i*7)%5 give 0, 2, 4,
		// 1, 3 for the first five rows, and a null WKT inserts a null geometry.
		execute(conn, "CREATE TABLE t (gid INT, v DOUBLE, g BYTEA)");
		for (int i = 0; i < wkts.length; i++) {
			query(conn, "INSERT INTO t VALUES (?, ?, ?)", i + 1, (i * 7) % 5,
					wkts[i] == null ? null : gblob(wkts[i], 4326));
		}
	}

	@Test
	public void pairAggregatesKeepTheExtremeSecondElement() throws Exception {
		table("POINT(0 0)", "POINT(1 1)", "POINT(2 2)", "POINT(3 3)");
		// v is 0, 2, 4, 1
		assertArrayEquals(new Object[] { 1.0, 0.0 }, (Object[]) query(conn, "SELECT MinPair((CAST(gid AS DOUBLE), v)) FROM t"));
		assertArrayEquals(new Object[] { 3.0, 4.0 }, (Object[]) query(conn, "SELECT MaxPair((CAST(gid AS DOUBLE), v)) FROM t"));
		// No input rows give null.
		assertNull(query(conn, "SELECT MinPair((CAST(gid AS DOUBLE), v)) FROM t WHERE gid > 9"));
	}

	@Test
	public void pointAggregates() throws Exception {
		table("POINT(0 0 1)", null, "POINT(4 1 5)", "POINT(2 3 2)");
		Object[] accum = (Object[]) query(conn, "SELECT ST_Accum(g) FROM t");
		// The row with a null geometry is skipped, leaving three entries, the second being gid 3's
		// point.
		assertEquals(3, accum.length);
		assertEquals("POINT (4 1)", Core.getJTSGeometryFromGBLOB((byte[]) accum[1]).toText());
		assertEquals("MULTIPOINT ((0 0), (4 1), (2 3))", queryGeom(conn, "SELECT ST_Collect(g) FROM t").toText());
		Geometry coll = queryGeom(conn, "SELECT ST_MakeGeomColl(g) FROM t");
		assertEquals("GEOMETRYCOLLECTION (POINT (0 0), POINT (4 1), POINT (2 3))", coll.toText());
		assertEquals(4326, coll.getSRID());
		assertEquals("LINESTRING (0 0, 4 1, 2 3)", queryGeom(conn, "SELECT ST_MakeLine(g) FROM (SELECT g FROM t ORDER BY gid)").toText());
		// The box spans x 0 to 4 and y 0 to 3 over the non-null points; the 3D version also keeps
		// z from 1 to 5.
		assertEquals("POLYGON ((0 0, 4 0, 4 3, 0 3, 0 0))", queryGeom(conn, "SELECT ST_Extent(g) FROM t").toText());
		Geometry box3d = queryGeom(conn, "SELECT ST_Extent3D(g) FROM t");
		assertEquals(1, box3d.getCoordinates()[0].z, 0);
		assertEquals(5, box3d.getCoordinates()[2].z, 0);
		assertEquals("POINT (2 3)", queryGeom(conn, "SELECT ST_Last(g) FROM (SELECT g FROM t ORDER BY gid)").toText());
		assertEquals("POINT (2 3)", queryGeom(conn, "SELECT ST_Last(g) FROM (SELECT g FROM t ORDER BY gid) UNION ALL SELECT g FROM t").toText());
		assertNull(query(conn, "SELECT ST_Collect(g) FROM t WHERE g IS NULL"));
		assertFails("two points", "SELECT ST_MakeLine(g) FROM t WHERE gid = 1");
	}

	@Test
	public void collectOfMixedTypesOrSridsOrDimensions() throws Exception {
		table("POINT(0 0)", "LINESTRING(0 0, 1 1)");
		// A point and a line share no multi type, so the collection falls back to
		// GeometryCollection.
		assertEquals("GeometryCollection", queryGeom(conn, "SELECT ST_Collect(g) FROM t").getGeometryType());
		assertFails("Only points and lines", "SELECT ST_MakeLine(g) FROM (SELECT g FROM t UNION ALL SELECT ? FROM DUAL)",
				gblob("POLYGON((0 0, 1 0, 1 1, 0 0))", 4326));
		assertFails("mixed SRID", "SELECT ST_Collect(g) FROM (SELECT g FROM t UNION ALL SELECT ? FROM DUAL)", gblob("POINT(5 5)", 4230));
		assertFails("mixed coordinate dimension", "SELECT ST_MakeGeomColl(g) FROM (SELECT g FROM t UNION ALL SELECT ? FROM DUAL)", gblob("POINT(5 5 5)", 4326));
	}

	@Test
	public void unionsAndPolygonize() throws Exception {
		table("POLYGON((0 0, 2 0, 2 2, 0 2, 0 0))", "POLYGON((1 1, 3 1, 3 3, 1 3, 1 1))");
		Geometry union = queryGeom(conn, "SELECT ST_Union(g) FROM t");
		// Two 2 by 2 squares overlapping in a 1 by 1 square cover 4 + 4 − 1 = 7.
		assertEquals(7, union.getArea(), 1e-9);
		assertEquals(4326, union.getSRID());
		assertEquals(7, queryGeom(conn, "SELECT ST_MemUnion(g) FROM t").getArea(), 1e-9);
		// Unlike ST_Collect, mixed SRIDs make ST_Union return null rather than raise an error.
		assertNull(query(conn, "SELECT ST_Union(g) FROM (SELECT g FROM t UNION ALL SELECT ? FROM DUAL)", gblob("POINT(5 5)", 4230)));

		execute(conn, "DELETE FROM t");
		for (String wkt : new String[] { "LINESTRING(0 0, 4 0)", "LINESTRING(4 0, 4 4)", "LINESTRING(4 4, 0 0)", "LINESTRING(9 9, 8 8)" }) {
			query(conn, "INSERT INTO t (g) VALUES (?)", gblob(wkt, 4326));
		}
		// The triangle's sides are 4, 4 and √32, and the separate line adds √2.
		assertEquals(8 + Math.sqrt(32) + Math.sqrt(2), queryGeom(conn, "SELECT ST_Union(g) FROM t").getLength(), 1e-9);
		Geometry polygons = queryGeom(conn, "SELECT ST_Polygonize(g) FROM t");
		assertEquals("GeometryCollection", polygons.getGeometryType());
		assertEquals(1, polygons.getNumGeometries());
		// Only the closed triangle forms a polygon, half of 4 by 4 = 8; the separate segment
		// yields none.
		assertEquals(8, polygons.getArea(), 1e-9);
		assertEquals(4326, polygons.getSRID());
	}
}
