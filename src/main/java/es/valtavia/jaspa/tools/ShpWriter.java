/*
 * Builds shapefile geometry files. Each write turns one geometry into a little-endian record
 * appended to an in-memory .shp body, adds a matching index entry to the .shx body, and updates a
 * running bounding box and Z range. close then writes both files, each prefixed with a 100-byte
 * header that carries those totals and the body's length. All records share the shape type given
 * at construction.
 */
package es.valtavia.jaspa.tools;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateArrays;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the .shp and .shx files of a shapefile: records of Point, MultiPoint, PolyLine and
 * Polygon shapes, in their Z forms when asked, and the Null shape.
 */
public class ShpWriter {

	public static final int NULL = 0;
	public static final int POINT = 1;
	public static final int POLYLINE = 3;
	public static final int POLYGON = 5;
	public static final int MULTIPOINT = 8;
	/**
	 * Added to a shape type gives its Z form.
	 */
	public static final int Z = 10;

	private final String baseName;
	private final int shapeType;
	private final boolean hasZ;
	/**
	 * Record bodies and index entries build up here until close, so a writer that is never closed
	 * writes nothing.
	 */
	private final ByteArrayOutputStream shp = new ByteArrayOutputStream();
	private final ByteArrayOutputStream shx = new ByteArrayOutputStream();
	/**
	 * Totals over all non-null records, which are copied into both file headers.
	 */
	private final Envelope box = new Envelope();
	private double minZ = Double.POSITIVE_INFINITY;
	private double maxZ = Double.NEGATIVE_INFINITY;
	private int nRecords = 0;

	/**
	 * @param baseName the path of the files, without extension
	 * @param shapeType POINT, POLYLINE, POLYGON or MULTIPOINT
	 * @param hasZ whether the shapes are written in their Z forms
	 */
	public ShpWriter(String baseName, int shapeType, boolean hasZ) {
		this.baseName = baseName;
		this.shapeType = shapeType;
		this.hasZ = hasZ;
	}

	/**
	 * The shape type (without Z) that a geometry type is written as, NULL when it has none.
	 */
	public static int getShapeType(String geomType) {
		// Upper-casing lets JTS names such as MultiLineString match.
		geomType = geomType.toUpperCase();
		if (geomType.equals("POINT"))
			return POINT;
		else if (geomType.equals("MULTIPOINT"))
			return MULTIPOINT;
		else if (geomType.equals("LINESTRING") || geomType.equals("MULTILINESTRING"))
			return POLYLINE;
		else if (geomType.equals("POLYGON") || geomType.equals("MULTIPOLYGON"))
			return POLYGON;
		return NULL;
	}

	/**
	 * Adds a record: the Null shape for a null geometry.
	 */
	public void write(Geometry geom) throws IOException {
		List<Coordinate[]> parts = new ArrayList<Coordinate[]>();
		List<Coordinate> points = new ArrayList<Coordinate>();
		if (geom != null) {
			if (getShapeType(geom.getGeometryType()) != shapeType)
				throw new IllegalArgumentException("A " + geom.getGeometryType() + " does not fit a shapefile of shape type " + shapeType);
			// A single geometry counts as one part, and each point of a MultiPoint becomes a
			// one-point part.
			for (int i = 0; i < geom.getNumGeometries(); i++) {
				Geometry part = geom.getGeometryN(i);
				if (part instanceof Polygon) {
					// Outer rings clockwise, holes counter-clockwise
					Polygon polygon = (Polygon) part;
					parts.add(orient(polygon.getExteriorRing().getCoordinates(), false));
					for (int j = 0; j < polygon.getNumInteriorRing(); j++) {
						parts.add(orient(polygon.getInteriorRingN(j).getCoordinates(), true));
					}
				} else {
					parts.add(part.getCoordinates());
				}
			}
		}
		Envelope env = new Envelope();
		double zmin = Double.POSITIVE_INFINITY, zmax = Double.NEGATIVE_INFINITY;
		for (Coordinate[] part : parts) {
			for (Coordinate coord : part) {
				points.add(coord);
				env.expandToInclude(coord);
				zmin = Math.min(zmin, z(coord));
				zmax = Math.max(zmax, z(coord));
			}
		}

		// Upper bound for a PolyLineZ or PolygonZ record: 44 bytes of type, box and counts plus 16
		// of Z range, 4 per part index and 24 per point. One 5-point ring needs 184 bytes, and
		// only the filled part is written.
		ByteBuffer rec = ByteBuffer.allocate(60 + 4 * parts.size() + 24 * points.size()).order(ByteOrder.LITTLE_ENDIAN);
		if (geom == null) {
			// A Null record holds just the type and leaves the totals untouched.
			rec.putInt(NULL);
		} else {
			box.expandToInclude(env);
			minZ = Math.min(minZ, zmin);
			maxZ = Math.max(maxZ, zmax);
			rec.putInt(shapeType + (hasZ ? Z : 0));
			if (shapeType == POINT) {
				rec.putDouble(points.get(0).x).putDouble(points.get(0).y);
				// PointZ also carries an M value, written as 0.
				if (hasZ)
					rec.putDouble(z(points.get(0))).putDouble(0);
			} else {
				rec.putDouble(env.getMinX()).putDouble(env.getMinY()).putDouble(env.getMaxX()).putDouble(env.getMaxY());
				// MultiPoint records have no part count and no part index array.
				if (shapeType != MULTIPOINT)
					rec.putInt(parts.size());
				rec.putInt(points.size());
				// Each part's index is the offset of its first point, so rings of 5 and 4 points
				// start at 0 and 5.
				int start = 0;
				for (Coordinate[] part : parts) {
					if (shapeType != MULTIPOINT)
						rec.putInt(start);
					start += part.length;
				}
				for (Coordinate coord : points) {
					rec.putDouble(coord.x).putDouble(coord.y);
				}
				if (hasZ) {
					// The Z range and then the Z values follow all the x, y pairs, and a missing Z
					// counts as 0.
					rec.putDouble(zmin).putDouble(zmax);
					for (Coordinate coord : points) {
						rec.putDouble(z(coord));
					}
				}
			}
		}

		// Offsets and lengths count 16-bit words
		int length = rec.position();
		// The .shx entry is written before the record lands in the .shp body, so its offset points
		// at this record's header; the first record sits at byte 100, which is offset 50. Both
		// 8-byte headers use ByteBuffer's default big-endian order.
		shx.write(ByteBuffer.allocate(8).putInt((100 + shp.size()) / 2).putInt(length / 2).array());
		shp.write(ByteBuffer.allocate(8).putInt(++nRecords).putInt(length / 2).array());
		shp.write(rec.array(), 0, length);
	}

	/**
	 * Writes the files with their headers.
	 */
	public void close() throws IOException {
		writeFile(baseName + ".shp", shp);
		writeFile(baseName + ".shx", shx);
	}

	private void writeFile(String name, ByteArrayOutputStream body) throws IOException {
		ByteBuffer header = ByteBuffer.allocate(100);
		// The file code and file length are big-endian, while from byte 28 on the version, type
		// and bounds are little-endian, as the format mixes both orders.
		header.putInt(9994).position(24);
		header.putInt((100 + body.size()) / 2);
		header.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(shapeType + (hasZ ? Z : 0));
		// When there is no non-null record, the bounds stay zero.
		if (!box.isNull()) {
			header.putDouble(box.getMinX()).putDouble(box.getMinY()).putDouble(box.getMaxX()).putDouble(box.getMaxY());
			if (hasZ)
				header.putDouble(minZ).putDouble(maxZ);
		}
		OutputStream out = new FileOutputStream(name);
		try {
			out.write(header.array());
			body.writeTo(out);
		} finally {
			out.close();
		}
	}

	private static double z(Coordinate coord) {
		return Double.isNaN(coord.z) ? 0 : coord.z;
	}

	private static Coordinate[] orient(Coordinate[] ring, boolean ccw) {
		// isCCW needs a closed ring, and reversing a copy leaves the array that came from the
		// geometry untouched.
		if (CGAlgorithms.isCCW(ring) != ccw) {
			ring = ring.clone();
			CoordinateArrays.reverse(ring);
		}
		return ring;
	}
}
