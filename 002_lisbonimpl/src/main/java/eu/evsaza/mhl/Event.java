package eu.evsaza.mhl;

/**
 * Something that was observed or hypothesised. Callers implement it; the manager keeps events in
 * hash sets and maps, so equals and hashCode decide which events are the same.
 */
public interface Event {
}
