package eu.evsaza.mhl;

/**
 * Tells whether an event or a fact may still be required by a later generation.
 */
public interface MayBeRequiredPredicate {

	/**
	 * @return true when the event may still be required
	 */
	boolean mayBeRequired(Event event);

	/**
	 * @return true when the fact may still be required
	 */
	boolean mayBeRequired(Fact fact);
}
