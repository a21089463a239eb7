/*
 * Measures wall-clock milliseconds between start and lap.
 */
package net.fenlenex.cms.logic.util;

public class Stopwatch {
  
    private long startTime = 0L;
    private long stopTime = 0L;
    private long totalTime = 0L;

    public void start() {
        startTime = System.currentTimeMillis();
    }
  
    /**
     * startTime is kept, so laps count from the last start and overlap in the total: a start at 0
     * and laps at 100 and 250 give a total of 350.
     */
    public long lap() {
        stopTime = System.currentTimeMillis();
        totalTime += elapsed();
        return elapsed();
    }

    public long elapsed() {
        return stopTime - startTime;
    }
    
    public long getTotal() {
        return totalTime;
    }
    
    public void reset() {
        startTime = 0L;
        stopTime = 0L;
        totalTime = 0L;
    }
}
