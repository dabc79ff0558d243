/*
 * Converts between the Object arrays that H2 uses for SQL ARRAY values and the byte-array GBLOB
 * arrays that JASPA functions take.
 */
package es.valtavia.jaspa.h2;

import java.util.List;

/**
 * Conversions between the values that H2 hands over and the ones that JASPA uses.
 */
public class H2Core {

	/**
	 * H2 hands an SQL array of GBLOBs over as Object[].
	 */
	public static byte[][] gblobArray2gblobArray(Object[] sgeomArray) {
		if (sgeomArray == null)
			return null;
		byte[][] res = new byte[sgeomArray.length][];
		for (int i = 0; i < sgeomArray.length; i++) {
			// Each element is cast, so an element that is not a byte[] throws ClassCastException,
			// while null elements stay null.
			res[i] = (byte[]) sgeomArray[i];
		}
		return res;
	}

	/**
	 * The Object[] that H2 returns as an ARRAY value.
	 */
	public static Object[] gblobList2gblobArray(List<byte[]> sgeomList) {
		// Presizing the array lets toArray fill it in place.
		return sgeomList.toArray(new Object[sgeomList.size()]);
	}
}
