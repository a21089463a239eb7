/*
 * Turns an entity id within a site into a readable name: users get their first and last name
 * joined by a space, and any other entity its own name. A missing entity is reported by throwing
 * CacheException rather than by returning null or an empty string.
 */
package net.fenlenex.cms.author;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.SystemUser;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;

/**
 * The DisplayNameResolver determines a displayable name for existing entities.
 */
public class DisplayNameResolver {

  /**
   * Resolve id of entity to display name.
   */
  public String getDisplayName(long siteId, long id) throws CacheException, DatabaseException {
    StringBuffer b = new StringBuffer();
    
    Entity entity = (SystemUser) Engine.getInstance().getEntity(siteId, id);
    if (entity == null) {
      throw new CacheException();
    }
    // Example: a user with first name Ada and last name Lee yields "Ada Lee"; a null part is
    // appended by StringBuffer as the text "null".
    if (entity instanceof User) {
      User user = (User) entity;
      b.append( user.getFirstName());
      b.append( ' ');
      b.append( user.getLastName());
    }
    else {
      b.append( entity.getName());
    }
    
    return b.toString();
  }
  
}
