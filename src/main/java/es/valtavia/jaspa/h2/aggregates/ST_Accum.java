/*
 * Gathers each non-null geometry blob, in arrival order, and returns them together as an ARRAY.
 * add only appends. getResult converts the list through H2Core, or returns null when no non-null
 * row arrived.
 */
package es.valtavia.jaspa.h2.aggregates;

import es.valtavia.jaspa.h2.H2Core;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.h2.api.AggregateFunction;

public class ST_Accum implements AggregateFunction {

	private List<byte[]> sgeomList;

	public ST_Accum() {
		sgeomList = new ArrayList<byte[]>();
	}

	@Override
	public void init(Connection conn) throws SQLException {
		// nothing to do
	}

	@Override
	public int getType(int[] inputTypes) throws SQLException {
		// Exactly one VARBINARY argument is accepted. Any other signature is rejected when H2 asks
		// for the result type.
		if (inputTypes.length == 1 && inputTypes[0] == Types.VARBINARY) {
			return Types.ARRAY;
		} else {
			throw new SQLException("unexpected data type in the aggregate function: " + inputTypes[0]);
		}
	}

	@Override
	public void add(Object sgeom) throws SQLException {
		if (sgeomList != null && sgeom != null) {
			sgeomList.add((byte[]) sgeom);
		}
	}

	@Override
	public Object getResult() throws SQLException {
		if (sgeomList != null && !sgeomList.isEmpty()) {
			Object[] res = H2Core.gblobList2gblobArray(sgeomList);
			return res;
		} else {
			return null;
		}
	}
}
