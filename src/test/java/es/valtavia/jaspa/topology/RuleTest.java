/*
 * Tests Rule's static registry and SQL helpers. Rules are looked up by name or by key, without
 * regard to case, and a missing rule gives null. Bracketed tokens in SQL are replaced from a
 * property map, and tokens inside replacement values are expanded too. Output geometry types are
 * worked out from the rule and the input types, and each input-type constant accepts its own set
 * of geometry names. A reflection helper builds rules that no registered key provides.
 */
package es.valtavia.jaspa.topology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.junit.Test;

/**
 * The registry of topology rules and the adaptation of their SQL.
 */
public class RuleTest {

	@Test
	public void looksUpRulesByNameAndKey() {
		assertEquals("MBD1", Rule.getRuleByName("mbd").getKey());
		assertEquals("MBD1", Rule.getRuleByName("MustBeDisjoint").getKey());
		assertEquals("MBDW_WT1", Rule.getRuleByName("MBDW_WT").getKey());
		assertEquals("MUSTBEDISJOINT", Rule.getRuleByKey("mbd2").getName());
		assertEquals(Rule.INPUT_LINEAL, Rule.getRuleByKey("MBD2").getTableType1());
		assertNull(Rule.getRuleByName("NOSUCHRULE"));
		assertNull(Rule.getRuleByKey("MBD9"));
	}

	/**
	 * A and B come from different tables, so a B row with A's GID is still a neighbour.
	 */
	@Test
	public void twoTableConnectionCheckKeepsNeighboursWithTheSameGid() {
		assertFalse(Rule.getRuleByKey("MBC2DW_WT1").getScriptSQL().contains("A.GID <> B.GID"));
	}

	@Test
	public void adaptsTheSQLTokens() {
		HashMap<String, String> prop = new HashMap<String, String>();
		// This value holds another token, so expansion nests: [SPATIALWINDOW] becomes [TOLERANCE]
		// * 100, which becomes 0.5 * 100.
		prop.put("SPATIALWINDOW", "[TOLERANCE] * 100");
		prop.put("TOLERANCE", "0.5");
		prop.put("TABLE1", "roads");
		assertEquals("SELECT * FROM roads WHERE ST_EXPAND(G, 0.5 * 100) AND D < 0.5",
				Rule.getSQLadapted(prop, "SELECT * FROM [table1] WHERE ST_EXPAND(G, [SPATIALWINDOW]) AND D < [TOLERANCE]"));
		// Adaptation leaves the map's values unexpanded and adds no keys while every token is
		// present.
		assertEquals("[TOLERANCE] * 100", prop.get("SPATIALWINDOW"));
		assertEquals(3, prop.size());

		prop.remove("SPATIALWINDOW");
		assertEquals("A.X = 1 AND roads", Rule.getAttrSQLadapted(prop, "A.X = 1 AND [Table1]"));
		assertEquals("SELECT roads", Rule.getSQLadapted(prop, "SELECT [TABLE1]"));
		assertTrue(prop.containsKey("SPATIALWINDOW"));
		assertNull(prop.get("SPATIALWINDOW"));

		// Arguments after the text come in token and replacement pairs, and every occurrence is
		// replaced; the unpaired trailing "{ODD}" is ignored.
		assertEquals("F*F 2 F*F", Rule.getSQLInternalAdapted("{DIM} {N} {DIM}", "{DIM}", "F*F", "{N}", "2", "{ODD}"));
		assertEquals("{DIM}", Rule.getSQLInternalAdapted("{DIM}"));
	}

	/**
	 * The constructor is reached through reflection and setAccessible, so the test can vary the
	 * table count and output type freely.
	 */
	private static Rule rule(int nTables, int outputType) throws Exception {
		Constructor<Rule> constructor = Rule.class.getDeclaredConstructor(String.class, String.class, String.class, int.class,
				int.class, int.class, int.class, int.class, int.class, int.class, String.class, String.class);
		constructor.setAccessible(true);
		return constructor.newInstance("K", "N", "S", nTables, Rule.INPUT_POINT, Rule.INPUT_POLYGON, 1, outputType, 2, Rule.TOPO_CASE1, "", "");
	}

	@Test
	public void outputTypeFromTheInputTypes() throws Exception {
		int[] pointAndLine = new int[] { Rule.INPUT_POINT, Rule.INPUT_LINESTRING };
		assertEquals("MULTIPOINT", Rule.getRuleByKey("MNSI1").getTxtOutputTypeFromInputTypes(pointAndLine));
		assertEquals("MULTIPOLYGON", Rule.getRuleByKey("MNO1").getTxtOutputTypeFromInputTypes(pointAndLine));
		assertEquals("GEOMETRY", Rule.getRuleByKey("MBD1").getTxtOutputTypeFromInputTypes(pointAndLine));
		assertEquals("POINT", Rule.getRuleByKey("MBS1").getTxtOutputTypeFromInputTypes(pointAndLine));
		assertEquals("MULTIPOINT", Rule.getRuleByKey("MBD_WT1").getTxtOutputTypeFromInputTypes(pointAndLine));
		assertEquals("MULTIPOLYGON", Rule.getRuleByKey("MBD_WT1").getTxtOutputTypeFromInputTypes(new int[] { Rule.INPUT_MULTIPOLYGON }));
		// OUTPUT_SECOND_TABLE takes the second input, LINESTRING, and the WITH_MULTI variant gives
		// MULTILINESTRING.
		assertEquals("LINESTRING", rule(2, Rule.OUTPUT_SECOND_TABLE).getTxtOutputTypeFromInputTypes(pointAndLine));
		assertEquals("MULTILINESTRING", rule(2, Rule.OUTPUT_SECOND_TABLE_WITH_MULTI).getTxtOutputTypeFromInputTypes(pointAndLine));
		// A one-table rule has no second table, so the result is null, as it is for an unknown
		// output type or for a type MBS1 cannot map.
		assertNull(rule(1, Rule.OUTPUT_SECOND_TABLE).getTxtOutputTypeFromInputTypes(pointAndLine));
		assertNull(rule(2, 999).getTxtOutputTypeFromInputTypes(pointAndLine));
		assertNull(Rule.getRuleByKey("MBS1").getTxtOutputTypeFromInputTypes(new int[] { Rule.INPUT_PUNTAL }));
	}

	@Test
	public void checksInputTypes() {
		// Names match without regard to case, and group constants such as INPUT_PUNTAL accept
		// several names; a null name or an unknown constant gives false.
		assertTrue(Rule.checkInputRuleTypes(Rule.INPUT_POINT, "point"));
		assertFalse(Rule.checkInputRuleTypes(Rule.INPUT_POINT, "MULTIPOINT"));
		assertTrue(Rule.checkInputRuleTypes(Rule.INPUT_GEOMETRYCOLLECTION, "GeometryCollection"));
		assertTrue(Rule.checkInputRuleTypes(Rule.INPUT_PUNTAL, "MULTIPOINT"));
		assertTrue(Rule.checkInputRuleTypes(Rule.INPUT_LINEAL, "MultiLineString"));
		assertFalse(Rule.checkInputRuleTypes(Rule.INPUT_LINEAL, "POLYGON"));
		assertTrue(Rule.checkInputRuleTypes(Rule.INPUT_POLYGONAL, "POLYGON"));
		assertTrue(Rule.checkInputRuleTypes(Rule.INPUT_SIMPLE_GEOMETRIES, "LINESTRING"));
		assertFalse(Rule.checkInputRuleTypes(Rule.INPUT_SIMPLE_GEOMETRIES, "MULTIPOINT"));
		assertTrue(Rule.checkInputRuleTypes(Rule.INPUT_MULTI_GEOMETRIES, "MULTIPOLYGON"));
		assertTrue(Rule.checkInputRuleTypes(Rule.INPUT_ALL_BUT_GEOMCOLL, "POINT"));
		assertFalse(Rule.checkInputRuleTypes(Rule.INPUT_ALL_BUT_GEOMCOLL, "GEOMETRYCOLLECTION"));
		assertFalse(Rule.checkInputRuleTypes(Rule.INPUT_NOTUSED, "POINT"));
		assertFalse(Rule.checkInputRuleTypes(Rule.INPUT_POINT, null));
		assertFalse(Rule.checkInputRuleTypes(999, "POINT"));
	}
}
