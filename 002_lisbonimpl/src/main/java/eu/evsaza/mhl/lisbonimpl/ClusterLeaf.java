package eu.evsaza.mhl.lisbonimpl;

import eu.evsaza.mhl.Event;
import eu.evsaza.mhl.Fact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The end of a branch of a cluster's tree: one whole hypothesis of the cluster, with its
 * probability and the facts that it holds.
 */
public class ClusterLeaf {

	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(ClusterLeaf.class);

	private Cluster cluster;
	private ClusterNode node;
	private double probability;
	private Map<Fact, ClusterNode> factNodes = Maps.create();

	/**
	 * Creates a leaf with no facts.
	 */
	public ClusterLeaf(Cluster cluster, ClusterNode node) {
		this.cluster = cluster;
		this.node = node;
	}

	/**
	 * @return the terminal node that carries this leaf
	 */
	public ClusterNode getNode() {
		return node;
	}

	/**
	 * @param node
	 *            the terminal node that carries this leaf
	 */
	public void setNode(ClusterNode node) {
		this.node = node;
	}

	/**
	 * @return the cluster of this leaf
	 */
	public Cluster getCluster() {
		return cluster;
	}

	/**
	 * @param cluster
	 *            the cluster of this leaf
	 */
	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}

	/**
	 * @return the probability of this hypothesis
	 */
	public double getProbability() {
		return probability;
	}

	/**
	 * @param probability
	 *            the probability of this hypothesis
	 */
	public void setProbability(double probability) {
		this.probability = probability;
	}

	/**
	 * @return each fact of this leaf mapped to the node whose hypothesis brought it
	 */
	public Map<Fact, ClusterNode> getFactNodes() {
		return factNodes;
	}

	/**
	 * @param factNodes
	 *            each fact of this leaf mapped to the node whose hypothesis brought it
	 */
	public void setFactNodes(Map<Fact, ClusterNode> factNodes) {
		this.factNodes = factNodes;
	}

	/**
	 * @return the nodes from this leaf's node up to the root
	 */
	public List<ClusterNode> getNodes() {
		List<ClusterNode> nodes = new ArrayList<ClusterNode>();
		for (ClusterNode iter = node; iter != null; iter = iter.getParent()) {
			nodes.add(iter);
		}
		return nodes;
	}

	/**
	 * @return a new set of the events on this leaf's path
	 */
	public Set<Event> getEvents() {
		Set<Event> events = Sets.create();
		for (ClusterNode iter : getNodes()) {
			events.addAll(iter.getEvents());
		}
		return events;
	}

	/**
	 * @return each event on this leaf's path mapped to the probability of the node that holds it
	 */
	public Map<Event, Double> getEventProbabilities() {
		Map<Event, Double> events = Maps.create();
		for (ClusterNode iter : getNodes()) {
			for (Event event : iter.getEvents()) {
				events.put(event, iter.getProbability());
			}
		}
		return events;
	}

	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("<ClusterLeaf ");
		b.append("hash: ");
		b.append(Integer.toString(System.identityHashCode(this), 36));
		b.append("; ");
		b.append(factNodes.size());
		b.append(" facts");
		b.append(">");
		return b.toString();
	}
}
