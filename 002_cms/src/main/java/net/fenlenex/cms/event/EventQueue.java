/*
 * First-in, first-out queue of handlers drained by one consumer thread, which the constructor
 * starts. enqueue adds under the monitor and wakes the consumer if it is waiting, while dequeue
 * blocks on the monitor while the queue is empty. close sets the flag first, so the consumer stops
 * after its current handler.
 */
package net.fenlenex.cms.event;

import java.util.Vector;

/**
 * Simple event queue with its own consumer thread
 * 
 */
class EventQueue {

    private Vector queue;

    private volatile boolean waiting;

    private volatile boolean closed;

    EventQueue() {
	this(null);
    }

    EventQueue(String threadName) {
	queue = new Vector();
	waiting = false;

	Consumer consumer = new Consumer();
	Thread thread = threadName == null ? new Thread(consumer) : new Thread(consumer, threadName);
	thread.start();
    }

    boolean enqueue(EventHandler eventHandler) {
	boolean stored;
	synchronized (this) {
	    stored = queue.add(eventHandler);
	    if (waiting) {
		notifyAll();
	    }
	}
	return stored;
    }

    EventHandler dequeue() {
	synchronized (this) {
	    while (queue.isEmpty()) {
		waiting = true;
		try {
		    wait();
		} catch (InterruptedException e) {
		    waiting = false;
		}
	    }
	    waiting = false;
	    return (EventHandler) queue.remove(0);
	}
    }

    void close() {
	closed = true;
	synchronized (this) {
	    // A waiting consumer gets a no-op handler to wake on; it runs that handler, sees closed
	    // and exits.
	    if (waiting) {
		// no-op handler for a waiting consumer
		queue.add(new EventHandler() {

		    public void handle() {
		    }
		});
		notifyAll();
	    }
	}
    }

    private class Consumer implements Runnable {

	public void run() {
	    while (!closed) {
		EventHandler next = dequeue();
		next.handle();
	    }
	}
    }
}
