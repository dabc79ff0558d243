/*
 * Command-line exporter from a spatial table to a shapefile. run parses the arguments, builds a
 * JDBC URL for PostgreSQL or H2, wraps the connection in JaspaJDBC and hands over to export.
 * export reads the geometry column's description through SpatialTableInfo and maps the other
 * columns to dBase fields with getFields. It then streams every row, writing the geometry through
 * ShpWriter and the attributes through DBFWriter, so record n of the .shp and record n of the .dbf
 * belong together. In just-info mode it only prints the descriptions.
 */
package es.valtavia.jaspa.tools;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;
import com.vividsolutions.jts.geom.Geometry;

import es.valtavia.jaspa.Core;
import es.valtavia.jaspa.GeomProperties;
import es.valtavia.jaspa.datasource.JaspaJDBC;
import es.valtavia.jaspa.exceptions.JASPAException;
import es.valtavia.jaspa.exceptions.JASPAIllegalArgumentException;
import es.valtavia.jaspa.topology.SpatialTableInfo;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The jaspa2shapefile application: exports a spatial table to a shapefile (.shp, .shx and .dbf).
 * The database is PostgreSQL unless the system property jaspa.db is "h2".
 */
public class Jaspa2Shp {

	public static final String USAGE = "Usage: jaspa2shapefile [options] database [schema.]table\n"
			+ "  -u user        user name\n"
			+ "  -P password    password\n"
			+ "  -h host        IPv4 address of the server (127.0.0.1)\n"
			+ "  -p port        port of the server (PostgreSQL: 5432; H2: none, an embedded database)\n"
			+ "  -g column      geometry column (geom; GEOM on H2)\n"
			+ "  -f name        shapefile name, without extension (the table name)\n"
			+ "  -co column     export this column; repeat for several (all)\n"
			+ "  -CO column     leave this column out; repeat for several\n"
			+ "  -N policy      rows with a null geometry: insert, skip or abort (insert)\n"
			+ "  -s srid        SRID\n"
			+ "  -I             spatial index\n"
			+ "  -info          print the geometry column and the fields, and write nothing\n"
			+ "  -?             print this help";

	/**
	 * Any failure prints its message to standard error and ends the process with status 1, while
	 * run itself never exits, so other code can call it.
	 */
	public static void main(String[] args) {
		try {
			run(args, System.out);
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Runs the application; an error leaves as an exception with the message to print.
	 */
	public static void run(String[] args, PrintStream out) throws Exception {
		Jaspa2ShpParser parser = new Jaspa2ShpParser(args);
		String parseError = parser.parseArguments();
		// Checked before the parse error, so the usage text prints even when the other arguments
		// are incomplete.
		if (parser.isInfoEnabled()) {
			out.println(USAGE);
			return;
		}
		if (parseError != null)
			throw new JASPAIllegalArgumentException(parseError + "\n" + USAGE);

		String url;
		if (Core.getDB() == Core.DB_POSTGRESQL)
			url = "jdbc:postgresql://" + parser.getIpAddress() + ":" + parser.getPort() + "/" + parser.getDatabaseName();
		else if (parser.getPort() == null)
			url = "jdbc:h2:" + parser.getDatabaseName();
		else
			url = "jdbc:h2:tcp://" + parser.getIpAddress() + ":" + parser.getPort() + "/" + parser.getDatabaseName();
		Connection conn = DriverManager.getConnection(url, parser.getUserName(), parser.getPassWord());
		// getInstance also calls Core.setDB from the product name, so later getDB calls follow the
		// actual connection rather than jaspa.db.
		JaspaJDBC jaspaCon = JaspaJDBC.getInstance(conn);
		try {
			export(parser, jaspaCon, out);
		} finally {
			jaspaCon.close();
		}
	}

	private static void export(Jaspa2ShpParser parser, JaspaJDBC jaspaCon, PrintStream out) throws Exception {
		SpatialTableInfo table = new SpatialTableInfo(jaspaCon, parser.getPathToSpatialColumn());
		String tableName = jaspaCon.qi(table.getSchemaName()) + "." + jaspaCon.qi(table.getTableName());
		Statement st = jaspaCon.getConnection().createStatement();
		// One query reads every row, and the identifiers are quoted so that mixed-case or reserved
		// names still work.
		ResultSet rs = st.executeQuery("SELECT * FROM " + tableName);

		List<FieldInfo> fields = getFields(rs.getMetaData(), table.getColumnName(), parser);
		// Prints and returns before any file is created.
		if (parser.isJustInfoEnabled()) {
			out.println("Geometry column: " + table.getColumnName() + " type: " + table.getGeomType() + " SRID: " + table.getSrid()
					+ " dimension: " + table.getCoordDim());
			for (FieldInfo field : fields) {
				if (!field.isGeom)
					out.println("Field: " + field.sqlName + " SQL type: " + field.sqlType + " dBase type: " + (char) field.shapeType
							+ " length: " + field.length + " decimals: " + field.decimalDigits);
			}
			st.close();
			return;
		}

		List<DBFField> dbfFields = new ArrayList<DBFField>();
		for (FieldInfo field : fields) {
			if (!field.isGeom) {
				// dBase limits field names to ten characters, so population_2020 is written as
				// population.
				String name = field.sqlName.length() > 10 ? field.sqlName.substring(0, 10) : field.sqlName;
				dbfFields.add(new DBFField(name, DBFDataType.fromCode((byte) field.shapeType), field.length, field.decimalDigits));
			}
		}
		// The shape type comes from the column's type, else from the first geometry
		String geomType = table.getGeomType();
		Integer coordDim = table.getCoordDim();
		// When either value is missing, one extra query fetches the first non-NULL geometry, and a
		// table with none is rejected before any file is opened.
		if (geomType == null || coordDim == null) {
			String column = jaspaCon.qi(table.getColumnName());
			Statement first = jaspaCon.getConnection().createStatement();
			ResultSet frs = first.executeQuery("SELECT " + column + " FROM " + tableName + " WHERE " + column + " IS NOT NULL LIMIT 1");
			Geometry geom = frs.next() ? Core.getJTSGeometryFromGBLOB(frs.getBytes(1)) : null;
			first.close();
			if (geom == null)
				throw new JASPAException("No geometry to export in " + parser.getPathToSpatialColumn());
			geomType = (geomType == null) ? geom.getGeometryType() : geomType;
			coordDim = (coordDim == null) ? GeomProperties.getCoordDim(geom) : coordDim;
		}
		int shapeType = ShpWriter.getShapeType(geomType);
		if (shapeType == ShpWriter.NULL)
			throw new JASPAException("A " + geomType + " can't be written to a shapefile");

		String shapeName = parser.getShapeName();
		// ShpWriter only buffers in memory until close, while DBFWriter opens its file at once.
		ShpWriter shp = new ShpWriter(shapeName, shapeType, coordDim == 3);
		DBFWriter dbf = new DBFWriter(new FileOutputStream(shapeName + ".dbf"));
		dbf.setFields(dbfFields.toArray(new DBFField[0]));
		int row = 0;
		int written = 0;
		try {
			while (rs.next()) {
				// row counts every fetched row, skipped ones included, so messages give the
				// 1-based position in the result.
				row++;
				Geometry geom = Core.getJTSGeometryFromGBLOB(rs.getBytes(table.getColumnName()));
				if (geom == null && parser.getNullPolicy() == Jaspa2ShpParser.nullPolicy_skip)
					continue;
				// Under the insert policy a null geometry goes on to ShpWriter, which writes a
				// Null shape, and its attributes are still added, which keeps the two files in
				// step.
				if (geom == null && parser.getNullPolicy() == Jaspa2ShpParser.nullPolicy_abort)
					throw new JASPAException("Null geometry in row " + row);
				try {
					shp.write(geom);
				} catch (IllegalArgumentException ex) {
					// ShpWriter rejects geometries of another shape type, such as a POINT in a
					// MULTIPOINT file, while POLYGON and MULTIPOLYGON share one shape type and may
					// be mixed.
					throw new JASPAException(ex.getMessage() + ": row " + row);
				}
				Object[] record = new Object[dbfFields.size()];
				int i = 0;
				for (FieldInfo field : fields) {
					if (!field.isGeom) {
						Object value = rs.getObject(field.sqlName);
						// Values of character fields are converted with toString, and other values
						// go to DBFWriter as the driver returned them.
						record[i++] = (field.shapeType == 'C' && value != null) ? value.toString() : value;
					}
				}
				dbf.addRecord(record);
				written++;
			}
		} finally {
			// Both are closed even when a row fails, but shp.close runs only after the loop, so
			// .shp and .shx are written only when every row succeeds.
			dbf.close();
			st.close();
		}
		shp.close();
		out.println(written + " rows written to " + shapeName + ".shp");
	}

	/**
	 * The columns to export: the geometry column, and the -co ones (all when none is named) but
	 * the -CO ones, each with its dBase type, length and decimals.
	 */
	private static List<FieldInfo> getFields(ResultSetMetaData meta, String geomColumn, Jaspa2ShpParser parser) throws Exception {
		List<FieldInfo> fields = new ArrayList<FieldInfo>();
		// Columns keep the result set's order, and the geometry column is matched first by exact
		// name, so -CO can't drop it.
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String name = meta.getColumnName(i);
			int type = meta.getColumnType(i);
			if (name.equals(geomColumn)) {
				fields.add(new FieldInfo(name, true));
			} else if ((parser.getIncludeColumns().isEmpty() || parser.getIncludeColumns().contains(name))
					&& !parser.getExcludeColumns().contains(name)) {
				switch (type) {
				case Types.TINYINT:
				case Types.SMALLINT:
				case Types.INTEGER:
					fields.add(new FieldInfo(name, type, 'N', 11, 0));
					break;
				case Types.BIGINT:
					fields.add(new FieldInfo(name, type, 'N', 20, 0));
					break;
				case Types.DECIMAL:
				case Types.NUMERIC:
					// The scale is clamped to 0..15 and the width allows for the sign and the
					// decimal point: precision 10 gives 12, while precision 0 or above 30 gives
					// 32.
					int scale = Math.max(0, Math.min(meta.getScale(i), 15));
					int precision = meta.getPrecision(i);
					fields.add(new FieldInfo(name, type, 'N', (precision > 0 && precision + 2 <= 32) ? precision + 2 : 32, scale));
					break;
				case Types.REAL:
				case Types.FLOAT:
				case Types.DOUBLE:
					fields.add(new FieldInfo(name, type, 'N', 32, 15));
					break;
				case Types.DATE:
				case Types.TIMESTAMP:
					fields.add(new FieldInfo(name, type, 'D', 8, 0));
					break;
				case Types.BOOLEAN:
				case Types.BIT:
					fields.add(new FieldInfo(name, type, 'L', 1, 0));
					break;
				default:
					int length = meta.getPrecision(i);
					// Everything else becomes text, and an unknown or too large precision, such as
					// that of an unbounded text column, falls back to 254 characters.
					fields.add(new FieldInfo(name, type, 'C', (length > 0 && length <= 254) ? length : 254, 0));
				}
			}
		}
		return fields;
	}
}
