/*
 * Caches at most size key-value pairs, dropping the earliest-added key once the queue overflows;
 * putting an existing key changes nothing.
 */
package com.qualatra.common;

import java.util.HashMap;
import java.util.Map;

public class MappedCache<K, V> {
	private Map<K, V> map = new HashMap<K, V>();
	private QueueBasedCache<K> queue ;
	
	public MappedCache(int size){
		queue = new QueueBasedCache<K>(size, 1073741823);
	}

	public void put (K k, V v){
		synchronized (map) {
			if (!map.containsKey(k)){
				map.put(k, v);
				K rk = queue.addLast(k);
				if (rk != null){
					map.remove(rk);
				}
			}
		}
	}
	
	public V get (K k){
		synchronized (map) {
			return map.get(k);
		}
	}
}
