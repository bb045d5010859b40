/*
 * Swing window that shows the manager's clusters as a JUNG forest: each cluster vertex links to
 * its root node, nodes link to their child nodes, and a node with a leaf links to that leaf
 * instead. Vertex names are prefixed toString strings ([C], [EG], [L]), and vertexObjects maps
 * them back to model objects so clicking a leaf vertex opens it in the LeafVisualizer. As a
 * Watcher it acts only on bestHypothesis, which calls update to rebuild the graph and both
 * layouts. A toggle animates between tree and radial layouts, and the radial mode draws a circle
 * for each ring radius.
 */
package eu.evsaza.mhl.lisbonimpl.extras.visualization;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.algorithms.layout.PolarPoint;
import edu.uci.ics.jung.algorithms.layout.RadialTreeLayout;
import edu.uci.ics.jung.algorithms.layout.TreeLayout;
import edu.uci.ics.jung.graph.DelegateForest;
import edu.uci.ics.jung.graph.DelegateTree;
import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseMultigraph;
import edu.uci.ics.jung.graph.Forest;
import edu.uci.ics.jung.graph.Tree;
import edu.uci.ics.jung.visualization.GraphZoomScrollPane;
import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.VisualizationServer;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.CrossoverScalingControl;
import edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse;
import edu.uci.ics.jung.visualization.control.GraphMouseListener;
import edu.uci.ics.jung.visualization.control.ModalGraphMouse;
import edu.uci.ics.jung.visualization.control.ScalingControl;
import edu.uci.ics.jung.visualization.decorators.EdgeShape;
import edu.uci.ics.jung.visualization.decorators.ToStringLabeller;
import edu.uci.ics.jung.visualization.layout.LayoutTransition;
import edu.uci.ics.jung.visualization.util.Animator;

import eu.evsaza.mhl.Event;
import eu.evsaza.mhl.Fact;
import eu.evsaza.mhl.HypothesesManager;
import eu.evsaza.mhl.Hypothesis;
import eu.evsaza.mhl.Watcher;
import eu.evsaza.mhl.lisbonimpl.LHypothesesManager;
import eu.evsaza.mhl.lisbonimpl.Cluster;
import eu.evsaza.mhl.lisbonimpl.ClusterLeaf;
import eu.evsaza.mhl.lisbonimpl.ClusterNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.apache.commons.collections15.Factory;
import org.apache.log4j.Logger;

public class ClusterVisualizer extends JFrame implements Watcher {
	private static final Logger logger = Logger.getLogger(ClusterVisualizer.class);

	private enum LayoutMode {
		RADIAL, TREE
	}

	/**
	 * One forest instance for the window's lifetime; rebuildGraph empties and refills it in place.
	 */
	final Forest<String, Integer> graph = new DelegateForest<String, Integer>();
	boolean enabled = true;
	Factory<DirectedGraph<String, Integer>> graphFactory = new Factory<DirectedGraph<String, Integer>>() {

		public DirectedGraph<String, Integer> create() {
			return new DirectedSparseMultigraph<String, Integer>();
		}
	};

	Factory<Tree<String, Integer>> treeFactory = new Factory<Tree<String, Integer>>() {

		public Tree<String, Integer> create() {
			return new DelegateTree<String, Integer>(graphFactory);
		}
	};

	/**
	 * Edges need distinct ids; the counter is never reset, so ids keep rising across rebuilds.
	 */
	Factory<Integer> edgeIdFactory = new Factory<Integer>() {
		int edgeCount = 0;

		public Integer create() {
			return edgeCount++;
		}
	};

	Factory<String> vertexNameFactory = new Factory<String>() {
		int vertexCount = 0;

		public String create() {
			return "V" + vertexCount++;
		}
	};
	VisualizationViewer<String, Integer> viewer;
	VisualizationServer.Paintable radialOverlay;
	String title;
	Layout<String, Integer> treeLayout;
	RadialTreeLayout<String, Integer> radialLayout;

	private LHypothesesManager manager;
	private LayoutMode layoutMode;

	/**
	 * Filled by rebuildGraph and addGroup, keyed by the same prefixed names as the vertices; the
	 * click listener acts only when the value is a ClusterLeaf.
	 */
	private Map<String, Object> vertexObjects;
	private LeafVisualizer leafVisualizer;

	/**
	 * The cast means any manager other than an LHypothesesManager makes this constructor throw
	 * ClassCastException. Order matters: this.manager must be set before rebuildGraph reads its
	 * clusters, and radialLayout must exist before RadialOverlay computes its radii.
	 */
	public ClusterVisualizer(HypothesesManager manager) {
		manager.register(this);
		leafVisualizer = new LeafVisualizer();
		vertexObjects = new HashMap<String, Object>();
		this.manager = (LHypothesesManager) manager;
		layoutMode = LayoutMode.TREE;

		setTitle("Cluster Visualizer");
		leafVisualizer.setTitle("Leaf Visualizer");
		rebuildGraph();

		this.treeLayout = new TreeLayout<String, Integer>(graph);
		this.radialLayout = new RadialTreeLayout<String, Integer>(graph);
		// Sized to match the viewer's 600 by 600 area, since the overlay circles are centered on
		// this layout's center.
		radialLayout.setSize(new Dimension(600, 600));

		viewer = new VisualizationViewer<String, Integer>(treeLayout, new Dimension(600, 600));
		viewer.getRenderContext().setEdgeShapeTransformer(new EdgeShape.Line());
		viewer.getRenderContext().setVertexLabelTransformer(new ToStringLabeller<String>());
		viewer.setVertexToolTipTransformer(new ToStringLabeller<String>());

		radialOverlay = new RadialOverlay();
		viewer.addGraphMouseListener(new GraphMouseListener<String>() {
			public void graphClicked(String vertName, MouseEvent event) {
				if (vertexObjects.get(vertName) instanceof ClusterLeaf) {
					ClusterLeaf leaf = (ClusterLeaf) vertexObjects.get(vertName);
					leafVisualizer.showLeaf(leaf);
				}
			}
			public void graphPressed(String vertName, MouseEvent event) {	
			}
			public void graphReleased(String vertName, MouseEvent event) {	
			}
		});

		Container content = getContentPane();
		GraphZoomScrollPane panel = new GraphZoomScrollPane(viewer);
		content.add(panel);
		final DefaultModalGraphMouse graphMouse = new DefaultModalGraphMouse();
		viewer.setGraphMouse(graphMouse);
		JComboBox modeBox = graphMouse.getModeComboBox();
		modeBox.addItemListener(graphMouse.getModeListener());
		graphMouse.setMode(ModalGraphMouse.Mode.TRANSFORMING);
		final ScalingControl scaler = new CrossoverScalingControl();

		JButton plus = new JButton("+");
		plus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each press scales by 1.1 around the view center and minus by 1/1.1, so one press
				// of each returns to the starting scale.
				scaler.scale(viewer, 1.1f, viewer.getCenter());
			}
		});
		JButton minus = new JButton("-");
		minus.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				scaler.scale(viewer, 1 / 1.1f, viewer.getCenter());
			}
		});

		JToggleButton radial = new JToggleButton("Radial");
		radial.addItemListener(new ItemListener() {
			// Records layoutMode so update can restore the same mode after a rebuild; the view
			// transform is reset to identity so the new layout is not drawn with the old pan and
			// zoom.
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					layoutMode = LayoutMode.RADIAL;
					LayoutTransition<String, Integer> lt =
							new LayoutTransition<String, Integer>(viewer, treeLayout, radialLayout);
					Animator animator = new Animator(lt);
					animator.start();
					viewer.getRenderContext().getMultiLayerTransformer().setToIdentity();
					viewer.addPreRenderPaintable(radialOverlay);
				} else {
					layoutMode = LayoutMode.TREE;
					LayoutTransition<String, Integer> lt =
							new LayoutTransition<String, Integer>(viewer, radialLayout, treeLayout);
					Animator animator = new Animator(lt);
					animator.start();
					viewer.getRenderContext().getMultiLayerTransformer().setToIdentity();
					viewer.removePreRenderPaintable(radialOverlay);
				}
				viewer.repaint();
			}
		});
		JPanel scaleGrid = new JPanel(new GridLayout(1, 0));
		scaleGrid.setBorder(BorderFactory.createTitledBorder("Zoom"));
		JPanel controls = new JPanel();
		scaleGrid.add(plus);
		scaleGrid.add(minus);
		controls.add(radial);
		controls.add(scaleGrid);
		controls.add(modeBox);
		content.add(controls, BorderLayout.SOUTH);

		setName("ClusterVisualizer.mainFrame");

		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		this.pack();
	}

	/**
	 * Radii are computed once, at construction, from radialLayout's polar locations and kept in a
	 * set, so vertices on the same ring produce a single circle; update builds a new overlay after
	 * replacing the layouts so the radii match the new graph.
	 */
	class RadialOverlay implements VisualizationServer.Paintable {

		Collection<Double> radii;

		public RadialOverlay() {
			radii = computeRadii();
		}

		private Collection<Double> computeRadii() {
			Set<Double> radii = new HashSet<Double>();
			Map<String, PolarPoint> polarLocations = radialLayout.getPolarLocations();

			for (String v : graph.getVertices()) {
				PolarPoint pp = polarLocations.get(v);
				radii.add(pp.getRadius());
			}
			return radii;
		}

		public void paint(Graphics g) {
			g.setColor(Color.white);
			Graphics2D g2d = (Graphics2D) g;
			Point2D center = radialLayout.getCenter();

			// Each circle is built in layout coordinates around the layout center and then passed
			// through the layout-layer transform, so it follows panning and zooming with the
			// vertices.
			Ellipse2D ellipse = new Ellipse2D.Double();
			for (double d : radii) {
				ellipse.setFrameFromDiagonal(center.getX() - d, center.getY() - d,
						center.getX() + d, center.getY() + d);
				Shape shape = viewer.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.LAYOUT).transform(ellipse);
				g2d.draw(shape);
			}
		}

		public boolean useTransform() {
			return true;
		}
	}

	/**
	 * Removal re-reads the first element on each pass instead of iterating, so the loop never
	 * walks a collection it is changing; edges go before vertices. Vertex names come from
	 * toString, so objects whose strings are equal share a single vertex.
	 */
	private void rebuildGraph() {
		Collection<Integer> e = graph.getEdges();
		while (!e.isEmpty()) {
			graph.removeEdge(e.iterator().next());
		}
		Collection<String> v = graph.getVertices();
		while (!v.isEmpty()) {
			graph.removeVertex(v.iterator().next());
		}
		for (Cluster cluster : manager.getClusters()) {
			graph.addVertex("[C] " + cluster.toString());
			vertexObjects.put("[C] " + cluster.toString(), cluster);
			// The root node's vertex is created by this addEdge call, which is why addGroup can
			// add edges from it without adding the vertex first.
			graph.addEdge(edgeIdFactory.create(),
					"[C] " + cluster.toString(), "[EG] " + cluster.getRoot().toString());
			vertexObjects.put("[EG] " + cluster.getRoot().toString(), cluster.getRoot());
			addGroup(cluster.getRoot());
		}
	}

	/**
	 * Depth-first recursion: a node with a leaf gets only the leaf edge and its children are not
	 * visited; otherwise each child gets an edge from this node and is expanded in turn.
	 */
	private void addGroup(ClusterNode group) {
		if (group.getLeaf() != null) {
			graph.addEdge(edgeIdFactory.create(),
					"[EG] " + group.toString(), "[L] " + group.getLeaf().toString());
			vertexObjects.put("[L] " + group.getLeaf().toString(), group.getLeaf());
		} else {
			for (ClusterNode eventGroup : group.getChildren()) {
				graph.addEdge(edgeIdFactory.create(),
						"[EG] " + group.toString(), "[EG] " + eventGroup.toString());
				vertexObjects.put("[EG] " + eventGroup.toString(), eventGroup);
				addGroup(eventGroup);
			}
		}
	}

	/**
	 * Does nothing while hidden. The graph is rebuilt and the layouts are swapped on the event
	 * thread, so painting never sees a half-built graph. invokeAndWait blocks the caller until
	 * that is done, and throws an Error if called on the event thread itself.
	 */
	public void update() {
		if (isVisible()) {
			try {
				EventQueue.invokeAndWait(new Runnable() {
					public void run() {
						rebuildGraph();
						// Both layouts are rebuilt because the old ones were created over the
						// previous graph contents; the overlay is removed and recreated because
						// its radii are fixed when it is constructed.
						treeLayout = new TreeLayout<String, Integer>(graph);
						radialLayout = new RadialTreeLayout<String, Integer>(graph);
						viewer.removePreRenderPaintable(radialOverlay);
						radialOverlay = new RadialOverlay();

						// Reapplies the mode chosen with the toggle, adding the overlay back only
						// in radial mode.
						switch (layoutMode) {
							case RADIAL:
								viewer.getModel().setGraphLayout(radialLayout);
								viewer.addPreRenderPaintable(radialOverlay);
								break;
							case TREE:
								viewer.getModel().setGraphLayout(treeLayout);
								break;
							default:
								break;
						}
					}
				});
			} catch (InterruptedException ex) {
				// Failures go to java.util.logging at SEVERE rather than to the log4j logger
				// field; the graph is then left as it was before the call.
				java.util.logging.Logger.getLogger(ClusterVisualizer.class.getName()).log(Level.SEVERE, null, ex);
			} catch (InvocationTargetException ex) {
				java.util.logging.Logger.getLogger(ClusterVisualizer.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

	}

	public LeafVisualizer getLeafVisualizer() {
		return leafVisualizer;
	}

	public void newFact(Fact fact) {
	}

	public void newFacts(Collection<Fact> facts) {
	}

	public void removedFact(Fact fact) {
	}

	public void removedFacts(Collection<Fact> facts) {
	}

	public void newEvent(Event event) {
	}

	public void newEvents(Collection<Event> events) {
	}

	public void removedEvent(Event event) {
	}

	public void removedEvents(Collection<Event> events) {
	}

	public void confirmedEvent(Event event) {
	}

	public void confirmedEvents(Collection<Event> events) {
	}

	/**
	 * The only Watcher callback with an effect, so the view refreshes once per best-hypothesis
	 * announcement, on the thread that makes that announcement.
	 */
	public void bestHypothesis(Hypothesis hypothesis) {
		update();
	}
}
