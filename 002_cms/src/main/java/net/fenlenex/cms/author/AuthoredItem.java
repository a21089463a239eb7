package net.fenlenex.cms.author;

import net.fenlenex.cms.kernel.Token;

/**
 * An AuthoredItem represents a token, that stores author information for authored items.
 */
public abstract class AuthoredItem extends Token {

  /**
   * The name of the author
   */
  private String authorName;

  /**
   * The entity id of the author
   */
  private long authorId2;
  
  /**
   * Stays 0 until setCreatedAt is called.
   */
  private long createdAt;

  /**
   * @see net.fenlenex.cms.kernel.Token#Token()
   */
  public AuthoredItem() {
    super();
  }

  public AuthoredItem(long authorId, String name) {
    // Passes null and then sets the author name to name, so the token name and the author name end
    // up equal.
    this( authorId, name, null);
    this.setAuthorName( name);
  }

  public AuthoredItem(long authorId, String name, String authorName) {
    super( name);
    this.setAuthorName( authorName);
    // The author id is set after super, so the token is built before the author fields are filled.
    this.setAuthorId2( authorId);
  }

  /**
   * Get the author name
   */
  public String getAuthorName() {
    return authorName;
  }

  /**
   * Set the author name
   */
  public void setAuthorName(String name) {
    authorName = name;
  }

  /**
   * Get the author id
   */
  public long getAuthorId() {
    return authorId2;
  }

  /**
   * Set the author id
   */
  public void setAuthorId2(long id) {
    authorId2 = id;
  }

  public long getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(long createdAt) {
    this.createdAt = createdAt;
  }

}
