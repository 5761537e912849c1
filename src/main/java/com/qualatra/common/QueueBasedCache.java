/*
 * Keeps a bounded FIFO of timestamped items: addLast evicts and returns the oldest once full, and
 * getLast returns the newest only while it is younger than timeout.
 */
package com.qualatra.common;

import java.util.LinkedList;

/**
 * 一个有界的数据、有限时间的缓存。
 */
public class QueueBasedCache<T> {
	private int maxQueueSize = 32;
	private int timeout = 30000;
	
	public QueueBasedCache(int size, int timeoutMilis){
		maxQueueSize = size;
		timeout = timeoutMilis;
	}

	private class Data {
		public T t;
		public long ts;
		
		public Data(T t){
			this.t = t;
			ts = System.currentTimeMillis();
		}
	}
	
	private LinkedList<Data> queue = new LinkedList<QueueBasedCache<T>.Data>();
	
	public synchronized void clear(){
		queue.clear();
	}
	
	/**
	 * 添加一个高速缓存数值，如返回的数值为非空，旧的数据被丢弃。
	 */
	public synchronized T addLast(T t){
		queue.addLast(new Data(t));
		// With size 2, adding a and b returns null twice; adding c then removes and returns a.
		return queue.size() > maxQueueSize? queue.removeFirst().t : null;
	}
	
	public synchronized T getLast(){
		T t = null;
		if (queue.size() > 0){
			Data data = queue.getLast();
			long cts = System.currentTimeMillis();
			// The entry stays queued when it has expired; getLast just returns null.
			t = data.ts + timeout > cts ? data.t : null;
		}
		return t;
	}
}
