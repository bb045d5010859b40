package eu.evsaza.mhl.lisbonimpl.state;

/**
 * Resets the state kept between the steps of a generation.
 */
public class StateReset {

	/**
	 * Does nothing: this implementation keeps no state between the steps of a generation, since
	 * the clusters and their indexes hold all of it.
	 */
	public void reset() {
	}
}
