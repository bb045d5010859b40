package eu.evsaza.mhl.lisbonimpl.test;

import eu.evsaza.mhl.Event;
import eu.evsaza.mhl.Fact;
import eu.evsaza.mhl.Hypothesis;
import eu.evsaza.mhl.Watcher;
import eu.evsaza.mhl.lisbonimpl.Sets;

import java.util.Collection;
import java.util.Set;

/**
 * A watcher that keeps the set of current events: new ones come in, removed and confirmed ones
 * go. Its other callbacks do nothing.
 */
public class DefaultWatcher implements Watcher {

	private final Set<Event> events = Sets.create();

	/**
	 * @return the current events
	 */
	public Set<Event> getEvents() {
		return events;
	}

	public void newFact(Fact fact) {
	}

	public void newFacts(Collection<Fact> facts) {
	}

	public void removedFact(Fact fact) {
	}

	public void removedFacts(Collection<Fact> facts) {
	}

	public void newEvent(Event event) {
		events.add(event);
	}

	public void newEvents(Collection<Event> events) {
		this.events.addAll(events);
	}

	public void removedEvent(Event event) {
		events.remove(event);
	}

	public void removedEvents(Collection<Event> events) {
		this.events.removeAll(events);
	}

	public void confirmedEvent(Event event) {
		events.remove(event);
	}

	public void confirmedEvents(Collection<Event> events) {
		this.events.removeAll(events);
	}

	public void bestHypothesis(Hypothesis hypothesis) {
	}
}
