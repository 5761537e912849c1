/*
 * Keeps a bounded cache in insertion order: a LinkedList of keys records arrival order and a
 * HashMap holds the values. Both are guarded by one read/write lock. Adding a key that already
 * exists is rejected. When the size goes above maxQueueSize, which defaults to 1048576, the oldest
 * key is evicted from both structures.
 */
package com.qualatra.funwalk.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class QueueBasedCache<K, V> {

	// Reentrant Read/Write Lock可以被多个读线程同时持有，而只被最多一个写线程持有
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private ReentrantReadWriteLock.ReadLock rl = lock.readLock();
	private ReentrantReadWriteLock.WriteLock wl = lock.writeLock();

	private LinkedList<K> queue = new LinkedList<K>();
	// 缓存队列的最大容量
	private int maxQueueSize = 1024 * 1024; // 超过容量时，将会同时删除最先进入队列的元素

	// 队列中的元素是key，元素对应的value内容
	private Map<K, V> map = new HashMap<K, V>();

	/**
	 * Not locked and does not trim existing entries. Each later add removes at most one oldest
	 * key, so shrinking takes effect gradually.
	 */
	public void setMaxQueueSize(int maxSize) {
		maxQueueSize = maxSize;
	}

	public int getSize() {
		try {
			rl.lock();
			return queue.size();
		} finally {
			rl.unlock();
		}
	}

	// 不需要读锁，因为写锁控制了互斥
	public void clearAll() {
		wl.lock();
		queue.clear();
		map.clear();
		wl.unlock();
	}

	// 不需要读锁，因为写锁控制了互斥
	public List<V> getAll() {
		List<V> ret;
		wl.lock();
		{
			Collection<V> c = map.values();
			ret = new ArrayList<V>(c.size());
			ret.addAll(c);
		}
		wl.unlock();

		return ret;
	}

	public V get(K k) {
		try {
			rl.lock();
			return map.get(k);
		} finally {
			rl.unlock();
		}
	}

	public V removeFirst() {
		V ret;
		try {
			wl.lock();
			// An empty queue returns null instead of throwing.
			if (queue.size() == 0) {
				return null;
			}

			{
				K k = queue.removeFirst();
				ret = map.get(k);
				map.remove(k);
			}
		} finally {
			wl.unlock();
		}

		return ret;
	}

	/**
	 * Returns the evicted value, or null. Null is also returned for a duplicate key, so callers
	 * cannot tell rejection from an add with no eviction.
	 */
	public V addLast2(K k, V v) {
		V ret = null;
		try {
			wl.lock();
			if (map.containsKey(k)) {
				return null;
			}
			queue.addLast(k);
			map.put(k, v);
			// Example with maxQueueSize 2: adding a, b, then c gives a size of 3, which is more
			// than 2, so a is removed from both the list and the map.
			if (queue.size() > maxQueueSize) {
				k = queue.removeFirst();
				ret = map.remove(k);
			}
		} finally {
			wl.unlock();
		}
		return ret;
	}

	/**
	 * Returns false for a duplicate key and keeps the existing value; otherwise it returns true,
	 * even if an eviction happened.
	 */
	public boolean addLast(K k, V v) {
		try {
			wl.lock();
			if (map.containsKey(k)) {
				return false;
			}
			queue.addLast(k);
			map.put(k, v);
			if (queue.size() > maxQueueSize) {
				k = queue.removeFirst();
				map.remove(k);
			}
		} finally {
			wl.unlock();
		}

		return true;
	}

	// 不需要读锁，因为写锁控制了互斥
	public V getLast() {
		V ret;
		try {
			wl.lock();
			// LinkedList.getLast throws NoSuchElementException on an empty queue; the finally
			// block still releases the lock.
			K k = queue.getLast();
			ret = map.get(k);
		} finally {
			wl.unlock();
		}

		return ret;
	}

	// 不需要读锁，因为写锁控制了互斥
	public V removeLast() {
		V ret;
		try {
			wl.lock();
			// Also throws NoSuchElementException on an empty queue; the lock is released by
			// finally.
			K k = queue.removeLast();
			ret = map.remove(k);
		} finally {
			wl.unlock();
		}

		return ret;
	}

}
