package com.dallelor.threading;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ThreadPoolTest {

	@BeforeEach
	void emptyPool() {
		ThreadPool.cancel();
	}

	private static Runnable waitingFor(CountDownLatch gate, Runnable then) {
		return () -> {
			try {
				gate.await();
			} catch (InterruptedException ex) {
				return;
			}
			then.run();
		};
	}

	@Test
	void runsTasksOnTenWorkersAndQueuedOnesAsWorkersFreeUp() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(12);
		Set<String> workers = ConcurrentHashMap.newKeySet();
		for (int i = 0; i < 12; i++) {
			assertEquals(i < 10, ThreadPool.execute(waitingFor(gate, () -> {
				workers.add(Thread.currentThread().getName());
				done.countDown();
			})));
		}
		gate.countDown();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertTrue(workers.size() <= 10 && workers.stream().allMatch(name -> name.matches("Thread Worker \\d")), workers.toString());

		// Handing tasks to workers that are just going idle must not lose any.
		for (int round = 0; round < 500; round++) {
			CountDownLatch quick = new CountDownLatch(30);
			for (int i = 0; i < 30; i++) {
				ThreadPool.execute(quick::countDown);
			}
			assertTrue(quick.await(10, TimeUnit.SECONDS), "round " + round);
		}
	}

	@Test
	void cancelDropsTheWaitingTasks() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		AtomicBoolean ran = new AtomicBoolean();
		for (int i = 0; i < 10; i++) {
			ThreadPool.execute(waitingFor(gate, () -> {
			}));
		}
		assertFalse(ThreadPool.execute(() -> ran.set(true)));
		ThreadPool.cancel();
		gate.countDown();

		CountDownLatch after = new CountDownLatch(1);
		assertTrue(ThreadPool.execute(after::countDown));
		assertTrue(after.await(10, TimeUnit.SECONDS));
		assertFalse(ran.get());
	}
}
