/*
 * Holds one rotation banner: id, texts, last show time, show count and availability flag,
 * defaulting to id 0, empty strings and the current time. set copies every field from the argument
 * into this object, and get copies them the other way.
 */
package net.fenlenex.cms.modules.rotation;

import java.sql.Timestamp;

public class Banner {
	
	public long id;
	public String name;
	public String descr;
	public String content;
	public Timestamp lastShowDate;
	public int showCount;
	public int available;
	
	public Banner () {
		id = 0;
		name = "";
		descr = "";
		content = "";
		lastShowDate = new Timestamp(System.currentTimeMillis());
		showCount = 0;
		available = 0;
	}

	/**
	 * Fields are assigned directly, so both objects share the same Timestamp and String instances.
	 */
	public void set(Banner banner) {
		id = banner.id;
		name = banner.name;
		descr = banner.descr;
		content = banner.content;
		lastShowDate = banner.lastShowDate;
		showCount = banner.showCount;
		available = banner.available;
	}
	
	public void get(Banner banner) {
		banner.id = id;
		banner.name = name;
		banner.descr = descr;
		banner.content = content;
		banner.lastShowDate = lastShowDate;
		banner.showCount = showCount;
		banner.available = available;
	}

}
