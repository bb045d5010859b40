package eu.evsaza.mhl.lisbonimpl.pruner;

import eu.evsaza.mhl.lisbonimpl.Cluster;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs several pruners, in the order they were added.
 */
public class CompositePruner extends LPruner {

	private final List<LPruner> pruners = new ArrayList<LPruner>();

	/**
	 * @param pruner
	 *            the pruner to run after those added before
	 * @return this, so that calls chain
	 */
	public CompositePruner add(LPruner pruner) {
		pruners.add(pruner);
		return this;
	}

	@Override
	public void prune(Cluster cluster) {
		for (LPruner pruner : pruners) {
			pruner.prune(cluster);
		}
	}
}
