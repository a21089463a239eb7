/*
 * Id and name pair for one entry of getBannerList.
 */
package net.fenlenex.cms.modules.rotation;

public class BannerListItem {
	public long id;
	public String name;
}
