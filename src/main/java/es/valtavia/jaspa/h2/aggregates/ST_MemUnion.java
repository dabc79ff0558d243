/*
 * Unions geometries step by step. Each add merges the decoded input into storedGeom, so only the
 * running union is held, never the full list. getResult encodes whatever has been accumulated so
 * far.
 */
package es.valtavia.jaspa.h2.aggregates;

import com.vividsolutions.jts.geom.Geometry;

import es.valtavia.jaspa.Core;
import es.valtavia.jaspa.exceptions.JASPAException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.api.AggregateFunction;

public class ST_MemUnion implements AggregateFunction {

	private Geometry storedGeom;

	public ST_MemUnion() {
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

	@Override
	public void add(Object sgeom) throws SQLException {
		Geometry geom;
		try {
			geom = Core.getJTSGeometryFromGBLOB((byte[]) sgeom);
		} catch (JASPAException ex) {
			throw new AggregateException(ex);
		}
		if (geom != null) {
			if (storedGeom == null) {
				// The first geometry is stored as it is, with no union performed.
				storedGeom = geom;
			} else {
				storedGeom = storedGeom.union(geom);
				// The merged result takes the SRID of the geometry just added, replacing the SRID
				// the union produced.
				storedGeom.setSRID(geom.getSRID());
			}
		}
	}

	@Override
	public Object getResult() throws SQLException {
		try {
			// If no geometry was added, storedGeom is still null here, and that null is passed to
			// the encoder.
			return Core.getGBLOBFromJTSGeometry(storedGeom);
		} catch (JASPAException ex) {
			throw new AggregateException(ex);
		}
	}
}
