package es.valtavia.jaspa.tools;

/**
 * Store the information of a field for further exporting to a shapefile.
 *
 */
public class FieldInfo {
	String sqlName;
	int sqlType;
	int shapeType;
	int length;
	int decimalDigits;
	boolean isGeom;

	/**
	 * Column of a non-geometry type, with the SQL and shapefile type codes plus its length and
	 * decimal digits.
	 */
	public FieldInfo(String sqlName, int sqlType, int shapeType, int length, int decimalDigits) {
		this.sqlName = sqlName;
		this.sqlType = sqlType;
		this.shapeType = shapeType;
		this.length = length;
		this.decimalDigits = decimalDigits;
		this.isGeom = false;
	}
	
	/**
	 * Geometry column: only the name is kept and the type, length and digit fields stay at zero.
	 */
	public FieldInfo(String sqlName, boolean isGeom) {
		this.sqlName = sqlName;
		this.isGeom = true;
	}

}
