/*
 * H2 aggregate over pairs of Doubles that returns the pair whose second element is smallest. add
 * keeps the running winner in minPair. getResult returns that two-element array, or null if every
 * row was null.
 */
package es.valtavia.jaspa.h2.aggregates;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.api.AggregateFunction;

public class Minpair implements AggregateFunction {

	private Double[] minPair;

	@Override
	public void init(Connection conn) throws SQLException {
		// nothing to do
	}

	@Override
	public int getType(int[] inputTypes) throws SQLException {
		if (inputTypes.length == 1 && inputTypes[0] == Types.ARRAY) {
			return Types.ARRAY;
		} else {
			throw new SQLException("unexpected data type in the aggregate function: " + inputTypes[0]);
		}
	}

	@Override
	public void add(Object values) throws SQLException {
		if (values != null) {
			Double[] list = new Double[2];
			// Element 0 is only carried along. Element 1 alone decides which pair wins.
			list[0] = (Double) ((Object[]) values)[0];
			list[1] = (Double) ((Object[]) values)[1];
			if (minPair == null) {
				minPair = new Double[2];
				minPair[0] = list[0];
				minPair[1] = list[1];
			} else if (list[1] < minPair[1]) {// replace...
				minPair[1] = list[1];
				minPair[0] = list[0];
			}
		}
	}

	@Override
	public Object getResult() throws SQLException {
		if (minPair == null) {
			return null;
		} else {
			return minPair;
		}
	}
}
