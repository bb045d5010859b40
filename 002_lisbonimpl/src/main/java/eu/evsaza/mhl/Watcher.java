package eu.evsaza.mhl;

import java.util.Collection;

/**
 * Is told by a HypothesesManager of the events and facts that come, go or are confirmed, and of
 * each new best hypothesis.
 */
public interface Watcher {

	/** A fact is held by some hypothesis for the first time. */
	void newFact(Fact fact);

	/** Facts are held by some hypothesis, e.g. on registration. */
	void newFacts(Collection<Fact> facts);

	/** No hypothesis holds the fact any more. */
	void removedFact(Fact fact);

	/** No hypothesis holds these facts any more. */
	void removedFacts(Collection<Fact> facts);

	/** An event is held by some hypothesis for the first time. */
	void newEvent(Event event);

	/** Events are held by some hypothesis, e.g. on registration. */
	void newEvents(Collection<Event> events);

	/** No hypothesis holds the event any more. */
	void removedEvent(Event event);

	/** No hypothesis holds these events any more. */
	void removedEvents(Collection<Event> events);

	/** Every hypothesis held the event, which is now taken as true and leaves the hypotheses. */
	void confirmedEvent(Event event);

	/** Every hypothesis held these events, which are now taken as true. */
	void confirmedEvents(Collection<Event> events);

	/** The best hypothesis after a generation. */
	void bestHypothesis(Hypothesis hypothesis);
}
