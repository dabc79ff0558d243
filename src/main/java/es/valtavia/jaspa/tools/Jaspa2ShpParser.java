package es.valtavia.jaspa.tools;

import es.valtavia.jaspa.Core;
import es.valtavia.jaspa.datasource.JaspaJDBC;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Command-line argument parser for the jaspa2shapefile application.
 *
 */
public class Jaspa2ShpParser {


	/**
	 * Index of the next unread token. Only getNextArgument advances it, and it never moves
	 * backwards, so every token is seen exactly once.
	 */
	private int cont;
	private int nargs;
	private String[] args;

	/**
	 * Constructor
	 * 
	 * @param args
	 *            arguments to be parsed
	 */
	public Jaspa2ShpParser(String[] args) {
		this.args = args;
		this.nargs = args.length;
		this.cont = 0;
		this.ipAddress = "127.0.0.1";
		// A default port is set only for PostgreSQL; otherwise it stays null until -p is given.
		if (Core.getDB() == Core.DB_POSTGRESQL)
			port = 5432;
		// Passing the default through sqlCase adapts it to the database's identifier case. The -g
		// option replaces it verbatim.
		geomName = JaspaJDBC.sqlCase("geom");
	}

	/**
	 * Parsing error. If it is not null, the arguments are not correct.
	 */
	private String parseError = null;

	/**
	 * Codes selected by the -N option. Insert is the default when -N is absent.
	 */
	public static final int nullPolicy_insert = 0;
	public static final int nullPolicy_skip = 1;
	public static final int nullPolicy_abort = 2;
	private int nullPolicy = nullPolicy_insert;
	private boolean infoEnabled = false;
	private boolean justInfoEnabled = false;
	private boolean spatialIndexEnabled = false;
	/**
	 * Stays -1 unless -s supplies a number. It is tracked apart from sridEnabled, which becomes
	 * true as soon as an -s token is seen.
	 */
	private int sridID = -1;
	private Charset charset;
	private String geomName = null;
	private String ipAddress;
	private Integer port;
	private String passWord;
	private String userName;
	private String databaseName = null;
	private String tableName = null;
	private String schemaName = null;
	private String shapeName = null;
	private boolean sridEnabled = false ;
	private List<String> includeColumns = new ArrayList<String>();
	private List<String> excludeColumns = new ArrayList<String>();

	/**
	 * Return the next argument to process, null if the line ended
	 * 
	 * @return The next argument to process, null if the line ended
	 */
	private String getNextArgument() {
		// Returns null once all nargs tokens are consumed; option parsing relies on this to detect
		// a missing value. Surrounding whitespace is stripped from each token.
		if (cont >= nargs)
			return null;
		String arg = args[cont++].trim();
		return arg;
	}

	public List<String> getIncludeColumns() {
		return this.includeColumns;
	}

	public List<String> getExcludeColumns() {
		return this.excludeColumns;
	}

	public Charset getCharset() {
		return charset;
	}

	public boolean isInfoEnabled() {
		return infoEnabled;
	}

	public boolean isJustInfoEnabled() {
		return justInfoEnabled;
	}

	public int getSridID() {
		return sridID;
	}

	public int getNullPolicy() {
		return nullPolicy;
	}

	public String getTableName() {
		return tableName;
	}
	
	public String getSchemaName(){
		return schemaName;
	}
	
	public String getGeomName() {
		return geomName;
	}
	
	/**
	 * Pieces are joined with dots. Schema "gis", table "roads" and geometry "geom" give
	 * "gis.roads.geom"; with no schema the result is "roads.geom".
	 */
	public String getPathToSpatialColumn() {
		//schemaName.tableName.spatialColumnName
		String name = (schemaName != null) ? schemaName+"."+tableName : tableName;
		name += (geomName != null) ?  "."+geomName : "";
		return name;
	}
	
	public String getUserName() {
		return userName;
	}

	public String parseArguments() {
		boolean cond = true;

		// The loop ends when the tokens run out (false) or when an error is recorded. A bad IP
		// address sets an error but returns true, so it is this parseError test that stops the
		// loop.
		do {
			cond = parseArgument();
		} while (cond && parseError == null);

		// These checks run in order and each one overwrites parseError. When several required
		// values are missing, the last failing check supplies the message; a missing user name,
		// for example, hides a missing table.
		if (tableName == null)
			parseError = "A table name file must be specified";
		if (databaseName == null)
			parseError="A database name file must be specified";
		// Resolved after the loop so that an -f given anywhere on the line wins. The fallback is
		// the table part only, without any schema.
		if (shapeName == null)
			shapeName=tableName;
		if(userName==null)
			parseError="A user name file must be specified";
		// Repeats the constructor default, so a PostgreSQL run always ends with a non-null port.
		if(port == null && Core.getDB() == Core.DB_POSTGRESQL)
			port = 5432;
		return parseError;
	}

	private boolean parseArgument() {
		String arg = getNextArgument();
		if (arg == null)
			return false;
		// Options are identified by their second character. Most must be exactly two characters
		// long and then consume the next token as their value.
		if (arg.charAt(0) == '-') { // is an option: begins with -
			if (arg.length() < 2) { // Empty field
				parseError = "Unknown option: " + arg;
				return false;
			}
			// The flag is set before the length check, so "-?x" still enables info and reports an
			// unknown option.
			if (arg.charAt(1) == '?') { // parameter
				infoEnabled = true;
				if (arg.length() != 2) {
					parseError = "Unknown option: " + arg;
					return false;
				}
			} else if (arg.charAt(1) == 'I') { // parameter
				spatialIndexEnabled = true;
				if (arg.length() != 2) {
					parseError = "Unknown option: " + arg;
					return false;
				}
			} else if (arg.startsWith("-info")) {
				justInfoEnabled = true;
			} else if (arg.charAt(1) == 'c') {
				if (arg.length() != 3 || arg.charAt(2)!='o') {
					parseError = "Unknown option: " + arg;
					return false;
				}
				String columnName = getNextArgument();
				if (columnName == null) {
					parseError = "Column name not found";
					return false;
				}
				this.includeColumns .add(columnName);
			} else if (arg.charAt(1) == 'C') {
				if (arg.length() != 3 || arg.charAt(2)!='O') {
					parseError = "Unknown option: " + arg;
					return false;
				}
				String columnName = getNextArgument();
				if (columnName == null) {
					parseError = "Column name not found";
					return false;
				}
				this.excludeColumns.add(columnName);
			} else if (arg.charAt(1) == 'N') {
				if (arg.length() != 2) {
					parseError = "Unknown option: " + arg;
					return false;
				}
				String policytxt = getNextArgument();
				if (policytxt == null) {
					parseError = "Null policy not found";
					return false;
				}
				// Case-insensitive, so "SKIP" and "Skip" both select the skip policy.
				if (policytxt.equalsIgnoreCase("insert")) {
					nullPolicy = nullPolicy_insert;
				} else {
					if (policytxt.equalsIgnoreCase("skip")) {
						nullPolicy = nullPolicy_skip;
					} else {
						if (policytxt.equalsIgnoreCase("abort")) {
							nullPolicy = nullPolicy_abort;
						} else {
							parseError = "The null policy must be insert, skip or abort: found " + policytxt;
							return false;
						}
					}
				}
			} else if (arg.charAt(1) == 'f') { // shapefilename
				if (arg.length() != 2) {
					parseError = "Unknown option: " + arg;
					return false;
				}
				String shapetxt = getNextArgument();
				if (shapetxt == null) {
					parseError = "File shape name not found";
					return false;
				}
				shapeName = shapetxt;
			} else if (arg.charAt(1) == 'g') { 
				if (arg.length() != 2) {
					parseError = "Unknown option: " + arg;
					return false;
				}

				String geomtxt = getNextArgument();
				if (geomtxt == null) {
					parseError = "Geometry column name not found";
					return false;
				}
				geomName=geomtxt;
			}
			else if (arg.charAt(1) == 'P') { 
				if (arg.length() != 2) {
					parseError = "Unknown option: " + arg;
					return false;
				}
				String passtxt = getNextArgument();
				if (passtxt == null) {
					parseError = "password not found";
					return false;
				}
				passWord=passtxt;
			}
			else if (arg.charAt(1) == 'u' || arg.charAt(1) == 'U') { 
				if (arg.length() != 2) {
					parseError = "Unknown option: " + arg;
					return false;
				}
				String usertxt = getNextArgument();
				if (usertxt == null) {
					parseError = "User name not found";
					return false;
				}
				userName=usertxt;
			}
			else if (arg.charAt(1) == 'p') { 
				if (arg.length() != 2) {
					parseError = "Unknown option: " + arg;
					return false;
				}
				String porttxt = getNextArgument();
				if (porttxt == null) {
					parseError = "port not found";
					return false;
				}
				try{
					port=Integer.parseInt(porttxt);
				}
				catch(NumberFormatException ex){
					parseError="Expected port number but found: "+porttxt;
					return false;
				}	
			}
			else if (arg.charAt(1) == 's') { // SRID
				// Set before validation, so sridEnabled is true even when -s then fails for a
				// missing or non-numeric value.
				this.sridEnabled = true;
				if (arg.length() != 2) {
					parseError = "Unknown option: " + arg;
					return false;
				}
				String sridtxt = getNextArgument();
				if (sridtxt == null) {
					parseError = "SRID not found";
					return false;
				}
				try {
					sridID = Integer.parseInt(sridtxt);

				} catch (NumberFormatException ex) {
					parseError = "Expected SRID but found text: " + sridtxt;
					return false;
				}
			}
			else if (arg.charAt(1) == 'h') {
				if (arg.length() != 2) {
					parseError = "Unknown option: " + arg;
					return false;
				}
				String iptxt = getNextArgument();
				if (iptxt == null) {
					parseError = "IP address not found";
					return false;
				}
				// Only a dotted four-part address passes ValidateIPAddress, so host names are
				// rejected here.
				if(ValidateIPAddress(iptxt))
					this.ipAddress=iptxt;
				else
					this.parseError = "IP address is malformed";
			}
			else {
				parseError = "Unknown option: " + arg;
				return false;
			}
		} else {
			// The first plain token becomes the database and the second the table. Any further
			// plain token is an error.
			if (this.databaseName == null)
				this.databaseName = arg;
			else if (this.tableName != null) {
				parseError = "Expected an option or end of line, found: " + arg;
				return false;
			} else {
				this.tableName = arg;
				// "gis.roads" gives schema "gis" and table "roads". Only the first two
				// dot-separated parts are kept.
				if (arg.contains(".")){
					this.tableName = arg.split("\\.")[1]; 
					this.schemaName = arg.split("\\.")[0];
				}
				else {
					this.tableName = arg;
					this.schemaName = null;
				}

			}
		}
		return true;
	}

	/**
	 * Validate a String as an IPv4 address (must have 4 parts separated by ".")
	 * @param ipAddress the string to validate
	 * @return true if valid, false otherwise
	 */
	public static final boolean ValidateIPAddress(String ipAddress)
	{
		String[] parts = ipAddress.split( "\\." );
		if(parts.length != 4)
			return false;
		try {
			for(String s : parts){
				int i = Integer.parseInt(s);
				if(i < 0 || i > 255)
					return false;
			}
		} catch (NumberFormatException ex) {
			return false;
		}
		return true;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public Integer getPort() {
		return port;
	}

	public boolean isSpatialIndexEnabled(){
		return spatialIndexEnabled;
	}
	
	public String getPassWord() {
		return passWord;
	}

	public String getDatabaseName() {
		return databaseName;
	}
	public String getShapeName() {
		return shapeName;
	}

	public boolean isSridEnabled() {
		return sridEnabled;
	}

}
