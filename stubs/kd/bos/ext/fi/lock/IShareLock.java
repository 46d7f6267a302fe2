// Stand-in for the platform's shared lock: there is one process here, so a shared lock only records its key.
package kd.bos.ext.fi.lock;

public interface IShareLock {

	static IShareLock create() {
		return new IShareLock() {
			private String key;

			@Override
			public boolean requireLock(String key, boolean shared, int timeoutSeconds) {
				this.key = key;
				return key != null;
			}
		};
	}

	boolean requireLock(String key, boolean shared, int timeoutSeconds);
}
