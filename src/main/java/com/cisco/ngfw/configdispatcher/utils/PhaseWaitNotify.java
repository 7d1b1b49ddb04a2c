package com.cisco.ngfw.configdispatcher.utils;

import java.util.concurrent.CountDownLatch;

public class PhaseWaitNotify {
	private final CountDownLatch countDownLatch;

	/*
	 * If the same object is used for multiple barriers in a deployment, they must
	 * be done in the same order as they were set up. Calling holdTillDone() on a
	 * node from the FUTURE will return immediately - since its counter would have
	 * been made to 0.
	 */
	public PhaseWaitNotify() {
		countDownLatch = new CountDownLatch(1);
	}

	/*
	 * Waiting on multiple threads/users from a single controller.
	 */
	public PhaseWaitNotify(int numNodes) {
		countDownLatch = new CountDownLatch(numNodes);
	}

	/**
	 * Blocks until signalDone() has been called as many times as the count the latch was built
	 * with; it returns at once if that count is already zero.
	 */
	public void holdTillDone() throws InterruptedException {
		countDownLatch.await();
	}

	public void signalDone() {
		countDownLatch.countDown();
	}

	public void signalAllDone() {
		// Counts the latch down to zero so that every waiter is released at once, whatever number
		// of nodes it was created with.
		while (countDownLatch.getCount() != 0) {
			countDownLatch.countDown();
		}
	}
}
