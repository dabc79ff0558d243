/*
 * Computes the bounding box of all inputs without keeping the geometries. storedGeom holds the
 * growing envelope as a geometry. minZ and maxZ track the Z range on their own, because the
 * envelope covers only X and Y. getExtentOfJTSGeom turns this state into a box polygon, built in
 * 2D here and in 3D by ST_Extent3D.
 */
package es.valtavia.jaspa.h2.aggregates;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import es.valtavia.jaspa.Core;
import es.valtavia.jaspa.exceptions.JASPAException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.api.AggregateFunction;

public class ST_Extent implements AggregateFunction {

	private Geometry storedGeom;
	/**
	 * NaN marks that no Z value has been taken yet. In add, a NaN bound is replaced by the next
	 * coordinate's Z.
	 */
	private double minZ = Double.NaN;
	private double maxZ = Double.NaN;

	public ST_Extent() {
		storedGeom = null;
	}

	@Override
	public void init(Connection conn) throws SQLException {
		// nothing to do
	}

	@Override
	public int getType(int[] inputTypes) throws SQLException {
		if (inputTypes.length == 1 && inputTypes[0] == Types.VARBINARY) {
			return Types.BINARY;
		} else {
			throw new SQLException("unexpected data type in the aggregate function");
		}
	}

	/**
	 * Only the bounding box is kept, never the full geometries. The first geometry becomes its
	 * envelope as a geometry, and later ones widen it.
	 */
	@Override
	public void add(Object sgeom) throws SQLException {
		Geometry geom;
		try {
			geom = Core.getJTSGeometryFromGBLOB((byte[]) sgeom);
		} catch (JASPAException ex) {
			throw new AggregateException(ex.getMessage());
		}
		if (geom != null) {
			if (storedGeom == null) {
				// From the first geometry only its envelope is kept, turned back into a geometry
				// by the same factory.
				storedGeom = geom.getFactory().toGeometry(geom.getEnvelopeInternal());
			} else {
				// getEnvelopeInternal returns a copy, so the grown envelope becomes the stored geometry
				Envelope env = storedGeom.getEnvelopeInternal();
				env.expandToInclude(geom.getEnvelopeInternal());
				storedGeom = storedGeom.getFactory().toGeometry(env);
			}
			// Z is scanned per coordinate. With z values 5, NaN, 2 the range ends as 2..5, because
			// a NaN z fails both comparisons once a real bound is stored.
			for (Coordinate coord : geom.getCoordinates()) {
				if (coord.z < minZ || Double.isNaN(minZ))
					minZ = coord.z;
				if (coord.z > maxZ || Double.isNaN(maxZ))
					maxZ = coord.z;
			}
		}
	}

	@Override
	public Object getResult() throws SQLException {
		boolean is3D = false;
		Object obj = null;
		try {
			// is3D is false, so the box is built with dimension 2 even if minZ and maxZ hold
			// values.
			obj = this.getExtentOfJTSGeom(is3D);
		} catch (JASPAException ex) {
			throw new SQLException(ex);
		}
		return obj;
	}

	protected Object getExtentOfJTSGeom(boolean is3D) throws JASPAException {
		// No geometry was added, so the result is null.
		if (storedGeom == null) {
			return null;
		} else {
			Envelope env = storedGeom.getEnvelopeInternal();
			// The two corners pair the X/Y envelope with the tracked Z range. Z stays NaN if no
			// real Z value was seen.
			Coordinate lb = new Coordinate(env.getMinX(), env.getMinY(), minZ);
			Coordinate rt = new Coordinate(env.getMaxX(), env.getMaxY(), maxZ);
			Geometry polygon = Core.getJTSPolygonFromBOX(storedGeom.getFactory(), lb, rt, is3D ? 3 : 2);
			return Core.getGBLOBFromJTSGeometry(polygon);
		}
	}

}
