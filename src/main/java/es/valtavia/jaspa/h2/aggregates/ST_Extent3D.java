/*
 * Keeps ST_Extent's envelope and Z tracking unchanged. getResult differs only in requesting a
 * three-dimensional box.
 */
package es.valtavia.jaspa.h2.aggregates;

import es.valtavia.jaspa.exceptions.JASPAException;

import java.sql.SQLException;

public class ST_Extent3D extends ST_Extent {

	@Override
	public Object getResult() throws SQLException {
		boolean is3D = true;
		Object obj = null;
		try {
			obj = this.getExtentOfJTSGeom(is3D);
		} catch (JASPAException ex) {
			throw new SQLException(ex);
		}
		return obj;
	}
}
