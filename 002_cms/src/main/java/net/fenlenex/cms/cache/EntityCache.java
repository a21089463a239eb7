package net.fenlenex.cms.cache;

import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.Vector;

import net.fenlenex.cms.base.dao.mysql.EntityDao;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Resource;

/**
 * EntityCache is a simple cache of {@link Entity} objects; resources are not cached.
 * It provides simple cache replacement strategy (LRU).
 */
public class EntityCache {

    /**
     * Shared storage manager; only cache misses reach it.
     */
    static EntityDao storage = new EntityDao();

    private static int capacity = 50;
    /**
     * Entity IDs ordered from least to most recently used, so the first element is the next to be
     * evicted.
     */
    private static Vector accessOrder = new Vector(capacity);
    /**
     * Maps a Long entity ID to a SoftReference, so the garbage collector may clear an entry before
     * LRU eviction does.
     */
    private static Hashtable entries = new Hashtable();

    private EntityCache() {
    }

    /**
     * Returns an entity object identified by id.
     * @return
     * @param id
     */
    public static Entity getEntity(long id, long siteId) throws DatabaseException, CacheException {
        Entity entity = null;
        try {
            // A cleared soft reference yields null here and falls through to a reload from
            // storage.
            SoftReference ref = (SoftReference) entries.get(new Long(id));
            if (ref != null) {
                entity = (Entity) ref.get();
            }
        } catch (Exception e) {}

        // the entity found
        if (entity != null) {
            // renew the recency for this entity
            Long entityId = new Long(entity.getId());
            // Moving the ID to the end marks it as most recently used.
            accessOrder.remove(entityId);
            accessOrder.add(entityId);
            return entity;
        }

        // entity is not in cache, load it from database      
        try {
            entity = storage.getEntity(id, siteId);
            // Resources are returned to the caller but never stored in the cache.
            if (!(entity instanceof Resource)) {
                // Evicts oldest IDs until one slot is free; with capacity 50 and 50 entries,
                // exactly one is removed.
                accessOrder.remove(new Long(entity.getId()));
                while (accessOrder.size() >= capacity) {
                    Long idOfRemoved = (Long) accessOrder.firstElement();
                    accessOrder.remove(idOfRemoved);
                    entries.remove(idOfRemoved);
                }
                // put the entity into cache
                accessOrder.add(new Long(entity.getId()));
                entries.put(new Long(id), new SoftReference(entity));
            }
        } catch (DatabaseException e) {
            throw e;
        } catch (Exception e) {}

        if (entity == null) {
            throw new CacheException();
        }
        return entity;
    }

    /**
     * Invalidates the cache entry for entity identified by id.
     * @param id
     */
    public static void removeEntity(long id) {
        // The next getEntity for this ID reloads it from storage.
        Long key = new Long(id);
        accessOrder.remove(key);
        entries.remove(key);
    }

    /**
     * Returns the maximal number of cache entries.
     * @return
     */
    public static int getCapacity() {
        return EntityCache.capacity;
    }

    /**
     * Sets the maximal number of cache entry.
     * @param capacity
     */
    public static void setCapacity(int capacity) {
        // Evicts while the size exceeds the capacity, so at most capacity entries remain;
        // e.g. capacity 10 leaves 10.
        EntityCache.capacity = capacity;
        evictExcess();
    }

    /**
     * Evicts the cache entries which exceed the cache capacity.
     */
    private static void evictExcess() {
        while (accessOrder.size() > capacity) {
            Long idOfRemoved = (Long) accessOrder.firstElement();
            accessOrder.remove(idOfRemoved);
            entries.remove(idOfRemoved);
        }
    }
    
    public static void clearCache() {
    	// Replaces both structures instead of emptying them; the new vector is presized to the
    	// current capacity.
    	accessOrder = new Vector(capacity);
    	entries = new Hashtable();
    }
}
