/*
 * Runs the pruners through a manager: BestKPruner's cut and renormalisation, TailPruner's removal
 * of branches outside the best leaf's ancestor, CompositePruner's call order, and how a required
 * predicate cuts clusters. JUnit makes a new instance for each test, so the manager field starts
 * fresh every time.
 */
package eu.evsaza.mhl.lisbonimpl;

import static eu.evsaza.mhl.lisbonimpl.Fixtures.assertProbabilities;
import static eu.evsaza.mhl.lisbonimpl.Fixtures.events;
import static eu.evsaza.mhl.lisbonimpl.Fixtures.items;
import static eu.evsaza.mhl.lisbonimpl.Fixtures.noFacts;
import static eu.evsaza.mhl.lisbonimpl.Fixtures.only;
import static org.junit.Assert.assertEquals;

import eu.evsaza.mhl.Event;
import eu.evsaza.mhl.Fact;
import eu.evsaza.mhl.MayBeRequiredPredicate;
import eu.evsaza.mhl.lisbonimpl.Fixtures.RecordingWatcher;
import eu.evsaza.mhl.lisbonimpl.Fixtures.ScoreGenerator;
import eu.evsaza.mhl.lisbonimpl.pruner.BestKPruner;
import eu.evsaza.mhl.lisbonimpl.pruner.CompositePruner;
import eu.evsaza.mhl.lisbonimpl.pruner.LPruner;
import eu.evsaza.mhl.lisbonimpl.pruner.TailPruner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The pruners, set on an LHypothesesManager.
 */
public class PrunerTest {

	private final LHypothesesManager manager = new LHypothesesManager();

	@Test
	public void bestKKeepsTheKBestLeavesRenormalised() {
		manager.setPruner(new BestKPruner(2));
		// Scores 4, 3, 2, 1 normalise to 0.4 down to 0.1; keeping two and renormalising gives
		// 0.4/0.7 = 4/7 and 3/7.
		manager.generateHypotheses(new ScoreGenerator("a", false, 4, 3, 2, 1), events(), noFacts());
		assertProbabilities(only(manager), 4 / 7.0, 3 / 7.0);
		assertEquals(items("a0", "a1"), only(manager).getEvents());
	}

	@Test
	public void tailRemovesTheBranchesWithoutTheBestLeaf() {
		RecordingWatcher watcher = new RecordingWatcher();
		manager.register(watcher);
		manager.setPruner(new TailPruner(1));
		manager.generateHypotheses(new ScoreGenerator("a", false, 3, 1), events(), noFacts());
		// After a single generation TailPruner(1) removes nothing, and both a leaves stay.
		assertEquals(2, only(manager).getLeafs().size());

		manager.generateHypotheses(new ScoreGenerator("b", false, 1, 1), events("a0"), noFacts());
		// The best leaf now sits under a0 (0.375 against 0.125 for the a1 leaves), so the a1
		// branch goes and a0 is confirmed; b0 and b1 renormalise to 0.5 each.
		assertEquals(Arrays.asList("removed a1", "confirmed a0"), watcher.calls);
		assertProbabilities(only(manager), 0.5, 0.5);
	}

	@Test
	public void compositeRunsItsPrunersInOrder() {
		final List<String> runs = new ArrayList<String>();
		manager.setPruner(new CompositePruner().add(new LPruner() {
			public void prune(Cluster cluster) {
				runs.add("first");
			}
		}).add(new LPruner() {
			public void prune(Cluster cluster) {
				runs.add("second");
			}
		}));
		// One generation runs the composite once, calling each pruner in the order it was added.
		manager.generateHypotheses(new ScoreGenerator("a", false, 1), events(), noFacts());
		assertEquals(Arrays.asList("first", "second"), runs);
	}

	/**
	 * Event.equals against the given event decides; facts are never reported as maybe required.
	 */
	private MayBeRequiredPredicate requiring(final Event required) {
		return new MayBeRequiredPredicate() {
			public boolean mayBeRequired(Event event) {
				return event.equals(required);
			}

			public boolean mayBeRequired(Fact fact) {
				return false;
			}
		};
	}

	@Test
	public void requiredPredicateCutsAClusterThatNothingRequires() {
		// A null target matches no Item, so nothing may be required, and the a cluster is cut to
		// its best leaf: a0 with probability 1 and fact a0f.
		manager.setRequiredPredicate(requiring(null));
		manager.generateHypotheses(new ScoreGenerator("a", true, 3, 1), events(), noFacts());
		assertProbabilities(only(manager), 1);
		assertEquals(items("a0f"), only(manager).getFacts());

		// With b1 allowed to be required, the b cluster keeps both leaves at 0.75 and 0.25; the
		// test reads that cluster as the second element of getClusters.
		manager.setRequiredPredicate(requiring(new Fixtures.Item("b1")));
		manager.generateHypotheses(new ScoreGenerator("b", true, 3, 1), events(), noFacts());
		Cluster[] clusters = manager.getClusters().toArray(new Cluster[0]);
		assertEquals(2, clusters.length);
		assertProbabilities(clusters[1], 0.75, 0.25);
	}
}
