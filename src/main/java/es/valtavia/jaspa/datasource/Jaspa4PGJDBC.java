/*
 * Adapts the shared JDBC layer to PostgreSQL. Schema, user, database and transaction lookups use
 * PostgreSQL functions, schemas are dropped with CASCADE, and identity columns use SERIAL. It runs
 * either on the server-side default connection or on one the caller supplies, and internalJDBC
 * records which. getSpatialConstraints first finds the table's oid in pg_class, then reads its
 * geometry check constraints from pg_constraint and parses each into Geom entries in the caller's
 * map. Constraint names are built from the constraint and column only.
 */
package es.valtavia.jaspa.datasource;

import es.valtavia.jaspa.Core;
import es.valtavia.jaspa.exceptions.JASPASQLException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

public class Jaspa4PGJDBC extends JaspaJDBC{

	protected Jaspa4PGJDBC() throws JASPASQLException {
		super();
		try{
			// jdbc:default:connection is the JDBC URL for the server-side default connection, so a
			// connection obtained this way is marked internal.
			this.conn = DriverManager.getConnection("jdbc:default:connection");
			this.internalJDBC = true;
		} catch (SQLException e) {
			throw new JASPASQLException(e);
		} 

	}
	
	/**
	 * A connection supplied by the caller is marked external.
	 */
	protected Jaspa4PGJDBC(Connection conn) throws JASPASQLException {
		super();
		this.conn = conn;
		this.internalJDBC = false;
	}
	
	@Override
	public String buildConstraintName(String schema_name, String table_name, String column_name, String constraint_name) {
		// Schema and table are left out: constraint CK on column geom gives CK_geom, so only the
		// constraint and the column set the name.
		String name = constraint_name + "_" + column_name;
		return name;
	}

	@Override
	public String buildIndexName(String schema_name, String table_name, String column_name) {
		// Index names use a lowercase prefix, for example idx_roads_geom for table roads and
		// column geom.
		String name = "idx_" + table_name + "_" + column_name;		
		return name;
	}

	@Override
	public void close() throws JASPASQLException {
		// Unlike the H2 variant, the connection is closed whether it is internal or external.
		if (conn != null){
			try {
				conn.close();
			} catch (SQLException e) {
				throw new JASPASQLException(e);
			}
		}
	}
	
	@Override
	public String getCurrentSchema() throws JASPASQLException {
		String currentSchema = null;
		String sql = "SELECT CURRENT_SCHEMA()";
		currentSchema = getStringFromSingleQuery(sql);
		return currentSchema;
	}

	@Override
	public int getCurrentTransactionID() throws JASPASQLException {
		// txid_current() returns the id of the current transaction and assigns one if none exists
		// yet.
		return getIntegerFromSingleQuery("SELECT txid_current()");
	}

	@Override
	public String getIdentityType() {
		return "SERIAL";
	}

	@Override
	public void truncateTable(String schema_name, String table_name) throws JASPASQLException {
		String sql = "TRUNCATE TABLE " + qi(schema_name) + "." + qi(table_name);
		this.executeSQL(sql);
	}

	@Override
	public void dropSchemaAndContent(String schema_name)  throws JASPASQLException {
		// CASCADE also drops every object the schema contains.
		String sql = "DROP SCHEMA " + qi(schema_name) + " CASCADE";
		this.executeSQL(sql);
	}

	public int getSesionID() throws JASPASQLException{
		// No session id is queried, and the result is always 0.
		return 0;
	}

	@Override
	public String getCurrentUser() throws JASPASQLException {
		return getStringFromSingleQuery("SELECT session_user");
	}

	@Override
	public String getCurrentDatabase() throws JASPASQLException {
		return getStringFromSingleQuery("SELECT current_database()");
	}

	@Override
	public void getSpatialConstraints(Hashtable<String, JaspaJDBC.Geom> geomHash, String schemaName, String tableName) throws JASPASQLException {
		
		if (geomHash == null)
			geomHash = new Hashtable<String, JaspaJDBC.Geom>();
		
		// Only ordinary tables (relkind 'r') with at least one check constraint (relchecks > 0)
		// match, so a table without checks yields no oid.
		String sql = "select c.oid" 
				+ " from pg_catalog.pg_class c, pg_catalog.pg_namespace n" 
				+ " where c.relnamespace = n.oid"
				+ " and n.nspname = " + ql(schemaName)
				+ " and c.relname = " + ql(tableName)
				+ " and c.relkind = 'r' and relchecks > 0";
		Integer oid = getIntegerFromSingleQuery(sql);
		
		// When no table matches there are no check constraints to read, and the map is left
		// unchanged.
		if (oid == null)
			return;
		
		// consrc is the constraint's source text. The LIKE prefixes limit the rows to the geometry
		// type, dimension and SRID checks.
		String sql1 = "select consrc as name" 
				+ " from pg_catalog.pg_constraint"
				+ " where conrelid = " + oid
				+ " and ( conname like '" + Core.name_check_clause_geotype + "%'"
				+ " or conname like '" + Core.name_check_clause_dims + "%'"
				+ " or conname like '" + Core.name_check_clause_srid + "%'"
				+ ")";
		List<String> consList = this.getStringListFromSingleQuery(sql1);
		for(String co: consList) {
			
			//GEOMETRY TYPE
			int idx = co.lastIndexOf(sqlCase("geometrytype"));
			if (idx != -1){
				// Here the column name is read between parentheses after the keyword, not between
				// double quotes as in H2.
				String geomName = extractWrappedString(idx, co, '(', ')');
				if (geomName != null){
					Geom geom = null;
					// The key is schema_table_column, for example public_roads_geom, so a Geom
					// already in the map gets its other fields kept and this one added.
					geom = geomHash.get(schemaName + "_" + tableName + "_" + geomName);
					if (geom == null)
						geom = new Geom(schemaName, tableName, geomName);
					
					String[] parts = co.split("=");
					// Only an expression with exactly two parts around '=' sets the type, which is
					// read from between single quotes on the right-hand side.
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
				String geomName = extractWrappedString(idx, co, '(', ')');
				if (geomName != null){
					Geom geom = null;
					geom = geomHash.get(schemaName + "_" + tableName + "_" + geomName);
					if (geom == null)
						geom = new Geom(schemaName, tableName, geomName);
					
					String[] parts = co.split("=");
					if (parts.length == 2){
						// The SRID is the integer parsed from the text to the right of '='. If the
						// split does not give two parts, the Geom is still stored.
						Integer srid = extractIntegerNumber(0, parts[1]);
						geom.srid = srid;
					}	
					geomHash.put(schemaName + "_" + tableName + "_" + geomName, geom);
				}
			}
			
			//COORDDIM
			idx = co.lastIndexOf(sqlCase("st_coorddim"));
			if (idx != -1){
				String geomName = extractWrappedString(idx, co, '(', ')');
				if (geomName != null){
					Geom geom = null;
					geom = geomHash.get(schemaName + "_" + tableName + "_" + geomName);
					if (geom == null)
						geom = new Geom(schemaName, tableName, geomName);
					
					String[] parts = co.split("=");
					if (parts.length == 2){
						// The coordinate dimension is parsed like the SRID and stored under the
						// same key, so all three checks build up one Geom.
						Integer coorddim = extractIntegerNumber(0, parts[1]);
						geom.coorddim = coorddim;
					}	
					geomHash.put(schemaName + "_" + tableName + "_" + geomName, geom);
				}
			}
		}
	}		

}
