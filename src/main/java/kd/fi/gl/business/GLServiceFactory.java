/*
 * Looks up a service by its interface in a fixed one-entry map. Only IReciprocalService is
 * registered, as one ReciprocalServiceImpl shared by every caller, and asking for any other
 * interface throws IllegalArgumentException.
 */
package kd.fi.gl.business;

import java.util.Collections;
import java.util.Map;

import kd.fi.gl.business.service.reciprocal.ReciprocalServiceImpl;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;

/**
 * The GL services by interface.
 */
public final class GLServiceFactory {
	private static final Map<Class<?>, Object> SERVICES = Collections.singletonMap(IReciprocalService.class,
			new ReciprocalServiceImpl());

	private GLServiceFactory() {
	}

	public static <T> T getService(Class<T> serviceInterface) {
		Object service = SERVICES.get(serviceInterface);
		if (service == null) {
			throw new IllegalArgumentException("No service registered for " + serviceInterface.getName());
		}
		return serviceInterface.cast(service);
	}
}
