/*
 * Runs an LHypothesesManager through two generations with hand-written generators and prints what
 * it keeps. Each generator offers scored alternatives, each with one plot event and the facts it
 * holds: 3 for a plot that brings T1 against 1 for clutter, then 4 against 1. The second
 * generation requires T1, so its generator sees T1 among the facts and offers to continue the
 * track or lose it. Results are read back as the best hypothesis, the probability of each fact,
 * and every combined hypothesis above 0.01.
 */
import eu.evsaza.mhl.Event;
import eu.evsaza.mhl.Fact;
import eu.evsaza.mhl.HypothesesManager.HypothesisIterationCallback;
import eu.evsaza.mhl.generator.GeneratedHypotheses;
import eu.evsaza.mhl.generator.HypothesesGenerator;
import eu.evsaza.mhl.lisbonimpl.LHypothesesManager;
import eu.evsaza.mhl.lisbonimpl.generator.LGeneratedHypotheses;
import eu.evsaza.mhl.lisbonimpl.generator.LGeneratedHypothesis;

import java.util.Collections;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Example: two radar scans. The first plot starts track T1 or is clutter; the second scan requires
 * T1, and the hypotheses that hold it either continue the track or lose it.
 */
public class LibraryExample {

	enum Plot implements Event {
		P1_ON_TRACK, P1_CLUTTER, P2_ON_TRACK, P2_CLUTTER
	}

	enum Track implements Fact {
		T1
	}

	/**
	 * Adds one alternative whose events are just the plot, with the given score and facts.
	 */
	static void add(LGeneratedHypotheses hypotheses, double score, Plot plot, Set<Fact> facts) {
		hypotheses.addHypothesis(new LGeneratedHypothesis(score, Collections.<Event> singleton(plot), facts));
	}

	public static void main(String[] args) {
		// Console logging at WARN keeps the library's debug output out of the printed results.
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.WARN);
		final Set<Fact> track = Collections.<Fact> singleton(Track.T1);
		final Set<Fact> none = Collections.<Fact> emptySet();
		LHypothesesManager manager = new LHypothesesManager();

		manager.generateHypotheses(new HypothesesGenerator() {
			public GeneratedHypotheses generate(Set<Event> events, Set<Fact> facts) {
				LGeneratedHypotheses hypotheses = new LGeneratedHypotheses();
				add(hypotheses, 3, Plot.P1_ON_TRACK, track);
				add(hypotheses, 1, Plot.P1_CLUTTER, none);
				hypotheses.finish();
				return hypotheses;
			}
		}, Collections.<Event> emptySet(), none);

		manager.generateHypotheses(new HypothesesGenerator() {
			public GeneratedHypotheses generate(Set<Event> events, Set<Fact> facts) {
				LGeneratedHypotheses hypotheses = new LGeneratedHypotheses();
				// facts holds the required facts of the hypothesis being extended, so T1 is
				// present here only where that hypothesis holds it.
				if (facts.contains(Track.T1)) {
					add(hypotheses, 4, Plot.P2_ON_TRACK, track);
					add(hypotheses, 1, Plot.P2_CLUTTER, none);
				} else {
					add(hypotheses, 1, Plot.P2_CLUTTER, none);
				}
				hypotheses.finish();
				return hypotheses;
			}
		}, Collections.<Event> emptySet(), track);

		System.out.println("best hypothesis: events " + manager.getBestHypothesis().getEvents() + ", facts "
				+ manager.getBestHypothesis().getFacts());
		System.out.println("fact probabilities: " + manager.getFactProbabilities());
		manager.iterateAllHypothesesFacts(new HypothesisIterationCallback() {
			public void next(Set<Fact> facts, double probability) {
				System.out.println("hypothesis: facts " + facts + ", probability " + probability);
			}
		}, 0.01);
	}
}
