/*
 * Buffers non-null geometry blobs in arrival order. getResult hands them as one byte[][] to
 * SQL.ST_MakeLine and returns its blob. Nothing is decoded in add, so bad input fails only at the
 * end. An empty group returns null.
 */
package es.valtavia.jaspa.h2.aggregates;

import es.valtavia.jaspa.SQL;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.h2.api.AggregateFunction;

public class ST_MakeLine implements AggregateFunction {

	private List<byte[]> sgeomList;

	public ST_MakeLine() {
		sgeomList = new ArrayList<byte[]>();
	}

	@Override
	public void init(Connection conn) throws SQLException {
		// nothing to do
	}

	@Override
	public int getType(int[] inputTypes) throws SQLException {
		if (inputTypes.length == 1 && inputTypes[0] == Types.VARBINARY) {
			return Types.VARBINARY;
		} else {
			throw new SQLException("unexpected data type in the aggregate function");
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
			byte[][] sgeomArray = new byte[sgeomList.size()][];
			// toArray fills the pre-sized array and keeps the row order of the list.
			sgeomArray = sgeomList.toArray(sgeomArray);
			try {
				return SQL.ST_MakeLine(sgeomArray);
			} catch (Exception ex) {
				// Every exception from SQL becomes an AggregateException holding only its message
				// text.
				throw new AggregateException(ex.getMessage());
			}
		} else {
			return null;
		}
	}
}
