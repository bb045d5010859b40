/*
 * Checks the cluster model after two fixed generations: how leaf probabilities compose, and how
 * removing leaves updates the event and fact indexes, the groups and the watcher. It also checks
 * how copies register in the indexes and how leaves that the generator gives nothing are dropped.
 * The setup leaves one cluster, whose four leaves the leaf helper finds by their event set.
 */
package eu.evsaza.mhl.lisbonimpl;

import static eu.evsaza.mhl.lisbonimpl.Fixtures.assertProbabilities;
import static eu.evsaza.mhl.lisbonimpl.Fixtures.events;
import static eu.evsaza.mhl.lisbonimpl.Fixtures.items;
import static eu.evsaza.mhl.lisbonimpl.Fixtures.noFacts;
import static eu.evsaza.mhl.lisbonimpl.Fixtures.only;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.evsaza.mhl.Event;
import eu.evsaza.mhl.Fact;
import eu.evsaza.mhl.generator.GeneratedHypotheses;
import eu.evsaza.mhl.lisbonimpl.Fixtures.RecordingWatcher;
import eu.evsaza.mhl.lisbonimpl.Fixtures.ScoreGenerator;
import eu.evsaza.mhl.lisbonimpl.generator.LGeneratedHypotheses;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * The cluster model, through the generations of an LHypothesesManager.
 */
public class ModelTest {

	private LHypothesesManager manager;
	private RecordingWatcher watcher;
	private Cluster cluster;

	/**
	 * Two generations: a0 (0.75) and a1 (0.25), then b0 and b1 scored 1 and 3 under each.
	 */
	@Before
	public void twoGenerations() {
		manager = new LHypothesesManager();
		watcher = new RecordingWatcher();
		manager.register(watcher);
		manager.generateHypotheses(new ScoreGenerator("a", true, 3, 1), events(), noFacts());
		manager.generateHypotheses(new ScoreGenerator("b", false, 1, 3), events("a0"), noFacts());
		cluster = only(manager);
	}

	/**
	 * Matches on the leaf's whole event set, so the order of the given names does not matter; it
	 * throws when no leaf has exactly those events.
	 */
	private ClusterLeaf leaf(String... path) {
		for (ClusterLeaf leaf : cluster.getLeafs()) {
			if (leaf.getEvents().equals(items(path))) {
				return leaf;
			}
		}
		throw new AssertionError("no leaf " + Arrays.toString(path));
	}

	@Test
	public void childProbabilityIsScoreTimesParent() {
		// a0 at 0.75 times b1 at 0.75 gives 0.5625, a0,b0 and a1,b1 each give 0.1875, and a1,b0
		// gives 0.25 * 0.25 = 0.0625.
		assertProbabilities(cluster, 0.5625, 0.1875, 0.1875, 0.0625);
		assertEquals(0.1875, leaf("a0", "b0").getProbability(), 1e-9);
		assertEquals(0.75, leaf("a0", "b0").getNode().getParent().getProbability(), 1e-9);
		assertEquals(1, cluster.getRoot().getProbability(), 1e-9);
		// A leaf's event probabilities give each of its events the probability of the node
		// carrying it, here a0's 0.75.
		assertEquals(0.75, leaf("a0", "b1").getEventProbabilities().get(new Fixtures.Item("a0")), 1e-9);
	}

	@Test
	public void removeLeafKeepsIndexesAndGroups() {
		ClusterNode a0 = leaf("a0", "b0").getNode().getParent();
		cluster.removeLeaf(leaf("a0", "b0"));
		// a0 still has its b1 leaf, so no event is removed yet; b0's index only loses the node
		// under a0 and keeps the one under a1.
		assertEquals(Collections.emptyList(), watcher.calls);
		assertEquals(1, manager.getEventClusters().get(new Fixtures.Item("b0")).size());

		cluster.removeLeaf(leaf("a0", "b1"));
		// With both of its leaves gone, a0 is removed and reported once, and it leaves the event
		// index along with its fact a0f.
		assertEquals(Arrays.asList("removed a0"), watcher.calls);
		assertFalse(manager.getEventClusters().containsKey(new Fixtures.Item("a0")));
		assertFalse(manager.getFactClusters().containsKey(new Fixtures.Item("a0f")));
		for (Constraint group : cluster.getGroups()) {
			assertFalse(group.getNodes().contains(a0));
			assertFalse(group.getNodes().isEmpty());
		}
		new ConsistencyChecker().check();
	}

	@Test
	public void copiesJoinTheIndexesAndGroups() {
		Cluster copy = cluster.copy();
		// The copy's nodes join the indexes beside the original's, so a0 now maps to two nodes and
		// a0f to four entries.
		assertEquals(2, manager.getEventClusters().get(new Fixtures.Item("a0")).size());
		assertEquals(4, manager.getFactClusters().get(new Fixtures.Item("a0f")).size());
		for (Constraint group : copy.getGroups()) {
			assertTrue(copy.getNodes().containsAll(group.getNodes()));
		}

		// the last group holds only the b nodes below a1: the copy keeps their events alone
		Constraint group = cluster.getGroups().get(cluster.getGroups().size() - 1);
		Cluster part = cluster.copyWithGroups(Collections.singleton(group));
		assertEquals(items("b0", "b1"), part.getEvents());
		assertEquals(2, manager.getEventClusters().get(new Fixtures.Item("a0")).size());
		// b0 counts 5: two nodes in the original, two in the full copy and one in the part.
		assertEquals(5, manager.getEventClusters().get(new Fixtures.Item("b0")).size());
		// The part holds only b nodes, and the b generation brought no facts.
		assertTrue(part.getFacts().isEmpty());
		assertTrue(part.getNodes().containsAll(part.getGroups().get(0).getNodes()));
	}

	@Test
	public void leafWithoutHypothesesIsRemoved() {
		// Returns nothing when its events argument is empty and normal hypotheses otherwise; with
		// a1 required, the test expects the a0 leaves to be the ones given nothing.
		manager.generateHypotheses(new ScoreGenerator("c", false, 1, 1) {
			public GeneratedHypotheses generate(Set<Event> events, Set<Fact> facts) {
				return events.isEmpty() ? new LGeneratedHypotheses() : super.generate(events, facts);
			}
		}, events("a1"), noFacts());
		assertEquals(Arrays.asList("removed a0", "confirmed a1"), watcher.calls);
		// What remains is a1's branch renormalised, a1,b1 at 0.1875/0.25 = 0.75 and a1,b0 at 0.25.
		// Each is halved by c's two equal scores, giving 0.375, 0.375, 0.125 and 0.125.
		assertProbabilities(only(manager), 0.375, 0.375, 0.125, 0.125);
	}

	@Test
	public void zeroProbabilityHypothesesAreDroppedBehindANonzeroOne() {
		LHypothesesManager manager = new LHypothesesManager();
		// finish turns 0.7, 0, 0 into 1, 0, 0, and only the nonzero hypothesis becomes a leaf.
		manager.generateHypotheses(new ScoreGenerator("z", true, 0.7, 0, 0), events(), noFacts());
		assertProbabilities(only(manager), 1);
	}
}
