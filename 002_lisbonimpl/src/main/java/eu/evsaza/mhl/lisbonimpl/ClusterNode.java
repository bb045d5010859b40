package eu.evsaza.mhl.lisbonimpl;

import eu.evsaza.mhl.Event;
import eu.evsaza.mhl.Fact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A node of a cluster's tree: the events that one generated hypothesis brought. A terminal node
 * carries the leaf that ends its branch.
 */
public class ClusterNode {

	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(ClusterNode.class);

	private ClusterNode parent;
	private final Set<ClusterNode> children = Sets.create();
	private final Set<Event> events = Sets.create();
	private ClusterLeaf leaf;
	private Cluster cluster;
	private double probability;

	/**
	 * Stores the three; the node is not added to the parent's children.
	 */
	public ClusterNode(ClusterNode parent, ClusterLeaf leaf, Cluster cluster) {
		this.parent = parent;
		this.leaf = leaf;
		this.cluster = cluster;
	}

	/**
	 * @return the parent node, null for the root
	 */
	public ClusterNode getParent() {
		return parent;
	}

	/**
	 * @param parent
	 *            the parent node, null for the root
	 */
	public void setParent(ClusterNode parent) {
		this.parent = parent;
	}

	/**
	 * @return the mutable set of child nodes
	 */
	public Set<ClusterNode> getChildren() {
		return children;
	}

	/**
	 * @return the mutable set of events that this node's hypothesis brought
	 */
	public Set<Event> getEvents() {
		return events;
	}

	/**
	 * @return the leaf while this node is terminal, else null
	 */
	public ClusterLeaf getLeaf() {
		return leaf;
	}

	/**
	 * @param leaf
	 *            the leaf of this node, null when it gets children
	 */
	public void setLeaf(ClusterLeaf leaf) {
		this.leaf = leaf;
	}

	/**
	 * @return the cluster of this node
	 */
	public Cluster getCluster() {
		return cluster;
	}

	/**
	 * @param cluster
	 *            the cluster of this node
	 */
	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}

	/**
	 * @return the sum of the probabilities of the leaves below
	 */
	public double getProbability() {
		return probability;
	}

	/**
	 * @param probability
	 *            the sum of the probabilities of the leaves below
	 */
	public void setProbability(double probability) {
		this.probability = probability;
	}

	/**
	 * @return a new list of the leaves below this node
	 */
	public List<ClusterLeaf> getLeafs() {
		List<ClusterLeaf> leafs = new ArrayList<ClusterLeaf>();
		if (leaf != null) {
			leafs.add(leaf);
		}
		for (ClusterNode child : children) {
			leafs.addAll(child.getLeafs());
		}
		return leafs;
	}

	/**
	 * Copies the subtree of this node. Each copy is recorded in copies, added to eventClusters
	 * under its events, and takes its original's place in the groups that hold the original. A
	 * terminal node's copy gets a new leaf whose facts map to the copied nodes. The cluster fields
	 * are left for the caller.
	 * 
	 * @return the copy of this node, with no parent
	 */
	public ClusterNode copy(List<Constraint> groups, Map<ClusterNode, ClusterNode> copies,
			Map<Event, Set<ClusterNode>> eventClusters, Map<Fact, Set<ClusterLeaf>> factClusters) {
		ClusterNode copy = new ClusterNode(copies.get(parent), null, cluster);
		copy.events.addAll(events);
		copy.probability = probability;
		copies.put(this, copy);

		for (Event event : events) {
			eventClusters.get(event).add(copy);
		}
		for (Constraint group : groups) {
			if (group.getNodes().remove(this)) {
				group.getNodes().add(copy);
			}
		}

		if (leaf != null) {
			ClusterLeaf leafCopy = new ClusterLeaf(cluster, copy);
			leafCopy.setProbability(leaf.getProbability());
			Map<Fact, ClusterNode> factNodes = Maps.create();
			for (Map.Entry<Fact, ClusterNode> entry : leaf.getFactNodes().entrySet()) {
				factNodes.put(entry.getKey(), copies.get(entry.getValue()));
				factClusters.get(entry.getKey()).add(leafCopy);
			}
			leafCopy.setFactNodes(factNodes);
			copy.leaf = leafCopy;
		}

		for (ClusterNode child : children) {
			copy.children.add(child.copy(groups, copies, eventClusters, factClusters));
		}
		return copy;
	}

	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("<ClusterNode ");
		b.append("hash: ");
		b.append(Integer.toString(System.identityHashCode(this), 36));
		b.append("; ");
		b.append(events.size());
		b.append(" events");
		b.append(">");
		return b.toString();
	}
}
