/*
 * Resolves a spatial table path against the database in three steps. It splits the path into
 * schema, table and column, then confirms through JDBC metadata that the table or column exists.
 * It then reads the geometry type, SRID and coordinate dimension from the constraints that
 * getSpatialConstraints collects for that table. The constructor sets the fields once and the
 * getters read them back; the static type-name mapping stands apart and needs no connection.
 */
package es.valtavia.jaspa.topology;

import es.valtavia.jaspa.datasource.JaspaJDBC;
import es.valtavia.jaspa.exceptions.JASPAIllegalArgumentException;
import es.valtavia.jaspa.exceptions.JASPASQLException;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * The geometry column of a spatial table, given as "table", "table.column" or
 * "schema.table.column", with the type, SRID and dimension that its CHECK constraints name.
 */
public class SpatialTableInfo {

	private String schemaName;
	private String tableName;
	private String columnName;
	private String geomType;
	private Integer srid;
	private Integer coordDim;

	/**
	 * The schema defaults to the current one. With no column named, the table's one constrained
	 * geometry column is taken.
	 */
	public SpatialTableInfo(JaspaJDBC jaspaCon, String path) throws JASPAIllegalArgumentException, JASPASQLException {
		// For example "roads" gives the current schema and table roads with no column,
		// "roads.geom" gives table roads and column geom, and "s.roads.geom" gives all three.
		String[] parts = path.split("\\.");
		if (parts.length > 3)
			throw new JASPAIllegalArgumentException("Spatial table [column] expected, found: " + path);
		schemaName = (parts.length == 3) ? parts[0] : jaspaCon.getCurrentSchema();
		tableName = parts[(parts.length == 3) ? 1 : 0];
		columnName = (parts.length == 1) ? null : parts[parts.length - 1];

		try {
			DatabaseMetaData meta = jaspaCon.getConnection().getMetaData();
			// One row is enough to prove existence, so the result set is closed after a single
			// next().
			ResultSet rs = (columnName == null) ? meta.getTables(null, schemaName, tableName, null)
					: meta.getColumns(null, schemaName, tableName, columnName);
			boolean exists = rs.next();
			rs.close();
			if (!exists)
				throw new JASPAIllegalArgumentException("Spatial table [column] not found: " + path);
		} catch (SQLException e) {
			throw new JASPASQLException(e);
		}

		Hashtable<String, JaspaJDBC.Geom> geomHash = new Hashtable<String, JaspaJDBC.Geom>();
		jaspaCon.getSpatialConstraints(geomHash, schemaName, tableName);
		JaspaJDBC.Geom geom;
		if (columnName != null) {
			// Lookups use the key form schema_table_column; a named column with no matching
			// constraint leaves type, SRID and dimension null.
			geom = geomHash.get(schemaName + "_" + tableName + "_" + columnName);
		} else if (geomHash.size() == 1) {
			geom = geomHash.values().iterator().next();
			columnName = geom.columnName;
		} else {
			// Reached with zero or several constrained columns, since neither case picks out a
			// single column; the count goes into the message.
			throw new JASPAIllegalArgumentException("The table " + path + " has " + geomHash.size() + " geometry columns: name one");
		}
		if (geom != null) {
			geomType = geom.geomType;
			srid = geom.srid;
			coordDim = geom.coorddim;
		}
	}

	/**
	 * Rule's INPUT_ codes 1 to 7 as type names, null for any other code.
	 */
	public static String getGeomTypeTxtFromGeomType(int geomType) {
		switch (geomType) {
		case Rule.INPUT_POINT: return "POINT";
		case Rule.INPUT_LINESTRING: return "LINESTRING";
		case Rule.INPUT_POLYGON: return "POLYGON";
		case Rule.INPUT_MULTIPOINT: return "MULTIPOINT";
		case Rule.INPUT_MULTILINESTRING: return "MULTILINESTRING";
		case Rule.INPUT_MULTIPOLYGON: return "MULTIPOLYGON";
		case Rule.INPUT_GEOMETRYCOLLECTION: return "GEOMETRYCOLLECTION";
		default: return null;
		}
	}

	public String getSchemaName() {
		return schemaName;
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getGeomType() {
		return geomType;
	}

	public Integer getSrid() {
		return srid;
	}

	public Integer getCoordDim() {
		return coordDim;
	}
}
