/*
 * Holds one combined hypothesis as built by the manager: the probabilities of its events and
 * facts, its overall probability, and the id of the cluster each fact came from. The constructor
 * keeps the given maps as they are, and the setters replace them.
 */
package eu.evsaza.mhl.lisbonimpl;

import eu.evsaza.mhl.Event;
import eu.evsaza.mhl.Fact;
import eu.evsaza.mhl.Hypothesis;

import java.util.Map;

import org.apache.log4j.Logger;

public class LHypothesis implements Hypothesis {

	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(LHypothesis.class);

	private Map<Event, Double> events;
	private Map<Fact, Double> facts;
	/**
	 * Maps each fact to the hashCode of the cluster it was taken from, so facts of one cluster
	 * share a value.
	 */
	private Map<Fact, Integer> factClusterIdMap;

	private double probability;

	/**
	 * Package-private, so hypotheses are created only within this package.
	 */
	LHypothesis(Map<Event, Double> events, Map<Fact, Double> facts, double hypothesisProbability, Map<Fact, Integer> factClusterIdMap) {
		this.events = events;
		this.facts = facts;
		this.probability = hypothesisProbability;
		this.factClusterIdMap = factClusterIdMap;
	}

	@Override
	public Map<Event, Double> getEvents() {
		return events;
	}

	public void setEvents(Map<Event, Double> events) {
		this.events = events;
	}

	@Override
	public Map<Fact, Double> getFacts() {
		return facts;
	}

	@Override
	public void setFacts(Map<Fact, Double> facts) {
		this.facts = facts;
	}

	public double getProbability() {
		return probability;
	}

	@Override
	public void setProbability(double hypothesisProbability) {
		this.probability = hypothesisProbability;
	}

	@Override
	public Map<Fact, Integer> getFactClusterIdMap() {
		return factClusterIdMap;
	}
}
