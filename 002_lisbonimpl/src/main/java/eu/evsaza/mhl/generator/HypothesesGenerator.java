package eu.evsaza.mhl.generator;

import eu.evsaza.mhl.Event;
import eu.evsaza.mhl.Fact;

import java.util.Set;

/**
 * Makes the hypotheses that may follow from the given events and facts of one hypothesis.
 */
public interface HypothesesGenerator {

	/**
	 * @param events
	 *            the required events that the hypothesis holds
	 * @param facts
	 *            the required facts that the hypothesis holds
	 * @return the hypotheses that follow; none when the hypothesis has no future
	 */
	GeneratedHypotheses generate(Set<Event> events, Set<Fact> facts);
}
