/*
 * Drives LHypothesesManager with the fixture generators and checks the clusters it ends with:
 * their count, their leaf probabilities, the event index from getEventClusters, and the calls a
 * RecordingWatcher logs. Each test builds its own manager, so no state passes between tests.
 * Probabilities are compared through Fixtures.assertProbabilities, which sorts them highest first.
 */
package eu.evsaza.mhl.lisbonimpl;

import static eu.evsaza.mhl.lisbonimpl.Fixtures.assertProbabilities;
import static eu.evsaza.mhl.lisbonimpl.Fixtures.events;
import static eu.evsaza.mhl.lisbonimpl.Fixtures.items;
import static eu.evsaza.mhl.lisbonimpl.Fixtures.noFacts;
import static eu.evsaza.mhl.lisbonimpl.Fixtures.only;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import eu.evsaza.mhl.Event;
import eu.evsaza.mhl.lisbonimpl.Fixtures.RecordingWatcher;
import eu.evsaza.mhl.lisbonimpl.Fixtures.ScoreGenerator;
import eu.evsaza.mhl.lisbonimpl.pruner.BestKPruner;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * Building, merging, confirming and splitting clusters, through LHypothesesManager.
 */
public class ClusterManagerTest {

	@Test
	public void requiredEventsOfTwoClustersMergeThem() {
		LHypothesesManager manager = new LHypothesesManager();
		// Two clusters of independent hypotheses come first: a0 and a1 at 0.5 each, then b0 at
		// 0.75 and b1 at 0.25 once finish scales 3 and 1 by their sum.
		manager.generateHypotheses(new ScoreGenerator("a", true, 1, 1), events(), noFacts());
		manager.generateHypotheses(new ScoreGenerator("b", true, 3, 1), events(), noFacts());
		assertEquals(2, manager.getClusters().size());

		// Requiring a0 and b0 in one generation joins both clusters, and each merged leaf is a
		// product: a0,b0 is 0.5 * 0.75 = 0.375 and a1,b1 is 0.5 * 0.25 = 0.125. The single c
		// hypothesis scores 1, so it leaves these unchanged.
		manager.generateHypotheses(new ScoreGenerator("c", false, 1), events("a0", "b0"), noFacts());
		Cluster merged = only(manager);
		assertProbabilities(merged, 0.375, 0.375, 0.125, 0.125);
		for (Map.Entry<Event, Set<ClusterNode>> entry : manager.getEventClusters().entrySet()) {
			for (ClusterNode node : entry.getValue()) {
				assertSame(merged, node.getCluster());
			}
		}
		// In the merged tree b0 sits under both a0 and a1, so its index entry holds two nodes;
		// each leaf keeps one a fact and one b fact, since c brings none.
		assertEquals(2, manager.getEventClusters().get(new Fixtures.Item("b0")).size());
		for (ClusterLeaf leaf : merged.getLeafs()) {
			assertEquals(2, leaf.getFactNodes().size());
		}
	}

	@Test
	public void pruningToOneBranchConfirmsIt() {
		LHypothesesManager manager = new LHypothesesManager();
		RecordingWatcher watcher = new RecordingWatcher();
		manager.register(watcher);
		// With k = 1 only a0 (0.75) survives; the watcher sees a1 removed before a0 is confirmed,
		// and the confirmed branch becomes the parentless root.
		manager.setPruner(new BestKPruner(1));
		manager.generateHypotheses(new ScoreGenerator("a", true, 3, 1), events(), noFacts());
		assertEquals(Arrays.asList("removed a1", "confirmed a0"), watcher.calls);
		Cluster cluster = only(manager);
		ClusterLeaf leaf = cluster.getLeafs().iterator().next();
		assertSame(leaf.getNode(), cluster.getRoot());
		assertNull(cluster.getRoot().getParent());
		assertTrue(cluster.getGroups().size() > 0);

		// without a fact nothing is left of the cluster
		manager.generateHypotheses(new ScoreGenerator("b", false, 3, 1), events(), noFacts());
		assertEquals(1, manager.getClusters().size());
	}

	@Test
	public void clusterWhoseGroupsFallApartIsSplit() {
		LHypothesesManager manager = new LHypothesesManager();
		RecordingWatcher watcher = new RecordingWatcher();
		manager.register(watcher);
		manager.setPruner(new BestKPruner(4));
		// Scores 3, 2, 1 give a0 0.5, a1 1/3 and a2 1/6; three leaves fit under k = 4, so this
		// first generation prunes nothing.
		manager.generateHypotheses(new ScoreGenerator("a", false, 3, 2, 1), events(), noFacts());
		// a2's branch is pruned, so nothing ties the b nodes to the a nodes any more
		manager.generateHypotheses(new ScoreGenerator("b", false, 1, 1), events("a2"), noFacts());

		// After the b generation the six leaves are 0.25, 0.25, 1/6, 1/6, 1/12 and 1/12. Keeping
		// four drops both a2 leaves, and once split off a0 and a1 renormalise to 0.5/(5/6) = 0.6
		// and (1/3)/(5/6) = 0.4.
		assertEquals(Arrays.asList("removed a2"), watcher.calls);
		assertEquals(items("a0", "a1", "b0", "b1"), watcher.getEvents());
		assertEquals(2, manager.getClusters().size());
		Iterator<Cluster> clusters = manager.getClusters().iterator();
		Cluster first = clusters.next();
		Cluster second = clusters.next();
		assertEquals(items("a0", "a1"), first.getEvents());
		assertProbabilities(first, 0.6, 0.4);
		assertEquals(items("b0", "b1"), second.getEvents());
		assertProbabilities(second, 0.5, 0.5);
		// After the split each event's index set is expected to hold a single node.
		for (Set<ClusterNode> nodes : manager.getEventClusters().values()) {
			assertEquals(1, nodes.size());
		}
	}

	@Test
	public void withoutSplittingOneClusterIsKept() {
		LHypothesesManager manager = new LHypothesesManager();
		manager.setSplitEnabled(false);
		// With splitting off, two generations with no required events stay in one cluster, with
		// 0.5 * 0.5 = 0.25 for each of the four leaves.
		manager.generateHypotheses(new ScoreGenerator("a", false, 1, 1), events(), noFacts());
		manager.generateHypotheses(new ScoreGenerator("b", false, 1, 1), events(), noFacts());
		assertProbabilities(only(manager), 0.25, 0.25, 0.25, 0.25);
	}

	@Test(expected = IllegalStateException.class)
	public void checkerFindsAnIndexEntryRemovedByHand() {
		LHypothesesManager manager = new LHypothesesManager();
		manager.generateHypotheses(new ScoreGenerator("a", false, 1, 1), events(), noFacts());
		// The first check has to pass, because the expected exception cannot tell which call
		// threw. Only the second check, made after the a0 entry is taken out of the index by hand,
		// should throw IllegalStateException.
		new ConsistencyChecker().check();
		manager.getEventClusters().remove(new Fixtures.Item("a0"));
		new ConsistencyChecker().check();
	}
}
