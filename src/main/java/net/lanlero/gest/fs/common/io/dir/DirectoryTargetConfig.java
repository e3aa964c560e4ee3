package net.lanlero.gest.fs.common.io.dir;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.lanlero.gest.fs.common.filter.FileFilter;
import net.lanlero.kit.config.ConfigurationListener;

/**
 * {@link DirectoryTarget} configuration. Every setter tells the registered {@link ConfigurationListener}s, so targets using
 * this instance re-initialize.
 * 
 */
public class DirectoryTargetConfig {

	/**
	 * How deep the directory is watched.
	 */
	public enum MonitoringInspection {
		/**
		 * Direct children only.
		 */
		SHALLOW,
		/**
		 * The whole tree.
		 */
		DEEP
	}

	/**
	 * Shared instances by name and environment.
	 */
	private static final Map<List<String>, DirectoryTargetConfig> INSTANCES = new HashMap<List<String>, DirectoryTargetConfig>();

	/**
	 * Registered listeners; a listener may unregister and register itself while it is being notified.
	 */
	private final List<ConfigurationListener> listeners = new CopyOnWriteArrayList<ConfigurationListener>();

	private volatile boolean autoCreate = false;

	private volatile boolean monitored = true;

	private volatile MonitoringInspection monitoringInspection = MonitoringInspection.SHALLOW;

	/**
	 * Monitoring interval in milliseconds.
	 */
	private volatile long monitoringInterval = 1000L;

	private volatile List<FileFilter> fileFilters = Collections.<FileFilter> emptyList();

	/**
	 * Returns the shared configuration for given name and environment, made with the defaults on the first call.
	 * 
	 * @param name
	 *            - configuration name, may be {@code null}
	 * @param env
	 *            - environment name, may be {@code null}
	 * @return {@link DirectoryTargetConfig}
	 */
	public static synchronized DirectoryTargetConfig getInstance(final String name, final String env) {
		List<String> key = Arrays.asList(name, env);
		DirectoryTargetConfig instance = INSTANCES.get(key);
		if (instance == null) {
			instance = new DirectoryTargetConfig();
			INSTANCES.put(key, instance);
		}
		return instance;
	}

	public boolean isAutoCreate() {
		return this.autoCreate;
	}

	public void setAutoCreate(final boolean aAutoCreate) {
		this.autoCreate = aAutoCreate;
		fireConfigurationChanged();
	}

	public boolean isMonitored() {
		return this.monitored;
	}

	public void setMonitored(final boolean aMonitored) {
		this.monitored = aMonitored;
		fireConfigurationChanged();
	}

	public MonitoringInspection getMonitoringInspection() {
		return this.monitoringInspection;
	}

	public void setMonitoringInspection(final MonitoringInspection aMonitoringInspection) {
		this.monitoringInspection = aMonitoringInspection;
		fireConfigurationChanged();
	}

	public long getMonitoringInterval() {
		return this.monitoringInterval;
	}

	public void setMonitoringInterval(final long aMonitoringInterval) {
		this.monitoringInterval = aMonitoringInterval;
		fireConfigurationChanged();
	}

	public List<FileFilter> getFileFilters() {
		return this.fileFilters;
	}

	public void setFileFilters(final List<FileFilter> aFileFilters) {
		this.fileFilters = aFileFilters;
		fireConfigurationChanged();
	}

	public void registerListener(final ConfigurationListener listener) {
		this.listeners.add(listener);
	}

	public void unregisterListener(final ConfigurationListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Tells every registered listener that the configuration changed.
	 */
	private void fireConfigurationChanged() {
		for (ConfigurationListener listener : this.listeners) {
			listener.configurationChanged();
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("autoCreate=").append(this.autoCreate);
		builder.append(", monitored=").append(this.monitored);
		builder.append(", monitoringInspection=").append(this.monitoringInspection);
		builder.append(", monitoringInterval=").append(this.monitoringInterval);
		builder.append(", fileFilters=").append(this.fileFilters);
		return builder.toString();
	}

}
