/*
 * Static entry points for H2 that add a geometry column or run geometry functions. Both public
 * addGeometryColumn overloads fill in empty names and pass them to a single private method. That
 * method wraps the connection in JaspaJDBC, parses the SRID text and delegates to
 * SQL._addGeometryColumn. Each remaining method forwards to SQLEx. ST_MakePolygon first converts
 * its hole array through H2Core.
 */
package es.valtavia.jaspa.h2;

import es.valtavia.jaspa.SQL;
import es.valtavia.jaspa.SQLEx;
import es.valtavia.jaspa.datasource.JaspaJDBC;
import es.valtavia.jaspa.exceptions.JASPAException;
import es.valtavia.jaspa.exceptions.JASPAIllegalArgumentException;
import es.valtavia.jaspa.exceptions.JASPASQLException;

import java.sql.Connection;

/**
 * This class overrides some methods of SQLEx in order to deal with H2
 * restrictions.
 */
public class H2SQLEx {

	public static String addGeometryColumn(Connection conn, String schema_name, String table_name, String column_name, String new_srid, String new_type, int new_dim) throws JASPAException {
		// Only the catalog is blanked. The schema the caller passed is kept.
		return addGeometryColumn(conn, "", schema_name, table_name, column_name, new_srid, new_type, new_dim);
	}

	public static String addGeometryColumn(Connection conn, String table_name, String column_name, String new_srid, String new_type, int new_dim) throws JASPAException {
		// Both the catalog and the schema are passed as empty strings, so only the table and
		// column names identify the target.
		return addGeometryColumn(conn, "", "", table_name, column_name, new_srid, new_type, new_dim);
	}

	/**
	 * The SRID arrives as text. An input of "4326" becomes the int 4326. An input of "abc" throws
	 * NumberFormatException, which is rethrown as JASPAIllegalArgumentException naming the input.
	 */
	private static String addGeometryColumn(Connection conn, String catalog_name, String schema_name, String table_name, String column_name, String new_srid, String new_type, int new_dim) throws JASPAIllegalArgumentException, JASPASQLException {
		JaspaJDBC jaspaCon = JaspaJDBC.getInstance(conn);
		String res = null;
		try {
			int SRID = Integer.parseInt(new_srid);
			res = SQL._addGeometryColumn(jaspaCon, catalog_name, schema_name, table_name, column_name, SRID, new_type, new_dim, "");
		} catch (NumberFormatException ex) {
			throw new JASPAIllegalArgumentException("Invalid srid number: " + new_srid);
		} finally {
			// The finally block runs on the success path and the exception path alike, so the
			// JaspaJDBC wrapper is closed in both cases.
			jaspaCon.close();
		}
		return res;
	}

	public static byte[] ST_Buffer(byte[] sgeom, double radius, String typeCap) throws JASPAException {
		return SQLEx.ST_Buffer(sgeom, radius, typeCap);
	}

	public static Double ST_Distance_Spheroid(byte[] sgeom0, byte[] sgeom1, int SRID) throws JASPAException {
		return SQLEx.ST_Distance_Spheroid(sgeom0, sgeom1, SRID);
	}

	public static byte[] ST_MakePolygon(byte[] sgeomShell, Object[] sgeomHoleArray) throws JASPAException {
		// The holes arrive as Object[]. H2Core.gblobArray2gblobArray converts them into the array
		// type SQLEx.ST_MakePolygon takes.
		return SQLEx.ST_MakePolygon(sgeomShell, H2Core.gblobArray2gblobArray(sgeomHoleArray));
	}

	public static Double ST_Length2D_Spheroid(byte[] sgeom, int SRID) throws JASPAException {
		return SQLEx.ST_Length2D_Spheroid(sgeom, SRID);
	}

	public static Double ST_Length3D_Spheroid(byte[] sgeom, int SRID) throws JASPAException {
		return SQLEx.ST_Length3D_Spheroid(sgeom, SRID);
	}
}
