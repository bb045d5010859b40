package eu.evsaza.mhl.pruner;

/**
 * Cuts unlikely hypotheses after a generation; each manager implementation has its own class for
 * it.
 */
public interface Pruner {
}
