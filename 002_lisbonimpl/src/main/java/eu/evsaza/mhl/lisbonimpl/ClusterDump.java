package eu.evsaza.mhl.lisbonimpl;

import eu.evsaza.mhl.Fact;

/**
 * Writes a cluster out as text, for reading when a cluster rule breaks.
 */
public class ClusterDump {

	/**
	 * @return the cluster, its tree indented by depth (nodes with their events and probability,
	 *         leaves with their probability and facts), then a line a group listing its nodes
	 */
	public static String dump(Cluster cluster) {
		StringBuilder b = new StringBuilder();
		b.append(cluster).append('\n');
		dumpNode(b, cluster.getRoot(), 1);
		for (Constraint group : cluster.getGroups()) {
			b.append("group ").append(group.getNodes()).append('\n');
		}
		return b.toString();
	}

	private static void dumpNode(StringBuilder b, ClusterNode node, int depth) {
		indent(b, depth);
		b.append(node).append(" events ").append(node.getEvents());
		b.append(" probability ").append(node.getProbability()).append('\n');
		ClusterLeaf leaf = node.getLeaf();
		if (leaf != null) {
			indent(b, depth + 1);
			b.append(leaf).append(" probability ").append(leaf.getProbability()).append(" facts");
			for (Fact fact : leaf.getFactNodes().keySet()) {
				b.append(' ').append(fact);
			}
			b.append('\n');
		}
		for (ClusterNode child : node.getChildren()) {
			dumpNode(b, child, depth + 1);
		}
	}

	private static void indent(StringBuilder b, int depth) {
		for (int i = 0; i < depth; i++) {
			b.append("  ");
		}
	}
}
