package eu.evsaza.mhl.lisbonimpl.pruner;

import eu.evsaza.mhl.lisbonimpl.Cluster;
import eu.evsaza.mhl.lisbonimpl.ClusterLeaf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Keeps the k most probable leaves of a cluster; on a tie the earlier leaf stays.
 */
public class BestKPruner extends LPruner {

	private static final Logger logger = Logger.getLogger(BestKPruner.class);

	private final int k;

	/**
	 * @param k
	 *            how many leaves to keep
	 */
	public BestKPruner(int k) {
		this.k = k;
	}

	@Override
	public void prune(Cluster cluster) {
		if (cluster.getLeafs().size() <= k) {
			return;
		}
		List<ClusterLeaf> sorted = new ArrayList<ClusterLeaf>(cluster.getLeafs());
		// A stable sort, from high probability to low, keeps tied leaves in their order.
		Collections.sort(sorted, new Comparator<ClusterLeaf>() {
			public int compare(ClusterLeaf leaf0, ClusterLeaf leaf1) {
				return Double.compare(leaf1.getProbability(), leaf0.getProbability());
			}
		});
		logger.debug("Removing " + (sorted.size() - k) + " leafs");
		for (ClusterLeaf leaf : sorted.subList(k, sorted.size())) {
			cluster.removeLeaf(leaf);
		}
		cluster.normalize();
	}
}
