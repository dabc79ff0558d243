/*
 * Converts geometries to and from GBLOBs, which are JTS extended WKB with the SRID embedded, and
 * records which database, PostgreSQL or H2, the functions run on. The SQL entry points decode each
 * GBLOB argument with getJTSGeometryFromGBLOB, work on JTS geometries, and encode the result with
 * getGBLOBFromJTSGeometry. collectJTSGeometry and getJTSPolygonFromBOX build new geometries with
 * the factory of their inputs. The database choice is one static value shared by every caller:
 * setDB fixes it, and until then getDB reads the jaspa.db system property on each call.
 */
package es.valtavia.jaspa;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;

import es.valtavia.jaspa.exceptions.JASPAException;
import es.valtavia.jaspa.exceptions.JASPAIllegalArgumentException;

import java.util.List;

/**
 * Core functions shared by the SQL entry points: the GBLOB encoding of geometries (extended WKB
 * with the SRID in it) and the database in use.
 */
public class Core {

	/**
	 * Prefixes of the names of the geometry CHECK constraints.
	 */
	public static final String name_check_clause_geotype = "enforce_geotype";
	public static final String name_check_clause_dims = "enforce_dims";
	public static final String name_check_clause_srid = "enforce_srid";

	public static final int DB_POSTGRESQL = 1;
	public static final int DB_H2 = 2;

	/**
	 * Null until setDB runs, and a null makes getDB fall back to the system property.
	 */
	private static Integer db = null;

	/**
	 * The database in use: set by JaspaJDBC.getInstance, and before any connection taken from the
	 * system property jaspa.db ("h2" or "postgresql"; PostgreSQL when unset).
	 */
	public static int getDB() {
		if (db == null)
			return "h2".equalsIgnoreCase(System.getProperty("jaspa.db")) ? DB_H2 : DB_POSTGRESQL;
		return db;
	}

	public static void setDB(int database) {
		db = database;
	}

	public static Geometry getJTSGeometryFromGBLOB(byte[] sgeom) throws JASPAException {
		if (sgeom == null)
			return null;
		try {
			// Any parse failure is rethrown as a checked JASPAException that carries the
			// ParseException.
			return new WKBReader().read(sgeom);
		} catch (ParseException ex) {
			throw new JASPAException(ex);
		}
	}

	public static byte[] getGBLOBFromJTSGeometry(Geometry geom) throws JASPAException {
		if (geom == null)
			return null;
		// Writes 3 ordinates only when some coordinate has Z, and the true flag embeds the SRID,
		// so decoding restores both.
		return new WKBWriter(GeomProperties.getCoordDim(geom), true).write(geom);
	}

	/**
	 * Collects the geometries in one. Unless a GEOMETRYCOLLECTION is asked for, points give a
	 * MULTIPOINT, lines a MULTILINESTRING and polygons a MULTIPOLYGON when all inputs are of one
	 * kind. The result carries the inputs' SRID.
	 */
	public static Geometry collectJTSGeometry(List<Geometry> geomList, boolean alwaysGeomColl, boolean checkSRID, boolean checkCoordDim) throws JASPAIllegalArgumentException {
		// The first geometry sets the expected SRID and coordinate dimension, and an empty list
		// throws IndexOutOfBoundsException here.
		Geometry first = geomList.get(0);
		int coordDim = GeomProperties.getCoordDim(first);
		for (Geometry geom : geomList) {
			if (checkSRID && geom.getSRID() != first.getSRID())
				throw new JASPAIllegalArgumentException("Operation on mixed SRID geometries");
			if (checkCoordDim && GeomProperties.getCoordDim(geom) != coordDim)
				throw new JASPAIllegalArgumentException("Operation on mixed coordinate dimension geometries");
		}
		GeometryFactory factory = first.getFactory();
		Geometry res = null;
		// Classes must match exactly: two Points give a MULTIPOINT, while a Point and a LineString
		// fall through to a GEOMETRYCOLLECTION.
		if (!alwaysGeomColl) {
			if (allOfClass(geomList, Point.class))
				res = factory.createMultiPoint(geomList.toArray(new Point[0]));
			else if (allOfClass(geomList, LineString.class))
				res = factory.createMultiLineString(geomList.toArray(new LineString[0]));
			else if (allOfClass(geomList, Polygon.class))
				res = factory.createMultiPolygon(geomList.toArray(new Polygon[0]));
		}
		if (res == null)
			res = factory.createGeometryCollection(geomList.toArray(new Geometry[0]));
		// Without checkSRID the inputs may differ, and the first one's SRID wins.
		res.setSRID(first.getSRID());
		return res;
	}

	private static boolean allOfClass(List<Geometry> geomList, Class<?> type) {
		for (Geometry geom : geomList) {
			// Compares with getClass rather than instanceof, so a subclass such as LinearRing does
			// not count as a LineString.
			if (geom.getClass() != type)
				return false;
		}
		return true;
	}

	/**
	 * The box as a closed polygon. With 3 dimensions the corners at the lower-left's y carry its
	 * z, and the others the upper-right's.
	 */
	public static Geometry getJTSPolygonFromBOX(GeometryFactory factory, Coordinate lowerLeft, Coordinate upperRight, int dims) {
		// A NaN Z marks a coordinate as 2D, so the ring has Z only when dims is 3.
		double zl = (dims == 3) ? lowerLeft.z : Double.NaN;
		double zu = (dims == 3) ? upperRight.z : Double.NaN;
		Coordinate[] coords = new Coordinate[] {
				new Coordinate(lowerLeft.x, lowerLeft.y, zl),
				new Coordinate(upperRight.x, lowerLeft.y, zl),
				new Coordinate(upperRight.x, upperRight.y, zu),
				new Coordinate(lowerLeft.x, upperRight.y, zu),
				new Coordinate(lowerLeft.x, lowerLeft.y, zl) };
		// The fifth corner repeats the first, which closes the ring as createLinearRing requires.
		return factory.createPolygon(factory.createLinearRing(coords), null);
	}

	/**
	 * Follows List.toArray: the given array is filled when it is large enough, otherwise a new
	 * array of its type is returned.
	 */
	public static <T> T[] list2Array(List<T> list, T[] array) {
		return list.toArray(array);
	}
}
