package eu.evsaza.mhl.lisbonimpl;

import eu.evsaza.mhl.Event;
import eu.evsaza.mhl.Fact;

import java.util.Map;
import java.util.Set;

/**
 * Checks that a manager's event and fact indexes match what its clusters hold.
 */
public class ConsistencyChecker {

	private static LHypothesesManager manager;

	/**
	 * Remembers the manager that check looks at.
	 */
	public static void install(LHypothesesManager manager) {
		ConsistencyChecker.manager = manager;
	}

	/**
	 * Rebuilds both indexes from the clusters' nodes and leaves and compares them with the
	 * manager's.
	 * 
	 * @throws IllegalStateException
	 *             naming the index that is off
	 */
	public void check() {
		Map<Event, Set<ClusterNode>> eventClusters = Maps.create();
		Map<Fact, Set<ClusterLeaf>> factClusters = Maps.create();
		for (Cluster cluster : manager.getClusters()) {
			for (ClusterNode node : cluster.getNodes()) {
				for (Event event : node.getEvents()) {
					add(eventClusters, event, node);
				}
			}
			for (ClusterLeaf leaf : cluster.getLeafs()) {
				for (Fact fact : leaf.getFactNodes().keySet()) {
					add(factClusters, fact, leaf);
				}
			}
		}
		if (!eventClusters.equals(manager.getEventClusters())) {
			throw new IllegalStateException("The event index (eventClusters) does not match the clusters.");
		}
		if (!factClusters.equals(manager.getFactClusters())) {
			throw new IllegalStateException("The fact index (factClusters) does not match the clusters.");
		}
	}

	private static <K, V> void add(Map<K, Set<V>> index, K key, V value) {
		if (!index.containsKey(key)) {
			index.put(key, Sets.<V> create());
		}
		index.get(key).add(value);
	}
}
