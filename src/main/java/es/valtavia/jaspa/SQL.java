/*
 * SQL-callable functions that take and return GBLOBs. Each one decodes its arguments through Core,
 * builds or inspects a JTS geometry, and encodes the result back. _addGeometryColumn issues DDL
 * through a JaspaJDBC connection instead: it adds a BYTEA column and CHECK constraints that call
 * the st_coorddim, st_srid and geometrytype SQL functions.
 */
package es.valtavia.jaspa;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import es.valtavia.jaspa.datasource.JaspaJDBC;
import es.valtavia.jaspa.exceptions.JASPAException;
import es.valtavia.jaspa.exceptions.JASPAIllegalArgumentException;
import es.valtavia.jaspa.exceptions.JASPASQLException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SQL functions on GBLOBs, shared by every database.
 */
public class SQL {

	/**
	 * Upper-case names that _addGeometryColumn accepts; GEOMETRY means any type and gets no type
	 * constraint.
	 */
	private static final List<String> geometryTypes = Arrays.asList("POINT", "LINESTRING", "POLYGON", "MULTIPOINT",
			"MULTILINESTRING", "MULTIPOLYGON", "GEOMETRYCOLLECTION", "GEOMETRY");

	/**
	 * A LINESTRING through the points, and the vertices of lines, in the given order.
	 */
	public static byte[] ST_MakeLine(byte[][] sgeomArray) throws JASPAException {
		List<Coordinate> coords = new ArrayList<Coordinate>();
		Geometry geom = null;
		for (byte[] sgeom : sgeomArray) {
			geom = Core.getJTSGeometryFromGBLOB(sgeom);
			// A null GBLOB also fails this test, so it is reported as "found null" rather than
			// skipped.
			if (!(geom instanceof Point) && !(geom instanceof LineString))
				throw new JASPAIllegalArgumentException("Only points and lines are accepted: found " + (geom == null ? null : geom.getGeometryType()));
			// Line vertices are appended in order, duplicates included: POINT(0 0) followed by
			// LINESTRING(1 1, 2 2) gives three vertices.
			coords.addAll(Arrays.asList(geom.getCoordinates()));
		}
		// This also covers an empty array, where geom is still null, so the factory call below
		// never sees a null geometry.
		if (coords.size() < 2)
			throw new JASPAIllegalArgumentException("A line needs at least two points");
		// The factory and SRID are taken from the last input.
		Geometry line = geom.getFactory().createLineString(Core.list2Array(coords, new Coordinate[0]));
		line.setSRID(geom.getSRID());
		return Core.getGBLOBFromJTSGeometry(line);
	}

	/**
	 * A GEOMETRYCOLLECTION of the geometries.
	 */
	public static byte[] ST_MakeGeomColl(byte[][] sgeomArray) throws JASPAException {
		List<Geometry> geomList = new ArrayList<Geometry>();
		for (byte[] sgeom : sgeomArray) {
			geomList.add(Core.getJTSGeometryFromGBLOB(sgeom));
		}
		// The three true flags mean the result is always a GEOMETRYCOLLECTION, and mixed SRIDs or
		// coordinate dimensions raise JASPAIllegalArgumentException.
		return Core.getGBLOBFromJTSGeometry(Core.collectJTSGeometry(geomList, true, true, true));
	}

	/**
	 * Adds a geometry column and the CHECK constraints on its dimension, SRID and type. An empty
	 * schema means the current one.
	 */
	public static String _addGeometryColumn(JaspaJDBC jaspaCon, String catalog_name, String schema_name, String table_name, String column_name, int new_srid, String new_type, int new_dim, String options) throws JASPAIllegalArgumentException, JASPASQLException {
		String type = new_type.toUpperCase();
		// Upper-casing first makes the check case-insensitive, so 'point' is accepted and stored
		// as POINT.
		if (!geometryTypes.contains(type))
			throw new JASPAIllegalArgumentException("Invalid type name: " + new_type);
		if (new_dim != 2 && new_dim != 3)
			throw new JASPAIllegalArgumentException("Invalid dimension: " + new_dim);
		if (schema_name == null || schema_name.isEmpty())
			schema_name = jaspaCon.getCurrentSchema();

		String table = jaspaCon.qi(schema_name) + "." + jaspaCon.qi(table_name);
		String column = jaspaCon.qi(column_name);
		// The column must exist before the constraints that reference it.
		jaspaCon.executeSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " BYTEA");
		jaspaCon.executeSQL("ALTER TABLE " + table + " ADD CONSTRAINT "
				+ jaspaCon.qi(jaspaCon.buildConstraintName(schema_name, table_name, column_name, Core.name_check_clause_dims))
				+ " CHECK (st_coorddim(" + column + ") = " + new_dim + ")");
		jaspaCon.executeSQL("ALTER TABLE " + table + " ADD CONSTRAINT "
				+ jaspaCon.qi(jaspaCon.buildConstraintName(schema_name, table_name, column_name, Core.name_check_clause_srid))
				+ " CHECK (st_srid(" + column + ") = " + new_srid + ")");
		// An explicit IS NULL is added here; the dimension and SRID checks rely on a NULL CHECK
		// result counting as satisfied.
		if (!type.equals("GEOMETRY")) {
			jaspaCon.executeSQL("ALTER TABLE " + table + " ADD CONSTRAINT "
					+ jaspaCon.qi(jaspaCon.buildConstraintName(schema_name, table_name, column_name, Core.name_check_clause_geotype))
					+ " CHECK (geometrytype(" + column + ") = '" + type + "' OR " + column + " IS NULL)");
		}
		// Gives a summary such as public.roads.geom SRID:4326 TYPE:LINESTRING DIMS:2, with the
		// schema already resolved when it was given empty.
		return schema_name + "." + table_name + "." + column_name + " SRID:" + new_srid + " TYPE:" + type + " DIMS:" + new_dim;
	}

	/**
	 * The type name of the geometry in upper case.
	 */
	public static String GeometryType(byte[] sgeom) throws JASPAException {
		Geometry geom = Core.getJTSGeometryFromGBLOB(sgeom);
		// A JTS name such as MultiPolygon becomes MULTIPOLYGON, the form that the type CHECK
		// compares against.
		return (geom == null) ? null : geom.getGeometryType().toUpperCase();
	}

	public static Integer ST_SRID(byte[] sgeom) throws JASPAException {
		Geometry geom = Core.getJTSGeometryFromGBLOB(sgeom);
		return (geom == null) ? null : geom.getSRID();
	}

	/**
	 * 2 or 3.
	 */
	public static Integer ST_CoordDim(byte[] sgeom) throws JASPAException {
		Geometry geom = Core.getJTSGeometryFromGBLOB(sgeom);
		// Gives 3 as soon as one coordinate has Z, and NULL in gives NULL out.
		return (geom == null) ? null : GeomProperties.getCoordDim(geom);
	}
}
