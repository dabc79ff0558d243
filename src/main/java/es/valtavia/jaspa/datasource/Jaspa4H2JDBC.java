/*
 * Adapts the shared JDBC layer to H2. It supplies H2 SQL for schema, user, database and session
 * lookups, H2 naming for constraints and indexes, and H2 DDL for truncating tables and dropping
 * schemas. All queries go through helpers inherited from JaspaJDBC, which use the connection given
 * to the constructor. getSpatialConstraints reads a table's geometry check constraints from
 * INFORMATION_SCHEMA and fills a caller-supplied map of Geom entries, so calls for several tables
 * can add to one map.
 */
package es.valtavia.jaspa.datasource;

import es.valtavia.jaspa.Core;
import es.valtavia.jaspa.exceptions.JASPASQLException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

public class Jaspa4H2JDBC extends JaspaJDBC{
	
	/**
	 * The caller supplies the connection, and isInternalJDBC decides whether close() may release
	 * it.
	 */
	protected Jaspa4H2JDBC(boolean isInternalJDBC, Connection conn){
		super();
		this.conn = conn;
		this.internalJDBC = isInternalJDBC;
	}

	@Override
	public void close() throws JASPASQLException{
		// Internal connections stay open here; only an external connection is closed, and an SQL
		// failure is wrapped in JASPASQLException.
		if (!internalJDBC){
			if (conn != null){
				try {
					conn.close();
				} catch (SQLException e) {
					throw new JASPASQLException(e);
				}
			}
		}
	}

	@Override
	public String buildConstraintName(String schema_name, String table_name, String column_name, String constraint_name) {
		// Example: constraint CK, schema public, table roads and column geom give
		// CK_public_roads_geom, so all four parts appear in the name.
		String name = constraint_name + "_" + schema_name + "_" + table_name + "_" + column_name;
		return name;
	}

	@Override
	public String buildIndexName(String schema_name, String table_name, String column_name) {
		// The schema is not used: table roads and column geom give IDX_roads_geom in any schema.
		String name = "IDX_" + table_name + "_" + column_name;		
		return name;
	}
        
	@Override
	public String getCurrentSchema() throws JASPASQLException {
		String currentSchema = null;
		String sql = "SELECT SCHEMA()";
		currentSchema = getStringFromSingleQuery(sql);
		return currentSchema;
	}

	@Override
	public int getCurrentTransactionID() throws JASPASQLException {
		// No transaction id is queried, and the result is always 0.
		return 0;
	}

	@Override
	public String getIdentityType() {
		return "IDENTITY";
	}

	@Override
	public void truncateTable(String schema_name, String table_name) throws JASPASQLException {
		String sql = "TRUNCATE TABLE " + qi(schema_name) + "." + qi(table_name);
		this.executeSQL(sql);
	}

	@Override
	public void dropSchemaAndContent(String schema_name)  throws JASPASQLException {
		// No CASCADE clause is appended, unlike the PostgreSQL variant.
		String sql = "DROP SCHEMA " + qi(schema_name);
		this.executeSQL(sql);
	}
	
	public int getSesionID() throws JASPASQLException{
		String sql = "CALL SESSION_ID()";
		return getIntegerFromSingleQuery(sql);
	}

	@Override
	public String getCurrentUser() throws JASPASQLException {
		return getStringFromSingleQuery("CALL USER()");
	}

	@Override
	public String getCurrentDatabase() throws JASPASQLException {
		return getStringFromSingleQuery("CALL DATABASE()");
	}
	
	@Override
	public void getSpatialConstraints(Hashtable<String, JaspaJDBC.Geom> geomHash, String schemaName, String tableName) throws JASPASQLException {
		
		if (geomHash == null)
			geomHash = new Hashtable<String, JaspaJDBC.Geom>();
		
		String sql = "SELECT CHECK_EXPRESSION" 
				+ " FROM INFORMATION_SCHEMA.CONSTRAINTS"
				+ " WHERE CONSTRAINT_TYPE  = 'CHECK'"
				+ " AND TABLE_SCHEMA = " + ql(schemaName) 
				+ " AND TABLE_NAME = " + ql(tableName)
				+ " AND ( CONSTRAINT_NAME LIKE '" + Core.name_check_clause_geotype + "%'"
				+ " OR CONSTRAINT_NAME LIKE '" + Core.name_check_clause_dims + "%'"
				+ " OR CONSTRAINT_NAME LIKE '" + Core.name_check_clause_srid + "%')";
		
		// Each check expression is searched for three keywords separately, so a single expression
		// may set the type, SRID and dimension of the same Geom.
		List<String> consList = this.getStringListFromSingleQuery(sql);
		for(String co: consList) {
			
			//GEOMETRY TYPE
			int idx = co.lastIndexOf(sqlCase("geometrytype"));
			if (idx != -1){
				// The column name is read between double quotes, starting at the keyword's last
				// occurrence; a null result skips the keyword.
				String geomName = extractWrappedString(idx, co, '"', '"');
				if (geomName != null){
					Geom geom = null;
					// Entries are keyed schema_table_column, for example public_roads_geom, so a
					// Geom already in the map is updated rather than replaced.
					geom = geomHash.get(schemaName + "_" + tableName + "_" + geomName);
					if (geom == null)
						geom = new Geom(schemaName, tableName, geomName);
					
					String[] parts = co.split("=");
					// A value is set only when the expression splits into exactly two parts around
					// '='. Otherwise the Geom is stored with its earlier fields unchanged.
					if (parts.length == 2){
						String geomType = extractWrappedString(0, parts[1], '\'', '\'');
						geom.geomType = geomType;
					}	
					geomHash.put(schemaName + "_" + tableName + "_" + geomName, geom);
				}
			}
						
			//SRID
			idx = co.lastIndexOf(sqlCase("st_srid"));
			if (idx != -1){
				String geomName = extractWrappedString(idx, co, '"', '"');
				if (geomName != null){
					Geom geom = null;
					geom = geomHash.get(schemaName + "_" + tableName + "_" + geomName);
					if (geom == null)
						geom = new Geom(schemaName, tableName, geomName);
					
					String[] parts = co.split("=");
					if (parts.length == 2){
						// The SRID is the integer parsed from the text to the right of '='.
						Integer srid = extractIntegerNumber(0, parts[1]);
						geom.srid = srid;
					}	
					geomHash.put(schemaName + "_" + tableName + "_" + geomName, geom);
				}
			}
			
			//COORDDIM
			idx = co.lastIndexOf(sqlCase("st_coorddim"));
			if (idx != -1){
				String geomName = extractWrappedString(idx, co, '"', '"');
				if (geomName != null){
					Geom geom = null;
					geom = geomHash.get(schemaName + "_" + tableName + "_" + geomName);
					if (geom == null)
						geom = new Geom(schemaName, tableName, geomName);
					
					String[] parts = co.split("=");
					if (parts.length == 2){
						// The coordinate dimension is parsed in the same way as the SRID and is
						// stored under the same key.
						Integer coorddim = extractIntegerNumber(0, parts[1]);
						geom.coorddim = coorddim;
					}	
					geomHash.put(schemaName + "_" + tableName + "_" + geomName, geom);
				}
			}
		}
	}		
}
