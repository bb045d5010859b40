package eu.evsaza.mhl.lisbonimpl.generator;

import eu.evsaza.mhl.Event;
import eu.evsaza.mhl.Fact;

import java.util.Set;

/**
 * One hypothesis made by a generator: the events and facts that it brings, with its score.
 */
public class LGeneratedHypothesis {

	private final double probability;
	private final Set<Event> events;
	private final Set<Fact> facts;

	/**
	 * @param probability
	 *            the score of the hypothesis
	 * @param events
	 *            the events that it brings
	 * @param facts
	 *            the facts that it brings
	 */
	public LGeneratedHypothesis(double probability, Set<Event> events, Set<Fact> facts) {
		this.probability = probability;
		this.events = events;
		this.facts = facts;
	}

	/**
	 * @return the score of the hypothesis
	 */
	public double getProbability() {
		return probability;
	}

	/**
	 * @return the events that it brings
	 */
	public Set<Event> getEvents() {
		return events;
	}

	/**
	 * @return the facts that it brings
	 */
	public Set<Fact> getFacts() {
		return facts;
	}
}
