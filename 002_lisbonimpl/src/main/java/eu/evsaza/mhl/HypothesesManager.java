package eu.evsaza.mhl;

import eu.evsaza.mhl.generator.HypothesesGenerator;
import eu.evsaza.mhl.pruner.Pruner;

import java.util.Collection;
import java.util.Set;

/**
 * Keeps the alternative hypotheses over events and facts, and extends them a generation at a time.
 */
public interface HypothesesManager {

	/**
	 * Receives the facts of one combined hypothesis and its probability.
	 */
	interface HypothesisIterationCallback {

		/**
		 * @param facts
		 *            the facts of the hypothesis
		 * @param probability
		 *            the probability of the hypothesis
		 */
		void next(Set<Fact> facts, double probability);
	}

	/**
	 * Extends the hypotheses that hold the required events and facts by what the generator makes
	 * of them.
	 */
	void generateHypotheses(HypothesesGenerator generator, Set<Event> reqEvents, Set<Fact> reqFacts);

	/**
	 * Registers a watcher that is told of every change to the events and facts.
	 */
	void register(Watcher watcher);

	/**
	 * Sets the pruner that runs after every generation.
	 */
	void setPruner(Pruner pruner);

	/**
	 * Sets the predicate that tells which events and facts may still be required.
	 */
	void setRequiredPredicate(MayBeRequiredPredicate requiredPredicate);

	/**
	 * @return every hypothesis
	 */
	Collection<Hypothesis> getAllHypotheses();

	/**
	 * Reports to the callback each combined hypothesis more probable than minProbability.
	 */
	void iterateAllHypothesesFacts(HypothesisIterationCallback callback, double minProbability);

	/**
	 * @return the most probable hypothesis
	 */
	Hypothesis getBestHypothesis();
}
