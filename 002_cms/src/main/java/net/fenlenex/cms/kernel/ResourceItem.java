/*
 * Builds a list row for a resource and keeps display copies of its name, type and location made by
 * TextUtils.wrapHtmlLines. The setters derive these copies, so the raw and wrapped forms stay in
 * step only when values go through setName and setLocation.
 */
package net.fenlenex.cms.kernel;

import net.fenlenex.cms.logic.util.TextUtils;

public class ResourceItem extends Element {

  private String safeName;
  private String location;
  private String safeLocation;
  private int rank;
  private String type;
  private long folderId;
  private long sortOrder;
  private boolean published;

  /**
   * The defaults are set first, then the id, type and parent id are copied from the resource; the
   * type is assigned directly, so it is not wrapped here as it would be by setType.
   */
  public ResourceItem(Resource resource) {
    this.safeName = "";
    this.location = "";
    this.safeLocation = "";
    this.type = "unknown";
    this.published = true;
    this.setId(resource.getId());
    this.type = resource.getType();
    this.setFolderId(resource.getParentId());
  }

  public ResourceItem() {
    this.safeName = "";
    this.location = "";
    this.safeLocation = "";
    this.type = "unknown";
    this.published = true;
  }

  public boolean isPublished() {
    return this.published;
  }

  public void setPublished(boolean published) {
    this.published = published;
  }

  public long getSortOrder() {
    return sortOrder;
  }

  public void setSortOrder(long sortOrder) {
    this.sortOrder = sortOrder;
  }

  public void setName(String name) {
    super.setName(name);
    // The raw name goes to the parent, and the wrapped copy with width 17 feeds getSafeName.
    safeName = TextUtils.wrapHtmlLines(name, 17);
  }

  public int getRank() {
    return this.rank;
  }

  public void setRank(int rank) {
    this.rank = rank;
  }

  public String getType() {
    return this.type;
  }

  public void setType(String type) {
    // Only the wrapped form with width 16 is stored, so getType returns the wrapped text rather
    // than the input.
    this.type = TextUtils.wrapHtmlLines(type, 16);
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
    this.safeLocation = TextUtils.wrapHtmlLines(location, 18);
  }

  public String getSafeLocation() {
    return this.safeLocation;
  }

  public String getSafeName() {
    return this.safeName;
  }

  /**
   * Reads the inherited parent id, so the folder id and the parent id are the same value.
   */
  public long getFolderId() {
    return this.getParentId();
  }

  public void setFolderId(long folderId) {
    this.setParentId(folderId);
  }

}
