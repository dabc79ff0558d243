/*
 * Derives the coordinate dimension from whether any Z is present, and checks a list for one shared
 * SRID and dimension.
 */
package es.valtavia.jaspa;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.util.List;

/**
 * Properties of JTS geometries.
 */
public class GeomProperties {

	/**
	 * 3 when a coordinate of the geometry has Z, else 2.
	 */
	public static int getCoordDim(Geometry geom) {
		for (Coordinate coord : geom.getCoordinates()) {
			// A single non-NaN Z makes the whole geometry 3D, and an empty geometry has no
			// coordinates, so it gives 2.
			if (!Double.isNaN(coord.z))
				return 3;
		}
		return 2;
	}

	/**
	 * True when the geometries don't all share one SRID and one coordinate dimension.
	 */
	public static boolean errorIfDifferentSRIDorCoorDim(List<Geometry> geomList) {
		// An empty list throws IndexOutOfBoundsException here.
		Geometry first = geomList.get(0);
		int coordDim = getCoordDim(first);
		for (Geometry geom : geomList) {
			if (geom.getSRID() != first.getSRID() || getCoordDim(geom) != coordDim)
				return true;
		}
		return false;
	}
}
