/*
 * Holds a fixed catalogue of topology rules, each pairing accepted input geometry types with a
 * PostGIS SQL template that writes the offending geometries of one checked feature into an errors
 * table. The static block builds every rule once and uses getSQLInternalAdapted to fill brace
 * placeholders such as {DIM} or {PREDICATE} at load time. Square-bracket placeholders such as
 * [TABLE1], [TOLERANCE] and [ATTREXPAB] stay in the text until getSQLadapted or getAttrSQLadapted
 * substitutes values from a map. Rules are found with getRuleByKey or getRuleByName, and table
 * types are matched with checkInputRuleTypes. The getters expose the output type, extra columns,
 * main script and optional end script, where each ? stands for a GID.
 */
package es.valtavia.jaspa.topology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Both constructors are private, so the static list holds every Rule there is. Nothing here
 * changes a rule after construction, but getRules hands out the list itself.
 */
public class Rule {
	
	//Types of geometries allowed from Rule
	public static final int INPUT_POINT = 1;								//Only POINT geometries
	public static final int INPUT_MULTIPOINT = 4;							//Only MULTIPOINT geometries
	public static final int INPUT_LINESTRING = 2;							//Only LINESTRING geometries (for linestring tables)
	public static final int INPUT_MULTILINESTRING = 5;						//Only MULTILINESTRING geometries (for linestring tables)
	public static final int INPUT_POLYGON = 3;								//Only POLYGON geometries (for polygon tables)
	public static final int INPUT_MULTIPOLYGON = 6;							//Only MULTIPOLYGON geometries (for polygon tables)
	public static final int INPUT_GEOMETRYCOLLECTION = 7;					//Only GEOMETRYCOLLECTION geometries
	/**
	 * Codes above 100 name groups of geometry types. Only checkInputRuleTypes resolves them, by
	 * testing the text type against each member of the group, so a new group code needs its own
	 * clause there.
	 */
	public static final int INPUT_PUNTAL = 101;								//POINTS and MULTIPOINT geometries / INPUT_POINTS and INPUT_MULTIPOINT
	public static final int INPUT_LINEAL = 102;								//LINESTRING and MULTILINESTRING geometries / INPUT_LINESTRING and INPUT_MULTILINESTRING
	public static final int INPUT_POLYGONAL = 103;							//POLYGON and MULTIPOLYGON / INPUT_POLYGON and INPUT_MULTIPOLYGON
	public static final int INPUT_ALL_BUT_GEOMCOLL = 104;					//All geometries, except GEOMETRYCOLLECTION
	/**
	 * MBSP1 uses this code, so only multi types reach its ST_NUMGEOMETRIES > 1 test.
	 */
	public static final int INPUT_MULTI_GEOMETRIES = 105;					//Multi geometries, except GEOMETRYCOLLECTION
	public static final int INPUT_SIMPLE_GEOMETRIES = 106;					//Simple geometries
	/**
	 * checkInputRuleTypes returns false for this code whatever the text type. Every one-table rule
	 * below passes it as its second table type.
	 */
	public static final int INPUT_NOTUSED = 100;							//Used as an empty value (not used)
	
	//Types of output geometries (result of ERRORS_TABLE)
	public static final int OUTPUT_POINT = 1; 
	/**
	 * The single-type output codes reuse the numbers of the matching input codes (POINT 1,
	 * LINESTRING 2, POLYGON 3 and the multi forms 4, 5, 6). That lets
	 * convertGeometryColumnTypeToMulti, written with the input constants, turn a first-table type
	 * of 2 into 5.
	 */
	public static final int OUTPUT_MULTIPOINT = 4;
	public static final int OUTPUT_LINESTRING = 2;
	public static final int OUTPUT_MULTILINESTRING = 5;
	public static final int OUTPUT_POLYGON = 3;
	public static final int OUTPUT_MULTIPOLYGON = 6;
	/**
	 * Codes from 200 up are resolved in getTxtOutputTypeFromInputTypes. 200 yields a fixed text,
	 * while 201 to 204 read the type code of an input table.
	 */
	public static final int OUTPUT_GEOMETRY = 200; 							//Any geometry
	public static final int OUTPUT_FIRST_TABLE_WITH_MULTI = 201; 			//Geometry of the first table, in multi type (multipolygon, multilinestring or multipoint) 
	public static final int OUTPUT_SECOND_TABLE_WITH_MULTI = 202; 			//Geometry of the second table, in multi type (multipolygon, multilinestring or multipoint)
	public static final int OUTPUT_FIRST_TABLE = 203; 						//Geometry of the first table
	public static final int OUTPUT_SECOND_TABLE = 204; 						//Geometry of the second table
	
	//Types of geometries that contains the possible errors signaled by a Rule in a TestCase
	public static final int TOPO_CASE1 = 1; 
	/**
	 * Stored per rule and returned by getTopoCase; no code in this class branches on the value.
	 */
	public static final int TOPO_CASE2 = 2; 
	
	/**
	 * getRuleByName also matches short names, so this value finds MBS1 and snappingRuleNameWith
	 * finds MBSW1.
	 */
	public static final String snappingRuleName = "MBS";					//Default rule name use in snapping process
	public static final String snappingRuleNameWith = "MBSW";				//Default rule name use in snapping process with input tables (WITH)
	/**
	 * Short names such as MBD_WT and MNHP_WT end with this suffix. Some rules without it, MBCBL
	 * and MNHG, still read [TOLERANCE] through their snapping difference.
	 */
	public static final String toleranceSuffixRuleName = "WT"; 				//Suffix for rules using tolerance in it checking
	public static final double defaultToleranceForLayer = 0.001; 			//if layer tolerance is not set, the value for each layer is 0.001
	public static final int defaultFactorToGetSearchWindow = 100;			//Default maximum distance in errors should be calculated (the multiplier factor)

	/**
	 * Registry filled by the static block. Lookups walk it in insertion order, so when several
	 * rules share a name or short name, the earliest one registered is returned.
	 */
	private static List<Rule> rulesList = new ArrayList<Rule>();
	static {
		// Rules of geometries of the same type
		rulesList.add(new Rule("MBS1"		,"MUSTBESNAPPED"		,"MBS"		,1,INPUT_ALL_BUT_GEOMCOLL		,INPUT_NOTUSED			,1,OUTPUT_FIRST_TABLE	,2,TOPO_CASE1,"",""));
		// The snapping rules MBS1 and MBSW1 carry an empty SQL template, so getScriptSQL returns
		// an empty string for them. MBS1 accepts any type but GEOMETRYCOLLECTION and, being
		// single-table, leaves the second type unused.
		rulesList.add(new Rule("MBSW1"	,"MUSTBESNAPPED"		,"MBSW"		,2,INPUT_ALL_BUT_GEOMCOLL	,INPUT_ALL_BUT_GEOMCOLL,2,OUTPUT_FIRST_TABLE	,2,TOPO_CASE1,"",""));
		// Reports a multi geometry with more than one part. ST_FORCE_2D drops any Z so the stored
		// error fits a 2D errors column, and the single ? limits each run to one GID of [TABLE1].
		rulesList.add(new Rule("MBSP1"	,"MUSTBESINGLEPART"	 	,"MBSP"		,1,INPUT_MULTI_GEOMETRIES		,INPUT_NOTUSED			,1,OUTPUT_FIRST_TABLE	,2,TOPO_CASE1,"","INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
																																																									   +"SELECT A.GID, ST_FORCE_2D(A.[GEOM_COLUMN_TABLE1]) "
																																																									   +"FROM [TABLE1] A "
																																																									   +"WHERE (A.GID = ?) AND ST_NUMGEOMETRIES(A.[GEOM_COLUMN_TABLE1]) > 1 AND [ATTREXPAB]"));
		// Lines that are not simple are reported with their self-intersection result wrapped by
		// ST_MULTI, so each row fits the OUTPUT_MULTIPOINT column.
		rulesList.add(new Rule("MNSI1"	,"MUSTNOTSELFINTERSECTS",	"MNSI"		,1,INPUT_LINEAL					,INPUT_NOTUSED			,1,OUTPUT_MULTIPOINT	,2,TOPO_CASE1,"","INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
																																																										   +"SELECT A.GID, ST_MULTI(ST_SELFINTERSECTION(A.[GEOM_COLUMN_TABLE1])) "
																																																										   +"FROM [TABLE1] A "
																																																										   +"WHERE (A.GID = ?) AND (NOT ST_ISSIMPLE(A.[GEOM_COLUMN_TABLE1])) AND [ATTREXPAB]"));
		// Polygonal rows failing ST_ISVALID are copied whole into the errors table. Only GIDGEOM1
		// is filled, matching the value 1 given for nGIDsErrorsTable.
		rulesList.add(new Rule("MBV1"	,"MUSTBEVALID"         	,"MBV"		,1,INPUT_POLYGONAL				,INPUT_NOTUSED			,1,OUTPUT_FIRST_TABLE	,2,TOPO_CASE1,"","INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
																																																									   +"SELECT A.GID, ST_FORCE_2D(A.[GEOM_COLUMN_TABLE1]) "
																																																									   +"FROM [TABLE1] A "
																																																									   +"WHERE (A.GID = ?) AND (NOT ST_ISVALID(A.[GEOM_COLUMN_TABLE1])) AND [ATTREXPAB]"));
		/*main test, others are hyponyms*/
		rulesList.add(new Rule("MNIOTI1","MUSTNOTINTERSECTORTOUCHINTERIOR"		,"MNIOTI"	,1,INPUT_LINEAL					,INPUT_NOTUSED			,2,OUTPUT_GEOMETRY	,2,TOPO_CASE1,"","INSERT INTO [ERRORS_TABLE] (DIMENSION, GIDGEOM1, GIDGEOM2, GEOM) " 
																																																									   +"SELECT ST_DIMENSION(GEOM), GIDGEOM1, GIDGEOM2, ST_FORCE_2D(GEOM) "
																																																									   +"FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, ST_DUMP (_topology_lineIntersectionWithoutEndPoints (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE1],2)) AS GEOM "
																																																									   +"FROM [TABLE1] A, [TABLE1] B "
																																																									   +"WHERE (A.GID = ?) AND A.GID < B.GID AND (ST_INTERSECTS (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE1]) "
																																												  					   +"AND (ST_RELATE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE1],'T********') "
																																												  					   +"OR ST_RELATE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE1],'*T*******') "
																																												  					   +"OR ST_RELATE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE1],'***T*****'))) "
																																												  					   +" AND [ATTREXPAB]) AS FOO"));
		// In a DE-9IM string the nine cells run interior, boundary and exterior of A against the
		// same three of B. 'T********' means the interiors meet, '*T*******' means A's interior
		// meets B's boundary, and '***T*****' means A's boundary meets B's interior. MNTI keeps
		// only the last two cases, while MNIOTI above accepts all three. A.GID < B.GID reports
		// each pair of rows once, and ST_EXTRACT with 0 keeps only the point parts for the POINT
		// output.
		rulesList.add(new Rule("MNTI1"	,"MUSTNOTTOUCHINTERIOR"					,"MNTI"		,1,INPUT_LINEAL					,INPUT_NOTUSED			,2,OUTPUT_POINT	,2,TOPO_CASE1,"","INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GIDGEOM2, GEOM) " 
																																																									   +"SELECT GIDGEOM1, GIDGEOM2, ST_FORCE_2D(GEOM) "
																																																									   +"FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, ST_DUMP (ST_EXTRACT(_topology_lineIntersectionWithoutEndPoints (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE1],1), 0)) AS GEOM "
																																																									   +"FROM [TABLE1] A, [TABLE1] B "
																																																									   +"WHERE (A.GID = ?) AND A.GID < B.GID AND (ST_INTERSECTS (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE1]) "
																																												  					   +"AND (ST_RELATE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE1],'*T*******') "
																																												  					   +"OR ST_RELATE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE1],'***T*****'))) "
																																												  					   +" AND [ATTREXPAB]) AS FOO"));
		// Only the interior-interior case counts here. ST_DUMP turns a multi-part intersection
		// into one row per part, and the outer SELECT stores ST_DIMENSION of each part in
		// DIMENSION, so points and lines can share the GEOMETRY-typed errors column.
		rulesList.add(new Rule("MNI1"	,"MUSTNOTINTERSECT"						,"MNI"		,1,INPUT_LINEAL					,INPUT_NOTUSED			,2,OUTPUT_GEOMETRY		,2,TOPO_CASE1,"","INSERT INTO [ERRORS_TABLE] (DIMENSION, GIDGEOM1, GIDGEOM2, GEOM) " 
																																																									   +"SELECT ST_DIMENSION(GEOM), GIDGEOM1, GIDGEOM2, ST_FORCE_2D(GEOM) "
																																																									   +"FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, ST_DUMP (_topology_lineIntersectionWithoutEndPoints (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE1],0)) AS GEOM "
																																																									   +"FROM [TABLE1] A, [TABLE1] B "
																																																									   +"WHERE (A.GID = ?) AND A.GID < B.GID AND (ST_INTERSECTS (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE1]) "
																																												  					   +"AND ST_RELATE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE1],'T********')) "
																																												  					   +"AND [ATTREXPAB]) AS FOO"));
		// The WITH variants compare [TABLE1] against [TABLE2]. Since the rows come from different
		// tables, there is no A.GID < B.GID guard, and each matching pair is reported from the
		// side of the checked row of the first table.
		rulesList.add(new Rule("MNIOTIW1","MUSTNOTINTERSECTORTOUCHINTERIORWITH",	"MNIOTWI"	,2,INPUT_LINEAL			,INPUT_LINEAL			,2,OUTPUT_GEOMETRY	,2,TOPO_CASE2,"","INSERT INTO [ERRORS_TABLE] (DIMENSION, GIDGEOM1, GIDGEOM2, GEOM) " 
																																																									   +"SELECT ST_DIMENSION(GEOM), GIDGEOM1, GIDGEOM2, ST_FORCE_2D(GEOM) "
																																																									   +"FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, ST_DUMP (_topology_lineIntersectionWithoutEndPoints (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2],2)) AS GEOM "
																																																									   +"FROM [TABLE1] A, [TABLE2] B "
																																																									   +"WHERE (A.GID = ?) AND (ST_INTERSECTS (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2]) "
																																												  					   +"AND (ST_RELATE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2],'T********') "
																																												  					   +"OR ST_RELATE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2],'*T*******') "
																																												  					   +"OR ST_RELATE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2],'***T*****'))) "
																																												  					   +" AND [ATTREXPAB]) AS FOO"));
		rulesList.add(new Rule("MNIW1"	,"MUSTNOTINTERSECTWITH"					,"MNIW"		,2,INPUT_LINEAL			,INPUT_LINEAL			,2,OUTPUT_GEOMETRY		,2,TOPO_CASE2, "", "INSERT INTO [ERRORS_TABLE] (DIMENSION, GIDGEOM1, GIDGEOM2, GEOM) " 
																																																									   +"SELECT ST_DIMENSION(GEOM), GIDGEOM1, GIDGEOM2, ST_FORCE_2D(GEOM) "
																																																									   +"FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, ST_DUMP (_topology_lineIntersectionWithoutEndPoints (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2],0)) AS GEOM "
																																																									   +"FROM [TABLE1] A, [TABLE2] B "
																																																									   +"WHERE (A.GID = ?) AND (ST_INTERSECTS (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2]) "
																																												  					   +"AND ST_RELATE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2],'T********')) "
																																												  					   +"AND [ATTREXPAB]) AS FOO"));
		rulesList.add(new Rule("MNTIW1"	,"MUSTNOTTOUCHINTERIORWITH"				,"MNTIW"	,2,INPUT_LINEAL			,INPUT_LINEAL			,2,OUTPUT_POINT	,2,TOPO_CASE2,"","INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GIDGEOM2, GEOM) " 
																																																									   +"SELECT GIDGEOM1, GIDGEOM2, ST_FORCE_2D(GEOM) "
																																																									   +"FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, ST_DUMP (ST_EXTRACT(_topology_lineIntersectionWithoutEndPoints (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2],1), 0)) AS GEOM "
																																																									   +"FROM [TABLE1] A, [TABLE2] B "
																																																									   +"WHERE (A.GID = ?) AND (ST_INTERSECTS (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2]) "
																																												  					   +"AND (ST_RELATE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2],'*T*******') "
																																												  					   +"OR ST_RELATE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2],'***T*****'))) "
																																												  					   +" AND [ATTREXPAB]) AS FOO"));
		// Shared template for the MUSTBEDISJOINT rules. {DIM1} and {DIM2} are filled at load time
		// with the DIMENSION column and its value for polygon and line inputs, whose intersections
		// can mix dimensions. For points they are filled with nothing, since their intersection is
		// puntal.
		String tmpScript = "INSERT INTO [ERRORS_TABLE] ({DIM1} GIDGEOM1, GIDGEOM2, GEOM) " 
						   + "SELECT {DIM2} GIDGEOM1, GIDGEOM2, ST_FORCE_2D(GEOM) "
						   + "FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, ST_DUMP (ST_INTERSECTION (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE1])) AS GEOM "
						   + "FROM [TABLE1] A, [TABLE1] B "
						   + "WHERE (A.GID = ?) AND A.GID < B.GID AND ST_INTERSECTS (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE1]) "
							+ "AND [ATTREXPAB]) AS FOO";
		// Each getSQLInternalAdapted call returns a new string, so tmpScript keeps its
		// placeholders and can still feed MBD2 and MBD3.
		rulesList.add(new Rule("MBD1"	,"MUSTBEDISJOINT"						,"MBD"		,1,INPUT_POLYGONAL	,INPUT_NOTUSED				,2,OUTPUT_GEOMETRY	,2,TOPO_CASE1,"", getSQLInternalAdapted(tmpScript,"{DIM1}","DIMENSION,","{DIM2}","ST_DIMENSION(GEOM), ")));
		rulesList.add(new Rule("MBD2"	,"MUSTBEDISJOINT"						,"MBD"		,1,INPUT_LINEAL		,INPUT_NOTUSED				,2,OUTPUT_GEOMETRY	,2,TOPO_CASE1,"", getSQLInternalAdapted(tmpScript,"{DIM1}","DIMENSION,","{DIM2}","ST_DIMENSION(GEOM), ")));
		// Point inputs get OUTPUT_POINT and empty {DIM} fillers, so the header becomes "(
		// GIDGEOM1, GIDGEOM2, GEOM)" with no DIMENSION column.
		rulesList.add(new Rule("MBD3"	,"MUSTBEDISJOINT"						,"MBD"		,1,INPUT_PUNTAL		,INPUT_NOTUSED				,2,OUTPUT_POINT ,2,TOPO_CASE1,"", getSQLInternalAdapted(tmpScript,"{DIM1}","","{DIM2}","")));
		// Two rows within [TOLERANCE] of each other by ST_DWITHIN are reported together as the
		// multi union of both shapes. This is why the output code asks for the first table's type
		// in its multi form; for example, a LINESTRING table gets a MULTILINESTRING errors column.
		rulesList.add(new Rule("MBD_WT1","MUSTBEDISJOINT_WITHTOLERANCE"		,"MBD_WT"	,1,INPUT_ALL_BUT_GEOMCOLL	,INPUT_NOTUSED		,2,OUTPUT_FIRST_TABLE_WITH_MULTI ,2,TOPO_CASE1,"",
		                                                                                                 						                                       "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GIDGEOM2, GEOM) SELECT A.GID, B.GID, ST_FORCE_2D(ST_MULTI (ST_UNION (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE1]))) " 
		                                                                                                 						                                       +"FROM [TABLE1] A, [TABLE1] B WHERE (A.GID = ?) AND A.GID < B.GID AND "
																									   						   						 +" ST_DWITHIN (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE1],[TOLERANCE]) " 
																		  									   						 +"AND [ATTREXPAB]"));
		//predicate: ST_INTERSECTS ou !ST_DISJOINT
		tmpScript = "INSERT INTO [ERRORS_TABLE] ({DIM1} GIDGEOM1, GIDGEOM2, GEOM) " 
					    + "SELECT {DIM2} GIDGEOM1, GIDGEOM2, ST_FORCE_2D(GEOM) "
						+ "FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, ST_DUMP (ST_INTERSECTION (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2])) AS GEOM "
						+ "FROM [TABLE1] A, [TABLE2] B "
						+ "WHERE (A.GID = ?) AND ST_INTERSECTS (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2]) "
						+ "AND [ATTREXPAB]) AS FOO";
		// Same shape as the single-table disjoint template, but B is read from [TABLE2] and
		// [GEOM_COLUMN_TABLE2]. The three variants differ only in the accepted types and in
		// whether {DIM1} and {DIM2} add the DIMENSION column.
		rulesList.add(new Rule("MBDW1","MUSTBEDISJOINTWITH"	,"MBDW"	,2,INPUT_POLYGONAL ,INPUT_POLYGONAL ,2,OUTPUT_GEOMETRY 					,2,TOPO_CASE2,"", getSQLInternalAdapted(tmpScript,"{DIM1}","DIMENSION,","{DIM2}","ST_DIMENSION(GEOM), ")));
		rulesList.add(new Rule("MBDW2","MUSTBEDISJOINTWITH"	,"MBDW"	,2,INPUT_LINEAL   ,INPUT_LINEAL		,2,OUTPUT_GEOMETRY 					,2,TOPO_CASE2,"", getSQLInternalAdapted(tmpScript,"{DIM1}","DIMENSION,","{DIM2}","ST_DIMENSION(GEOM), ")));
		rulesList.add(new Rule("MBDW3","MUSTBEDISJOINTWITH"	,"MBDW"	,2,INPUT_PUNTAL   ,INPUT_PUNTAL		,2,OUTPUT_POINT ,2,TOPO_CASE2,"", getSQLInternalAdapted(tmpScript,"{DIM1}","","{DIM2}","")));
		// Two-table tolerance template used unchanged by all three MBDW_WT rules, as it has no
		// brace placeholders. The union of A and B is forced to multi to fit
		// OUTPUT_FIRST_TABLE_WITH_MULTI.
		tmpScript ="INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GIDGEOM2, GEOM) SELECT A.GID, B.GID, ST_FORCE_2D(ST_MULTI (ST_UNION (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2]))) " 
				   			 +"FROM [TABLE1] A, [TABLE2] B WHERE (A.GID = ?) AND "
				   			 +" ST_DWITHIN (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2],[TOLERANCE]) " 		  									   						
				   			 +"AND [ATTREXPAB]";
		rulesList.add(new Rule("MBDW_WT1"	,"MUSTBEDISJOINTWITH_WITHTOLERANCE"		,"MBDW_WT"	,2,INPUT_POLYGONAL			,INPUT_POLYGONAL,2,OUTPUT_FIRST_TABLE_WITH_MULTI ,2,TOPO_CASE1,"", tmpScript));
		rulesList.add(new Rule("MBDW_WT2"	,"MUSTBEDISJOINTWITH_WITHTOLERANCE"		,"MBDW_WT"	,2,INPUT_LINEAL             ,INPUT_LINEAL	,2,OUTPUT_FIRST_TABLE_WITH_MULTI ,2,TOPO_CASE1,"", tmpScript));
		rulesList.add(new Rule("MBDW_WT3"	,"MUSTBEDISJOINTWITH_WITHTOLERANCE"		,"MBDW_WT"	,2,INPUT_PUNTAL			,INPUT_PUNTAL		,2,OUTPUT_FIRST_TABLE_WITH_MULTI ,2,TOPO_CASE1,"", tmpScript));
		// Only single POINT tables are accepted. Each pair of points within [TOLERANCE] is
		// reported once, through A.GID < B.GID, with the point of the lower GID as the error
		// geometry.
		rulesList.add(new Rule("MNBD_WT1"	,"MUSTNOTBEDUPLICATED_WITHTOLERANCE"	,"MNBD_WT"	,1,INPUT_POINT		,INPUT_NOTUSED			,2,OUTPUT_POINT	,2,TOPO_CASE1,"","INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GIDGEOM2, GEOM) SELECT A.GID, B.GID, ST_FORCE_2D(A.[GEOM_COLUMN_TABLE1]) " 
																																																								      +"FROM [TABLE1] A, [TABLE1] B WHERE (A.GID = ?) AND "+
																																																								      "A.GID < B.GID AND "
																																																								      +" ST_DWITHIN (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE1],[TOLERANCE]) " 
																		  									   														  +"AND [ATTREXPAB]"));
		// Exact duplicates are found with ST_EQUALS, which compares shapes spatially, so vertex
		// order does not matter. Near duplicates within a distance are left to MNBD_WT1.
		rulesList.add(new Rule("MNBD1"	,"MUSTNOTBEDUPLICATED"			,"MNBD"		,1,INPUT_ALL_BUT_GEOMCOLL	,INPUT_NOTUSED			,2,OUTPUT_FIRST_TABLE	,2,TOPO_CASE1,"", "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GIDGEOM2, GEOM) SELECT A.GID, B.GID, ST_FORCE_2D(A.[GEOM_COLUMN_TABLE1]) " 
				  																																																		+"FROM [TABLE1] A, [TABLE1] B WHERE (A.GID = ?) AND "+
																																																	    "A.GID < B.GID AND "
		 																																																			  +" ST_EQUALS (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE1]) " 
		  																																																			  +"AND [ATTREXPAB]"));
		//predicate: ST_INTERSECTS ou !ST_DISJOINT
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GIDGEOM2, GEOM) " 
					    + "SELECT A.GID, B.GID, ST_FORCE_2D(ST_EXTRACT (ST_INTERSECTION(A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2] ),{DIM})) "
						+ "FROM [TABLE1] A, [TABLE2] B "
						+ "WHERE (A.GID = ?) AND (A.[GEOM_COLUMN_TABLE1] && B.[GEOM_COLUMN_TABLE2]) "
						+ "AND ST_RELATE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2], '{DIM}********') AND [ATTREXPAB]";
		// The && bounding-box test narrows candidates before ST_RELATE. With {DIM} set to 2,
		// '{DIM}********' asks for interiors meeting in an area; with 1, it asks for them meeting
		// along a line. ST_EXTRACT with the same number keeps only those parts, so two polygons
		// sharing just an edge are not reported.
		rulesList.add(new Rule("MNOW1"	,"MUSTNOTOVERLAPWITH"					,"MNOW"		,2,INPUT_POLYGONAL	,INPUT_POLYGONAL		,2,OUTPUT_MULTIPOLYGON	,2,TOPO_CASE2,"", getSQLInternalAdapted(tmpScript,"{DIM}","2")));
		rulesList.add(new Rule("MNOW2"	,"MUSTNOTOVERLAPWITH"					,"MNOW"		,2,INPUT_LINEAL		,INPUT_LINEAL			,2,OUTPUT_MULTILINESTRING	,2,TOPO_CASE2,"", getSQLInternalAdapted(tmpScript,"{DIM}","1")));
		// Single-table overlap template. A.GID < B.GID reports each overlapping pair once, and
		// ST_FORCE_2D is applied inside ST_EXTRACT here rather than around it as in the two-table
		// template.
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GIDGEOM2, GEOM) " 
			    + "SELECT A.GID, B.GID, ST_EXTRACT (ST_FORCE_2D(ST_INTERSECTION(A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE1] )),{DIM}) "
				+ "FROM [TABLE1] A, [TABLE1] B "
				+ "WHERE (A.GID = ?) AND A.GID < B.GID AND (A.[GEOM_COLUMN_TABLE1] && B.[GEOM_COLUMN_TABLE1]) "
				+ "AND ST_RELATE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE1], '{DIM}********')  AND [ATTREXPAB]";
		rulesList.add(new Rule("MNO1"	,"MUSTNOTOVERLAP"						,"MNO"		,1,INPUT_POLYGONAL	,INPUT_NOTUSED			,2,OUTPUT_MULTIPOLYGON	,2,TOPO_CASE1,"", getSQLInternalAdapted(tmpScript,"{DIM}","2")));
		rulesList.add(new Rule("MNO2"	,"MUSTNOTOVERLAP"						,"MNO"		,1,INPUT_LINEAL		,INPUT_NOTUSED			,2,OUTPUT_MULTILINESTRING	,2,TOPO_CASE1,"", getSQLInternalAdapted(tmpScript,"{DIM}","1")));
		// {GEOM1} and {GEOM2} are filled at load time with either the raw column or its
		// ST_BOUNDARY, so a polygon takes part through its outline. ST_DUMPPOINTS yields each
		// point of the intersection as its own row, and the database function _topology_connect3d
		// supplies the DISTANCE stored in the column declared by paramsExtra.
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GIDGEOM2, DISTANCE, GEOM) "
					+ "SELECT GIDGEOM1, GIDGEOM2, DISTANCE, ST_FORCE_2D(POINTGEOM) "
					+ "FROM (SELECT GIDGEOM1, GIDGEOM2, _topology_connect3d (GEOM1, GEOM2, ST_FORCE_3D(POINTGEOM)) AS DISTANCE, POINTGEOM " 
							  + "FROM (SELECT ST_DUMPPOINTS (ST_INTERSECTION({GEOM1}, {GEOM2})) AS POINTGEOM,"
							  + "A.[GEOM_COLUMN_TABLE1] AS GEOM1, A.GID AS GIDGEOM1, B.[GEOM_COLUMN_TABLE2] AS GEOM2, B.GID AS GIDGEOM2 "
							  + "FROM [TABLE1] A, [TABLE2] B "
							  + "WHERE A.GID = ? AND ST_INTERSECTS (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2])) AS FOO)  AS FOO1 " 
							  + "WHERE DISTANCE IS NOT NULL AND DISTANCE <> 0"; //Distance = 0 is geometry intersects the other
		// Rules for geometries of the same type
		rulesList.add(new Rule("MBCCW_WT1"	,"MUSTBECROSSCONNECTEDWITH_WITHTOLERANCE"  	,"MBCCW_WT"		,2,INPUT_LINEAL 	,INPUT_LINEAL  		,2,OUTPUT_POINT ,2,TOPO_CASE2,"DISTANCE DOUBLE PRECISION",getSQLInternalAdapted(tmpScript,"{GEOM1}","A.[GEOM_COLUMN_TABLE1]","{GEOM2}","B.[GEOM_COLUMN_TABLE2]")));
		// MBCCW_WT2 to MBCCW_WT4 differ only in which side is wrapped in ST_BOUNDARY: always the
		// polygonal side, and both sides in MBCCW_WT4.
		rulesList.add(new Rule("MBCCW_WT2"	,"MUSTBECROSSCONNECTEDWITH_WITHTOLERANCE"  	,"MBCCW_WT"		,2,INPUT_POLYGONAL  ,INPUT_LINEAL  	,2,OUTPUT_POINT ,2,TOPO_CASE2,"DISTANCE DOUBLE PRECISION",getSQLInternalAdapted(tmpScript,"{GEOM1}","ST_BOUNDARY(A.[GEOM_COLUMN_TABLE1])","{GEOM2}","B.[GEOM_COLUMN_TABLE2]")));
		rulesList.add(new Rule("MBCCW_WT3"	,"MUSTBECROSSCONNECTEDWITH_WITHTOLERANCE"  	,"MBCCW_WT"		,2,INPUT_LINEAL 	, INPUT_POLYGONAL  	,2,OUTPUT_POINT ,2,TOPO_CASE2,"DISTANCE DOUBLE PRECISION",getSQLInternalAdapted(tmpScript,"{GEOM1}","A.[GEOM_COLUMN_TABLE1]","{GEOM2}","ST_BOUNDARY(B.[GEOM_COLUMN_TABLE2])")));
		rulesList.add(new Rule("MBCCW_WT4"	,"MUSTBECROSSCONNECTEDWITH_WITHTOLERANCE"  	,"MBCCW_WT"		,2,INPUT_POLYGONAL  ,INPUT_POLYGONAL  	,2,OUTPUT_POINT ,2,TOPO_CASE2,"DISTANCE DOUBLE PRECISION"	,getSQLInternalAdapted(tmpScript,"{GEOM1}","ST_BOUNDARY(A.[GEOM_COLUMN_TABLE1])","{GEOM2}","ST_BOUNDARY(B.[GEOM_COLUMN_TABLE2])")));
		// 3D connection with tolerance
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GIDGEOM2, DISTANCE, GEOM) " 
			    	+ "SELECT GIDGEOM1, GIDGEOM2, DISTANCE, GEOM "  
					+ "FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, _topology_connect3d (B.[GEOM_COLUMN_TABLE1], ST_STARTPOINT(A.[GEOM_COLUMN_TABLE1])) AS DISTANCE, " //Obtain distance for points outside the tolerance
					+ " ST_FORCE_2D(ST_STARTPOINT(A.[GEOM_COLUMN_TABLE1])) AS GEOM " 
					+ " FROM [TABLE1] A, [TABLE1] B "
					+ "WHERE A.GID = ? AND A.GID <> B.GID AND "
					+ "(ST_EXPAND (ST_STARTPOINT(A.[GEOM_COLUMN_TABLE1]), [TOLERANCE] * 2) && B.[GEOM_COLUMN_TABLE1]) AND "//Checks the line endpoints are inside the tolerance
					+ "ST_DISTANCE (ST_STARTPOINT(A.[GEOM_COLUMN_TABLE1]), B.[GEOM_COLUMN_TABLE1]) < [TOLERANCE] AND "//For a polygon this is correct, because the pair of lines must be close to the boundary
					+ "[ATTREXPAB] ) AS FOO WHERE ABS(DISTANCE) > [TOLERANCE];"; //To get only points outside tolerance limit

					
		// The end-point insert is appended after a ';', so the script holds two statements. It
		// carries two ? placeholders, both compared with A.GID of the checked line.
		tmpScript += "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GIDGEOM2, DISTANCE, GEOM) " 
		    		+ "SELECT GIDGEOM1, GIDGEOM2, DISTANCE, GEOM "
					+ "FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, _topology_connect3d (B.[GEOM_COLUMN_TABLE1], ST_ENDPOINT(A.[GEOM_COLUMN_TABLE1])) AS DISTANCE, " //Obtain distance for points outside the tolerance
					+ " ST_FORCE_2D(ST_ENDPOINT(A.[GEOM_COLUMN_TABLE1])) AS GEOM "
					+ " FROM [TABLE1] A, [TABLE1] B "
					+ "WHERE A.GID = ? AND A.GID <> B.GID AND "
					+ "(ST_EXPAND (ST_ENDPOINT(A.[GEOM_COLUMN_TABLE1]),[TOLERANCE] * 2) && B.[GEOM_COLUMN_TABLE1]) AND " //Checks the line endpoints are inside the tolerance
					+ "ST_DISTANCE (ST_ENDPOINT(A.[GEOM_COLUMN_TABLE1]), B.[GEOM_COLUMN_TABLE1]) < [TOLERANCE] AND "
					+ "[ATTREXPAB] ) AS FOO WHERE ABS(DISTANCE) > [TOLERANCE]";//To get only points outside tolerance limit
		// ST_EXPAND by twice [TOLERANCE] gives a cheap box filter, ST_DISTANCE < [TOLERANCE] keeps
		// end points that lie close to another line in plan, and the outer ABS(DISTANCE) >
		// [TOLERANCE] keeps only those whose _topology_connect3d value is still outside the
		// tolerance. For example, with tolerance 0.001 an end point 0.0005 away in plan whose
		// value is 0.003 is reported.
		rulesList.add(new Rule("MBC3D_WT1"	,"MUSTBECONNECTED3D_WITHTOLERANCE"  	,"MBC3D_WT"		,1,INPUT_LINEAL 	, INPUT_NOTUSED,2,OUTPUT_POINT ,2,TOPO_CASE1,"DISTANCE DOUBLE PRECISION",tmpScript));
		// Two-table form of the 3D connection script. A.GID <> B.GID is dropped because A and B
		// are read from different tables.
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GIDGEOM2, DISTANCE, GEOM) " 
			    	+ "SELECT GIDGEOM1, GIDGEOM2, DISTANCE, GEOM "  
					+ "FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, _topology_connect3d (B.[GEOM_COLUMN_TABLE2], ST_STARTPOINT(A.[GEOM_COLUMN_TABLE1])) AS DISTANCE, " //Obtain distance for points outside the tolerance
					+ " ST_FORCE_2D(ST_STARTPOINT(A.[GEOM_COLUMN_TABLE1])) AS GEOM " 
					+ " FROM [TABLE1] A, [TABLE2] B "
					+ "WHERE A.GID = ? AND "
					+ "(ST_EXPAND (ST_STARTPOINT(A.[GEOM_COLUMN_TABLE1]),[TOLERANCE] * 2) && B.[GEOM_COLUMN_TABLE2]) AND " //Checks the line endpoints are inside the tolerance
					+ "ST_DISTANCE (ST_STARTPOINT(A.[GEOM_COLUMN_TABLE1]), B.[GEOM_COLUMN_TABLE2]) < [TOLERANCE] AND "
					+ "[ATTREXPAB] ) AS FOO WHERE ABS(DISTANCE) > [TOLERANCE];"; //To get only points outside tolerance limit
		
		tmpScript += "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GIDGEOM2, DISTANCE, GEOM) " 
			   		 + "SELECT GIDGEOM1, GIDGEOM2, DISTANCE, GEOM "
					 + "FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, _topology_connect3d (B.[GEOM_COLUMN_TABLE2], ST_ENDPOINT(A.[GEOM_COLUMN_TABLE1])) AS DISTANCE, " //Obtain distance for points outside the tolerance
					 + " ST_FORCE_2D(ST_ENDPOINT(A.[GEOM_COLUMN_TABLE1])) AS GEOM "
					 + " FROM [TABLE1] A, [TABLE2] B "
					 + "WHERE A.GID = ? AND "
					 + "(ST_EXPAND (ST_ENDPOINT(A.[GEOM_COLUMN_TABLE1]),[TOLERANCE] * 2) && B.[GEOM_COLUMN_TABLE2]) AND "//Checks the line endpoints are inside the tolerance
					 + "ST_DISTANCE (ST_ENDPOINT(A.[GEOM_COLUMN_TABLE1]), B.[GEOM_COLUMN_TABLE2]) < [TOLERANCE] AND "  
					 + "[ATTREXPAB] ) AS FOO WHERE ABS(DISTANCE) > [TOLERANCE]"; //To get only points outside tolerance limit
		rulesList.add(new Rule("MBC3DW_WT1"	,"MUSTBECONNECTED3DWITH_WITHTOLERANCE"  ,"MBC3DW_WT"	,2,INPUT_LINEAL,INPUT_LINEAL   	,2,OUTPUT_POINT ,2,TOPO_CASE2,"DISTANCE DOUBLE PRECISION",tmpScript));
		// MINPAIR, a database aggregate, returns an array read as VAL[1], cast to INTEGER into
		// GIDGEOM2, and VAL[2] into DISTANCE. Rows are kept only when VAL[2] lies strictly between
		// 0 and [TOLERANCE]. For example, with tolerance 0.001, a value of 0.0004 is reported, 0
		// counts as connected, and 0.002 is left out.
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GIDGEOM2, DISTANCE, GEOM) " 
			    + "SELECT GIDGEOM1, VAL[1]::INTEGER,VAL[2], ST_FORCE_2D(ST_STARTPOINT(GEOM)) "
				+ "FROM (SELECT MINPAIR(ARRAY[B.GID, ST_DISTANCE(ST_STARTPOINT(A.[GEOM_COLUMN_TABLE1]), B.[GEOM_COLUMN_TABLE1])]) AS VAL, MAX(A.GID) AS GIDGEOM1, ST_LAST(A.[GEOM_COLUMN_TABLE1]) AS GEOM " 
						+ "FROM [TABLE1] A, [TABLE1] B WHERE A.GID = ? AND A.GID <> B.GID AND "
						+ "(ST_EXPAND(ST_STARTPOINT(A.[GEOM_COLUMN_TABLE1]),[TOLERANCE] * 2) && B.[GEOM_COLUMN_TABLE1]) AND "//Cria caixa com duas vezes a tolerancia e depois
						/*
						 * No handle of lines with distance greater than tolerance, in handle, because there can be lines
						 * bigger than tolerance that are touching an area limit (continuity checking between lines and areas)
						 */
						+ "[ATTREXPAB] ) AS FOO WHERE VAL[2] > 0 AND VAL[2] < [TOLERANCE];"; //To get only unconnected points inside tolerance limit
						   
		// MAX(A.GID) only lifts the checked GID out of the aggregate, since A.GID = ? leaves a
		// single value in the group.
		tmpScript += "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GIDGEOM2, DISTANCE, GEOM) " 
			+ "SELECT GIDGEOM1, VAL[1]::INTEGER,VAL[2], ST_FORCE_2D(ST_ENDPOINT(GEOM)) "
			+ "FROM (SELECT MINPAIR(ARRAY[B.GID, ST_DISTANCE(ST_ENDPOINT(A.[GEOM_COLUMN_TABLE1]), B.[GEOM_COLUMN_TABLE1])]) AS VAL, MAX(A.GID) AS GIDGEOM1, ST_LAST(A.[GEOM_COLUMN_TABLE1]) AS GEOM " 
					+ "FROM [TABLE1] A, [TABLE1] B WHERE A.GID = ? AND A.GID <> B.GID AND "
					+ "(ST_EXPAND(ST_ENDPOINT(A.[GEOM_COLUMN_TABLE1]),[TOLERANCE] * 2) && B.[GEOM_COLUMN_TABLE1]) AND "
					/*
					 * @see comment above
					 */
					+ "[ATTREXPAB] ) AS FOO WHERE VAL[2] > 0 AND VAL[2] < [TOLERANCE]"; //To get only unconnected points inside tolerance limit
		rulesList.add(new Rule("MBC2D_WT1"	,"MUSTBECONNECTED2D_WITHTOLERANCE"   	,"MBC2D_WT"		,1,INPUT_LINEAL,INPUT_NOTUSED	,2,OUTPUT_POINT ,2,TOPO_CASE1,"DISTANCE DOUBLE PRECISION",tmpScript));

		// Two-table form; B comes from [TABLE2], so no self-exclusion is needed.
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GIDGEOM2, DISTANCE, GEOM) " 
			    + "SELECT GIDGEOM1, VAL[1]::INTEGER,VAL[2], ST_FORCE_2D(ST_STARTPOINT(GEOM)) "
				+ "FROM (SELECT MINPAIR(ARRAY[B.GID, ST_DISTANCE(ST_STARTPOINT(A.[GEOM_COLUMN_TABLE1]), B.[GEOM_COLUMN_TABLE2])]) AS VAL, MAX(A.GID) AS GIDGEOM1, ST_LAST(A.[GEOM_COLUMN_TABLE1]) AS GEOM " 
						+ "FROM [TABLE1] A, [TABLE2] B WHERE A.GID = ? AND "
						+ "(ST_EXPAND(ST_STARTPOINT(A.[GEOM_COLUMN_TABLE1]),[TOLERANCE] * 2) && B.[GEOM_COLUMN_TABLE2]) AND "
						+ "[ATTREXPAB] ) AS FOO WHERE VAL[2] > 0 AND VAL[2] < [TOLERANCE];"; //To get only unconnected points inside tolerance limit
						   			
		tmpScript+= "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GIDGEOM2, DISTANCE, GEOM) " 
			+ "SELECT GIDGEOM1, VAL[1]::INTEGER,VAL[2], ST_FORCE_2D(ST_ENDPOINT(GEOM)) "
			+ "FROM (SELECT MINPAIR(ARRAY[B.GID, ST_DISTANCE(ST_ENDPOINT(A.[GEOM_COLUMN_TABLE1]), B.[GEOM_COLUMN_TABLE2])]) AS VAL, MAX(A.GID) AS GIDGEOM1, ST_LAST(A.[GEOM_COLUMN_TABLE1]) AS GEOM " 
					+ "FROM [TABLE1] A, [TABLE2] B WHERE A.GID = ? AND "
					+ "(ST_EXPAND(ST_ENDPOINT(A.[GEOM_COLUMN_TABLE1]),[TOLERANCE] * 2) && B.[GEOM_COLUMN_TABLE2]) AND "
					+ "[ATTREXPAB] ) AS FOO WHERE VAL[2] > 0 AND VAL[2] < [TOLERANCE]"; //To get only unconnected points inside tolerance limit
						   			
		rulesList.add(new Rule("MBC2DW_WT1"	,"MUSTBECONNECTED2DWITH_WITHTOLERANCE"   	,"MBC2DW_WT"		,2,INPUT_LINEAL,INPUT_LINEAL,2,OUTPUT_POINT ,2,TOPO_CASE2,"DISTANCE DOUBLE PRECISION",tmpScript));
		// A dangle is found with a LEFT JOIN. Each end point of the checked line is matched
		// against other lines touching it at distance 0, and a row survives with a NULL GIDGEOM2
		// only when no such line exists. Closed lines are skipped because their ends coincide. A's
		// own attribute filter sits in the subquery, because in a LEFT JOIN an ON condition on A
		// alone would not drop A rows, and every filtered-out line would then look like a dangle.
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
					+ "SELECT GIDGEOM1, ST_FORCE_2D(ST_STARTPOINT(GEOM)) "
					+ "FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, A.[GEOM_COLUMN_TABLE1] AS GEOM "
							 + "FROM (SELECT * FROM [TABLE1] FOOA WHERE FOOA.GID = ? AND [ATTREXPAFORLEFTJOIN]) AS A "
							 + "LEFT JOIN [TABLE1] B ON (A.GID <> B.GID) AND" //Getting all lines intersecting or not the node point
							 + " (ST_STARTPOINT (A.[GEOM_COLUMN_TABLE1]) && B.[GEOM_COLUMN_TABLE1]) AND "
							 + "(ST_DISTANCE (ST_STARTPOINT(A.[GEOM_COLUMN_TABLE1]), B.[GEOM_COLUMN_TABLE1]) = 0.0)"
							 +"AND [ATTREXPAB]"
							 +") AS FOO WHERE (FOO.GIDGEOM2 IS NULL) AND (NOT ST_ISCLOSED(FOO.GEOM));";
		tmpScript+= "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
					+ "SELECT GIDGEOM1, ST_FORCE_2D(ST_ENDPOINT(GEOM)) "
					+ "FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, A.[GEOM_COLUMN_TABLE1] AS GEOM "
							 + "FROM (SELECT * FROM [TABLE1] FOOA WHERE FOOA.GID = ? AND [ATTREXPAFORLEFTJOIN]) AS A "
							 + "LEFT JOIN [TABLE1] B ON (A.GID <> B.GID) AND" 
							 + " (ST_ENDPOINT(A.[GEOM_COLUMN_TABLE1]) && B.[GEOM_COLUMN_TABLE1]) AND "
							 + "(ST_DISTANCE (ST_ENDPOINT(A.[GEOM_COLUMN_TABLE1]), B.[GEOM_COLUMN_TABLE1]) = 0.0)"
							 +"AND [ATTREXPAB]"
						   +") AS FOO WHERE (FOO.GIDGEOM2 IS NULL) AND (NOT ST_ISCLOSED(FOO.GEOM))";
									
		// Executed after the inserts to compute the nearest geometry and its distance
		String tmpEndScript = "UPDATE [ERRORS_TABLE] A SET DISTANCE = (SELECT (MINPAIR (ARRAY[B.GID, ST_DISTANCE (A.GEOM, ST_FORCE_2D(B.[GEOM_COLUMN_TABLE1]))]))[2] " + 
		              "FROM [TABLE1] B WHERE (ST_EXPAND(A.GEOM,[SEARCHWINDOW]) && B.[GEOM_COLUMN_TABLE1]) AND A.GIDGEOM1 <> B.GID) WHERE (A.GID = ?);"+ 
					   "UPDATE [ERRORS_TABLE] A SET GIDGEOM2 = (SELECT (MINPAIR (ARRAY[B.GID, ST_DISTANCE (A.GEOM, ST_FORCE_2D(B.[GEOM_COLUMN_TABLE1]))]))[1] " +
					    "FROM [TABLE1] B WHERE (ST_EXPAND(A.GEOM,[SEARCHWINDOW]) && B.[GEOM_COLUMN_TABLE1]) AND A.GIDGEOM1 <> B.GID) WHERE (A.GID = ?);"+
					                                            
						 "UPDATE [ERRORS_TABLE] A SET DISTANCE = [SEARCHWINDOW] WHERE DISTANCE IS NULL OR DISTANCE >= [SEARCHWINDOW] AND (A.GID = ?)";		
		// The end script searches a box grown by [SEARCHWINDOW] around each error point, excluding
		// the checked line, and fills DISTANCE and GIDGEOM2 from the pair chosen by MINPAIR. The
		// last update replaces a NULL DISTANCE, or one at least [SEARCHWINDOW], with the window
		// size. The end script has three ? placeholders.
		rulesList.add(new Rule("MNHD1"	,"MUSTNOTHAVEDANGLES"   						,"MNHD"		,1,INPUT_LINEAL,INPUT_NOTUSED, 2,OUTPUT_POINT ,2,TOPO_CASE2,"DISTANCE DOUBLE PRECISION",tmpScript,tmpEndScript));
		// Same dangle test against [TABLE2]: an end of a line in the first table is reported when
		// no geometry of the second table touches it at distance 0.
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
					+ "SELECT GIDGEOM1, ST_FORCE_2D(ST_STARTPOINT(GEOM)) "
					+ "FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, A.[GEOM_COLUMN_TABLE1] AS GEOM "
							 + "FROM (SELECT * FROM [TABLE1] FOOA WHERE FOOA.GID = ? AND [ATTREXPAFORLEFTJOIN]) AS A "
							 + "LEFT JOIN [TABLE2] B ON" 
							 + " (ST_STARTPOINT (A.[GEOM_COLUMN_TABLE1]) && B.[GEOM_COLUMN_TABLE2]) AND "
							 + "(ST_DISTANCE (ST_STARTPOINT(A.[GEOM_COLUMN_TABLE1]), B.[GEOM_COLUMN_TABLE2]) = 0.0)"
							 +"AND [ATTREXPAB]"
							 +") AS FOO WHERE (FOO.GIDGEOM2 IS NULL) AND (NOT ST_ISCLOSED(FOO.GEOM));";
		tmpScript+= "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
					+ "SELECT GIDGEOM1, ST_FORCE_2D(ST_ENDPOINT(GEOM)) "
					+ "FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, A.[GEOM_COLUMN_TABLE1] AS GEOM "
							 + "FROM (SELECT * FROM [TABLE1] FOOA WHERE FOOA.GID = ? AND [ATTREXPAFORLEFTJOIN]) AS A "
							 + "LEFT JOIN [TABLE2] B ON" 
							 + " (ST_ENDPOINT(A.[GEOM_COLUMN_TABLE1]) && B.[GEOM_COLUMN_TABLE2]) AND "
							 + "(ST_DISTANCE (ST_ENDPOINT(A.[GEOM_COLUMN_TABLE1]), B.[GEOM_COLUMN_TABLE2]) = 0.0)"
							 +"AND [ATTREXPAB]"
						   +") AS FOO WHERE (FOO.GIDGEOM2 IS NULL) AND (NOT ST_ISCLOSED(FOO.GEOM))";
		
		// This end script searches [TABLE2], so it has no A.GIDGEOM1 <> B.GID exclusion.
		tmpEndScript = "UPDATE [ERRORS_TABLE] A SET DISTANCE = (SELECT (MINPAIR (ARRAY[B.GID, ST_DISTANCE (A.GEOM, ST_FORCE_2D(B.[GEOM_COLUMN_TABLE2]))]))[2] " + 
		              "FROM [TABLE2] B WHERE (ST_EXPAND(A.GEOM,[SEARCHWINDOW]) && B.[GEOM_COLUMN_TABLE2]) ) WHERE (A.GID = ?);"+
					   "UPDATE [ERRORS_TABLE] A SET GIDGEOM2 = (SELECT (MINPAIR (ARRAY[B.GID, ST_DISTANCE (A.GEOM, ST_FORCE_2D(B.[GEOM_COLUMN_TABLE2]))]))[1] " +
					    "FROM [TABLE2] B WHERE (ST_EXPAND(A.GEOM,[SEARCHWINDOW]) && B.[GEOM_COLUMN_TABLE2]) ) WHERE (A.GID = ?);"+
					                                            
						 "UPDATE [ERRORS_TABLE] A SET DISTANCE = [SEARCHWINDOW] WHERE DISTANCE IS NULL OR DISTANCE >= [SEARCHWINDOW] AND (A.GID = ?)";
		rulesList.add(new Rule("MNHDW1"	,"MUSTNOTHAVEDANGLESWITH"   					,"MNHDW"	,2,INPUT_LINEAL,INPUT_LINEAL, 2,OUTPUT_POINT,2,TOPO_CASE2,"DISTANCE DOUBLE PRECISION",tmpScript,tmpEndScript));
		
		// Tolerance form: an end counts as connected when another line lies within [TOLERANCE]
		// (<=), found through a box grown by [TOLERANCE].
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
					+ "SELECT GIDGEOM1, ST_FORCE_2D(ST_STARTPOINT(GEOM)) "
					+ "FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, A.[GEOM_COLUMN_TABLE1] AS GEOM "
							 + "FROM (SELECT * FROM [TABLE1] FOOA WHERE FOOA.GID = ? AND [ATTREXPAFORLEFTJOIN]) AS A "
							 + "LEFT JOIN [TABLE1] B ON (A.GID <> B.GID) AND " //Getting all lines intersecting or not the node point
							 + "(ST_EXPAND(ST_STARTPOINT (A.[GEOM_COLUMN_TABLE1]),[TOLERANCE]) && B.[GEOM_COLUMN_TABLE1]) AND "
							 + "(ST_DISTANCE (ST_STARTPOINT(A.[GEOM_COLUMN_TABLE1]), B.[GEOM_COLUMN_TABLE1]) <= [TOLERANCE])"
							 +"AND [ATTREXPAB]"
							 +") AS FOO WHERE (FOO.GIDGEOM2 IS NULL) AND (NOT ST_ISCLOSED(FOO.GEOM));";
		
		tmpScript+= "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
					+ "SELECT GIDGEOM1, ST_FORCE_2D(ST_ENDPOINT(GEOM)) "
					+ "FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, A.[GEOM_COLUMN_TABLE1] AS GEOM "
							 + "FROM (SELECT * FROM [TABLE1] FOOA WHERE FOOA.GID = ? AND [ATTREXPAFORLEFTJOIN]) AS A "
							 + "LEFT JOIN [TABLE1] B ON (A.GID <> B.GID) AND " //Getting all lines intersecting or not the node point
							 + "(ST_EXPAND(ST_ENDPOINT (A.[GEOM_COLUMN_TABLE1]),[TOLERANCE]) && B.[GEOM_COLUMN_TABLE1]) AND "
							 + "(ST_DISTANCE (ST_ENDPOINT(A.[GEOM_COLUMN_TABLE1]), B.[GEOM_COLUMN_TABLE1]) <= [TOLERANCE])"
							 +"AND [ATTREXPAB]"
						   +") AS FOO WHERE (FOO.GIDGEOM2 IS NULL) AND (NOT ST_ISCLOSED(FOO.GEOM));";
		
		// The nearest-feature updates are appended to the main script, giving it five ?
		// placeholders in all. The rule is built with the twelve-argument constructor, so its
		// getEndSQL returns an empty string.
		tmpScript+="UPDATE [ERRORS_TABLE] A SET DISTANCE = (SELECT (MINPAIR (ARRAY[B.GID, ST_DISTANCE (A.GEOM, ST_FORCE_2D(B.[GEOM_COLUMN_TABLE1]))]))[2] " + 
		            "FROM [TABLE1] B WHERE (ST_EXPAND(A.GEOM,[SEARCHWINDOW]) && B.[GEOM_COLUMN_TABLE1]) AND A.GIDGEOM1 <> B.GID) WHERE (A.GID = ?);"+ 
					"UPDATE [ERRORS_TABLE] A SET GIDGEOM2 = (SELECT (MINPAIR (ARRAY[B.GID, ST_DISTANCE (A.GEOM, ST_FORCE_2D(B.[GEOM_COLUMN_TABLE1]))]))[1] " +
				    "FROM [TABLE1] B WHERE (ST_EXPAND(A.GEOM,[SEARCHWINDOW]) && B.[GEOM_COLUMN_TABLE1]) AND A.GIDGEOM1 <> B.GID) WHERE (A.GID = ?);"+                                             
					"UPDATE [ERRORS_TABLE] A SET DISTANCE = [SEARCHWINDOW] WHERE DISTANCE IS NULL OR DISTANCE >= [SEARCHWINDOW] AND (A.GID = ?)";		
		
		rulesList.add(new Rule("MNHD_WT1"	,"MUSTNOTHAVEDANGLES_WITHTOLERANCE"   		,"MNHD_WT"	,1,INPUT_LINEAL,INPUT_NOTUSED, 2,OUTPUT_POINT ,2,TOPO_CASE2,"DISTANCE DOUBLE PRECISION",tmpScript));
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GIDGEOM2, GEOM) "
					+ "SELECT FOO.GEOMGID1, FOO.GEOMGID2, ST_FORCE_2D(FOO.GEOM) "
					+ "FROM (SELECT A.GID AS GEOMGID1,MAX(B.GID) AS GEOMGID2,"
							 + "ST_LAST (ST_STARTPOINT (A.GEOM)) AS GEOM, COUNT(*) AS NUM "
							 + "FROM [TABLE1] A, [TABLE1] B "
							 + "WHERE (A.GID = ?) AND (A.GID <> B.GID) AND "
							 + "(ST_STARTPOINT (A.[GEOM_COLUMN_TABLE1]) && B.[GEOM_COLUMN_TABLE1]) AND "
							 + "(ST_DISTANCE (ST_STARTPOINT(A.[GEOM_COLUMN_TABLE1]),ST_STARTPOINT(B.[GEOM_COLUMN_TABLE1])) = 0.0 OR "
							 + "ST_DISTANCE (ST_STARTPOINT(A.[GEOM_COLUMN_TABLE1]),ST_ENDPOINT(B.[GEOM_COLUMN_TABLE1])) = 0.0) "
							 + "AND [ATTREXPAB] "
							 + "GROUP BY A.GID"
						   + ") AS FOO WHERE NUM = 1 AND (GEOMGID1 < GEOMGID2);"; //GEOMGID1 < GEOMGID2 means GID1 and GID2, or GID2 and GID1
		tmpScript+="INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GIDGEOM2, GEOM) "
					+ "SELECT FOO.GEOMGID1, FOO.GEOMGID2, ST_FORCE_2D(FOO.GEOM) "
					+ "FROM (SELECT A.GID AS GEOMGID1,MAX(B.GID) AS GEOMGID2,"
							 + "ST_LAST (ST_ENDPOINT (A.GEOM)) AS GEOM, COUNT(*) AS NUM "
							 + "FROM [TABLE1] A, [TABLE1] B "
							 + "WHERE (A.GID = ?) AND (A.GID <> B.GID) AND "
							 + "(ST_ENDPOINT (A.[GEOM_COLUMN_TABLE1]) && B.[GEOM_COLUMN_TABLE1]) AND "
							 + "(ST_DISTANCE (ST_ENDPOINT(A.[GEOM_COLUMN_TABLE1]),ST_STARTPOINT(B.[GEOM_COLUMN_TABLE1])) = 0.0 OR "
							 + "ST_DISTANCE (ST_ENDPOINT(A.[GEOM_COLUMN_TABLE1]),ST_ENDPOINT(B.[GEOM_COLUMN_TABLE1])) = 0.0) "
							 + "AND [ATTREXPAB] "
							 + "GROUP BY A.GID"
						   + ") AS FOO WHERE NUM = 1 AND (GEOMGID1 < GEOMGID2)"; //GEOMGID1 < GEOMGID2 means GID1 and GID2, or GID2 and GID1
		rulesList.add(new Rule("MNHP1"	,"MUSTNOTHAVEPSEUDOS"   				,			"MNHP"	,1,INPUT_LINEAL,INPUT_NOTUSED		,2,OUTPUT_POINT	,2,TOPO_CASE2, "", tmpScript));

		// Same grouping with a tolerance. Ends of other lines closer than [TOLERANCE] (strict <)
		// count as coincident, and the box grown by [TOLERANCE] acts as the index prefilter.
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GIDGEOM2, GEOM) "
					+ "SELECT FOO.GEOMGID1, FOO.GEOMGID2, ST_FORCE_2D(FOO.GEOM) "
					+ "FROM (SELECT A.GID AS GEOMGID1,MAX(B.GID) AS GEOMGID2,"
							 + "ST_LAST (ST_STARTPOINT (A.GEOM)) AS GEOM, COUNT(*) AS NUM "
							 + "FROM [TABLE1] A, [TABLE1] B WHERE (A.GID = ?) AND (A.GID <> B.GID) AND "
							 + "(ST_EXPAND(ST_STARTPOINT (A.[GEOM_COLUMN_TABLE1]),[TOLERANCE]) && B.[GEOM_COLUMN_TABLE1]) "
							 + "AND (ST_DISTANCE (ST_STARTPOINT(A.[GEOM_COLUMN_TABLE1]),ST_STARTPOINT(B.[GEOM_COLUMN_TABLE1])) < [TOLERANCE] OR "
									+ "ST_DISTANCE (ST_STARTPOINT(A.[GEOM_COLUMN_TABLE1]),ST_ENDPOINT(B.[GEOM_COLUMN_TABLE1])) < [TOLERANCE]) "
							 + "AND [ATTREXPAB] "
							 + "GROUP BY A.GID"
						   + ") AS FOO WHERE NUM = 1 AND (GEOMGID1 < GEOMGID2);"; //GEOMGID1 < GEOMGID2 means GID1 and GID2, or GID2 and GID1
		tmpScript+="INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GIDGEOM2, GEOM) "
					+ "SELECT FOO.GEOMGID1, FOO.GEOMGID2, ST_FORCE_2D(FOO.GEOM) "
					+ "FROM (SELECT A.GID AS GEOMGID1,MAX(B.GID) AS GEOMGID2,"
							 + "ST_LAST (ST_ENDPOINT (A.GEOM)) AS GEOM, COUNT(*) AS NUM "
							 + "FROM [TABLE1] A, [TABLE1] B WHERE (A.GID = ?) AND (A.GID <> B.GID) AND "
							 + "(ST_EXPAND(ST_ENDPOINT (A.[GEOM_COLUMN_TABLE1]),[TOLERANCE]) && B.[GEOM_COLUMN_TABLE1]) "
							 + "AND (ST_DISTANCE (ST_ENDPOINT(A.[GEOM_COLUMN_TABLE1]),ST_STARTPOINT(B.[GEOM_COLUMN_TABLE1])) < [TOLERANCE] OR "
							 + "ST_DISTANCE (ST_ENDPOINT(A.[GEOM_COLUMN_TABLE1]),ST_ENDPOINT(B.[GEOM_COLUMN_TABLE1])) < [TOLERANCE]) "
							 + "AND [ATTREXPAB] "
							 + "GROUP BY A.GID"
						   + ") AS FOO WHERE NUM = 1 AND (GEOMGID1 < GEOMGID2)";
		rulesList.add(new Rule("MNHP_WT1"	,"MUSTNOTHAVEPSEUDOS_WITHTOLERANCE"   				,"MNHP_WT"	,1,INPUT_LINEAL,INPUT_NOTUSED	,2,OUTPUT_POINT, 2,TOPO_CASE2, "", tmpScript));
		
		// Rules for geometries of different types
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
					+ "SELECT GIDGEOM1, ST_FORCE_2D(GEOM) "
					+ "FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, A.[GEOM_COLUMN_TABLE1] AS GEOM "
						 + "FROM (SELECT * FROM [TABLE1] FOOA WHERE FOOA.GID = ? AND [ATTREXPAFORLEFTJOIN]) AS A "
						 + "LEFT JOIN [TABLE2] B ON "
						 + "{PREDICATE} (B.[GEOM_COLUMN_TABLE2], A.[GEOM_COLUMN_TABLE1]) " 
						 + "AND [ATTREXPAB]"
						 + ") AS FOO WHERE FOO.GIDGEOM2 IS NULL";
		// {PREDICATE} takes B first, so ST_COVERS(B, A) asks whether some row of the second table
		// covers the checked geometry. The LEFT JOIN leaves GIDGEOM2 NULL when none does, and the
		// whole of A is stored as the error.
		rulesList.add(new Rule("MBI1"	,"MUSTBEINSIDE"								,"MBI"		,2,INPUT_PUNTAL  ,INPUT_POLYGONAL  ,1,OUTPUT_FIRST_TABLE ,2,TOPO_CASE2,"", getSQLInternalAdapted(tmpScript,"{PREDICATE}","ST_COVERS")));
		rulesList.add(new Rule("MBI2"	,"MUSTBEINSIDE"								,"MBI"		,2,INPUT_LINEAL  ,INPUT_POLYGONAL  ,1,OUTPUT_FIRST_TABLE ,2,TOPO_CASE2,"", getSQLInternalAdapted(tmpScript,"{PREDICATE}","ST_COVERS")));
		rulesList.add(new Rule("MBI3"	,"MUSTBEINSIDE"								,"MBI"		,2,INPUT_POLYGONAL  ,INPUT_POLYGONAL  ,1,OUTPUT_FIRST_TABLE ,2,TOPO_CASE2,"", getSQLInternalAdapted(tmpScript,"{PREDICATE}","ST_COVERS")));
		rulesList.add(new Rule("MBI4"	,"MUSTBEINSIDE"								,"MBI"		,2,INPUT_PUNTAL  ,INPUT_LINEAL	   ,1,OUTPUT_FIRST_TABLE ,2,TOPO_CASE2,"", getSQLInternalAdapted(tmpScript,"{PREDICATE}","ST_COVERS")));
		rulesList.add(new Rule("MBI5"	,"MUSTBEINSIDE"								,"MBI"		,2,INPUT_LINEAL  ,INPUT_LINEAL   ,1,OUTPUT_FIRST_TABLE ,2,TOPO_CASE2,"", getSQLInternalAdapted(tmpScript,"{PREDICATE}","ST_COVERS")));
		// ST_CONTAINSPROPERLY rejects any contact with B's boundary, so a point lying on a
		// polygon's edge passes MBI1 but fails MBIP1.
		rulesList.add(new Rule("MBIP1"	,"MUSTBEPROPERLYINSIDE"						,"MBPI"		,2,INPUT_PUNTAL  ,INPUT_POLYGONAL  ,1,OUTPUT_FIRST_TABLE ,2,TOPO_CASE2,"", getSQLInternalAdapted(tmpScript,"{PREDICATE}","ST_CONTAINSPROPERLY")));
		rulesList.add(new Rule("MBIP2"	,"MUSTBEPROPERLYINSIDE"						,"MBPI"		,2,INPUT_LINEAL  ,INPUT_POLYGONAL  ,1,OUTPUT_FIRST_TABLE ,2,TOPO_CASE2,"", getSQLInternalAdapted(tmpScript,"{PREDICATE}","ST_CONTAINSPROPERLY")));
		rulesList.add(new Rule("MBIP3"	,"MUSTBEPROPERLYINSIDE"						,"MBPI"		,2,INPUT_POLYGONAL  ,INPUT_POLYGONAL  ,1,OUTPUT_FIRST_TABLE ,2,TOPO_CASE2,"", getSQLInternalAdapted(tmpScript,"{PREDICATE}","ST_CONTAINSPROPERLY")));
		rulesList.add(new Rule("MBIP4"	,"MUSTBEPROPERLYINSIDE"						,"MBPI"		,2,INPUT_PUNTAL  ,INPUT_LINEAL	   ,1,OUTPUT_FIRST_TABLE ,2,TOPO_CASE2,"", getSQLInternalAdapted(tmpScript,"{PREDICATE}","ST_CONTAINSPROPERLY")));
		rulesList.add(new Rule("MBIP5"	,"MUSTBEPROPERLYINSIDE"						,"MBPI"		,2,INPUT_LINEAL  ,INPUT_LINEAL   ,1,OUTPUT_FIRST_TABLE ,2,TOPO_CASE2,"", getSQLInternalAdapted(tmpScript,"{PREDICATE}","ST_CONTAINSPROPERLY")));
			
		//Type error (nPoints, in the first column) + geometry error 
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
				    + "SELECT GIDGEOM1, ST_FORCE_2D(GEOM) "
				    + "FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, A.[GEOM_COLUMN_TABLE1] AS GEOM "
				   		 + "FROM (SELECT * FROM [TABLE1] FOOA WHERE FOOA.GID = ? AND [ATTREXPAFORLEFTJOIN]) AS A "
				   		 + "LEFT JOIN [TABLE2] B ON "
				   		 + "{PREDICATE} (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2]) " 
				   		 + "AND [ATTREXPAB] "
				   + ")"
				    + " AS FOO WHERE FOO.GIDGEOM2 IS NULL;";
		// Here {PREDICATE} takes A first. The first insert reports polygons with no point of the
		// second table, and the second reports polygons covering more than one point, storing the
		// count in the NPOINTS column that paramsExtra declares; a polygon covering three points
		// gets NPOINTS 3. {PREDICATE} occurs only in the first insert, so the count uses ST_COVERS
		// in both rules that share this template.
		tmpScript += "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, NPOINTS, GEOM) " 
					+ "SELECT A.GID, COUNT(*) , ST_FORCE_2D(ST_LAST(A.GEOM)) FROM [TABLE1] A, [TABLE2] B " 
					+ "WHERE A.GID = ? AND ST_COVERS (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2]) "
					+ "AND [ATTREXPAB] " 
					+ "GROUP BY A.GID HAVING COUNT(*) > 1";
		//When there are more points on other layer,Containes or Covers? Not Prope test uses relate and pattern 'T*****FF*'
		rulesList.add(new Rule("MCOP1"	,"MUSTCONTAINONEPOINT"							,"MCOP"	,2,INPUT_POLYGONAL ,INPUT_PUNTAL, 1, OUTPUT_FIRST_TABLE, 2,TOPO_CASE2,"NPOINTS INTEGER", getSQLInternalAdapted(tmpScript,"{PREDICATE}","ST_COVERS")));
		rulesList.add(new Rule("MCPOP1"	,"MUSTCONTAINPROPERLYONEPOINT"					,"MCPOP",2,INPUT_POLYGONAL ,INPUT_PUNTAL, 2, OUTPUT_FIRST_TABLE, 2,TOPO_CASE2,"NPOINTS INTEGER", getSQLInternalAdapted(tmpScript,"{PREDICATE}","ST_CONTAINSPROPERLY")));
		//NO RELATE AND ONLY CONTAINS -- TOO MANY ERRORS
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
					+ "SELECT GIDGEOM1, ST_FORCE_2D(GEOM) "
					+ "FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, A.[GEOM_COLUMN_TABLE1] AS GEOM "
						 + "FROM (SELECT * FROM [TABLE1] FOOA WHERE FOOA.GID = ? AND [ATTREXPAFORLEFTJOIN]) AS A "
						 + "LEFT JOIN [TABLE2] B ON "
						 + "{PREDICATE} (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2]) " 
						 + "AND [ATTREXPAB] "
						 + ") AS FOO WHERE FOO.GIDGEOM2 IS NULL";
		// Only the first half of the MCOP check: a polygon with no point under {PREDICATE} is
		// reported, and any number of points above zero passes.
		rulesList.add(new Rule("MCP1"	,"MUSTCONTAINPOINTS"							,"MCP"	,2,INPUT_POLYGONAL ,INPUT_PUNTAL, 1, OUTPUT_FIRST_TABLE, 2,TOPO_CASE2, "", getSQLInternalAdapted(tmpScript,"{PREDICATE}","ST_COVERS")));
		rulesList.add(new Rule("MCPP1"	,"MUSTCONTAINPROPERLYPOINTS"					,"MCPP"	,2,INPUT_POLYGONAL ,INPUT_PUNTAL, 2 ,OUTPUT_FIRST_TABLE, 2,TOPO_CASE2, "", getSQLInternalAdapted(tmpScript,"{PREDICATE}","ST_CONTAINSPROPERLY")));
		// Intersection of first layer with the union of second layer geometries should equals to first layer
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
				   + "SELECT FOO2.GID, ST_DUMP(FOO2.GEOM) "
				   + "FROM (SELECT FOO1.GID AS GID, ST_AREA(FOO1.GEOM) AS AREAERROR, FOO1.GEOM AS GEOM "
				   		 + "FROM (SELECT FOO.GID AS GID, ST_EXTRACT (ST_DIFFERENCE (FOO.GEOMA,FOO.GEOMB),{DIM}) AS GEOM " 
				   		 + "FROM (SELECT A.GID AS GID, ST_FORCE_2D(ST_LAST(A.[GEOM_COLUMN_TABLE1])) AS GEOMA, ST_FORCE_2D(ST_UNION (B.[GEOM_COLUMN_TABLE2])) AS GEOMB "
				   		 + "FROM [TABLE1] A, [TABLE2] B "
				   		 + "WHERE (A.GID = ?) AND (A.[GEOM_COLUMN_TABLE1] && B.[GEOM_COLUMN_TABLE2]) "
				   		 + "AND ST_RELATE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2],'{DIM}********') " 
				   		 + " AND [ATTREXPAB] GROUP BY A.GID" // Only for A geometry
				   		 + ") AS FOO"
				   		 + ") AS FOO1"
				   + ") AS FOO2 WHERE AREAERROR IS NOT NULL;"; // Only polygon type must be handle
		//Error here is the geometry that is inside the first that is not covered by the second
		tmpScript += "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
				   + " SELECT GIDGEOM1,ST_DUMP(ST_FORCE_2D(GEOM)) " 
				   + "FROM ((SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, A.[GEOM_COLUMN_TABLE1] AS GEOM "
				   + "FROM (SELECT * FROM [TABLE1] FOOA WHERE FOOA.GID = ? AND [ATTREXPAFORLEFTJOIN]) AS A "
						+ "LEFT JOIN [TABLE2] B ON (A.[GEOM_COLUMN_TABLE1] && B.[GEOM_COLUMN_TABLE2]) "
						+ "AND ST_RELATE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2],'{DIM}********') "
						+ "AND [ATTREXPAB] ) ) AS FOO WHERE GIDGEOM2 IS NULL";
		// The first insert subtracts from the checked polygon the union of second-table polygons
		// whose interiors overlap it in an area, keeps the polygonal parts and dumps them.
		// AREAERROR IS NOT NULL drops rows whose difference is NULL. The second insert reports the
		// whole polygon when no second-table row overlaps it at all.
		rulesList.add(new Rule("MBCBL1"	,"MUSTBECOVEREDBYLAYER"							,"MBCBL",2,INPUT_POLYGONAL, INPUT_POLYGONAL, 2, OUTPUT_POLYGON,2,TOPO_CASE2,"", getSQLInternalAdapted(tmpScript,"{DIM}","2")));

		//Use differenceWithSnappping tying to fix platform gaps and get only really errors
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
				   + "SELECT FOO2.GID, ST_DUMP(FOO2.GEOM) "
				   + "FROM (SELECT FOO1.GID AS GID, ST_LENGTH(FOO1.GEOM) AS LENGHTERROR, FOO1.GEOM AS GEOM "
				   		 + "FROM (SELECT FOO.GID AS GID, ST_EXTRACT (_topology_differenceWithSnapping (FOO.GEOMA,FOO.GEOMB,[TOLERANCE]),{DIM}) AS GEOM " 
				   		 + "FROM (SELECT A.GID AS GID, ST_FORCE_2D(ST_LAST(A.[GEOM_COLUMN_TABLE1])) AS GEOMA, ST_FORCE_2D(ST_UNION (B.[GEOM_COLUMN_TABLE2])) AS GEOMB "
				   		 + "FROM [TABLE1] A, [TABLE2] B "
				   		 + "WHERE (A.GID = ?) AND ST_INTERSECTS (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2]) "
				   		 + " AND [ATTREXPAB] GROUP BY A.GID"
				   		 + ") AS FOO"
				   		 + ") AS FOO1"
				   + ") AS FOO2 WHERE LENGHTERROR IS NOT NULL;"
				   ;
		//DIFFERENCE NEEDED IN ANY THE CASE IN DIMENSIONS > 0
		tmpScript += 
				   "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
				   + " SELECT GIDGEOM1,ST_DUMP(ST_FORCE_2D(GEOM)) " 
				   + "FROM ((SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, A.[GEOM_COLUMN_TABLE1] AS GEOM "
				   + "FROM (SELECT * FROM [TABLE1] FOOA WHERE FOOA.GID = ? AND FOOA.GID NOT IN (SELECT GIDGEOM1 FROM [ERRORS_TABLE] WHERE GIDGEOM1 = FOOA.GID) AND [ATTREXPAFORLEFTJOIN]) AS A "//Pegar filhas que tiveram erro de overlap e filhas que não tiveram erro
						+ "LEFT JOIN [TABLE2] B ON (A.[GEOM_COLUMN_TABLE1] && B.[GEOM_COLUMN_TABLE2]) "
						+ "AND ST_RELATE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2],'{DIM}********') "
						+ "AND [ATTREXPAB] ) ) AS FOO WHERE GIDGEOM2 IS NULL";
		// Relations dim = 1 = boundary of first outisde the second
		rulesList.add(new Rule("MBCBL2"	,"MUSTBECOVEREDBYLAYER"							,"MBCBL",2,INPUT_LINEAL, INPUT_LINEAL, 2, OUTPUT_LINESTRING,2,TOPO_CASE2,"", getSQLInternalAdapted(tmpScript,"{DIM}","1")));
		// For lines, the difference goes through _topology_differenceWithSnapping with
		// [TOLERANCE]. The second insert skips any GID already written to [ERRORS_TABLE], so the
		// two statements must run in this order; a line left unreported with no matching B is then
		// reported whole.
		rulesList.add(new Rule("MBCBL3"	,"MUSTBECOVEREDBYLAYER"							,"MBCBL",2,INPUT_LINEAL, INPUT_POLYGONAL, 2, OUTPUT_LINESTRING,2,TOPO_CASE2,"", getSQLInternalAdapted(tmpScript,"{DIM}","1")));
		//Create multiline in order to export to db
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
					+ "SELECT GIDGEOM1, ST_MULTI(GEOM) "
					+ "FROM (SELECT ST_LENGTH(GEOM) AS LENGTH, GIDGEOM1, GEOM "
					  + "FROM (SELECT _topology_differenceWithSnapping (ST_FORCE_2D(GEOMA), GEOMB,[TOLERANCE]) AS GEOM, GIDGEOM1 " 
							 + "FROM (SELECT ST_UNION (ST_EXTRACT(ST_FORCE_2D(ST_INTERSECTION(A.[GEOM_COLUMN_TABLE1], ST_BOUNDARY(B.[GEOM_COLUMN_TABLE2]))), 1)) " 
								 	 + " AS GEOMB, ST_LAST (A.[GEOM_COLUMN_TABLE1]) AS GEOMA, A.GID AS GIDGEOM1 "
					   		 + "FROM [TABLE1] AS A, [TABLE2] AS B "
					   		 + "WHERE (A.GID = ?) AND ST_INTERSECTS (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2]) "
					   		 + "AND [ATTREXPA] "
							 + " AND [ATTREXPAB] GROUP BY A.GID"
							 + ") AS FOO"
					+ ") AS FOO1"
					+ ") AS FOO2 WHERE LENGTH > ([TOLERANCE]/100) OR GEOM IS NOT NULL;"; //GEOM <> NULL happens when in tolerance pattern
		
		// '*1*******' asks for A's interior to meet B's boundary along a line. Lines with no such
		// polygon, and not already reported by the first insert, are stored whole as multilines.
		// The first insert also keeps the [ATTREXPA] placeholder besides [ATTREXPAB].
		tmpScript += "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
					 + "SELECT GIDGEOM1, ST_MULTI(ST_FORCE_2D(GEOM)) "
					 + "FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, A.[GEOM_COLUMN_TABLE1] AS GEOM "
					   		 + "FROM (SELECT * FROM [TABLE1] FOOA WHERE FOOA.GID = ? AND FOOA.GID NOT IN (SELECT GIDGEOM1 FROM [ERRORS_TABLE] WHERE GIDGEOM1 = FOOA.GID) AND [ATTREXPAFORLEFTJOIN]) AS A "//Pegar filhas que tiveram erro de overlap e filhas que não tiveram erro
					   		 + "LEFT JOIN [TABLE2] B ON (A.[GEOM_COLUMN_TABLE1] && B.[GEOM_COLUMN_TABLE2]) "
					   		 + "AND ST_RELATE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2], '*1*******') "
					   		 + "AND [ATTREXPAB] "
					   + ") " 
					   + "AS FOO WHERE FOO.GIDGEOM2 IS NULL";
		rulesList.add(new Rule("MBCBBOL1"	,"MUSTBECOVEREDBYBOUNDARYOFLAYER"							,"MBCBBOL",2,INPUT_LINEAL, INPUT_POLYGONAL, 1, OUTPUT_MULTILINESTRING,2,TOPO_CASE2,"", tmpScript));
		//Use differenceWithSnapping tying to fix platform gaps and get only really errors
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
					+ "SELECT GIDGEOM1, ST_MULTI(GEOM) "
					+ "FROM (SELECT ST_LENGTH(GEOM) AS LENGTH, GIDGEOM1, GEOM "
					  + "FROM (SELECT _topology_differenceWithSnapping  (ST_FORCE_2D(ST_BOUNDARY(GEOMA)),GEOMB,[TOLERANCE])  AS GEOM, GIDGEOM1 " 
							 + "FROM (SELECT ST_EXTRACT(ST_COLLECT (ST_FORCE_2D(ST_INTERSECTION(ST_BOUNDARY(A.[GEOM_COLUMN_TABLE1]), B.[GEOM_COLUMN_TABLE1]))),1) " 
								 	 + " AS GEOMB, ST_LAST (A.[GEOM_COLUMN_TABLE1]) AS GEOMA, A.GID AS GIDGEOM1 "
					   		 + "FROM [TABLE1] AS A, [TABLE1] AS B "
					   		 + "WHERE (A.GID = ?) AND (A.[GEOM_COLUMN_TABLE1] && B.[GEOM_COLUMN_TABLE1]) AND A.GID <> B.GID AND _ST_INTERSECTS (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE1]) "
					   		 + " AND [ATTREXPAB] GROUP BY A.GID"
							 + ") AS FOO"
					+ ") AS FOO1"
					+ ") AS FOO2 WHERE LENGTH > ([TOLERANCE]/100) OR GEOM IS NOT NULL;";
		
		// For gaps, the checked polygon's boundary minus the edges it shares with intersecting
		// neighbours is kept. A polygon touching no other polygon has no shared edge, so the
		// second insert reports its full boundary. The length test keeps pieces longer than
		// [TOLERANCE]/100, which is 0.00001 for a tolerance of 0.001.
		tmpScript += "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
					 + "SELECT GIDGEOM1, ST_MULTI(ST_FORCE_2D(ST_BOUNDARY(GEOM))) "
					 + "FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, A.[GEOM_COLUMN_TABLE1] AS GEOM "
					   		 + "FROM (SELECT * FROM [TABLE1] FOOA WHERE FOOA.GID = ? AND [ATTREXPAFORLEFTJOIN]) AS A "
					   		 + "LEFT JOIN [TABLE1] B ON (A.[GEOM_COLUMN_TABLE1] && B.[GEOM_COLUMN_TABLE1]) AND "
					   		 + "A.GID <> B.GID AND "
					   		 + "_ST_INTERSECTS(A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE1]) "
					   		 + "AND [ATTREXPAB] "
					   + ") " 
					   + "AS FOO WHERE FOO.GIDGEOM2 IS NULL"; // Only for geometries that don´t intersect/contain others line errors
		rulesList.add(new Rule("MNHG1"	,"MUSTNOTHAVEGAPS"								,"MNHG",1,INPUT_POLYGONAL, INPUT_NOTUSED, 1, OUTPUT_MULTILINESTRING,2,TOPO_CASE2,"", tmpScript));	
		
		// Polygon table against a line table: '***1*****' requires the polygon boundary to meet a
		// line's interior along a line. Those shared pieces are unioned and removed from the
		// boundary with a plain ST_DIFFERENCE, without snapping, and the remainder is the error.
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
					+ "SELECT GIDGEOM1, ST_MULTI(GEOM) "
					+ "FROM (SELECT ST_LENGTH(GEOM) AS LENGTH, GIDGEOM1, GEOM "
					  + "FROM (SELECT ST_DIFFERENCE (ST_FORCE_2D(ST_BOUNDARY(GEOMA)), GEOMB) AS GEOM, GIDGEOM1 " 
							 + "FROM (SELECT ST_UNION (ST_EXTRACT(ST_FORCE_2D(ST_INTERSECTION(ST_BOUNDARY(A.[GEOM_COLUMN_TABLE1]), B.[GEOM_COLUMN_TABLE2])), 1)) " 
								 	 + " AS GEOMB, ST_LAST (A.[GEOM_COLUMN_TABLE1]) AS GEOMA, A.GID AS GIDGEOM1 "
					   		 + "FROM [TABLE1] AS A, [TABLE2] AS B "
					   		 + "WHERE (A.GID = ?) AND (A.[GEOM_COLUMN_TABLE1] && B.[GEOM_COLUMN_TABLE2]) "
					   		 + "AND ST_RELATE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2], '***1*****') "
							 + " AND [ATTREXPAB] GROUP BY A.GID"
							 + ") AS FOO"
					+ ") AS FOO1"
					+ ") AS FOO2 WHERE LENGTH > ([TOLERANCE]/100) OR GEOM IS NOT NULL;";
		
		// A polygon whose boundary shares no line segment with any line of the second table is
		// reported with its whole boundary.
		tmpScript += "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
					 + "SELECT GIDGEOM1, ST_MULTI(ST_FORCE_2D(ST_BOUNDARY(GEOM))) "
					 + "FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, A.[GEOM_COLUMN_TABLE1] AS GEOM "
							 + "FROM (SELECT * FROM [TABLE1] FOOA WHERE FOOA.GID = ? AND [ATTREXPAFORLEFTJOIN]) AS A "
							 + "LEFT JOIN [TABLE2] B ON (A.[GEOM_COLUMN_TABLE1] && B.[GEOM_COLUMN_TABLE2]) "
							 + "AND ST_RELATE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2], '***1*****') "
							 + "AND [ATTREXPAB] "
							 + ") " 
							 + "AS FOO WHERE FOO.GIDGEOM2 IS NULL"; // Only for geometries that don´t intersect/contain others line errors
		rulesList.add(new Rule("BMBCBL1"	,"BOUNDARYMUSTBECOVEREDBYLAYER"			,"BMBCBL",2,INPUT_POLYGONAL, INPUT_LINEAL, 1, OUTPUT_MULTILINESTRING,2,TOPO_CASE2,"", tmpScript));
		// Polygon against polygon: '****1****' requires the two boundaries to share a line, and
		// the removed pieces are those of A's boundary lying on B's boundary.
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
					+ "SELECT GIDGEOM1, ST_MULTI(GEOM) "
					+ "FROM (SELECT ST_LENGTH(GEOM) AS LENGTH, GIDGEOM1, GEOM "
					  + "FROM (SELECT ST_DIFFERENCE (ST_FORCE_2D(ST_BOUNDARY(GEOMA)), GEOMB) AS GEOM, GIDGEOM1 " 
							 + "FROM (SELECT ST_UNION (ST_EXTRACT(ST_FORCE_2D(ST_INTERSECTION(ST_BOUNDARY(A.[GEOM_COLUMN_TABLE1]), ST_BOUNDARY(B.[GEOM_COLUMN_TABLE2]))), 1)) " 
								 	 + " AS GEOMB, ST_LAST (A.[GEOM_COLUMN_TABLE1]) AS GEOMA, A.GID AS GIDGEOM1 "
					   		 + "FROM [TABLE1] AS A, [TABLE2] AS B "
					   		 + "WHERE (A.GID = ?) AND (A.[GEOM_COLUMN_TABLE1] && B.[GEOM_COLUMN_TABLE2]) "
					   		 + "AND ST_RELATE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2], '****1****') "
							 + " AND [ATTREXPAB] GROUP BY A.GID"
							 + ") AS FOO"
					+ ") AS FOO1"
					+ ") AS FOO2 WHERE LENGTH > ([TOLERANCE]/100) OR GEOM IS NOT NULL;";
		
		tmpScript += "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
					 + "SELECT GIDGEOM1, ST_MULTI(ST_FORCE_2D(ST_BOUNDARY(GEOM))) "
					 + "FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, A.[GEOM_COLUMN_TABLE1] AS GEOM "
							 + "FROM (SELECT * FROM [TABLE1] FOOA WHERE FOOA.GID = ? AND [ATTREXPAFORLEFTJOIN]) AS A "
							 + "LEFT JOIN [TABLE2] B ON (A.[GEOM_COLUMN_TABLE1] && B.[GEOM_COLUMN_TABLE2]) "
							 + "AND ST_RELATE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2], '****1****') "
							 + "AND [ATTREXPAB] "
							 + ") " 
					     + "AS FOO WHERE FOO.GIDGEOM2 IS NULL";
		rulesList.add(new Rule("BMBCBBOL1"	,"BOUNDARYMUSTBECOVEREDBYBOUNDARYOFLAYER"				,"BMBCBBOL",2,INPUT_POLYGONAL, INPUT_POLYGONAL, 1, OUTPUT_MULTILINESTRING,2,TOPO_CASE2,"", tmpScript));
		//Relation: the interior and boundaries of POLYGON 1 is contained into POLYGON 2
		// Or the line 1 is covered by line 2/ F*FF*F***
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
					+ "SELECT GIDGEOM1, ST_FORCE_2D(GEOM) "
					+ "FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, A.[GEOM_COLUMN_TABLE1] AS GEOM "
							 + "FROM (SELECT * FROM [TABLE1] FOOA WHERE FOOA.GID = ? AND [ATTREXPAFORLEFTJOIN]) AS A "
							 + "LEFT JOIN [TABLE2] B ON (A.[GEOM_COLUMN_TABLE1] && B.[GEOM_COLUMN_TABLE2]) "
							 + "AND ST_RELATE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2], '{DIM}') "
							 + "AND [ATTREXPAB] "
							 + ") " 
						     + "AS FOO WHERE FOO.GIDGEOM2 IS NULL";
		// 'F*FF*F***' keeps A's interior and boundary away from B's interior and exterior, which
		// leaves only B's boundary, so a line lying along a polygon outline passes. MBCBBO2 fills
		// the same template with 'F0F******': the point must avoid B's interior and exterior and
		// meet its boundary.
		rulesList.add(new Rule("MBCBBO1", "MUSTBECOVEREDBYBOUNDARYOF"	,"MBCBBO",2,INPUT_LINEAL, INPUT_POLYGONAL, 1, OUTPUT_FIRST_TABLE,2,TOPO_CASE2, "", getSQLInternalAdapted(tmpScript, "{DIM}","F*FF*F***")));
		// Relation: first and second geometry ara disjoint OR there contact is in the boundary of second  
		rulesList.add(new Rule("MBCBBO2", "MUSTBECOVEREDBYBOUNDARYOF"	,"MBCBBO",2,INPUT_PUNTAL, INPUT_POLYGONAL, 1, OUTPUT_FIRST_TABLE,2,TOPO_CASE2, "", getSQLInternalAdapted(tmpScript, "{DIM}","F0F******")));
		// A point passes when some point of the second table lies within [TOLERANCE] (<=). The
		// grown box only narrows candidates, and unmatched points are stored whole with GIDGEOM2
		// left out.
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
					+ "SELECT GIDGEOM1, ST_FORCE_2D(GEOM) "
					+ "FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, A.[GEOM_COLUMN_TABLE1] AS GEOM "
							 + "FROM (SELECT * FROM [TABLE1] FOOA WHERE FOOA.GID = ? AND [ATTREXPAFORLEFTJOIN]) AS A "
							 + "LEFT JOIN [TABLE2] B ON (ST_EXPAND(A.[GEOM_COLUMN_TABLE1],[TOLERANCE]) && B.[GEOM_COLUMN_TABLE2]) AND "
							 + "(ST_DISTANCE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2]) <= [TOLERANCE]) "
							 + "AND [ATTREXPAB]"
							 + ") " 
						     + "AS FOO WHERE FOO.GIDGEOM2 IS NULL";
		rulesList.add(new Rule("MBCW_WT1", "MUSTBECOINCIDENTWITH_WITHTOLERANCE"	,"MBCW_WT",2,INPUT_PUNTAL, INPUT_PUNTAL, 1, OUTPUT_FIRST_TABLE,2,TOPO_CASE2, "", tmpScript)); 
				
		// Exact form with distance 0.0: a point 0.0001 from its partner is an error here but
		// passes MBCW_WT1 with tolerance 0.001.
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
					+ "SELECT GIDGEOM1, ST_FORCE_2D(GEOM) "
					+ "FROM (SELECT A.GID AS GIDGEOM1, B.GID AS GIDGEOM2, A.[GEOM_COLUMN_TABLE1] AS GEOM "
						 + "FROM (SELECT * FROM [TABLE1] FOOA WHERE FOOA.GID = ? AND [ATTREXPAFORLEFTJOIN]) AS A "
						 + "LEFT JOIN [TABLE2] B ON (A.[GEOM_COLUMN_TABLE1] && B.[GEOM_COLUMN_TABLE2]) AND "
						 + "(ST_DISTANCE (A.[GEOM_COLUMN_TABLE1], B.[GEOM_COLUMN_TABLE2]) = 0.0) "
						 + "AND [ATTREXPAB]"
						 + ") " 
					     + "AS FOO WHERE FOO.GIDGEOM2 IS NULL";
		rulesList.add(new Rule("MBCW2", "MUSTBECOINCIDENTWITH"	,"MBCW",2,INPUT_PUNTAL, INPUT_PUNTAL, 1, OUTPUT_FIRST_TABLE,2,TOPO_CASE2, "", tmpScript));
		// A row is written only when the database function ST_REPEATEDPOINTS returns a non-NULL
		// value for the geometry. That result is forced to 2D to fit the MULTIPOINT output.
		tmpScript = "INSERT INTO [ERRORS_TABLE] (GIDGEOM1, GEOM) "
					+ "SELECT A.GID, ST_FORCE_2D(ST_REPEATEDPOINTS(A.[GEOM_COLUMN_TABLE1])) FROM [TABLE1] A "
					+ "WHERE (A.GID = ?) AND (ST_REPEATEDPOINTS(A.[GEOM_COLUMN_TABLE1]) IS NOT NULL) "
					+ "AND [ATTREXPAB]";
		rulesList.add(new Rule("MNHRP1"	,"MUSTNOTHAVEREPEATEDPOINTS"						,"MNHRP",1,INPUT_ALL_BUT_GEOMCOLL, INPUT_NOTUSED, 1, OUTPUT_MULTIPOINT, 2, TOPO_CASE1, "", tmpScript));
	}
	//Descriptive attributes
	private String name;
	/**
	 * Key is a unique code such as MBD1, matched case-insensitively by getRuleByKey; name and
	 * shortName repeat across variants of one check.
	 */
	private String key;
	private String shortName;
	/**
	 * Either 1 or 2. getTxtOutputTypeFromInputTypes resolves the second-table output codes only
	 * when this is above 1.
	 */
	private int nTables;
	/**
	 * Codes tested with checkInputRuleTypes; tableType2 is INPUT_NOTUSED for every single-table
	 * rule registered here.
	 */
	private int tableType1; // a geometry type bellow
	private int tableType2; // a geometry type bellow
	/**
	 * Template with bracket placeholders, empty for the snapping rules. Multi-statement scripts
	 * are joined with ';' and carry one ? per statement.
	 */
	private String scriptSQL;
	private int nGIDsErrorsTable; // Number of columns with GIDs (1 = FOLHA/ELEMENTID or 2 = FOLHA and FOLHA2/ELEMENTID1-ELEMENTID2)
	private int outputTypeTable; // Output type (when there´s no input tables) or first input table geometry(POINT ou MULTIPOINT, POLYGON ou MULTIPOLYGON, and others)
	/**
	 * Set to 2 by every rule registered here.
	 */
	private int nDimsOutputTable;
	private int topoCase;
	/**
	 * Holds column definitions such as "DISTANCE DOUBLE PRECISION" or "NPOINTS INTEGER". The
	 * constructor turns an empty string into null, so null means the rule declares no extra
	 * column.
	 */
	private String paramsExtra; // Following the groups of errorsTable, the paramsExtra is usually a distance attribute
	/**
	 * Follow-up statements set only for MNHD1 and MNHDW1; every other rule gets the empty string,
	 * so this is never null for the registered rules.
	 */
	private String endSQL;
	
	/**
	 * Delegates with an empty endSQL, so rules without follow-up statements still return a
	 * non-null string from getEndSQL.
	 */
	private Rule(String key, String name, String shortName, int nTables, int tableType1, int tableType2, int nGIDsErrorsTable, int outputTypeTable, int nDimsOutputTable, int topoCase, String paramsExtra, String scriptSQL) {
		this(key, name, shortName, nTables, tableType1, tableType2, nGIDsErrorsTable, outputTypeTable, nDimsOutputTable, topoCase, paramsExtra, scriptSQL, "");
	}
		
	private Rule(String key,
				 String name,
				 String shortName,
				 int nTables,
				 int tableType1,
				 int tableType2,
				 int nGIDsErrorsTable,
				 int outputTypeTable,
				 int nDimsOutputTable,
				 int topoCase,
				 String paramsExtra,
				 String scriptSQL,
				 String endSQL) {
			
		this.key = key;
		this.name = name;
		this.shortName = shortName;
		this.nTables = nTables;
		this.tableType1 = tableType1;
		this.tableType2 = tableType2;
		this.scriptSQL = scriptSQL;
		this.nGIDsErrorsTable = nGIDsErrorsTable;
		this.outputTypeTable = outputTypeTable;
		this.nDimsOutputTable = nDimsOutputTable;
		this.topoCase = topoCase;
			
		// Normalising an empty string to null leaves getParamsExtra with a single value that means
		// "none"; a null argument stays null.
		if (paramsExtra != null && paramsExtra.length() == 0) {
			paramsExtra = null;
		}
			
		this.paramsExtra = paramsExtra;
		this.endSQL = endSQL;
	}
			
	/**
	 * Applies find-and-replace pairs in order: args[0] is replaced by args[1], args[2] by args[3],
	 * and so on. The count is args.length / 2, so a trailing odd argument is ignored; for example,
	 * three arguments give one replacement. Replacements go through replaceAll, where '$' and
	 * backslash in a replacement text are special. With no arguments the input is returned as is.
	 */
	public static String getSQLInternalAdapted(String sql, String ... args){
		if (args.length == 0) {
			return sql;
		}	
		final int nReplacements = args.length / 2;
		String chainToFind;
		String replacement;
		for (int i = 0; i < nReplacements; i++) {
			chainToFind = args[i * 2];
			replacement = args[(i * 2) + 1];
			// Quoting is needed because '{' is a repetition marker in a regex, so '{DIM}' unquoted
			// would be parsed as a quantifier instead of literal text.
			chainToFind = Pattern.quote(chainToFind);
			sql = sql.replaceAll(chainToFind, replacement);
		} 
		return sql;
	}
			
	/**
	 * Gets the rule of the list given its name or short name
	 * @param name rule name or short name
	 * @return the matching rule, null when none matches
	 */
	public static Rule getRuleByName(String name) {
		// Compares the argument with both the full name and the short name, ignoring case, and
		// returns the first rule in registration order. MBD1, MBD2 and MBD3 all carry "MBD", so
		// "mbd" yields MBD1, the polygonal variant. A null argument matches nothing, because
		// equalsIgnoreCase(null) returns false, and the method returns null.
		Iterator<Rule> ite;
		Rule rule = null;	
		ite = rulesList.iterator();
			
		while(ite.hasNext()) {
			rule = ite.next();
				
			if (rule.getName().equalsIgnoreCase(name) || rule.getShortName().equalsIgnoreCase(name)) {
				return rule;
			}
		}
			
		return null;
	}
		
	/**
	 * The keys registered here are all distinct, so at most one rule can match. The comparison
	 * ignores case, so "mbdw_wt2" finds MBDW_WT2; a null key finds nothing.
	 */
	public static Rule getRuleByKey(String key) {
		Iterator<Rule> ite;
		Rule rule = null;
		ite = rulesList.iterator();
			
		while(ite.hasNext()) {
			rule = ite.next();
				
			if (rule != null && rule.getKey().equalsIgnoreCase(key)) {
				return rule;
			}
		}
			
		return null;
	}
		
	/**
	 * Substitutes each [KEY] in the script with its map value. [SPATIALWINDOW] is replaced first,
	 * matching upper case only, so any bracket placeholder inside its value is then filled by the
	 * loop. The entry is taken out of the map for the loop and put back at the end, so the
	 * caller's map is modified while the call runs.
	 */
	public static String getSQLadapted(HashMap<String, String> prop, String scriptSQL) {
		String sqlToAdapt = scriptSQL;
		String key0 = "SPATIALWINDOW";
		String value0 = prop.get(key0);
		prop.remove(key0); // Replaced first and restored at the end
		// The hex escapes match a literal opening and closing bracket, so the pattern finds the
		// placeholder text itself.
		String key1 =	"\\x5b" + key0 + "\\x5d";
		
		sqlToAdapt = sqlToAdapt.replaceAll(key1, value0);
		Iterator<String> iterator;
		iterator = prop.keySet().iterator();
			
		while (iterator.hasNext()) {
			String key = iterator.next();
			String value = prop.get(key);
			// Case-insensitive match of [KEY]
			key =  "(?i)" + "\\x5b" + key + "\\x5d";
			// Keys are inserted into the pattern unquoted, and values are used as replacement
			// text. Regex characters in a key, or '$' and backslash in a value, are therefore
			// interpreted by replaceAll; a plain value such as 0.001 is inserted as is.
			sqlToAdapt = sqlToAdapt.replaceAll(key, value);   
		}
		
		prop.put(key0, value0);
		
		return sqlToAdapt;
	}
	
	/**
	 * Runs the same case-insensitive [KEY] loop without the SPATIALWINDOW step and without
	 * changing the map. Replacement order follows the HashMap's iteration, so a placeholder text
	 * inside a value is replaced only if its key is visited later.
	 */
	public static String getAttrSQLadapted(HashMap<String, String> prop, String sqlToAdapt) {
		Iterator<String> iterator;
		iterator = prop.keySet().iterator();
		
		while (iterator.hasNext()) {
			String key = iterator.next();
			String value = prop.get(key);
			// Case-insensitive match of [KEY]
			key =  "(?i)" + "\\x5b" + key + "\\x5d";
			sqlToAdapt = sqlToAdapt.replaceAll(key, value);   
		}
		return sqlToAdapt;
	}
	
	/**
	 * Fixed codes return their type name and ignore the array. The first-table codes read
	 * geomInputTypes[0], and the second-table codes read geomInputTypes[1], but only when nTables
	 * is above 1. Any other case returns null, including a second-table code on a one-table rule.
	 */
	public String getTxtOutputTypeFromInputTypes(int[] geomInputTypes) {
		if (outputTypeTable == OUTPUT_POINT) {
			return "POINT";
		} else if (outputTypeTable == OUTPUT_MULTIPOINT) {
			return "MULTIPOINT";
		} else if (outputTypeTable == OUTPUT_POLYGON) {
			return "POLYGON";
		} else if(outputTypeTable == OUTPUT_MULTIPOLYGON) {
			return "MULTIPOLYGON";				
		} else if (outputTypeTable == OUTPUT_LINESTRING) {
			return "LINESTRING";
		} else if(outputTypeTable == OUTPUT_MULTILINESTRING) {
			return "MULTILINESTRING";
		} else if(outputTypeTable == OUTPUT_GEOMETRY) {
			return "GEOMETRY";
		} else if(outputTypeTable == OUTPUT_FIRST_TABLE) {
			return SpatialTableInfo.getGeomTypeTxtFromGeomType(geomInputTypes[0]);
		} else if(outputTypeTable == OUTPUT_FIRST_TABLE_WITH_MULTI) {
			return SpatialTableInfo.getGeomTypeTxtFromGeomType(convertGeometryColumnTypeToMulti(geomInputTypes[0]));
		} else if(nTables > 1) {
			 if(outputTypeTable == OUTPUT_SECOND_TABLE) {
			  	return SpatialTableInfo.getGeomTypeTxtFromGeomType(geomInputTypes[1]);		
		 	} else if(outputTypeTable == OUTPUT_SECOND_TABLE_WITH_MULTI) {
			 	 return SpatialTableInfo.getGeomTypeTxtFromGeomType(convertGeometryColumnTypeToMulti(geomInputTypes[1]));
		 	}
		}
		return null;
	}
	
	/**
	 * Maps the three single types to their multi codes: 1 to 4, 2 to 5 and 3 to 6. Every other
	 * code, the multi types included, comes back unchanged.
	 */
	private static int convertGeometryColumnTypeToMulti(int type){
		if (type == INPUT_POINT) {
			type = INPUT_MULTIPOINT;
		} else if (type == INPUT_LINESTRING) {
			type = INPUT_MULTILINESTRING;
		} else if (type == INPUT_POLYGON) {
			type = INPUT_MULTIPOLYGON;
		}
		return type;
	}
	
	// Getters
	public static List<Rule> getRules(){
		// Returns the registry list itself, not a copy, so adding or removing through it changes
		// what getRuleByName and getRuleByKey see.
		return rulesList;
	}
		
	public String getKey(){
		return key;
	}
	
	public String getParamsExtra() {
		return paramsExtra;
	}
	
	public String getName() {
		return name;
	}
	
	public String getShortName() {
		return shortName;
	}
	
	public int getnTables() {
		return nTables;
	}
	
	public int getoutputTypeTable() {
		return outputTypeTable;
	}
	
	public String getScriptSQL() {
		return scriptSQL;
	}
	
	public String getEndSQL() {
		return endSQL;
	}
	
	public int getnDimsOutputTable() {
		return nDimsOutputTable;
	}
	
	public int getnGIDsErrorsTable() {
		return nGIDsErrorsTable;
	}
	
	public int getTableType1() {
		return tableType1;
	}
	
	public int getTableType2() {
		return tableType2;
	}
	
	public int getTopoCase() {
		return topoCase;
	}
	
	/**
	 * Matches a type code against a text geometry type, ignoring case. Grouped codes accept each
	 * listed member, so INPUT_LINEAL takes "LineString" and "MULTILINESTRING".
	 * INPUT_ALL_BUT_GEOMCOLL accepts any non-null text other than GEOMETRYCOLLECTION, even a name
	 * no other code knows. INPUT_NOTUSED, a null type and unlisted codes such as OUTPUT_GEOMETRY
	 * give false.
	 */
	public static boolean checkInputRuleTypes(int ruleType, String geomType) {
		if(ruleType == INPUT_NOTUSED || geomType == null) {
			return false;
		} else if((ruleType == INPUT_POINT && geomType.equalsIgnoreCase("POINT")) ||
				  (ruleType == INPUT_MULTIPOINT && geomType.equalsIgnoreCase("MULTIPOINT")) ||
				  (ruleType == INPUT_POLYGON && geomType.equalsIgnoreCase("POLYGON")) ||
				  (ruleType == INPUT_MULTIPOLYGON && geomType.equalsIgnoreCase("MULTIPOLYGON")) ||
				  (ruleType == INPUT_LINESTRING && geomType.equalsIgnoreCase("LINESTRING")) ||
				  (ruleType == INPUT_MULTILINESTRING && geomType.equalsIgnoreCase("MULTILINESTRING")) ||
				  (ruleType == INPUT_GEOMETRYCOLLECTION && geomType.equalsIgnoreCase("GEOMETRYCOLLECTION")) ||
				  ((ruleType == INPUT_MULTIPOINT) && (geomType.equalsIgnoreCase("MULTIPOINT"))) ||
				  ((ruleType == INPUT_PUNTAL) && (geomType.equalsIgnoreCase("MULTIPOINT") || geomType.equalsIgnoreCase("POINT"))) ||
				  ((ruleType == INPUT_LINEAL) && (geomType.equalsIgnoreCase("MULTILINESTRING") || geomType.equalsIgnoreCase("LINESTRING"))) ||
				  ((ruleType == INPUT_POLYGONAL) && (geomType.equalsIgnoreCase("MULTIPOLYGON") || geomType.equalsIgnoreCase("POLYGON"))) ||
				  ((ruleType == INPUT_SIMPLE_GEOMETRIES) && (geomType.equalsIgnoreCase("POLYGON") || geomType.equalsIgnoreCase("LINESTRING") || geomType.equalsIgnoreCase("POINT"))) ||
				  ((ruleType == INPUT_MULTI_GEOMETRIES) && (geomType.equalsIgnoreCase("MULTIPOLYGON") || geomType.equalsIgnoreCase("MULTILINESTRING") || geomType.equalsIgnoreCase("MULTIPOINT"))) ||
			      ((ruleType == INPUT_ALL_BUT_GEOMCOLL) && (!geomType.equalsIgnoreCase("GEOMETRYCOLLECTION")))) {
			return true;
		}
			return false;
	}
}
