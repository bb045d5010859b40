package eu.evsaza.mhl.lisbonimpl.extras.visualization;

import eu.evsaza.mhl.Event;
import eu.evsaza.mhl.Fact;
import eu.evsaza.mhl.lisbonimpl.ClusterLeaf;

import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Window that shows one leaf: its name, its probability, its events with their probabilities and
 * its facts.
 */
public class LeafVisualizer extends JFrame {

	final JTextArea textArea = new JTextArea(20, 60);

	/**
	 * Creates the window, hidden and empty.
	 */
	public LeafVisualizer() {
		textArea.setEditable(false);
		getContentPane().add(new JScrollPane(textArea));
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		pack();
	}

	/**
	 * Shows the leaf and makes the window visible.
	 */
	public void showLeaf(ClusterLeaf leaf) {
		StringBuilder b = new StringBuilder();
		b.append(leaf).append('\n');
		b.append("probability ").append(leaf.getProbability()).append('\n');
		b.append("events:\n");
		for (Map.Entry<Event, Double> entry : leaf.getEventProbabilities().entrySet()) {
			b.append("  ").append(entry.getKey()).append(' ').append(entry.getValue()).append('\n');
		}
		b.append("facts:\n");
		for (Fact fact : leaf.getFactNodes().keySet()) {
			b.append("  ").append(fact).append('\n');
		}
		textArea.setText(b.toString());
		setVisible(true);
	}
}
