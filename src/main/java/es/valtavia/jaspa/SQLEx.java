/*
 * Spatial functions on GBLOBs: buffering, polygon construction, and ellipsoidal distance and
 * length. The spheroid functions first resolve the SRID's ellipsoid with proj4j into a
 * GeographicLib Geodesic. They then decode the geometries and feed lon/lat vertex pairs to
 * Geodesic.Inverse, either summing the lengths or taking the single distance it returns. Geometry
 * results keep the input SRID.
 */
package es.valtavia.jaspa;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.util.LinearComponentExtracter;
import com.vividsolutions.jts.operation.buffer.BufferParameters;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import es.valtavia.jaspa.exceptions.JASPAException;
import es.valtavia.jaspa.exceptions.JASPAIllegalArgumentException;

import net.sf.geographiclib.Geodesic;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.datum.Ellipsoid;

/**
 * SQL functions on GBLOBs whose arguments some databases need in another form (see H2SQLEx).
 */
public class SQLEx {

	/**
	 * Buffer with the end cap "round", "flat" or "square".
	 */
	public static byte[] ST_Buffer(byte[] sgeom, double radius, String typeCap) throws JASPAException {
		// The cap is checked before the geometry is decoded, so an unknown cap name throws even
		// for a NULL geometry.
		int cap;
		if ("round".equalsIgnoreCase(typeCap))
			cap = BufferParameters.CAP_ROUND;
		else if ("flat".equalsIgnoreCase(typeCap))
			cap = BufferParameters.CAP_FLAT;
		else if ("square".equalsIgnoreCase(typeCap))
			cap = BufferParameters.CAP_SQUARE;
		else
			throw new JASPAIllegalArgumentException("Unknown end cap: " + typeCap + " (round, flat or square expected)");
		Geometry geom = Core.getJTSGeometryFromGBLOB(sgeom);
		if (geom == null)
			return null;
		// The radius is in the units of the geometry's coordinates, with JTS's default number of
		// segments per quarter circle.
		Geometry res = geom.buffer(radius, BufferParameters.DEFAULT_QUADRANT_SEGMENTS, cap);
		// The SRID is set explicitly rather than left to the factory.
		res.setSRID(geom.getSRID());
		return Core.getGBLOBFromJTSGeometry(res);
	}

	/**
	 * A polygon from a closed LINESTRING shell and closed LINESTRING holes (holes may be null).
	 */
	public static byte[] ST_MakePolygon(byte[] sgeomShell, byte[][] sgeomHoles) throws JASPAException {
		Geometry shell = Core.getJTSGeometryFromGBLOB(sgeomShell);
		if (shell == null)
			return null;
		GeometryFactory factory = shell.getFactory();
		// A null hole array means no holes, while a null entry inside it decodes to null and is
		// rejected by getRing.
		LinearRing[] holes = new LinearRing[(sgeomHoles == null) ? 0 : sgeomHoles.length];
		for (int i = 0; i < holes.length; i++) {
			holes[i] = getRing(factory, Core.getJTSGeometryFromGBLOB(sgeomHoles[i]));
		}
		Geometry res = factory.createPolygon(getRing(factory, shell), holes);
		res.setSRID(shell.getSRID());
		return Core.getGBLOBFromJTSGeometry(res);
	}

	private static LinearRing getRing(GeometryFactory factory, Geometry geom) throws JASPAIllegalArgumentException {
		// The ring must be closed with at least four points, for example LINESTRING(0 0, 1 0, 1 1,
		// 0 0); a null geometry fails the instanceof test and is reported as "found null".
		if (!(geom instanceof LineString) || !((LineString) geom).isClosed() || geom.getNumPoints() < 4)
			throw new JASPAIllegalArgumentException("A closed LINESTRING of four or more points was expected: found " + geom);
		return factory.createLinearRing(geom.getCoordinates());
	}

	/**
	 * The geodesic distance in metres between the nearest points of two lon/lat geometries, on
	 * the ellipsoid of the SRID's datum.
	 */
	public static Double ST_Distance_Spheroid(byte[] sgeom0, byte[] sgeom1, int SRID) throws JASPAException {
		// The SRID is resolved first, so an unknown SRID throws even when a geometry is NULL.
		Geodesic geodesic = getGeodesic(SRID);
		Geometry geom0 = Core.getJTSGeometryFromGBLOB(sgeom0);
		Geometry geom1 = Core.getJTSGeometryFromGBLOB(sgeom1);
		if (geom0 == null || geom1 == null)
			return null;
		// The nearest points are found in planar lon/lat degrees, and only that pair is then
		// measured on the ellipsoid.
		Coordinate[] nearest = DistanceOp.nearestPoints(geom0, geom1);
		// Inverse takes latitude before longitude, hence y before x; s12 is in the units of the
		// ellipsoid axis.
		return geodesic.Inverse(nearest[0].y, nearest[0].x, nearest[1].y, nearest[1].x).s12;
	}

	public static Double ST_Length2D_Spheroid(byte[] sgeom, int SRID) throws JASPAException {
		return getLengthSpheroid(sgeom, SRID, false);
	}

	/**
	 * Each segment's length takes its height change into account.
	 */
	public static Double ST_Length3D_Spheroid(byte[] sgeom, int SRID) throws JASPAException {
		return getLengthSpheroid(sgeom, SRID, true);
	}

	/**
	 * The sum over the linear components of each segment's geodesic length.
	 */
	private static Double getLengthSpheroid(byte[] sgeom, int SRID, boolean is3D) throws JASPAException {
		Geodesic geodesic = getGeodesic(SRID);
		Geometry geom = Core.getJTSGeometryFromGBLOB(sgeom);
		if (geom == null)
			return null;
		double length = 0;
		// getLines yields every linear component, polygon rings included, while points add
		// nothing, so a POINT measures 0.
		for (Object line : LinearComponentExtracter.getLines(geom)) {
			Coordinate[] coords = ((LineString) line).getCoordinates();
			for (int i = 1; i < coords.length; i++) {
				double s = geodesic.Inverse(coords[i - 1].y, coords[i - 1].x, coords[i].y, coords[i].x).s12;
				// This is NaN when either end lacks Z, and the segment then counts only its
				// geodesic length.
				double dz = coords[i].z - coords[i - 1].z;
				// Takes the hypotenuse of ground length and height change: s = 3 and dz = 4 give
				// 5.
				length += (is3D && !Double.isNaN(dz)) ? Math.sqrt(s * s + dz * dz) : s;
			}
		}
		return length;
	}

	/**
	 * The geodesic on the ellipsoid of the SRID's datum.
	 */
	private static Geodesic getGeodesic(int SRID) throws JASPAIllegalArgumentException {
		Ellipsoid ellipsoid;
		try {
			// Any runtime failure in proj4j, such as an unknown EPSG code, is reported as an
			// unknown SRID.
			ellipsoid = new CRSFactory().createFromName("EPSG:" + SRID).getDatum().getEllipsoid();
		} catch (RuntimeException ex) {
			throw new JASPAIllegalArgumentException("Unknown SRID: " + SRID);
		}
		double a = ellipsoid.getA();
		// The flattening is f = (a - b) / a, so a sphere, where b equals a, gives f = 0.
		return new Geodesic(a, (a - ellipsoid.getB()) / a);
	}
}
