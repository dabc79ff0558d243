/*
 * Builds a file-based H2 database in a temporary folder with a parcels table of three rows. It
 * then runs Jaspa2Shp.run on it with command-line arguments and checks the printed summary, the
 * .dbf attributes and the .shp and .shx bytes against the shapefile layout. The database is closed
 * before exporting and the exporter opens it again by path, so it has to live in a file rather
 * than in memory. Null-geometry handling and host validation are checked through the exceptions
 * the run throws.
 */
package es.valtavia.jaspa.tools;

import static es.valtavia.jaspa.TestDB.execute;
import static es.valtavia.jaspa.TestDB.gblob;
import static es.valtavia.jaspa.TestDB.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFReader;
import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;

import es.valtavia.jaspa.Core;
import es.valtavia.jaspa.exceptions.JASPAException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The exporter run on an H2 database file, its output read back.
 */
public class Jaspa2ShpTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String database;

	@Before
	public void setUp() throws Exception {
		database = new File(folder.getRoot(), "gis").getAbsolutePath();
		Connection conn = DriverManager.getConnection("jdbc:h2:" + database, "sa", "sa");
		execute(conn, "RUNSCRIPT FROM 'classpath:/es/valtavia/jaspa/h2/jaspa_h2.sql'");
		execute(conn, "CREATE TABLE \"parcels\" (\"gid\" INT, \"name\" VARCHAR(40), \"area\" DECIMAL(10,2), \"surveyed\" DATE)");
		query(conn, "CALL AddGeometryColumn('parcels', 'geom', '25830', 'POLYGON', 2)");
		// Row 1 is a 10 by 10 square with a 2 by 2 hole, row 2 is a 10 by 5 rectangle, and row 3
		// has every attribute and the geometry null.
		query(conn, "INSERT INTO \"parcels\" VALUES (1, 'North', 96.00, DATE '2020-05-17', ?), (2, 'South', 50.5, NULL, ?), (3, 'None', NULL, NULL, NULL)",
				gblob("POLYGON((0 0, 0 10, 10 10, 10 0, 0 0), (2 2, 2 4, 4 4, 4 2, 2 2))", 25830),
				gblob("POLYGON((20 0, 30 0, 30 5, 20 5, 20 0))", 25830));
		conn.close();
		Core.setDB(Core.DB_H2);
	}

	private String export(String... options) throws Exception {
		// The output path has no extension; the files read below are out.shp, out.shx and out.dbf
		// beside it.
		String[] args = new String[] { database, "parcels", "-u", "sa", "-P", "sa", "-g", "geom", "-f", new File(folder.getRoot(), "out").getPath() };
		String[] all = new String[args.length + options.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(options, 0, all, args.length, options.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Jaspa2Shp.run(all, new PrintStream(out, true));
		return out.toString();
	}

	/**
	 * A ByteBuffer starts big-endian, matching the shapefile's file and record headers; the test
	 * switches to little-endian for shape types, boxes and coordinates.
	 */
	private ByteBuffer read(String extension) throws Exception {
		return ByteBuffer.wrap(Files.readAllBytes(new File(folder.getRoot(), "out" + extension).toPath()));
	}

	private static Coordinate[] ring(ByteBuffer shp, int start, int end) {
		Coordinate[] ring = new Coordinate[end - start];
		int points = shp.position();
		for (int i = 0; i < ring.length; i++) {
			// Points are x, y pairs of 8-byte doubles read at absolute offsets from the buffer's
			// position, which must first be set to the start of the point array.
			ring[i] = new Coordinate(shp.getDouble(points + 16 * (start + i)), shp.getDouble(points + 16 * (start + i) + 8));
		}
		return ring;
	}

	@Test
	public void exportsATableOfPolygons() throws Exception {
		assertEquals("3 rows written to " + new File(folder.getRoot(), "out").getPath() + ".shp\n", export());

		DBFReader dbf = new DBFReader(new FileInputStream(new File(folder.getRoot(), "out.dbf")));
		assertEquals(3, dbf.getRecordCount());
		assertEquals(4, dbf.getFieldCount());
		assertEquals(DBFDataType.NUMERIC, dbf.getField(0).getType());
		assertEquals(DBFDataType.CHARACTER, dbf.getField(1).getType());
		assertEquals(2, dbf.getField(2).getDecimalCount());
		assertEquals(DBFDataType.DATE, dbf.getField(3).getType());
		Object[] record = dbf.nextRecord();
		assertEquals(1, ((Number) record[0]).intValue());
		assertEquals("North", record[1]);
		assertEquals(new BigDecimal("96.00"), record[2]);
		assertEquals(Date.valueOf("2020-05-17").getTime(), ((java.util.Date) record[3]).getTime());
		dbf.close();

		ByteBuffer shp = read(".shp");
		ByteBuffer shx = read(".shx");
		// 9994 is the shapefile file code; the file length at byte 24 is counted in 16-bit words,
		// hence the halving.
		assertEquals(9994, shp.getInt(0));
		assertEquals(shp.capacity() / 2, shp.getInt(24));
		// The index is a 100-byte header plus one 8-byte entry per record: 50 + 3 × 4 = 62 words.
		assertEquals(100 / 2 + 3 * 4, shx.getInt(24));
		shp.order(ByteOrder.LITTLE_ENDIAN);
		shx.order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(ShpWriter.POLYGON, shp.getInt(32));
		assertEquals(ShpWriter.POLYGON, shx.getInt(32));
		// The header box is xmin, ymin, xmax, ymax over both polygons: 0, 0, 30, 10.
		assertEquals(0, shp.getDouble(36), 0);
		assertEquals(0, shp.getDouble(44), 0);
		assertEquals(30, shp.getDouble(52), 0);
		assertEquals(10, shp.getDouble(60), 0);

		// the first record: two rings, the outer one clockwise and the hole counter-clockwise
		shx.order(ByteOrder.BIG_ENDIAN);
		// The first index entry gives offset 50 words, that is byte 100, just after the header.
		assertEquals(50, shx.getInt(100));
		int length = shx.getInt(104);
		shp.order(ByteOrder.BIG_ENDIAN);
		assertEquals(1, shp.getInt(100));
		assertEquals(length, shp.getInt(104));
		shp.order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(ShpWriter.POLYGON, shp.getInt(108));
		// The record content starts at 108 with the shape type and a 32-byte box. So the parts
		// count sits at 144 and the points count at 148, the part starts 0 and 5 sit at 152 and
		// 156, and the points begin at 160.
		assertEquals(2, shp.getInt(144));
		assertEquals(10, shp.getInt(148));
		assertEquals(0, shp.getInt(152));
		assertEquals(5, shp.getInt(156));
		shp.position(160);
		assertFalse(CGAlgorithms.isCCW(ring(shp, 0, 5)));
		assertTrue(CGAlgorithms.isCCW(ring(shp, 5, 10)));
		assertEquals(100.0 - 4.0, Math.abs(CGAlgorithms.signedArea(ring(shp, 0, 5))) - Math.abs(CGAlgorithms.signedArea(ring(shp, 5, 10))), 0);

		// the third record: the Null shape
		shx.order(ByteOrder.BIG_ENDIAN);
		// The third index entry sits at 100 + 2 × 8 = 116; its offset is in words, doubled to get
		// bytes.
		int offset = shx.getInt(116) * 2;
		assertEquals(2, shx.getInt(120));
		// A Null shape record is an 8-byte header plus a 4-byte type 0, and here it ends the file.
		assertEquals(offset + 8 + 4, shp.capacity());
		assertEquals(0, shp.getInt(offset + 8));
	}

	@Test
	public void rowsWithANullGeometryFollowThePolicy() throws Exception {
		// With skip, the null-geometry row is left out of both the count and the .dbf.
		assertTrue(export("-N", "skip").startsWith("2 rows written"));
		DBFReader dbf = new DBFReader(new FileInputStream(new File(folder.getRoot(), "out.dbf")));
		assertEquals(2, dbf.getRecordCount());
		dbf.close();
		try {
			export("-N", "abort");
			fail("no error for a null geometry");
		} catch (JASPAException ex) {
			assertEquals("Null geometry in row 3", ex.getMessage());
		}
	}

	@Test
	public void aMalformedHostIsReported() throws Exception {
		try {
			export("-h", "1.2.3.x");
			fail("no error for a malformed host");
		} catch (JASPAException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("IP address is malformed\n"));
		}
	}
}
