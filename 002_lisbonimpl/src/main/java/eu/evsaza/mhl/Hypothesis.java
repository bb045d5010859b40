package eu.evsaza.mhl;

import java.util.Map;

/**
 * One consistent explanation of the current events and facts, each mapped to its probability.
 */
public interface Hypothesis {

	/**
	 * @return the events of this hypothesis, each with its probability
	 */
	Map<Event, Double> getEvents();

	/**
	 * @return the facts of this hypothesis, each with its probability
	 */
	Map<Fact, Double> getFacts();

	/**
	 * @param facts
	 *            the facts of this hypothesis, each with its probability
	 */
	void setFacts(Map<Fact, Double> facts);

	/**
	 * @param probability
	 *            the probability of the whole hypothesis
	 */
	void setProbability(double probability);

	/**
	 * @return each fact mapped to the id of the cluster that holds it
	 */
	Map<Fact, Integer> getFactClusterIdMap();
}
