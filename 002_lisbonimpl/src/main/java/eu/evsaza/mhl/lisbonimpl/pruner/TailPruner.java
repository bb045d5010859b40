package eu.evsaza.mhl.lisbonimpl.pruner;

import eu.evsaza.mhl.lisbonimpl.Cluster;
import eu.evsaza.mhl.lisbonimpl.ClusterLeaf;
import eu.evsaza.mhl.lisbonimpl.ClusterNode;
import eu.evsaza.mhl.lisbonimpl.Sets;

/**
 * N-scan pruning: keeps only the leaves below the node tailLength levels above the most probable
 * leaf, which settles the choices older than tailLength generations.
 */
public class TailPruner extends LPruner {

	private final int tailLength;

	/**
	 * @param tailLength
	 *            how many generations stay open
	 */
	public TailPruner(int tailLength) {
		this.tailLength = tailLength;
	}

	@Override
	public void prune(Cluster cluster) {
		ClusterNode ancestor = cluster.getMostProbableLeaf().getNode();
		for (int i = 0; i < tailLength; i++) {
			ancestor = ancestor.getParent();
			if (ancestor == null) {
				return;
			}
		}
		for (ClusterLeaf leaf : Sets.copyOf(cluster.getLeafs())) {
			if (!leaf.getNodes().contains(ancestor)) {
				cluster.removeLeaf(leaf);
			}
		}
		cluster.normalize();
	}
}
