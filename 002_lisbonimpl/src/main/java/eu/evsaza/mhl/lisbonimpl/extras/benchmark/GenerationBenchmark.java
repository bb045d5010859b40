/*
 * Drives an LHypothesesManager through a fixed number of generations of random hypotheses and
 * checks cluster consistency after each one. Each generation takes some events the DefaultWatcher
 * knows as the provided events. The anonymous generator builds hypotheses of fresh random events
 * and records in pendingDependencies that each new event depends on that provided set. A second
 * watcher moves those records into dependencies once the manager announces the event, and strips
 * removed or confirmed events from every record. checkCluster then tests dependency closure,
 * cluster overlap and empty constraints, and run stops at the first failure.
 */
package eu.evsaza.mhl.lisbonimpl.extras.benchmark;

import eu.evsaza.mhl.Event;
import eu.evsaza.mhl.Fact;
import eu.evsaza.mhl.Hypothesis;
import eu.evsaza.mhl.Watcher;
import eu.evsaza.mhl.generator.GeneratedHypotheses;
import eu.evsaza.mhl.generator.HypothesesGenerator;
import eu.evsaza.mhl.lisbonimpl.LHypothesesManager;
import eu.evsaza.mhl.lisbonimpl.Cluster;
import eu.evsaza.mhl.lisbonimpl.Constraint;
import eu.evsaza.mhl.lisbonimpl.extras.visualization.ClusterFrame;
import eu.evsaza.mhl.lisbonimpl.extras.visualization.ClusterVisualizer;
import eu.evsaza.mhl.lisbonimpl.ClusterNode;
import eu.evsaza.mhl.lisbonimpl.generator.LGeneratedHypotheses;
import eu.evsaza.mhl.lisbonimpl.generator.LGeneratedHypothesis;
import eu.evsaza.mhl.lisbonimpl.ClusterDump;
import eu.evsaza.mhl.lisbonimpl.pruner.BestKPruner;
import eu.evsaza.mhl.lisbonimpl.pruner.CompositePruner;
import eu.evsaza.mhl.lisbonimpl.pruner.TailPruner;
import eu.evsaza.mhl.lisbonimpl.test.DefaultWatcher;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GenerationBenchmark {
	
	public static class BenchmarkConfig {
		private long seed;
		private int hypothesesPerGeneration;
		private int bestK;
		private int tailLength;
		/**
		 * Upper bound for randomEvents: each hypothesis draws between 1 and this many events, so
		 * the value must be at least 1 or Random.nextInt throws.
		 */
		private int maxEventsPerHypothesis;
		private int generations;
		/**
		 * Cap on how many known events selectProvidedEvents hands to the generator each
		 * generation; fewer are given when the watcher knows fewer.
		 */
		private int providedEventsPerGeneration;
		private boolean visualize;

		public BenchmarkConfig() {
		}

		public BenchmarkConfig(long seed, int hypothesesPerGeneration, int bestK, int tailLength, int maxEventsPerHypothesis, int generations, int providedEventsPerGeneration, boolean visualize) {
			this.seed = seed;
			this.hypothesesPerGeneration = hypothesesPerGeneration;
			this.bestK = bestK;
			this.tailLength = tailLength;
			this.maxEventsPerHypothesis = maxEventsPerHypothesis;
			this.generations = generations;
			this.providedEventsPerGeneration = providedEventsPerGeneration;
			this.visualize = visualize;
		}

		public int getBestK() {
			return bestK;
		}
		public void setBestK(int bestK) {
			this.bestK = bestK;
		}
		public int getTailLength() {
			return tailLength;
		}
		public void setTailLength(int tailLength) {
			this.tailLength = tailLength;
		}
		public int getMaxEventsPerHypothesis() {
			return maxEventsPerHypothesis;
		}
		public void setMaxEventsPerHypothesis(int maxEventsPerHypothesis) {
			this.maxEventsPerHypothesis = maxEventsPerHypothesis;
		}
		public int getHypothesesPerGeneration() {
			return hypothesesPerGeneration;
		}
		public void setHypothesesPerGeneration(int hypothesesPerGeneration) {
			this.hypothesesPerGeneration = hypothesesPerGeneration;
		}
		public int getGenerations() {
			return generations;
		}
		public void setGenerations(int generations) {
			this.generations = generations;
		}
		public long getSeed() {
			return seed;
		}
		public void setSeed(long seed) {
			this.seed = seed;
		}

		public int getProvidedEventsPerGeneration() {
			return providedEventsPerGeneration;
		}

		public void setProvidedEventsPerGeneration(int providedEventsPerGeneration) {
			this.providedEventsPerGeneration = providedEventsPerGeneration;
		}

		public boolean isVisualize() {
			return visualize;
		}

		public void setVisualize(boolean visualize) {
			this.visualize = visualize;
		}
		
	}

	private final static Logger log = Logger.getLogger(GenerationBenchmark.class);

	private Random random;
	private LHypothesesManager manager;
	private HypothesesGenerator generator;
	private DefaultWatcher watcher = new DefaultWatcher();
	/**
	 * Maps each event the manager has announced to the provided events it was generated from;
	 * checkCluster looks up every cluster event here, so each one needs an entry.
	 */
	private HashMap<Event, Set<Event>> dependencies = new HashMap<Event, Set<Event>>();
	/**
	 * Replaced with an empty map by run before every generateHypotheses call; holds generated
	 * events whose newEvent announcement has not arrived yet.
	 */
	private HashMap<Event, Set<Event>> pendingDependencies;
	/**
	 * Events generated in the current generation, used only to detect a repeat; reset by run each
	 * generation.
	 */
	private HashSet<Event> generatedEvents;
	/**
	 * Becomes the first field of every new BenchmarkEvent, so events from different generations
	 * never compare equal; benchmark also divides it by elapsed time.
	 */
	private long generation = 0;
	private BenchmarkConfig settings;
	
	public GenerationBenchmark(BenchmarkConfig settings) {
		this.settings = settings;
		// A single Random seeded from the config feeds event identities, event counts, hypothesis
		// scores and the choice of provided events.
		this.random = new Random(settings.getSeed());
		this.manager = new LHypothesesManager();
		this.manager.register(watcher);

		this.manager.setPruner(new CompositePruner()
					.add(new BestKPruner(settings.getBestK()))
					.add(new TailPruner(settings.getTailLength()))
				);
		// Each call builds hypothesesPerGeneration hypotheses, each with 1 to
		// maxEventsPerHypothesis new events, a random score in [0, 1) and no facts. The same
		// provEvents object is stored for every new event, so a removal applied through one entry
		// in removedEvent is seen by all entries sharing it.
		this.generator = new HypothesesGenerator() {
			private int hypothesisCount = settings.getHypothesesPerGeneration();

			public GeneratedHypotheses generate(Set<Event> provEvents, Set<Fact> provFacts) {
				LGeneratedHypotheses hypotheses = new LGeneratedHypotheses();
				for(int i = 0; i < hypothesisCount ; i++){
					Set<Event> events = randomEvents(settings.getMaxEventsPerHypothesis());
					Set<Fact> facts = new HashSet<Fact>();
					for (Event event : events) {
						pendingDependencies.put(event, provEvents);
						// Within one hypothesis duplicates already collapse in the HashSet, so
						// this only fires when two hypotheses of one generation draw the same
						// random long.
						if (!generatedEvents.contains(event)) {
							generatedEvents.add(event);
						} else {
							throw new RuntimeException("Repeated generated event");
						}
					}
					hypotheses.addHypothesis(new LGeneratedHypothesis(random.nextDouble(), events, facts));
				}
				hypotheses.finish();
				return hypotheses;
			}
			
		};
		
		this.manager.register(new Watcher() {

			public void newFact(Fact fact) {
			}

			public void newFacts(Collection<Fact> facts) {
			}

			public void removedFact(Fact fact) {
			}

			public void removedFacts(Collection<Fact> facts) {
			}

			// Only events generated in the current generation sit in pendingDependencies, so
			// announcements of any other event leave the maps unchanged.
			public void newEvent(Event event) {
				if (pendingDependencies.containsKey(event)) {
					dependencies.put(event, pendingDependencies.get(event));
					pendingDependencies.remove(event);
				}
			}

			public void newEvents(Collection<Event> events) {
				for (Event event : events) {
					newEvent(event);
				}
			}

			// Drops the event's own entry and deletes it from every other event's dependency set,
			// so checkCluster never demands an event that is gone; it then requires that no
			// cluster still holds it.
			public void removedEvent(Event event) {
				dependencies.remove(event);
				for (Iterator<Map.Entry<Event,Set<Event>>> iter = dependencies.entrySet().iterator() ; iter.hasNext() ; ) {
					Map.Entry<Event, Set<Event>> element = iter.next();
					element.getValue().remove(event);
				}
				for (Cluster cluster: manager.getClusters()) {
					if (cluster.getEvents().contains(event))
						throw new RuntimeException("Removed an event, but it is still on a cluster ("+cluster.toString()+").");
				}
			}

			public void removedEvents(Collection<Event> events) {
				for(Event event : events){
					removedEvent(event);
				}
			}

			// Confirmation is handled like removal: the event leaves the dependency bookkeeping
			// and must be absent from every cluster.
			public void confirmedEvent(Event event) {
				removedEvent(event);
			}

			public void confirmedEvents(Collection<Event> events) {
				for(Event event : events){
					removedEvent(event);
				}
			}

			public void bestHypothesis(Hypothesis hypothesis) {
			}
		});
		
	}
	
	private Set<Event> randomEvents(int max) {
		// nextInt(max) returns 0 to max-1, so adding 1 gives 1 to max: with max 3 the count is 1,
		// 2 or 3.
		int count = random.nextInt(max) + 1;
		HashSet<Event> events = new HashSet<Event>();
		for (int i = 0 ; i < count ; i++) {
			events.add(randomEvent());
		}
		return events;
	}
	
	private Event randomEvent() {
		// Identity is the pair (generation, random long); equals and hashCode both use the two
		// fields, which lets these events serve as keys in the maps and sets above. Example hash
		// for first 0, second 1: 97*5+0 = 485, then 97*485+1 = 47046.
		class BenchmarkEvent implements Event {
			private long first, second;
			
			public BenchmarkEvent(long first, long second) {
				this.first = first;
				this.second = second;
			}
			
			public long getSecond() {
				return second;
			}

			public Object clone() {
				try {
					return super.clone();
				} catch (CloneNotSupportedException exception) {
					log.error(exception+" at "+exception.getStackTrace()[0].toString());
					return null;
				}
			}
			
			public boolean equals(Object obj) {
				if (obj == null) {
					return false;
				}
				if (getClass() != obj.getClass()) {
					return false;
				}
				final BenchmarkEvent other = (BenchmarkEvent) obj;
				if (this.first != other.first) {
					return false;
				}
				if (this.second != other.second) {
					return false;
				}
				return true;
			}

			public int hashCode() {
				int hash = 5;
				hash = 97 * hash + (int) (this.first ^ (this.first >>> 32));
				hash = 97 * hash + (int) (this.second ^ (this.second >>> 32));
				return hash;
			}
		}
		return new BenchmarkEvent(generation,random.nextLong());
	}
	
	
	/**
	 * Returns false at the first cluster that fails checkCluster, before generation is
	 * incremented, so generation then counts the generations that passed. With visualize set, each
	 * generation waits for a byte on standard input.
	 */
	public boolean run() {
		long timer;
		timer = System.currentTimeMillis();
		for (int i = 0 ; i < settings.getGenerations() ; i++) {
			Set<Fact> facts = new HashSet<Fact>();
			Set<Event> events = selectProvidedEvents();
			// Both per-generation structures must be fresh before generateHypotheses, because the
			// generator and the watcher's newEvent write to them during that call.
			pendingDependencies = new HashMap<Event, Set<Event>>();
			generatedEvents = new HashSet<Event>();
			
			manager.generateHypotheses(generator, events, facts);

			for (Cluster cluster : manager.getClusters()) {
				if (!checkCluster(cluster)) {
					return false;
				}
			}
			if (settings.isVisualize()) {
				try {
					System.in.read();
				} catch (IOException exception) {
					log.error(exception+" at "+exception.getStackTrace()[0].toString());
				}
			}
			generation++;
			// Every 1000 generations prints i over elapsed seconds: at i = 999 after 2000 ms that
			// is 499.5.
			if ((i+1)%1000 == 0) {
				System.out.println(i/((System.currentTimeMillis()-timer)/1000.0));
			}
		}
		return true;
	}
	
	public void benchmark() {
		long timer;
		timer = System.currentTimeMillis();
		boolean passed = run();
		long elapsed = System.currentTimeMillis() - timer;
		System.out.println("Test took "+elapsed+" millis.");
		if (!passed) {
			System.err.println("TEST FAILED!");
		}
		// Counts the generations that passed their checks. Example: 10000 generations in 5000 ms
		// prints 2000.0.
		System.out.println("Generations per second: "+generation/((System.currentTimeMillis()-timer)/1000.0));
	}
	
	/**
	 * Picks up to providedEventsPerGeneration distinct events from those the DefaultWatcher holds,
	 * returning an empty set when it holds none. Sorting by hashCode first makes the random index
	 * independent of the watcher's own iteration order, except among equal hashes; each pick is
	 * removed from the list so no event is chosen twice.
	 */
	private Set<Event> selectProvidedEvents() {
		int providedEvents = settings.getProvidedEventsPerGeneration();
		HashSet<Event> provEvents = new HashSet<Event>();
		List<Event> sorted = new LinkedList<Event>(watcher.getEvents());
		Collections.sort(sorted, new Comparator<Event>() {
			public int compare(Event e1, Event e2) {
				return Integer.compare(e1.hashCode(), e2.hashCode());
			}
		});
		while (!sorted.isEmpty() && providedEvents > 0){
			providedEvents--;
			int selected = random.nextInt(sorted.size());
			provEvents.add(sorted.get(selected));
			sorted.remove(selected);
		}
		return provEvents;
	}
	
	/**
	 * Four checks run in order: each cluster event's dependencies lie in the same cluster, the
	 * current hypothesis contains the dependencies of its own events, no event sits in another
	 * cluster, and no constraint is empty. The first two return false; the last two throw.
	 */
	private boolean checkCluster(Cluster cluster) {
		Set<Event> pending = cluster.getEvents();

		for (Event event : pending) {
			if (!pending.containsAll(dependencies.get(event))) {
				log.fatal("An event depends upon another which is not in the same cluster.");
				return false;
			}
		}
		// This check does not depend on the cluster argument, so it repeats once per cluster in
		// run.
		Set<Event> hypothesis = manager.currentHypothesis().getEvents().keySet();
		for (Event e : hypothesis) {
			if (!hypothesis.containsAll(dependencies.get(e))) {
				return false;
			}
		}
		for(Cluster other : manager.getClusters()){
			if(!other.equals(cluster)){
				// removeAll returns true when it removed anything, which here means the two
				// clusters share at least one event.
				if(pending.removeAll(other.getEvents())){
					throw new RuntimeException("An event is on 2 clusters.");
				}
			}
		}
		
		// every constraint needs at least one node with events
		for (Constraint group : cluster.getGroups()) {
			boolean isEmpty = true;
			for (ClusterNode node : group.getNodes()) {
				if (!node.getEvents().isEmpty()){
					isEmpty = false;
					break;
				}
			}
			if (isEmpty) {
				System.out.println(ClusterDump.dump(cluster));
				throw new RuntimeException("Empty constraint.");
			}
		}


		return true;
	}

	public LHypothesesManager getManager() {
		return manager;
	}
	
	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		BasicConfigurator.configure();
		// Keeps the library packages at ERROR so the benchmark's own printed lines are not drowned
		// out.
		Logger.getLogger("eu.evsaza.mhl").setLevel(Level.ERROR);
		// Arguments in order: seed 58634, 5 hypotheses per generation, best K 6, tail length 8, up
		// to 3 events per hypothesis, 10000 generations, 4 provided events, no visualization.
		BenchmarkConfig settings = new BenchmarkConfig(58634,5,6,8,3,10000,4,false);
		GenerationBenchmark bm = new GenerationBenchmark(settings);
		// With visualization the windows open first and run is called directly, since each
		// generation waits for input so the user can step through them.
		if (settings.isVisualize()) {
			ClusterVisualizer visual = new ClusterVisualizer(bm.getManager());
			visual.setVisible(true);
			visual.getLeafVisualizer().setVisible(true);
			new ClusterFrame(bm.getManager().getClusters()).setVisible(true);
			if (bm.run()) {
				System.out.println("Test finished.");
			} else {
				System.err.println("TEST FAILED!");
			}
		} else {
			bm.benchmark();
		}
	}
	
}
