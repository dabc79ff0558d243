/*
 * Builds the polygons that a set of linework encloses, using the JTS Polygonizer, and returns them
 * in one collection.
 */
package es.valtavia.jaspa;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.operation.polygonize.Polygonizer;

import es.valtavia.jaspa.exceptions.JASPAException;

import java.util.Collection;
import java.util.List;

/**
 * Functions that work on JTS geometries.
 */
public class JP {

	/**
	 * The polygons that the lines close, as a GEOMETRYCOLLECTION with the inputs' SRID.
	 */
	public static Geometry ST_Polygonize(List<Geometry> geomList) throws JASPAException {
		Polygonizer polygonizer = new Polygonizer();
		polygonizer.add(geomList);
		Collection<?> polygons = polygonizer.getPolygons();
		// The factory and SRID come from the first input. Lines that enclose no area give an empty
		// GEOMETRYCOLLECTION, while an empty list throws at get(0).
		GeometryFactory factory = geomList.get(0).getFactory();
		Geometry res = factory.createGeometryCollection(GeometryFactory.toGeometryArray(polygons));
		res.setSRID(geomList.get(0).getSRID());
		return res;
	}
}
