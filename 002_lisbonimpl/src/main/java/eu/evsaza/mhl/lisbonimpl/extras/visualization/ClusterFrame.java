package eu.evsaza.mhl.lisbonimpl.extras.visualization;

import eu.evsaza.mhl.lisbonimpl.Cluster;
import eu.evsaza.mhl.lisbonimpl.ClusterDump;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Window that shows the dump of every cluster of a live set, read again whenever the window is
 * brought to the front.
 */
public class ClusterFrame extends JFrame {

	final JTextArea textArea = new JTextArea(30, 80);
	private final Set<Cluster> clusters;

	/**
	 * @param clusters
	 *            the live set of clusters to show
	 */
	public ClusterFrame(Set<Cluster> clusters) {
		this.clusters = clusters;
		setTitle("Clusters");
		textArea.setEditable(false);
		getContentPane().add(new JScrollPane(textArea));
		addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent event) {
				refresh();
			}
		});
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		refresh();
		pack();
	}

	private void refresh() {
		StringBuilder b = new StringBuilder();
		for (Cluster cluster : clusters) {
			b.append(ClusterDump.dump(cluster)).append('\n');
		}
		textArea.setText(b.toString());
	}
}
