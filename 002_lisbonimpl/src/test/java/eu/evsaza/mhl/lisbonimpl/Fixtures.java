/*
 * Shared test helpers: an Item that serves as both Event and Fact and is equal by name, a
 * generator that returns the same fixed, normalised scores on every call, a watcher that logs
 * removals and confirmations, and builders and assertions for event sets, probabilities and the
 * single-cluster case. Equality by name lets tests look up index entries with a fresh Item of the
 * same name.
 */
package eu.evsaza.mhl.lisbonimpl;

import eu.evsaza.mhl.Event;
import eu.evsaza.mhl.Fact;
import eu.evsaza.mhl.generator.GeneratedHypotheses;
import eu.evsaza.mhl.generator.HypothesesGenerator;
import eu.evsaza.mhl.lisbonimpl.generator.LGeneratedHypotheses;
import eu.evsaza.mhl.lisbonimpl.generator.LGeneratedHypothesis;
import eu.evsaza.mhl.lisbonimpl.test.DefaultWatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Assert;

/**
 * Test data for the manager's tests.
 */
public class Fixtures {

	/**
	 * An event or fact, equal to any other of the same name.
	 */
	public static class Item implements Event, Fact {
		private final String name;

		public Item(String name) {
			this.name = name;
		}

		public boolean equals(Object other) {
			return other instanceof Item && ((Item) other).name.equals(name);
		}

		/**
		 * Hashing by name matches equals, so Items work as keys of the manager's index maps.
		 */
		public int hashCode() {
			return name.hashCode();
		}

		public String toString() {
			return name;
		}
	}

	/**
	 * Makes, for every leaf, one hypothesis a score; hypothesis i brings the event name+i, and the
	 * fact name+i+"f" when facts is set.
	 */
	public static class ScoreGenerator implements HypothesesGenerator {
		private final String name;
		private final boolean facts;
		private final double[] scores;

		public ScoreGenerator(String name, boolean facts, double... scores) {
			this.name = name;
			this.facts = facts;
			this.scores = scores;
		}

		/**
		 * Ignores both arguments, so every call returns the same hypotheses; finish then scales
		 * the scores by their sum, so 3 and 1 become 0.75 and 0.25.
		 */
		public GeneratedHypotheses generate(Set<Event> events, Set<Fact> givenFacts) {
			LGeneratedHypotheses hypotheses = new LGeneratedHypotheses();
			for (int i = 0; i < scores.length; i++) {
				Set<Fact> made = Sets.create();
				// Without facts the set is still created, empty, so every hypothesis gets a
				// non-null fact set.
				if (facts) {
					made.add(new Item(name + i + "f"));
				}
				hypotheses.addHypothesis(new LGeneratedHypothesis(scores[i], Sets.<Event> copyOf(items(name + i)), made));
			}
			hypotheses.finish();
			return hypotheses;
		}
	}

	/**
	 * Records the removed and confirmed events, in order.
	 */
	public static class RecordingWatcher extends DefaultWatcher {
		public final List<String> calls = new ArrayList<String>();

		/**
		 * Calls super first so that getEvents stays in step. Only the single-event callbacks are
		 * logged; the plural ones inherited from DefaultWatcher add no entry.
		 */
		public void removedEvent(Event event) {
			super.removedEvent(event);
			calls.add("removed " + event);
		}

		public void confirmedEvent(Event event) {
			super.confirmedEvent(event);
			calls.add("confirmed " + event);
		}
	}

	public static Set<Item> items(String... names) {
		Set<Item> items = Sets.create();
		for (String name : names) {
			items.add(new Item(name));
		}
		return items;
	}

	/**
	 * Copies the Items into a Set of Event, the type that generateHypotheses is given in the
	 * tests.
	 */
	public static Set<Event> events(String... names) {
		return Sets.<Event> copyOf(items(names));
	}

	public static Set<Fact> noFacts() {
		return Sets.create();
	}

	/**
	 * Asserts the probabilities of the cluster's leaves, given highest first.
	 */
	public static void assertProbabilities(Cluster cluster, double... expected) {
		List<Double> probabilities = new ArrayList<Double>();
		for (ClusterLeaf leaf : cluster.getLeafs()) {
			probabilities.add(leaf.getProbability());
		}
		// Sorting highest first makes the check independent of leaf order. The size is checked
		// first, so a missing or extra leaf fails before any values are compared, each within
		// 1e-9.
		Collections.sort(probabilities, Collections.reverseOrder());
		Assert.assertEquals(expected.length, probabilities.size());
		for (int i = 0; i < expected.length; i++) {
			Assert.assertEquals(expected[i], probabilities.get(i), 1e-9);
		}
	}

	/**
	 * @return the manager's only cluster
	 */
	public static Cluster only(LHypothesesManager manager) {
		// Throws AssertionError naming the count, so a test fails rather than picking one of
		// several clusters.
		if (manager.getClusters().size() != 1) {
			throw new AssertionError(manager.getClusters().size() + " clusters");
		}
		return manager.getClusters().iterator().next();
	}
}
