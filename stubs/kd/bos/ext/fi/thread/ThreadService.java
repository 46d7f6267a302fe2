// Stand-in for the platform's thread pool: one worker thread, running each task with a copy of the caller's context.
package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;

public class ThreadService {
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "ThreadService-worker");
		t.setDaemon(true);
		return t;
	});

	public static <T> Future<T> submit(Callable<T> task, TaskType type) {
		RequestContext context = RequestContextCreator.createForThreadPool();
		return WORKER.submit(() -> {
			RequestContext.set(context);
			return task.call();
		});
	}
}
