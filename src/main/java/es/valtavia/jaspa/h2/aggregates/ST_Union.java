/*
 * Buffers decoded geometries and unions them in one JTS UnaryUnionOp call when the result is
 * requested. This differs from ST_MemUnion, which merges on each row. Before the union, the inputs
 * are checked for matching SRID and coordinate dimension. The result takes the first input's SRID
 * and is returned as a blob.
 */
package es.valtavia.jaspa.h2.aggregates;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.operation.union.UnaryUnionOp;

import es.valtavia.jaspa.Core;
import es.valtavia.jaspa.GeomProperties;
import es.valtavia.jaspa.exceptions.JASPAException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.h2.api.AggregateFunction;

public class ST_Union implements AggregateFunction {

	private List<Geometry> geomList;

	public ST_Union() {
		geomList = new ArrayList<Geometry>();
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
		if (geomList != null && sgeom != null) {
			Geometry geom = null;
			try {
				geom = Core.getJTSGeometryFromGBLOB((byte[]) sgeom);
			} catch (Exception ex) {
				throw new AggregateException(ex.getMessage());
			}
			geomList.add(geom);
		}
	}

	@Override
	public Object getResult() throws SQLException {
		if (geomList != null && !geomList.isEmpty()) {
			Geometry res = null;
			byte[] sres = null;
			try {
				// When this check returns true, the aggregate returns null and no union is
				// computed.
				if (GeomProperties.errorIfDifferentSRIDorCoorDim(geomList)) {
					return null;
				}
				res = UnaryUnionOp.union(geomList);
				if (res != null) {
					// The SRID is copied from the first input. The check above has already passed,
					// so any input would give the same value.
					res.setSRID(geomList.get(0).getSRID());
				}
				sres = Core.getGBLOBFromJTSGeometry(res);
				return sres;
			} catch (JASPAException ex) {
				throw new AggregateException(ex);
			} catch (RuntimeException ex) {
				// Unchecked exceptions raised by the union are wrapped too, and the exception
				// itself is passed to AggregateException.
				throw new AggregateException(ex);
			}
		} else {
			return null;
		}
	}
}
