package com.weltarix.p2p.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs TimeAsyncTask background work on one thread and counts the tasks queued or running there.
 */
public class TaskExecutor {
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final AtomicInteger tasksCount = new AtomicInteger();

	void execute(final Runnable background) {
		tasksCount.incrementAndGet();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					background.run();
				} finally {
					tasksCount.decrementAndGet();
				}
			}
		});
	}

	public int getTasksCount() {
		return tasksCount.get();
	}
}
