package eu.evsaza.mhl.generator;

/**
 * What a HypothesesGenerator returns; each manager implementation has its own class for it.
 */
public interface GeneratedHypotheses {
}
