package eu.evsaza.mhl.lisbonimpl.pruner;

import eu.evsaza.mhl.lisbonimpl.Cluster;
import eu.evsaza.mhl.pruner.Pruner;

/**
 * A pruner of this implementation: cuts leaves of one cluster.
 */
public abstract class LPruner implements Pruner {

	/**
	 * Removes the unlikely leaves of the cluster, leaving it normalized.
	 * 
	 * @param cluster
	 *            the cluster to prune
	 */
	public abstract void prune(Cluster cluster);
}
