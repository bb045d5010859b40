package eu.evsaza.mhl.lisbonimpl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Creates the maps of this package. They keep insertion order, so that runs over objects that hash
 * by identity are repeatable.
 */
public class Maps {

	/**
	 * @return a new empty map
	 */
	public static <K, V> Map<K, V> create() {
		return new LinkedHashMap<K, V>();
	}

	/**
	 * @return a new map holding the given entries, in their order
	 */
	public static <K, V> Map<K, V> copyOf(Map<? extends K, ? extends V> map) {
		return new LinkedHashMap<K, V>(map);
	}
}
