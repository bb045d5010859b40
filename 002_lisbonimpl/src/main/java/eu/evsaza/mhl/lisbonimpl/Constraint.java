package eu.evsaza.mhl.lisbonimpl;

import java.util.Set;

/**
 * A group of cluster nodes that depend on each other and so must stay in one cluster when it is
 * split. Equality is identity.
 */
public class Constraint {

	private final Set<ClusterNode> nodes = Sets.create();

	/**
	 * @return the mutable set of nodes of this group
	 */
	public Set<ClusterNode> getNodes() {
		return nodes;
	}

	/**
	 * @return a new group holding the same nodes
	 */
	public Constraint copy() {
		Constraint constraint = new Constraint();
		constraint.nodes.addAll(this.nodes);
		return constraint;
	}
}
