/*
 * Prune is a no-op: every leaf stays, nothing is renormalized.
 */
package eu.evsaza.mhl.lisbonimpl.pruner;

import eu.evsaza.mhl.lisbonimpl.Cluster;

/**
 * Prunes nothing.
 */
public class NullPruner extends LPruner {

	@Override
	public void prune(Cluster cluster) {
	}
}
