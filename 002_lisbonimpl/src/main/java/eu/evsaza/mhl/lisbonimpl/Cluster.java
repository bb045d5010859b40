package eu.evsaza.mhl.lisbonimpl;

import eu.evsaza.mhl.Event;
import eu.evsaza.mhl.Fact;
import eu.evsaza.mhl.Watcher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * 
 * Defines a cluster of events & facts which are related to each other. The
 * events and facts of a cluster are kept in a tree of ClusterNodes whose
 * leafs (ClusterLeaf) each carry a probability.
 * 
 * The normalized probability of the cluster is the sum of all its leafs
 * probability; every node holds the sum of the probabilities of the leafs
 * below it.
 */
public class Cluster implements Cloneable {

	private static final Logger logger = Logger.getLogger(Cluster.class);

	/**
	 * isNormalized accepts a leaf sum strictly between these bounds, allowing for rounding in
	 * repeated addition.
	 */
	private final static double minTotal = 0.99;
	private final static double maxTotal = 1.01;

	private final ArrayList<Watcher> watchers;
	private final Map<Fact, Set<ClusterLeaf>> factClusters;
	private final Map<Event, Set<ClusterNode>> eventClusters;

	private ClusterNode root;
	private Set<ClusterLeaf> leafs;
	private List<Constraint> groups;

	/**
	 * Creates a cluster, using a root node, and a first leaf.
	 * 
	 * @param root
	 *            ClusterNode to be attached to the Cluster
	 * @param leaf
	 *            ClusterLeaf to be attached to the Cluster
	 */
	public Cluster(ClusterNode root, ClusterLeaf leaf,
			ArrayList<Watcher> watchers,
			Map<Fact, Set<ClusterLeaf>> factClusters,
			Map<Event, Set<ClusterNode>> eventClusters) {
		this.factClusters = factClusters;
		this.eventClusters = eventClusters;
		this.watchers = watchers;

		// A new cluster starts with its root and single leaf at probability 1 and no groups.
		this.root = root;
		this.root.setProbability(1);

		this.leafs = Sets.create();
		this.leafs.add(leaf);
		leaf.setProbability(1);

		this.groups = new LinkedList<Constraint>();
	}

	/**
	 * Returns the set of leaves that can represent this cluster
	 * 
	 * @return Set of ClusterLeaf
	 */
	public Set<ClusterLeaf> getLeafs() {
		return leafs;
	}

	/**
	 * Returns the list of constraints
	 * 
	 * @return List of Constraints
	 */
	public List<Constraint> getGroups() {

		return this.groups;
	}

	/**
	 * Gets the root ClusterNode of this Cluster
	 * 
	 * @return ClusterNode root
	 */
	public ClusterNode getRoot() {
		return root;
	}

	public void setRoot(ClusterNode root) {
		this.root = root;
	}

	/**
	 * Test if this Cluster is already normalized
	 * 
	 * @return true, if it was already normalized Double comparison is not exact,
	 *         because of double precision error introduction in sum accumulation
	 *         (x += y)
	 */
	public boolean isNormalized() {

		double total = 0;

		for (ClusterLeaf leaf : this.leafs)
			total += leaf.getProbability();

		if (total > minTotal && total < maxTotal)
			return true;
		else
			return false;
	}

	/**
	 * Clears the probabilities of every ClusterNode from the root down
	 */
	private void clearProbabilities() {

		Stack<ClusterNode> nodes = new Stack<ClusterNode>();

		nodes.push(this.root);

		while (!nodes.empty()) {
			ClusterNode node = nodes.pop();

			node.setProbability(0);

			for (ClusterNode child : node.getChildren()) {
				nodes.push(child);
			}
		}
	}

	/**
	 * Removes a given cluster leaf from this cluster, and all constraints
	 * associated
	 * 
	 * @param leaf
	 *            to be removed
	 */
	public void removeLeaf(ClusterLeaf leaf) {
		assert (this.leafs.size() > 1);
		assert (this.leafs.contains(leaf));

		// Remove leaf from cluster
		this.leafs.remove(leaf);

		// Remove leaf from facts clusters
		ArrayList<Fact> removeList = new ArrayList<Fact>();
		// Watchers are told of a fact before it leaves the index; removal is collected and done
		// afterwards.
		for (Fact fact : leaf.getFactNodes().keySet()) {
			this.factClusters.get(fact).remove(leaf);
			if (this.factClusters.get(fact).isEmpty()) {
				for (Watcher w : this.watchers)
					w.removedFact(fact);
				removeList.add(fact);
			}
		}

		for (Fact fact : removeList) {
			this.factClusters.remove(fact);
		}

		// Remove the leaf node from the constraints
		ClusterNode node = leaf.getNode();

		Set<Constraint> removeConstraints = Sets.create();
		for (Constraint group : this.groups) {
			group.getNodes().remove(node);
			if (group.getNodes().isEmpty()) {
				removeConstraints.add(group);
			}
		}
		this.groups.removeAll(removeConstraints);

		// Removes all the events associated with this node
		ArrayList<Event> removeEventList = new ArrayList<Event>();

		for (Event event : node.getEvents()) {
			this.eventClusters.get(event).remove(node);
			if (this.eventClusters.get(event).isEmpty()) {
				for (Watcher w : this.watchers)
					w.removedEvent(event);
				removeEventList.add(event);
			}
		}

		for (Event event : removeEventList) {
			this.eventClusters.remove(event);
		}

		ClusterNode parent = node.getParent();

		// Walk up the tree while the parent has this node as its only child
		while (true) {
			// If the number of child nodes > 1, quits and remove the link to
			// the child node in the parent node
			if (parent.getChildren().size() > 1) {
				// Only the link from the first branching ancestor is cut; the single-child chain
				// below it goes with it.
				parent.getChildren().remove(node);
				break;
			}

			// If the parent does only have one child, we need to remove this
			// intermediate node

			removeEventList.clear();
			// An intermediate single-child node disappears, so its events and group memberships
			// are unregistered first.
			for (Event event : parent.getEvents()) {
				this.eventClusters.get(event).remove(parent);

				// If is the only node, we can raise flag for eliminating this
				// event
				if (this.eventClusters.get(event).isEmpty()) {
					for (Watcher w : this.watchers)
						w.removedEvent(event);
					removeEventList.add(event);
				}
			}

			// Removes all events that are not associated with any node anymore
			for (Event event : removeEventList) {
				this.eventClusters.remove(event);
			}

			// Remove all references to the parent node in existing constraints
			for (Constraint group : Sets.copyOf(this.groups)) {
				group.getNodes().remove(parent);
				if (group.getNodes().isEmpty())
					this.groups.remove(group);
			}

			Set<Constraint> set = Sets.create();
			for (Constraint group : this.groups) {
				group.getNodes().remove(parent);
				if (group.getNodes().isEmpty()) {
					set.add(group);
				}
			}
			this.groups.removeAll(set);

			// Continue one level up with the parent node
			node = parent;
			parent = parent.getParent();
		}
	}

	/**
	 * Removes all the leafs from this Cluster bellow a given node, using the
	 * removeLeaf(ClusterLeaf) interface
	 * 
	 * @param node
	 *            to remove the leafs of
	 * @see removeLeaf(ClusterLeaf)
	 */
	public void removeLeafsOf(ClusterNode node) {

		for (ClusterLeaf leaf : node.getLeafs()) {
			removeLeaf(leaf);
		}
	}

	/**
	 * Updates the members probability values associated with each ClusterNode
	 */
	public void updateProbabilities() {

		// Sums accumulate onto existing values, so every node is zeroed first.
		this.clearProbabilities();

		ClusterNode iter = null;
		// Each leaf adds to all its ancestors up to the root; e.g. leaves 0.2 and 0.3 under node A
		// give A 0.5.
		for (ClusterLeaf leaf : this.leafs) {
			iter = leaf.getNode();

			while (iter != null) {
				iter.setProbability(iter.getProbability()
						+ leaf.getProbability());
				iter = iter.getParent();
			}
		}
	}

	/**
	 * Normalizes the probability values on the leafs
	 */
	public void normalize() {
		double total = 0;

		for (ClusterLeaf leaf : this.leafs)
			total += leaf.getProbability();

		// A zero total yields an infinite multiplier. E.g. leaves 0.3 and 0.1 are scaled by 2.5 to
		// 0.75 and 0.25.
		double mult = 1 / total;

		for (ClusterLeaf leaf : this.leafs)
			leaf.setProbability(leaf.getProbability() * mult);

		updateProbabilities();
	}

	/**
	 * Returns a copy for this Cluster
	 * 
	 * @return Copied Cluster
	 */
	public Cluster copy() {
		// super.clone shares watchers and both index maps with this cluster; groups, nodes and
		// leaves are new and point back at the copy.
		try {
			Cluster cluster = (Cluster) super.clone();

			cluster.groups = new LinkedList<Constraint>();

			for (Constraint group : this.groups)
				cluster.groups.add(group.copy());

			// copy
			cluster.root = this.root.copy(cluster.groups, Maps.<ClusterNode, ClusterNode> create(),
					this.eventClusters, this.factClusters);

			ArrayList<ClusterLeaf> leafs = cluster.collectLeafs(cluster
					.getRoot());

			for (ClusterLeaf leaf : leafs)
				leaf.setCluster(cluster);

			cluster.leafs = Sets.copyOf(leafs);

			for (ClusterNode node : cluster.getNodes()) {
				node.setCluster(cluster);
			}

			return cluster;
		} catch (CloneNotSupportedException e1) {

			logger.fatal(e1);
			e1.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns a copy for this Cluster that keeps only the given groups
	 * 
	 * @return Copied Cluster
	 */
	public Cluster copyWithGroups(Set<Constraint> groups) {
		try {
			Cluster cluster = (Cluster) super.clone();

			cluster.groups = new LinkedList<Constraint>();

			// Only the given groups are copied, not this cluster's own.
			for (Constraint group : groups)
				cluster.groups.add(group.copy());

			// copy
			cluster.root = this.root.copy(cluster.groups, Maps.<ClusterNode, ClusterNode> create(),
					this.eventClusters, this.factClusters);

			ArrayList<ClusterLeaf> leafs = cluster.collectLeafs(cluster
					.getRoot());

			for (ClusterLeaf leaf : leafs)
				leaf.setCluster(cluster);

			cluster.leafs = Sets.copyOf(leafs);

			for (ClusterNode node : cluster.getNodes()) {
				node.setCluster(cluster);
			}

			Set<ClusterNode> referedNodes = Sets.create();

			for (Constraint g : cluster.getGroups())
				referedNodes.addAll(g.getNodes());
			

			// Nodes outside every kept group lose their events, and those entries are also removed
			// from the shared event index.
			for (ClusterNode node : cluster.getNodes()) {
				if (!referedNodes.contains(node)) {
					for (Event event : node.getEvents()) {
						this.eventClusters.get(event).remove(node);
					}
					node.getEvents().clear();
				}
			}

			for (ClusterLeaf leaf : cluster.getLeafs()) {
				for (Fact fact : Sets.copyOf(leaf.getFactNodes().keySet())) {
					// Facts whose node is outside the kept groups are dropped from the leaf and
					// from the shared fact index.
					if (!referedNodes.contains(leaf.getFactNodes().get(fact))) {
						leaf.getFactNodes().remove(fact);
						this.factClusters.get(fact).remove(leaf);
					}
				}
			}

			return cluster;
		} catch (CloneNotSupportedException e1) {

			logger.fatal(e1);
			e1.printStackTrace();
		}

		return null;
	}

	/**
	 * Collects and returns the leafs of this Cluster, starting at a given
	 * ClusterNode
	 * 
	 * @param node
	 *            to gather the leafs from
	 * @see ClusterNode
	 * @return List of ClusterLeaf
	 */
	public ArrayList<ClusterLeaf> collectLeafs(ClusterNode node) {

		ArrayList<ClusterLeaf> list = new ArrayList<ClusterLeaf>();

		// A node carrying a leaf is treated as terminal; its children are not visited.
		if (node.getLeaf() != null) {
			list.add(node.getLeaf());
			return list;
		}

		for (ClusterNode child : node.getChildren()) {
			list.addAll(this.collectLeafs(child));
		}

		return list;
	}

	/***
	 * Gets the reported events related to this cluster
	 * 
	 * @return Set of Event(s) forming
	 */
	public Set<Event> getEvents() {

		Set<Event> events = Sets.create();

		for (ClusterLeaf leaf : this.leafs) {
			events.addAll(leaf.getEvents());
		}

		return events;
	}

	/***
	 * Gets the facts related to this cluster
	 * 
	 * @return Set of Fact(s) forming
	 */
	public Set<Fact> getFacts() {

		Set<Fact> facts = Sets.create();

		for (ClusterLeaf leaf : this.leafs) {
			facts.addAll(leaf.getFactNodes().keySet());
		}

		return facts;
	}

	public Set<ClusterNode> getNodes() {
		return this.collectNodes(root);
	}

	private Set<ClusterNode> collectNodes(ClusterNode root) {
		Set<ClusterNode> nodes = Sets.create();

		for (ClusterNode child : root.getChildren()) {
			nodes.addAll(this.collectNodes(child));
		}

		nodes.add(root);

		return nodes;
	}

	public ClusterLeaf getMostProbableLeaf() {
		// Throws NoSuchElementException when there are no leaves; on ties the first leaf found is
		// kept.
		ClusterLeaf mostProbableLeaf = this.leafs.iterator().next();
		for (ClusterLeaf leaf : this.leafs)
			if (leaf.getProbability() > mostProbableLeaf.getProbability())
				mostProbableLeaf = leaf;

		return mostProbableLeaf;
	}

	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("<Cluster ");
		b.append("hash: ");
		b.append(Integer.toString(hashCode(), 36));
		b.append("; ");
		b.append(leafs.size());
		b.append(" leafs");
		b.append(">");
		return b.toString();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {

		// Delegates to copy, which returns null if cloning fails.
		return this.copy();
	}

}
