package eu.evsaza.mhl.lisbonimpl;

import eu.evsaza.mhl.Event;
import eu.evsaza.mhl.Fact;
import eu.evsaza.mhl.Watcher;
import eu.evsaza.mhl.lisbonimpl.pruner.LPruner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Builds, confirms and splits the clusters of an LHypothesesManager. It shares the manager's
 * clusters, watchers and indexes, and keeps eventClusters (event to the nodes holding it) and
 * factClusters (fact to the leaves holding it) true, with no key left on an empty set.
 */
public class ClusterManager {

	private static final Logger logger = Logger.getLogger(ClusterManager.class);

	private final Set<Cluster> clusters;
	private final ArrayList<Watcher> watchers;
	private final Map<Fact, Set<ClusterLeaf>> factClusters;
	private final Map<Event, Set<ClusterNode>> eventClusters;
	private LPruner pruner;

	/**
	 * Shares the given collections with the manager.
	 */
	public ClusterManager(Set<Cluster> clusters, ArrayList<Watcher> watchers, Map<Fact, Set<ClusterLeaf>> factClusters,
			Map<Event, Set<ClusterNode>> eventClusters, LPruner pruner) {
		this.clusters = clusters;
		this.watchers = watchers;
		this.factClusters = factClusters;
		this.eventClusters = eventClusters;
		this.pruner = pruner;
	}

	/**
	 * @return the pruner that runs after every generation
	 */
	public LPruner getPruner() {
		return pruner;
	}

	/**
	 * @param pruner
	 *            the pruner that runs after every generation
	 */
	public void setPruner(LPruner pruner) {
		this.pruner = pruner;
	}

	/**
	 * Returns the cluster that a generation over the required events and facts expands: a new
	 * cluster when no cluster holds any of them, else the clusters that do, merged into the first.
	 * Without splitting every cluster is touched, so that one joint cluster is kept.
	 */
	public Cluster build(Set<Event> reqEvents, Set<Fact> reqFacts, boolean splitEnabled) {
		Set<Cluster> touched = Sets.create();
		if (!splitEnabled) {
			touched.addAll(clusters);
		} else {
			for (Event event : reqEvents) {
				if (eventClusters.containsKey(event)) {
					for (ClusterNode node : eventClusters.get(event)) {
						touched.add(node.getCluster());
					}
				}
			}
			for (Fact fact : reqFacts) {
				if (factClusters.containsKey(fact)) {
					for (ClusterLeaf leaf : factClusters.get(fact)) {
						touched.add(leaf.getCluster());
					}
				}
			}
		}

		if (touched.isEmpty()) {
			ClusterNode root = new ClusterNode(null, null, null);
			ClusterLeaf leaf = new ClusterLeaf(null, root);
			root.setLeaf(leaf);
			Cluster cluster = new Cluster(root, leaf, watchers, factClusters, eventClusters);
			root.setCluster(cluster);
			leaf.setCluster(cluster);
			clusters.add(cluster);
			return cluster;
		}

		Iterator<Cluster> iter = touched.iterator();
		Cluster cluster = iter.next();
		while (iter.hasNext()) {
			merge(cluster, iter.next());
		}
		return cluster;
	}

	/**
	 * Hangs a copy of the other cluster's tree under every leaf of the cluster, and drops the other
	 * cluster. Each group of the other cluster becomes one group holding all copies of its nodes.
	 */
	private void merge(Cluster cluster, Cluster other) {
		logger.debug("Merging " + other + " into " + cluster);
		List<Constraint> mergedGroups = new ArrayList<Constraint>();
		for (int i = 0; i < other.getGroups().size(); i++) {
			mergedGroups.add(new Constraint());
		}

		for (ClusterLeaf leaf : Sets.copyOf(cluster.getLeafs())) {
			List<Constraint> groups = new ArrayList<Constraint>();
			for (Constraint group : other.getGroups()) {
				groups.add(group.copy());
			}
			Map<ClusterNode, ClusterNode> copies = Maps.create();
			ClusterNode copy = other.getRoot().copy(groups, copies, eventClusters, factClusters);
			for (int i = 0; i < groups.size(); i++) {
				mergedGroups.get(i).getNodes().addAll(groups.get(i).getNodes());
			}

			ClusterNode node = leaf.getNode();
			copy.setParent(node);
			node.getChildren().add(copy);
			node.setLeaf(null);
			cluster.getLeafs().remove(leaf);
			for (Fact fact : leaf.getFactNodes().keySet()) {
				factClusters.get(fact).remove(leaf);
			}

			for (ClusterNode copied : copies.values()) {
				copied.setCluster(cluster);
				ClusterLeaf newLeaf = copied.getLeaf();
				if (newLeaf != null) {
					newLeaf.setCluster(cluster);
					newLeaf.setProbability(leaf.getProbability() * newLeaf.getProbability());
					newLeaf.getFactNodes().putAll(leaf.getFactNodes());
					for (Fact fact : leaf.getFactNodes().keySet()) {
						factClusters.get(fact).add(newLeaf);
					}
					cluster.getLeafs().add(newLeaf);
				}
			}
		}

		cluster.getGroups().addAll(mergedGroups);
		clusters.remove(other);
		forget(other);
		cluster.updateProbabilities();
	}

	/**
	 * Confirms the events on the path of every leaf, moves the root down past empty single-child
	 * nodes, drops the groups that hold nothing and the cluster when it holds nothing.
	 * 
	 * @return true when any event was confirmed
	 */
	public boolean confirm(Cluster cluster) {
		Iterator<ClusterLeaf> leafs = cluster.getLeafs().iterator();
		Set<Event> confirmed = leafs.next().getEvents();
		while (leafs.hasNext() && !confirmed.isEmpty()) {
			confirmed.retainAll(leafs.next().getEvents());
		}
		for (Event event : confirmed) {
			for (ClusterNode node : eventClusters.remove(event)) {
				node.getEvents().remove(event);
			}
		}
		for (Event event : confirmed) {
			for (Watcher w : watchers) {
				w.confirmedEvent(event);
			}
		}

		Set<ClusterNode> factNodes = Sets.create();
		for (ClusterLeaf leaf : cluster.getLeafs()) {
			factNodes.addAll(leaf.getFactNodes().values());
		}

		ClusterNode root = cluster.getRoot();
		while (root.getChildren().size() == 1 && root.getEvents().isEmpty() && !factNodes.contains(root)) {
			for (Constraint group : cluster.getGroups()) {
				group.getNodes().remove(root);
			}
			root = root.getChildren().iterator().next();
			root.setParent(null);
			cluster.setRoot(root);
		}

		for (Iterator<Constraint> groups = cluster.getGroups().iterator(); groups.hasNext();) {
			boolean holds = false;
			for (ClusterNode node : groups.next().getNodes()) {
				if (!node.getEvents().isEmpty() || factNodes.contains(node)) {
					holds = true;
					break;
				}
			}
			if (!holds) {
				groups.remove();
			}
		}

		if (cluster.getEvents().isEmpty() && cluster.getFacts().isEmpty()) {
			clusters.remove(cluster);
		}
		return !confirmed.isEmpty();
	}

	/**
	 * Splits the cluster into one copy for each set of groups that share nodes. In each copy the
	 * leaves that hold the same events and facts are merged; the events and facts that no copy
	 * holds leave the indexes, and the original is emptied.
	 */
	public void split(Cluster cluster) {
		Map<ClusterNode, Set<Constraint>> partOf = Maps.create();
		for (Constraint group : cluster.getGroups()) {
			Set<Constraint> part = Sets.create();
			part.add(group);
			for (ClusterNode node : group.getNodes()) {
				if (partOf.containsKey(node)) {
					part.addAll(partOf.get(node));
				}
			}
			for (Constraint member : part) {
				for (ClusterNode node : member.getNodes()) {
					partOf.put(node, part);
				}
			}
		}
		Set<Set<Constraint>> parts = Sets.copyOf(partOf.values());
		if (parts.size() <= 1) {
			return;
		}

		logger.debug("Splitting " + cluster + " in " + parts.size() + " parts");
		clusters.remove(cluster);
		for (Set<Constraint> part : parts) {
			Cluster copy = cluster.copyWithGroups(part);
			Map<List<Set<?>>, ClusterLeaf> firsts = Maps.create();
			for (ClusterLeaf leaf : Sets.copyOf(copy.getLeafs())) {
				List<Set<?>> key = Arrays.<Set<?>> asList(leaf.getEvents(), Sets.copyOf(leaf.getFactNodes().keySet()));
				ClusterLeaf first = firsts.get(key);
				if (first == null) {
					firsts.put(key, leaf);
				} else {
					first.setProbability(first.getProbability() + leaf.getProbability());
					copy.removeLeaf(leaf);
				}
			}
			copy.updateProbabilities();
			clusters.add(copy);
		}

		forget(cluster);
		for (ClusterNode node : cluster.getNodes()) {
			node.getEvents().clear();
		}
		for (ClusterLeaf leaf : cluster.getLeafs()) {
			leaf.getFactNodes().clear();
		}
		cluster.getGroups().clear();
	}

	/**
	 * Takes the cluster's nodes out of eventClusters and its leaves out of factClusters; an event
	 * or fact that nothing holds any more leaves its index, and the watchers are told.
	 */
	private void forget(Cluster cluster) {
		for (ClusterNode node : cluster.getNodes()) {
			for (Event event : node.getEvents()) {
				Set<ClusterNode> nodes = eventClusters.get(event);
				nodes.remove(node);
				if (nodes.isEmpty()) {
					eventClusters.remove(event);
					for (Watcher w : watchers) {
						w.removedEvent(event);
					}
				}
			}
		}
		for (ClusterLeaf leaf : cluster.getLeafs()) {
			for (Fact fact : leaf.getFactNodes().keySet()) {
				Set<ClusterLeaf> leafs = factClusters.get(fact);
				leafs.remove(leaf);
				if (leafs.isEmpty()) {
					factClusters.remove(fact);
					for (Watcher w : watchers) {
						w.removedFact(fact);
					}
				}
			}
		}
	}
}
