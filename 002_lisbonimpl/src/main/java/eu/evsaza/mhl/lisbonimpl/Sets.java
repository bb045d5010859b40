package eu.evsaza.mhl.lisbonimpl;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Creates the sets of this package. They keep insertion order, so that runs over objects that hash
 * by identity are repeatable.
 */
public class Sets {

	/**
	 * @return a new empty set
	 */
	public static <T> Set<T> create() {
		return new LinkedHashSet<T>();
	}

	/**
	 * @return a new set holding the given elements, in their order
	 */
	public static <T> Set<T> copyOf(Collection<? extends T> elements) {
		return new LinkedHashSet<T>(elements);
	}
}
