package eu.evsaza.mhl;

/**
 * Something that a hypothesis holds to be true. Callers implement it; the manager keeps facts in
 * hash sets and maps, so equals and hashCode decide which facts are the same.
 */
public interface Fact {
}
