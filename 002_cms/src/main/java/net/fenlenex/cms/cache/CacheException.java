/*
 * Checked cache failure; EntityCache.getEntity throws the no-message form when no entity was
 * loaded.
 */
package net.fenlenex.cms.cache;

/**
 * A general exception for {@link EntityCache}.
 */
public class CacheException extends Exception {

    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }

    public CacheException() {
    }
    
    public void printStackTrace() {
        super.printStackTrace();
    }

}
