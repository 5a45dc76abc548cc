package com.ralsalor.gadgets.deployers.optimization;

import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.deployers.base.EnvironmentDeployer;

/**
 * Gives the deployer of each environment; every environment is deployed the same way.
 */
public class EnvironmentDeployerFactory {

	private static final EnvironmentDeployerFactory instance = new EnvironmentDeployerFactory();

	private final EnvironmentDeployer deployer = new EnvironmentDeployer();

	public static EnvironmentDeployerFactory get() {
		return instance;
	}

	public EnvironmentDeployer get(Environment environment) {
		return deployer;
	}
}
