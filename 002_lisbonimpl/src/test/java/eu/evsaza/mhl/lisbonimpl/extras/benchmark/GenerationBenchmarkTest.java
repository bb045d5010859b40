package eu.evsaza.mhl.lisbonimpl.extras.benchmark;

import static org.junit.Assert.assertTrue;

import eu.evsaza.mhl.lisbonimpl.extras.benchmark.GenerationBenchmark.BenchmarkConfig;

import org.junit.Test;

/**
 * The benchmark program keeps the cluster rules over a few thousand generations.
 */
public class GenerationBenchmarkTest {

	@Test
	public void mainSettingsKeepTheClusterRules() {
		assertTrue(new GenerationBenchmark(new BenchmarkConfig(58634, 5, 6, 8, 3, 3000, 4, false)).run());
	}
}
