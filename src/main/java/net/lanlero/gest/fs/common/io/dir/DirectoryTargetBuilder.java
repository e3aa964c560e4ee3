package net.lanlero.gest.fs.common.io.dir;

import net.lanlero.gest.fs.common.io.TargetBuilder;

/**
 * {@link TargetBuilder} implementation for {@link DirectoryTarget}.
 * 
 */
public final class DirectoryTargetBuilder implements TargetBuilder<DirectoryTarget> {

	/**
	 * Target's root path.
	 */
	private String rootPath;

	/**
	 * Target's directory.
	 */
	private String directoryName;

	/**
	 * {@link DirectoryTargetConfig} instance.
	 */
	private DirectoryTargetConfig configuration;

	/**
	 * {@link DirectoryTargetConfig} instance name.
	 */
	private String configurationName;

	/**
	 * {@link DirectoryTargetConfig} environment name.
	 */
	private String configurationEnv;

	/**
	 * Returns Root Path value.
	 * 
	 * @return {@link String}
	 */
	public String getRootPath() {
		return rootPath;
	}

	/**
	 * Sets Root Path value.
	 * 
	 * @param aRootPath
	 *            - root path
	 * @return {@link DirectoryTargetBuilder}
	 */
	public DirectoryTargetBuilder setRootPath(final String aRootPath) {
		// Setters return this for chaining.
		this.rootPath = aRootPath;
		return this;
	}

	/**
	 * Returns Directory Name.
	 * 
	 * @return {@link String}
	 */
	public String getDirectoryName() {
		return directoryName;
	}

	/**
	 * Sets Directory Name.
	 * 
	 * @param aDirectoryName
	 *            - directory name
	 * @return {@link DirectoryTargetBuilder}
	 */
	public DirectoryTargetBuilder setDirectoryName(final String aDirectoryName) {
		this.directoryName = aDirectoryName;
		return this;
	}

	/**
	 * Returns Configuration.
	 * 
	 * @return {@link DirectoryTargetConfig}
	 */
	public DirectoryTargetConfig getConfiguration() {
		return configuration;
	}

	/**
	 * Sets Configuration.
	 * 
	 * @param aConfiguration
	 *            - configuration
	 * @return {@link DirectoryTargetBuilder}
	 */
	public DirectoryTargetBuilder setConfiguration(final DirectoryTargetConfig aConfiguration) {
		// When set, this instance is used and the configuration name and environment are ignored.
		this.configuration = aConfiguration;
		return this;
	}

	/**
	 * Returns Configuration Name.
	 * 
	 * @return {@link String}
	 */
	public String getConfigurationName() {
		return configurationName;
	}

	/**
	 * Sets Configuration Name.
	 * 
	 * @param aConfigurationName
	 *            - configuration name
	 * @return {@link DirectoryTargetBuilder}
	 */
	public DirectoryTargetBuilder setConfigurationName(final String aConfigurationName) {
		// Used only when no configuration instance was set.
		this.configurationName = aConfigurationName;
		return this;
	}

	/**
	 * Returns Configuration Environment.
	 * 
	 * @return {@link String}
	 */
	public String getConfigurationEnv() {
		return configurationEnv;
	}

	/**
	 * Sets Configuration Environment.
	 * 
	 * @param aConfigurationEnv
	 *            - configuration environment
	 * @return {@link DirectoryTargetBuilder}
	 */
	public DirectoryTargetBuilder setConfigurationEnv(final String aConfigurationEnv) {
		this.configurationEnv = aConfigurationEnv;
		return this;
	}

	@Override
	public DirectoryTarget build() {
		// Validation happens here: the root path and directory name must be non-empty. Each call
		// creates a new target, with its own watcher thread when monitoring is on.
		return new DirectoryTarget(this);
	}

}
