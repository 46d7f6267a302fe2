// Stand-in for the base-data module's service factory: hands out the one reciprocal-version service.
package kd.fi.bd.business;

import kd.fi.bd.interfaces.service.IAccountReciVersionService;

public class BDGLServiceFactory {
	private static final IAccountReciVersionService RECI_VERSION_SERVICE = new AccountReciVersionServiceImpl();

	public static <T> T getService(Class<T> clazz) {
		return clazz.cast(RECI_VERSION_SERVICE);
	}
}
