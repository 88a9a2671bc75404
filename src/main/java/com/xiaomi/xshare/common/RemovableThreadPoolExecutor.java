/*
 * A thread pool that can cancel queued tasks by a caller-supplied key. Tasks submitted with a key
 * are wrapped in RemovableRunnable. removeByKey does not take the wrappers out of the queue; it
 * clears their key so that, when a worker later dequeues one, run skips the wrapped task. Tasks
 * that have already started are unaffected.
 */
package com.xiaomi.xshare.common;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池类。添加了按key删除任务的机制，以便能按需求删除特定的任务。
 *
 */
public class RemovableThreadPoolExecutor extends ThreadPoolExecutor {

	private static final long KEEP_ALIVE_TIME = 60;
	private static final TimeUnit TIME_UNIT = TimeUnit.SECONDS;

	public RemovableThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	/**
	 * 创建默认参数的线程池（空闲线程存活60秒）
	 *
	 * @param corePoolSize
	 *            常驻线程数
	 * @param maxmumPoolSize
	 *            最大线程数
	 * @return 创建好的线程池 RemovableThreadPoolExecutor
	 */
	public static RemovableThreadPoolExecutor newInstance(int corePoolSize,
			int maxmumPoolSize) {
		// The unbounded LinkedBlockingQueue means the pool never grows beyond corePoolSize,
		// whatever maxmumPoolSize is.
		return new RemovableThreadPoolExecutor(corePoolSize, maxmumPoolSize,
				KEEP_ALIVE_TIME, TIME_UNIT, new LinkedBlockingQueue<Runnable>());
	}

	/**
	 * 向线程池加任务
	 *
	 * @param runnable
	 *            需要加入线程池的任务
	 * @param key
	 *            任务的key
	 */
	public void execute(Runnable runnable, Object key) {
		// A null key makes the task non-removable; it always runs.
		execute(new RemovableRunnable(runnable, key));
	}

	/**
	 * 按key删除线程池中的任务
	 *
	 * @param key
	 *            待删除任务的key
	 * @return 被删除任务的数量
	 */
	public int removeByKey(Object key) {
		int removeNum = 0;
		if (key == null)
			return removeNum;

		BlockingQueue<Runnable> queue = getQueue();
		Iterator<Runnable> iter = queue.iterator();
		while (iter.hasNext()) {
			Runnable r = iter.next();
			if (r == null)
				continue;
			if (r instanceof RemovableRunnable) {
				RemovableRunnable rr = (RemovableRunnable) r;
				if (rr == null)
					continue;
				// Matching uses equals, so distinct but equal keys cancel together. The count
				// includes tasks cancelled earlier only if their key still matched, which it no
				// longer does after invalidSelf.
				if (key.equals(rr.getKey())) {
					rr.invalidSelf();
					removeNum++;
				}
			}
		}

		return removeNum;
	}

	private class RemovableRunnable implements Runnable {

		private final Runnable mRunnable;
		/**
		 * Volatile because removeByKey clears it on the caller's thread while a pool worker reads
		 * it in run.
		 */
		private volatile Object mKey;
		private final boolean mIsRemovable;

		public RemovableRunnable(Runnable runnable, Object key) {
			mRunnable = runnable;
			mKey = key;
			// Fixed at construction so run can tell "never had a key" from "key cleared by
			// removeByKey".
			mIsRemovable = key != null;
		}

		public Object getKey() {
			return mKey;
		}

		public void invalidSelf() {
			mKey = null;
		}

		/**
		 * Runs the wrapped task unless it was submitted with a key and that key has since been
		 * cleared.
		 */
		@Override
		public void run() {
			// 已被删除的任务不再执行
			if (mRunnable != null && (mKey != null || !mIsRemovable)) {
				mRunnable.run();
			}
		}

	}
}
