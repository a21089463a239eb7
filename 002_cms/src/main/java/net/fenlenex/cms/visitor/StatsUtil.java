package net.fenlenex.cms.visitor;

/**
 * Utility class for retrieving visitor counts.
 */
public class StatsUtil {
    
    /**
     * This method returns count of all cached visits.
     * @return Count of visits in the visit cache.
     */ 
    public static int getOnlineCount() {
        // This counts only visits currently held in the cache.
        return VisitCache.getInstance().size();
    }
    
    /**
     * This method returns the hits of a given key.
     * 
     * @param key The key to search.
     * @return Always 0.
     */
    public static int countForKey(String key) {
        return 0;
   }
}
