/*
 * Runs the multiple-hypothesis cycle over a set of clusters of events and facts.
 * generateHypotheses has the ClusterManager build one cluster for the required events and facts,
 * asks the generator for hypotheses on each leaf of it, and grows every leaf into child leaves
 * weighted by hypothesis probability. The cluster is then pruned, normalized, confirmed, split if
 * nothing was confirmed, and pruned by the required-predicate pruner, and the best hypothesis goes
 * to the watchers. The clusters set and the fact and event indexes are shared with the
 * ClusterManager, so changes on either side show in both.
 */
package eu.evsaza.mhl.lisbonimpl;

import eu.evsaza.mhl.Event;
import eu.evsaza.mhl.Fact;
import eu.evsaza.mhl.HypothesesManager;
import eu.evsaza.mhl.Hypothesis;
import eu.evsaza.mhl.MayBeRequiredPredicate;
import eu.evsaza.mhl.Watcher;
import eu.evsaza.mhl.generator.HypothesesGenerator;
import eu.evsaza.mhl.lisbonimpl.state.StateReset;
import eu.evsaza.mhl.lisbonimpl.generator.LGeneratedHypotheses;
import eu.evsaza.mhl.lisbonimpl.generator.LGeneratedHypothesis;
import eu.evsaza.mhl.lisbonimpl.pruner.BestKPruner;
import eu.evsaza.mhl.lisbonimpl.pruner.LPruner;
import eu.evsaza.mhl.lisbonimpl.pruner.NullPruner;
import eu.evsaza.mhl.pruner.Pruner;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class LHypothesesManager implements HypothesesManager {

	private static final Logger logger = Logger
			.getLogger(LHypothesesManager.class);
	/**
	 * When true, the warnings about odd generated hypotheses are also printed to standard error.
	 */
	public static boolean debug = false;
	private final Set<Cluster> clusters;
	private final ClusterManager builder;
	private final ArrayList<Watcher> watchers;
	/**
	 * Each fact maps to the leaves whose fact map holds it; once a fact's set empties, the entry
	 * is removed and the watchers get removedFact.
	 */
	private final Map<Fact, Set<ClusterLeaf>> factClusters;
	/**
	 * Each event maps to the cluster nodes carrying it, with the same removal and
	 * newEvent/removedEvent rules as the fact index.
	 */
	private final Map<Event, Set<ClusterNode>> eventClusters;
	private int version = 1;
	private MayBeRequiredPredicate requiredPredicate;
	/**
	 * Runs after the split step; it is a NullPruner until setRequiredPredicate installs one, and
	 * it is separate from the builder's pruner set by setPruner.
	 */
	private LPruner pruner = new NullPruner();
	private LHypothesis bestHypothesis;
	/**
	 * A fair lock covering a whole generation cycle and the best-hypothesis computation, so the
	 * two never interleave.
	 */
	private final Lock lock = new ReentrantLock(true);

	// monitoring
	private long generationCount = 0;

	private boolean splitEnabled = true;

	private BufferedWriter clusterLog;

	public LHypothesesManager() {
		try {
			// If the file can't be opened, the error is only logged and clusterLog stays null.
			clusterLog = new BufferedWriter(new FileWriter("clusters.log"));
		} catch (IOException e) {
			logger.error(e);

		}
		this.clusters = Sets.create();
		this.watchers = new ArrayList<Watcher>();

		this.factClusters = Maps.create();
		this.eventClusters = Maps.create();
		// The builder gets the same collections, so the clusters it builds, merges and splits
		// update this manager's indexes directly.
		this.builder = new ClusterManager(clusters, watchers, factClusters,
				eventClusters, new NullPruner());

		ConsistencyChecker.install(this);

		// By default every event and fact may be required; this predicate is stored but has no
		// effect on pruning until setRequiredPredicate replaces the pruner.
		this.requiredPredicate = new MayBeRequiredPredicate() {
			@Override
			public boolean mayBeRequired(Event event) {
				return true;
			}

			@Override
			public boolean mayBeRequired(Fact fact) {
				return true;
			}
		};

		this.pruner = new NullPruner();
	}

	@Override
	public void generateHypotheses(HypothesesGenerator generator,
			Set<Event> reqEvents, Set<Fact> reqFacts) {
		// The lock is released before computeBestHypothesis, which takes it again, and the
		// watchers are called outside it.
		lock.lock();
		try {
			logger.info("Visiting generator "
					+ generator.getClass().getName());

			resetState();
			new ConsistencyChecker().check();

			long start, stop;
			double mult;

			start = System.currentTimeMillis();
			Cluster cluster = this.builder.build(reqEvents, reqFacts,
					splitEnabled);

			stop = System.currentTimeMillis();
			logger.info("[Performance Info] " + (stop - start) / 1000.00
					+ " to find and merge clusters");

			// Constraint grouping every node created in this generation
			Constraint constraint = new Constraint();
			cluster.getGroups().add(constraint);

			Map<ClusterLeaf, LGeneratedHypotheses> generatedMap = Maps
					.create();

			ArrayList<Double> probabilities = new ArrayList<Double>();

			logger.info("Cluster has " + cluster.getLeafs().size() + " leafs");

			start = System.currentTimeMillis();
			// Returns 1 over the summed prior probability of the leaves that got hypotheses; e.g.
			// if leaves of 0.5 and 0.3 remain, mult is 1.25.
			mult = visitGenerator(cluster, reqEvents, reqFacts, generator,
					probabilities, generatedMap);
			stop = System.currentTimeMillis();

			resetState();
			logger.info("[Performance Info] " + (stop - start) / 1000.00
					+ " to visit "
					+ generator.getClass().getSimpleName());
			start = System.currentTimeMillis();
			// Update the leafs using the computed total probability multiplier
			updateLeafs(cluster, generatedMap, constraint, mult);
			stop = System.currentTimeMillis();
			logger.info("[Performance Info] " + (stop - start) / 1000.00
					+ " to update cluster leafs");

			new ConsistencyChecker().check();

			// Prune with the configured pruner
			start = System.currentTimeMillis();
			this.builder.getPruner().prune(cluster);

			stop = System.currentTimeMillis();

			logger.info("[Performance Info] " + (stop - start) / 1000.00
					+ " to prune cluster");

			cluster.normalize();
			cluster.updateProbabilities();

			// Confirm facts and events
			start = System.currentTimeMillis();
			// confirm's result decides whether the cluster is split below.
			boolean confirmed = this.builder.confirm(cluster);

			stop = System.currentTimeMillis();

			logger.info("[Performance Info] " + (stop - start) / 1000.00
					+ " to confirm facts and events");

			new ConsistencyChecker().check();

			// Split the cluster if nothing was confirmed and splitting is enabled
			if ((!confirmed) && (splitEnabled)) {
				start = System.currentTimeMillis();

				this.builder.split(cluster);

				stop = System.currentTimeMillis();

				logger.info("[Performance Info] " + (stop - start) / 1000.00
						+ " to split cluster");
				new ConsistencyChecker().check();
			}
			// Apply the required-predicate pruner
			this.pruner.prune(cluster);

			new ConsistencyChecker().check();
			// Confirmation runs again because the pruning above may have changed the leaves.
			builder.confirm(cluster);
			new ConsistencyChecker().check();

			// Every cluster, not only this one, must have leaf probabilities summing to between
			// 0.99 and 1.01.
			for (Cluster iterCluster : clusters) {
				assert iterCluster.isNormalized();
			}

			logger.info("Cluster num       events = "
					+ cluster.getEvents().size());
			logger.info("Cluster num        facts = "
					+ cluster.getFacts().size());
			logger.info("Cluster num event groups = "
					+ cluster.getNodes().size());
			logger.info("Cluster num        leafs = "
					+ cluster.getLeafs().size());

		} finally {
			lock.unlock();
		}

		// The best hypothesis is rebuilt after every generation, so watchers always see the result
		// of the cycle that just ended.
		computeBestHypothesis();

		for (Watcher w : this.watchers) {

			w.bestHypothesis(this.bestHypothesis);
			
		}

		this.generationCount++;
	}

	/**
	 * @return the clusters
	 */
	public Set<Cluster> getClusters() {
		return clusters;
	}

	private void resetState() {
		new StateReset().reset();
	}

	@Override
	public void register(Watcher watcher) {
		// A new watcher first gets every event and fact already known; anything added later
		// reaches it through newEvent and newFact.
		watcher.newEvents(this.eventClusters.keySet());
		watcher.newFacts(this.factClusters.keySet());

		this.watchers.add(watcher);
	}

	public LHypothesis currentHypothesis() {

		// Computed on demand only before the first generation; after that, the value from the
		// latest generation is returned.
		if (this.bestHypothesis == null)
			computeBestHypothesis();
		return this.bestHypothesis;
	}

	/**
	 * Builds the best hypothesis from the most probable leaf of every cluster.
	 */
	private void computeBestHypothesis() {
		// Takes the most probable leaf of each cluster; the total is the product of those leaves'
		// probabilities, e.g. best leaves of 0.8 and 0.5 give 0.4. With no clusters the result has
		// empty maps and probability 1.
		lock.lock();
		try {
			Map<Event, Double> events = Maps.create();
			Map<Fact, Double> facts = Maps.create();
			Map<Fact, Integer> factClusterIdMap = Maps.create();

			double totalProbability = 1;
			for (Cluster cluster : clusters) {
				ClusterLeaf leaf = cluster.getMostProbableLeaf();

				events.putAll(leaf.getEventProbabilities());
				for (Fact fact : leaf.getFactNodes().keySet()) {
					facts.put(fact, leaf.getProbability());
					// Facts are tagged with the hashCode of their cluster, so facts from the same
					// cluster share an id.
					factClusterIdMap.put(fact, cluster.hashCode());
				}

				totalProbability = totalProbability * leaf.getProbability();
			}
			this.bestHypothesis = new LHypothesis(events, facts,
					totalProbability, factClusterIdMap);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void setPruner(Pruner pruner) {
		// Only LPruner instances are accepted; any other Pruner fails the cast.
		this.builder.setPruner((LPruner) pruner);
	}

	/**
	 * @return the lock
	 */
	private Lock getLock() {
		return lock;
	}

	/**
	 * @return the generationCount
	 */
	public long getGenerationCount() {
		return generationCount;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * For each leaf, the generator gets only the leaf's events and facts that are also required;
	 * an empty required set means an empty request of that kind. Leaves with no hypotheses are
	 * removed from the cluster; the others are recorded with their prior probability.
	 */
	private double visitGenerator(Cluster cluster, Set<Event> reqEvents,
			Set<Fact> reqFacts, HypothesesGenerator generator,
			ArrayList<Double> totals,
			Map<ClusterLeaf, LGeneratedHypotheses> generated) {

		long beginning = System.currentTimeMillis();
		// Iterates over a copy because removeLeaf changes the cluster's leaf set during the loop.
		Iterator<ClusterLeaf> leafs = Sets.copyOf(cluster.getLeafs()).iterator();
		while (true) {

			final ClusterLeaf exeLeaf;
			synchronized (leafs) {
				if (!leafs.hasNext()) {
					break;
				}
				exeLeaf = leafs.next();
			}

			final Set<Event> exeEvents = Sets.create();
			if (!reqEvents.isEmpty()) {
				exeEvents.addAll(exeLeaf.getEvents());
				exeEvents.retainAll(reqEvents);
			}

			final Set<Fact> exeFacts = Sets.create();
			if (!reqFacts.isEmpty()) {
				exeFacts.addAll(exeLeaf.getFactNodes().keySet());
				exeFacts.retainAll(reqFacts);
			}

			LGeneratedHypotheses hypotheses;

			hypotheses = (LGeneratedHypotheses)generator.generate(
					Sets.copyOf(exeEvents), Sets.copyOf(exeFacts));
			
			// The restricted sets are stored on the result, where updateLeafs reads them to know
			// which facts and events were consumed.
			hypotheses.setEvents(exeEvents);
			hypotheses.setFacts(exeFacts);

			if (!hypotheses.hasHypotheses()) {
				// Cluster.removeLeaf asserts that at least one other leaf remains.
				cluster.removeLeaf(exeLeaf);
				continue;
			}
			
			for (LGeneratedHypothesis hypothesis : hypotheses.getHypotheses()) {
				if (hypothesis.getEvents().isEmpty()
						&& hypothesis.getFacts().isEmpty()
						&& hypothesis.getProbability() != 0) {
					logger.warn("Generated a hypothesis with no events nor facts and probability != 0.");
					if (debug)
						System.err.println("Generated a hypothesis with no events nor facts and probability != 0.");
				}
			}

			assert hypotheses.hasHypotheses();

			synchronized (totals) {
				totals.add(exeLeaf.getProbability());
			}

			synchronized (generated) {
				generated.put(exeLeaf, hypotheses);
			}

			
		}

		double totalsum = 0.;
		for (Double lp : totals) {
			totalsum += lp;
		}

		double tot_mult = 1. / totalsum;

		long end = System.currentTimeMillis();

		logger.info("Took " + ((end - beginning) / 1000.00)
				+ " seconds to generate hypothesis");
		// A zero sum, when no leaf kept hypotheses, would make the multiplier infinite.
		assert totalsum != 0;
		return tot_mult;
	}

	/**
	 * Each old leaf is replaced by one child leaf per kept hypothesis, each under a new node
	 * attached to the old leaf's node. A child gets hypothesis × old leaf × multiplier, e.g. 0.7 ×
	 * 0.4 × 1.25 = 0.35. The leaf set is then swapped and normalized.
	 */
	private void updateLeafs(Cluster cluster,
			Map<ClusterLeaf, LGeneratedHypotheses> generated,
			Constraint constraint, double totalMultiplier) {
		ArrayList<ClusterLeaf> newLeafs = new ArrayList<ClusterLeaf>();
		ArrayList<ClusterLeaf> oldLeafs = new ArrayList<ClusterLeaf>();

		for (ClusterLeaf oldLeaf : cluster.getLeafs()) {
			// Every leaf still in the cluster has an entry, since visitGenerator removed those
			// without hypotheses.
			LGeneratedHypotheses hypotheses = generated.get(oldLeaf);

			// Per old leaf, this groups the nodes of the requested facts, the nodes carrying
			// requested events, and all child nodes made from this leaf.
			Constraint constraintFacts = new Constraint();
			cluster.getGroups().add(constraintFacts);

			for (Fact fact : hypotheses.getFacts()) {
				constraintFacts.getNodes()
						.add(oldLeaf.getFactNodes().get(fact));
			}

			for (ClusterNode node : oldLeaf.getNodes()) {
				for (Event event : hypotheses.getEvents()) {
					if (node.getEvents().contains(event)) {
						constraintFacts.getNodes().add(node);
						break;
					}
				}
			}

			// Remove fact to leaf index
			for (Fact fact : oldLeaf.getFactNodes().keySet()) {
				factClusters.get(fact).remove(oldLeaf);

				if (factClusters.get(fact).isEmpty()) {
					factClusters.remove(fact);
					for (Watcher w : this.watchers)
						w.removedFact(fact);
				}
			}

			// Sort the hypotheses according to maximize probability
			List<LGeneratedHypothesis> sorted = new ArrayList<LGeneratedHypothesis>(
					hypotheses.getHypotheses());

			// Sort from high probability to low probability
			Collections.sort(sorted, new Comparator<LGeneratedHypothesis>() {
				public int compare(LGeneratedHypothesis h1,
						LGeneratedHypothesis h2) {
					return Double.compare(h2.getProbability(), h1.getProbability());
				}
			});

			// Because the list is sorted descending, a zero-probability hypothesis is kept only
			// when it comes first, so every old leaf yields at least one child; later zeros are
			// discarded.
			boolean checked = false;
			for (LGeneratedHypothesis hypothesis : sorted) {
				if (hypothesis.getProbability() == 0) {
					if (checked) {
						logger.warn("Discarding hypothesis with probability zero.");
						continue;
					}
					if (debug)
						System.err
								.println("(NOT) Discarding hypothesis with probability 0 because otherwise no new leaf would be generated");
				} else
					assert hypothesis.getProbability() != 0;

				checked = true;
				// Create a new clonedLeaf based on the old one
				ClusterLeaf clonedLeaf = new ClusterLeaf(cluster, null);

				// Create a new cluster node, shared by all child leafs
				ClusterNode node = new ClusterNode(oldLeaf.getNode(),
						clonedLeaf, cluster);
				clonedLeaf.setNode(node);
				oldLeaf.getNode().getChildren().add(node);
				oldLeaf.getNode().setLeaf(null);

				// Copy fact map from the old leaf node
				clonedLeaf.setFactNodes(Maps.copyOf(oldLeaf.getFactNodes()));
				// If the old leaf was a fact's only holder, the fact was just dropped from the
				// index, so watchers see it removed and then new again.
				for (Fact fact : clonedLeaf.getFactNodes().keySet()) {
					if (!factClusters.containsKey(fact)) {
						for (Watcher w : this.watchers)
							w.newFact(fact);
						factClusters.put(fact, Sets.<ClusterLeaf> create());
					}
					factClusters.get(fact).add(clonedLeaf);
				}

				// Add cluster node reference to event cluster
				for (Event event : hypothesis.getEvents()) {
					node.getEvents().add(event);
					if (!eventClusters.containsKey(event)) {
						for (Watcher w : this.watchers)
							w.newEvent(event);
						eventClusters.put(event, Sets.<ClusterNode> create());
					}
					eventClusters.get(event).add(node);
				}

				// Remove old facts
				for (Fact fact : hypotheses.getFacts()) {
					clonedLeaf.getFactNodes().remove(fact);
					boolean removed = factClusters.get(fact).remove(clonedLeaf);
					assert removed;
					if (factClusters.get(fact).isEmpty()) {
						factClusters.remove(fact);
						for (Watcher w : this.watchers)
							w.removedFact(fact);
					}
				}

				// Add new facts to the fact cluster map
				for (Fact fact : hypothesis.getFacts()) {
					clonedLeaf.getFactNodes().put(fact, node);
					if (!factClusters.containsKey(fact)) {
						for (Watcher w : this.watchers)
							w.newFact(fact);
						factClusters.put(fact, Sets
								.<ClusterLeaf> create());
					}
					factClusters.get(fact).add(clonedLeaf);
				}

				// Adds the new node to the the constraint
				constraint.getNodes().add(node);

				// Adds the new node to the facts groups related to this
				// clustter
				constraintFacts.getNodes().add(node);

				// Normalize probabilities

				clonedLeaf.setProbability(hypothesis.getProbability()
						* oldLeaf.getProbability() * totalMultiplier);
				newLeafs.add(clonedLeaf);
			}

			oldLeafs.add(oldLeaf);
		}

		// New leaves are added before old ones are removed so the set never goes empty in between.
		cluster.getLeafs().addAll(newLeafs);
		cluster.getLeafs().removeAll(oldLeafs);
		cluster.normalize();
		cluster.updateProbabilities();
	}

	public Map<Event, Set<ClusterNode>> getEventClusters() {
		return eventClusters;
	}

	public Map<Fact, Set<ClusterLeaf>> getFactClusters() {

		return factClusters;
	}


	public MayBeRequiredPredicate getRequiredPredicate() {
		return requiredPredicate;
	}

	@Override
	public void setRequiredPredicate(MayBeRequiredPredicate requiredPredicate) {
		this.requiredPredicate = requiredPredicate;

		// The pruner captures the given predicate: if any fact or event of the cluster may be
		// required it leaves the cluster alone, otherwise it keeps only the single most probable
		// leaf.
		this.pruner = new LPruner() {

			@Override
			public void prune(Cluster cluster) {
				for (Fact fact : cluster.getFacts()) {
					if (requiredPredicate.mayBeRequired(fact)) {
						return;
					}
				}

				for (Event event : cluster.getEvents()) {
					if (requiredPredicate.mayBeRequired(event)) {
						return;
					}
				}

				// Prunes the cluster
				new BestKPruner(1).prune(cluster);
			}
		};
	}

	public boolean isSplitEnabled() {

		return this.splitEnabled;
	}

	public void setSplitEnabled(boolean splitEnabled) {

		this.splitEnabled = splitEnabled;
	}

	@Override
	public Collection<Hypothesis> getAllHypotheses() {

		throw new UnsupportedOperationException("The method getAllHypotheses is not supported yet, for now only the getBestHypothesis mehtod is supported.");
	}

	/**
	 * Sums, over every leaf of every cluster, the leaf probability of each fact it holds; e.g. a
	 * fact in leaves of 0.3 and 0.2 gets 0.5.
	 */
	public Map<Fact, Double> getFactProbabilities() {
		Map<Fact, Double> mappedFacts = new HashMap<Fact, Double>();

		for ( Cluster cluster : this.clusters) {
			for ( ClusterLeaf leaf : cluster.getLeafs()){
				for (Fact fact : leaf.getFactNodes().keySet()) {
					if ( ! mappedFacts.containsKey(fact))
						mappedFacts.put(fact, 0.);
					mappedFacts.put(fact,  mappedFacts.get(fact)+ leaf.getProbability());
				}
			}
		}

		return mappedFacts;
	}
	
	@Override
	public void iterateAllHypothesesFacts(HypothesisIterationCallback callback, double minProbability) {
		// Starts at the first cluster with no leaves chosen and probability 1.
		iterateHypotheses(new ArrayList<Cluster>(this.clusters), 0, new HashSet<ClusterLeaf>(), callback, 1, minProbability);
	}
	
	/**
	 * Depth-first choice of one leaf per cluster, multiplying their probabilities; a branch stops
	 * once the product is not above minProbability. E.g. with minimum 0.1, leaves of 0.5 then 0.15
	 * give 0.075 and are not reported. The shared set is restored after each recursive call.
	 */
	public void iterateHypotheses(List<Cluster> clusters, int i, Set<ClusterLeaf> hypotheses, HypothesisIterationCallback callback, double prob, double minProbability) {
		
		if (prob > minProbability) {
			if (i < clusters.size()) {
				for (ClusterLeaf leaf : clusters.get(i).getLeafs()) {
					hypotheses.add(leaf);
					iterateHypotheses(clusters, i + 1, hypotheses, callback, prob * leaf.getProbability(), minProbability);
					hypotheses.remove(leaf);
				}
			} else {
				Set<Fact> facts = new HashSet<Fact>();
				for (ClusterLeaf leaf : hypotheses) {
					facts.addAll(leaf.getFactNodes().keySet());
				}
								
				callback.next(facts, prob);
			}
		}
	}

	@Override
	public Hypothesis getBestHypothesis() {

		return this.currentHypothesis();
	}

}
