// Stand-in for the platform's context factory: a copy of the caller's context for a worker thread.
package kd.bos.context;

public class RequestContextCreator {

	public static RequestContext createForThreadPool() {
		return new RequestContext(RequestContext.get().getCurrUserId());
	}
}
