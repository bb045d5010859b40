import eu.evsaza.mhl.lisbonimpl.extras.benchmark.GenerationBenchmark;
import eu.evsaza.mhl.lisbonimpl.extras.benchmark.GenerationBenchmark.BenchmarkConfig;
import eu.evsaza.mhl.lisbonimpl.extras.visualization.ClusterFrame;
import eu.evsaza.mhl.lisbonimpl.extras.visualization.ClusterVisualizer;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Example: what GenerationBenchmark.main does with visualize on, for five generations. Press Enter
 * after each generation; click a leaf vertex ([L]) to see it in the Leaf Visualizer, and bring the
 * Clusters window to the front to read the clusters again.
 */
public class WindowsExample {

	public static void main(String[] args) {
		BasicConfigurator.configure();
		Logger.getLogger("eu.evsaza.mhl").setLevel(Level.ERROR);
		BenchmarkConfig settings = new BenchmarkConfig(58634, 5, 6, 8, 3, 5, 4, true);
		GenerationBenchmark bm = new GenerationBenchmark(settings);
		ClusterVisualizer visual = new ClusterVisualizer(bm.getManager());
		visual.setVisible(true);
		visual.getLeafVisualizer().setVisible(true);
		new ClusterFrame(bm.getManager().getClusters()).setVisible(true);
		if (bm.run()) {
			System.out.println("Test finished.");
		} else {
			System.err.println("TEST FAILED!");
		}
		System.exit(0);
	}
}
