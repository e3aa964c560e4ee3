package net.lanlero.gest.fs.common.io;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of targets that tell registered listeners about changes.
 * 
 * @param <L>
 *            - listener type
 */
public abstract class AbstractTarget<L> {

	/**
	 * Registered listeners; iterated on the watcher thread while callers add and remove.
	 */
	protected final List<L> listeners = new CopyOnWriteArrayList<L>();

	/**
	 * Registers given listener.
	 * 
	 * @param listener
	 *            - listener
	 */
	public void registerListener(final L listener) {
		this.listeners.add(listener);
	}

	/**
	 * Unregisters given listener.
	 * 
	 * @param listener
	 *            - listener
	 */
	public void unregisterListener(final L listener) {
		this.listeners.remove(listener);
	}

}
