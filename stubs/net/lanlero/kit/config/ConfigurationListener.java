// Stand-in for the maker's own configuration kit (net.lanlero.kit), which is not to be had:
// only the member that this project calls.
package net.lanlero.kit.config;

/**
 * Listener told when a configuration changes.
 * 
 */
public interface ConfigurationListener {

	/**
	 * Called after a configuration value has changed.
	 */
	void configurationChanged();

}
