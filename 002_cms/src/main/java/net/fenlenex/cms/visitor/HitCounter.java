/*
 * Counts hits per string key, lists the counts in descending order and gives each key's share of a
 * separately supplied total.
 */
package net.fenlenex.cms.visitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class HitCounter {
	private HashMap counts;
	private int total = 0;
	
	public HitCounter() {
		this.counts = new HashMap();
	}
	
	public void recordHit(String key) {
		// A fresh count of 1 is kept only for a new key; an existing entry is incremented in place
		// and put back.
		HitCount count = new HitCount(key, 1);
		if(this.counts.containsKey(key)) {
			count = (HitCount)this.counts.get(key);
			count.count++;
		}
		this.counts.put(key, count);
	}
	
	public Iterator sortedHits() {
		ArrayList sorted = new ArrayList(this.counts.values());
		Collections.sort(sorted);
		return sorted.iterator();
	}
	
	public int uniqueCount() {
		return this.counts.size();
	}
	
	public void setTotal(int total) {
		this.total = total;
	}
	
	public double percentage(String key) {
		long cnt = 0;
		if(this.counts.containsKey(key))
			cnt = ((HitCount)this.counts.get(key)).getCount();
		// The total comes from setTotal, not from recorded hits; for example 3 hits with a total
		// of 12 give 25.0, and a total of 0 gives infinity or NaN.
		return(((double)cnt/(double)this.total)*100.0);
	}
	
	public class HitCount implements Comparable {
		private String key;
		private long count;
		
		private HitCount(String key, long count) {
			this.key = key;
			this.count = count;
		}
		
		public String getKey() {
			return this.key;
		}
		
		public long getCount() {
			return this.count;
		}
		
		// descending by count
		public int compareTo(Object o) {
			return (int)(((HitCount)o).count - count);
		}
	}

}
