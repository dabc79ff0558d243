/*
 * Wraps a JDBC connection behind per-database subclasses, which getInstance chooses from the
 * product name; getInstance also records the database in Core. The shared helpers run SQL text,
 * read single-column results, quote identifiers and literals, and pull substrings and integers out
 * of text such as constraint definitions. Subclasses supply the dialect-specific names, the
 * schema, user and transaction queries, and getSpatialConstraints, which fills Geom entries
 * describing geometry columns.
 */
package es.valtavia.jaspa.datasource;

import es.valtavia.jaspa.Core;
import es.valtavia.jaspa.exceptions.JASPASQLException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Access to the database that JASPA works on. Each database has its own flavour, chosen by
 * getInstance from the connection it wraps.
 */
public abstract class JaspaJDBC {

	protected Connection conn;
	protected boolean internalJDBC;

	/**
	 * Chooses the flavour from the connection's database product name, and tells Core which
	 * database is in use. A null connection means PostgreSQL's in-server default connection.
	 */
	public static JaspaJDBC getInstance(Connection conn) throws JASPASQLException {
		if (conn == null) {
			Core.setDB(Core.DB_POSTGRESQL);
			return new Jaspa4PGJDBC();
		}
		try {
			String product = conn.getMetaData().getDatabaseProductName();
			// Product names are compared case-insensitively, and Core.setDB runs before the
			// wrapper is built, so getDB and sqlCase follow the real database from here on.
			if (product.equalsIgnoreCase("H2")) {
				Core.setDB(Core.DB_H2);
				// The connection that H2 hands to a function must not be closed
				boolean internal = "jdbc:default:connection".equals(conn.getMetaData().getURL());
				return new Jaspa4H2JDBC(internal, conn);
			} else if (product.equalsIgnoreCase("PostgreSQL")) {
				Core.setDB(Core.DB_POSTGRESQL);
				return new Jaspa4PGJDBC(conn);
			}
			// JASPASQLException is not a SQLException, so it passes through the catch below
			// without being wrapped.
			throw new JASPASQLException("Database not supported: " + product);
		} catch (SQLException e) {
			throw new JASPASQLException(e);
		}
	}

	public Connection getConnection() {
		return conn;
	}

	public abstract void close() throws JASPASQLException;

	public abstract String buildConstraintName(String schema_name, String table_name, String column_name, String constraint_name);

	public abstract String buildIndexName(String schema_name, String table_name, String column_name);

	public abstract String getCurrentSchema() throws JASPASQLException;

	public abstract int getCurrentTransactionID() throws JASPASQLException;

	public abstract String getIdentityType();

	public abstract void truncateTable(String schema_name, String table_name) throws JASPASQLException;

	public abstract void dropSchemaAndContent(String schema_name) throws JASPASQLException;

	public abstract String getCurrentUser() throws JASPASQLException;

	public abstract String getCurrentDatabase() throws JASPASQLException;

	/**
	 * Reads the geometry CHECK constraints of a table into geomHash, one Geom a column, keyed by
	 * schema_table_column.
	 */
	public abstract void getSpatialConstraints(Hashtable<String, Geom> geomHash, String schemaName, String tableName) throws JASPASQLException;

	/**
	 * Upper case on H2, lower case on PostgreSQL: the case in which each stores unquoted names.
	 */
	public static String sqlCase(String name) {
		// For example, roads becomes ROADS on H2 and stays roads on PostgreSQL; an unset database
		// counts as PostgreSQL unless jaspa.db says h2.
		return (Core.getDB() == Core.DB_H2) ? name.toUpperCase() : name.toLowerCase();
	}

	/**
	 * Quotes an identifier.
	 */
	public String qi(String identifier) {
		// Embedded double quotes are doubled, so my"col becomes "my""col" and the name can't end
		// the quoted identifier early.
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Quotes a literal.
	 */
	public String ql(String literal) {
		// Embedded single quotes are doubled, so it's becomes 'it''s'.
		return "'" + literal.replace("'", "''") + "'";
	}

	public void executeSQL(String sql) throws JASPASQLException {
		try {
			// The statement is closed in finally, also when execute throws, and any SQLException
			// leaves wrapped as a JASPASQLException.
			Statement st = conn.createStatement();
			try {
				st.execute(sql);
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new JASPASQLException(e);
		}
	}

	/**
	 * The first column of the first row, null when there is no row.
	 */
	public String getStringFromSingleQuery(String sql) throws JASPASQLException {
		List<String> list = getStringListFromSingleQuery(sql);
		// Also gives null when the first row's value is SQL NULL, since getString returns null for
		// it.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The first column of the first row, null when there is no row.
	 */
	public Integer getIntegerFromSingleQuery(String sql) throws JASPASQLException {
		String value = getStringFromSingleQuery(sql);
		// Integer.valueOf throws the unchecked NumberFormatException on text such as 3.5 or on
		// values beyond the int range.
		return (value == null) ? null : Integer.valueOf(value);
	}

	/**
	 * The first column of every row.
	 */
	public List<String> getStringListFromSingleQuery(String sql) throws JASPASQLException {
		List<String> list = new ArrayList<String>();
		try {
			Statement st = conn.createStatement();
			try {
				ResultSet rs = st.executeQuery(sql);
				while (rs.next()) {
					// Values are read as text whatever their SQL type, and NULLs are kept as null
					// entries.
					list.add(rs.getString(1));
				}
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new JASPASQLException(e);
		}
		return list;
	}

	/**
	 * The text between the first open at or after from and the next close, null when either is
	 * missing.
	 */
	protected String extractWrappedString(int from, String text, char open, char close) {
		// Parentheses are not matched for nesting: on CHECK (srid(geom) = 4326), with '(' and ')'
		// from 0, the result is srid(geom.
		int start = text.indexOf(open, from);
		if (start == -1)
			return null;
		int end = text.indexOf(close, start + 1);
		if (end == -1)
			return null;
		return text.substring(start + 1, end);
	}

	/**
	 * The first integer at or after from, with its leading '-', null when there is none.
	 */
	protected Integer extractIntegerNumber(int from, String text) {
		int start = from;
		while (start < text.length() && !Character.isDigit(text.charAt(start)))
			start++;
		if (start == text.length())
			return null;
		int end = start;
		while (end < text.length() && Character.isDigit(text.charAt(end)))
			end++;
		// A '-' right before the digits is kept only when it lies after from: on "= -4326)" from
		// 0, the digits start at 3 and the '-' at 2 is taken, giving -4326.
		if (start > from && text.charAt(start - 1) == '-')
			start--;
		return Integer.valueOf(text.substring(start, end));
	}

	/**
	 * The geometry column of a table, as its CHECK constraints describe it.
	 */
	public static class Geom {
		/**
		 * Fields are public and mutable; geomType, srid and coorddim stay null until they are set
		 * after construction.
		 */
		public String schemaName;
		public String tableName;
		public String columnName;
		public String geomType;
		public Integer srid;
		public Integer coorddim;

		public Geom(String schemaName, String tableName, String columnName) {
			this.schemaName = schemaName;
			this.tableName = tableName;
			this.columnName = columnName;
		}
	}
}
