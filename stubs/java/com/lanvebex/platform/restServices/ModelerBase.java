// Stand-in for the host platform's REST application base: a JAX-RS Application whose classes
// are the resource classes the subclass lists in getServices().
package com.lanvebex.platform.restServices;

import java.util.Set;

import jakarta.ws.rs.core.Application;

public abstract class ModelerBase extends Application {
	public ModelerBase() {
	}

	public abstract Class<?>[] getServices();

	@Override
	public Set<Class<?>> getClasses() {
		return Set.of(getServices());
	}
}
