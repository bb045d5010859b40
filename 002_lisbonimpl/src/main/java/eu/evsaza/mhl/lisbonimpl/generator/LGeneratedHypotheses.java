package eu.evsaza.mhl.lisbonimpl.generator;

import eu.evsaza.mhl.Event;
import eu.evsaza.mhl.Fact;
import eu.evsaza.mhl.generator.GeneratedHypotheses;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The hypotheses that a generator made for one leaf, with the events and facts that the manager
 * handed to it.
 */
public class LGeneratedHypotheses implements GeneratedHypotheses {

	private List<LGeneratedHypothesis> hypotheses = new ArrayList<LGeneratedHypothesis>();
	private Set<Event> events;
	private Set<Fact> facts;

	/**
	 * @param hypothesis
	 *            a hypothesis that follows
	 */
	public void addHypothesis(LGeneratedHypothesis hypothesis) {
		hypotheses.add(hypothesis);
	}

	/**
	 * @return the hypotheses that follow
	 */
	public List<LGeneratedHypothesis> getHypotheses() {
		return hypotheses;
	}

	/**
	 * @return true once any hypothesis was added
	 */
	public boolean hasHypotheses() {
		return !hypotheses.isEmpty();
	}

	/**
	 * Called by the generator when it is done: scales the scores so that they sum to 1, and leaves
	 * them as they are when they sum to 0.
	 */
	public void finish() {
		double total = 0;
		for (LGeneratedHypothesis hypothesis : hypotheses) {
			total += hypothesis.getProbability();
		}
		if (total == 0) {
			return;
		}
		List<LGeneratedHypothesis> scaled = new ArrayList<LGeneratedHypothesis>();
		for (LGeneratedHypothesis hypothesis : hypotheses) {
			scaled.add(new LGeneratedHypothesis(hypothesis.getProbability() / total, hypothesis.getEvents(), hypothesis
					.getFacts()));
		}
		hypotheses = scaled;
	}

	/**
	 * @return the events that the manager handed to the generator
	 */
	public Set<Event> getEvents() {
		return events;
	}

	/**
	 * @param events
	 *            the events that the manager handed to the generator
	 */
	public void setEvents(Set<Event> events) {
		this.events = events;
	}

	/**
	 * @return the facts that the manager handed to the generator
	 */
	public Set<Fact> getFacts() {
		return facts;
	}

	/**
	 * @param facts
	 *            the facts that the manager handed to the generator
	 */
	public void setFacts(Set<Fact> facts) {
		this.facts = facts;
	}
}
