package es.valtavia.jaspa.h2.aggregates;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.api.AggregateFunction;

/**
 * Returns the last geometry read from the database.
 */
public class ST_Last implements AggregateFunction {

	private byte[] lastSgeom;

	public ST_Last() {
		lastSgeom = null;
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
			throw new SQLException("unexpected data type in the aggregate function: " + inputTypes[0]);
		}
	}

	/**
	 * Every row overwrites the stored value, a null row included, so the result is whatever the
	 * last added row held.
	 */
	@Override
	public void add(Object sgeom) throws SQLException {
		lastSgeom = (byte[]) sgeom;
	}

	@Override
	public Object getResult() throws SQLException {
		return lastSgeom;// if null this function also return null
	}
}
