/*
 * Builds the windows on a manager holding two clusters and checks what they show: the graph
 * vertices, the graph's update after a generation on another thread, a leaf's text and each
 * cluster's dump. The setup gives one cluster of two a leaves and one of three b leaves, five
 * leaves in all.
 */
package eu.evsaza.mhl.lisbonimpl.extras.visualization;

import static eu.evsaza.mhl.lisbonimpl.Fixtures.events;
import static eu.evsaza.mhl.lisbonimpl.Fixtures.noFacts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.evsaza.mhl.lisbonimpl.Cluster;
import eu.evsaza.mhl.lisbonimpl.ClusterDump;
import eu.evsaza.mhl.lisbonimpl.ClusterLeaf;
import eu.evsaza.mhl.lisbonimpl.LHypothesesManager;
import eu.evsaza.mhl.lisbonimpl.Fixtures.ScoreGenerator;

import java.awt.EventQueue;

import org.junit.Before;
import org.junit.Test;

/**
 * The windows, on a manager after two generations (run under a display, e.g. xvfb-run).
 */
public class VisualizationTest {

	private final LHypothesesManager manager = new LHypothesesManager();

	@Before
	public void twoClusters() {
		manager.generateHypotheses(new ScoreGenerator("a", false, 3, 1), events(), noFacts());
		manager.generateHypotheses(new ScoreGenerator("b", true, 1, 1, 1), events(), noFacts());
	}

	/**
	 * Counts vertices by label prefix, "[C] " for clusters and "[L] " for leaves.
	 */
	private int count(ClusterVisualizer visualizer, String prefix) {
		int count = 0;
		for (String vertex : visualizer.graph.getVertices()) {
			if (vertex.startsWith(prefix)) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void visualizerHasAVertexForEachClusterAndLeaf() {
		ClusterVisualizer visualizer = new ClusterVisualizer(manager);
		assertEquals(2, count(visualizer, "[C] "));
		assertEquals(5, count(visualizer, "[L] "));
		visualizer.dispose();
	}

	@Test
	public void visualizerRebuildsTheGraphOnlyOnTheEventThread() throws Exception {
		final ClusterVisualizer visualizer = new ClusterVisualizer(manager);
		visualizer.setVisible(true);
		final Thread generation = new Thread(new Runnable() {
			public void run() {
				manager.generateHypotheses(new ScoreGenerator("c", false, 1, 2), events(), noFacts());
			}
		});
		// A one-element array carries the count out of the anonymous Runnable, because locals
		// captured there must be final.
		final int[] clustersWhilePainting = new int[1];
		// Holds the event thread, as a paint would, until the generation waits for it in update.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				generation.start();
				// Spins until the generation thread is WAITING. If the thread finished without
				// waiting, the count below would already include the third cluster and the
				// assertion would fail.
				while (generation.isAlive() && generation.getState() != Thread.State.WAITING) {
					Thread.yield();
				}
				clustersWhilePainting[0] = count(visualizer, "[C] ");
			}
		});
		generation.join();
		// Seeing two clusters while the event thread was held shows the graph was not rebuilt off
		// that thread; after join, the c generation's cluster has been added, making three.
		assertEquals(2, clustersWhilePainting[0]);
		assertEquals(3, count(visualizer, "[C] "));
		visualizer.dispose();
	}

	@Test
	public void leafVisualizerShowsTheLeafsEvents() {
		ClusterLeaf leaf = manager.getClusters().iterator().next().getLeafs().iterator().next();
		LeafVisualizer visualizer = new LeafVisualizer();
		visualizer.showLeaf(leaf);
		assertTrue(visualizer.isVisible());
		// a0's event probability is 3/(3+1) = 0.75, which showLeaf prints as the event, a space
		// and the value; textArea is package-visible so the test can read it.
		assertTrue(visualizer.textArea.getText().contains("a0 0.75"));
		visualizer.dispose();
	}

	@Test
	public void clusterFrameShowsEachClustersDump() {
		ClusterFrame frame = new ClusterFrame(manager.getClusters());
		for (Cluster cluster : manager.getClusters()) {
			assertTrue(frame.textArea.getText().contains(ClusterDump.dump(cluster)));
		}
		frame.dispose();
	}
}
