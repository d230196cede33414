/*
 * Buffers messages for one listener in two stages, run by two threads started in the constructor.
 * enQueue adds to inQueue under this object's lock. Each pass of this object's thread recomputes
 * the size limit with QueueUtil.evaluateQueueSize. It then asks QueueUtil.getAction, based on how
 * full both lists are and whether stored data exist, and either moves inQueue into outQueue or
 * filters inQueue by the selector and stores it through the PersistenceHandler. After that it
 * waits up to 10 s. A Dispatcher drains outQueue to the listener and reloads stored batches.
 * stop() ends both loops and deletes the stored data.
 */
package com.adventnet.notification.lite;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Message;
import javax.jms.MessageListener;

public class OptimizedQueue implements Runnable {
  private static Logger logger = Logger.getLogger(OptimizedQueue.class.getName());
  private List inQueue;
  private List outQueue;
  private boolean run = true;
  private String topicName;
  private String msgSelector;
  private Dispatcher dispatcher;
  private MessageListener listener;
  /**
   * Static, so every queue's thread reads and overwrites the same limit; the value one queue
   * computes is what the others start from.
   */
  private static int maxQueueSize = 50;
  private PersistenceHandler persistenceHandler;
  /**
   * Numbers the queues, so each has a disk folder of its own even beside a listener of the same
   * class on the same topic.
   */
  private static AtomicInteger queueCount = new AtomicInteger();

  public OptimizedQueue(String topicName, MessageListener listener, String msgSelector) throws Exception {
    this.topicName = topicName;
    this.listener = listener;
    this.inQueue = new ArrayList();
    // A Vector, because this thread adds to it while the Dispatcher thread removes from it, and
    // each Vector call is synchronized.
    this.outQueue = new Vector();
    this.msgSelector = msgSelector;
    String listenerName = listener.getClass().getName();
    persistenceHandler = new PersistenceHandler(topicName,
        listenerName + "-" + queueCount.incrementAndGet());
    dispatcher = new Dispatcher(outQueue, persistenceHandler, listener, msgSelector);
    // Both threads start before the constructor returns. A null listener fails earlier, at
    // getClass().
    new Thread(dispatcher, "Dispatcher-" + listenerName).start();
    new Thread(this, "OptimizedQueue-" + listenerName).start();

    logger.log(Level.FINER, "OptimizedQueue created for {0} {1}", new Object[] { topicName, listenerName });
  }

  public MessageListener getMessageListener() {
    return dispatcher.getMessageListener();
  }

  public void setMessageListener(MessageListener listener) {
    // Delivery uses the Dispatcher's listener; this field is only kept alongside it.
    this.listener = listener;
    dispatcher.setMessageListener(listener);
  }

  public synchronized void enQueue(Message message) {
    inQueue.add(message);
    // Wakes one thread waiting on this object's monitor.
    notify();
  }

  public synchronized void enQueue(List list) {
    inQueue.addAll(list);
    notify();
  }

  public synchronized void stop() throws Exception {
    run = false;
    dispatcher.stop();
    persistenceHandler.deleteAll();
    logger.log(Level.FINER, "Stopped queuing for {0} {1}", new Object[] { topicName, getMessageListener() });
  }

  public void run() {
    while (run) {
      try {
        // Recomputed on each pass from the shared static value.
        maxQueueSize = QueueUtil.evaluateQueueSize(maxQueueSize);
        byte action = getAction();

        // Codes come from QueueUtil.getAction; any code other than these two does nothing this pass.
        switch (action) {
          case QueueUtil.PERSIST_INQUEUE :
            persistInQueue();
            break;
          case QueueUtil.MOVE_TO_OUTQUEUE :
            moveToOutQueue();
            break;
          default:
        }
        QueueUtil.waitFor(this, 10000L);
      } catch (Exception excp) {
        logger.log(Level.INFO, "", excp);
      }
    }
  }

  private synchronized void moveToOutQueue() {
      // Done under this object's lock, so no enQueue can slip in between the copy and the clear,
      // and no message is lost or delivered twice.
      outQueue.addAll(inQueue);
      inQueue.clear();

      synchronized(outQueue) {
        // notify() needs the list's monitor. It wakes the Dispatcher if it is waiting on outQueue.
        outQueue.notify();
      }
  }

  private void persistInQueue() throws Exception {
    try {
      // The batch is swapped for a fresh list under the lock. enQueue can then keep adding while
      // this batch is filtered and written outside the lock.
      List list = inQueue;

      synchronized(this) {
        inQueue = new ArrayList();
      }

      QueueUtil.applyMessageSelector(list, msgSelector);

      // The size is checked after the selector is applied, so a batch that filters down to nothing
      // is not stored. Once stop() has cleared run, nothing is stored.
      if(list.size() != 0 && run) {
        try {
          persistenceHandler.store(list);
        } catch(Exception excp) {
          // A failed store puts the batch back in front of inQueue, so the next pass tries again.
          synchronized(this) {
            inQueue.addAll(0, list);
          }
          throw excp;
        }
      }
      list =null;
    } catch(FileNotFoundException excp) {
      if(run) {
        throw excp;
      }
    }
  }

  private byte getAction() throws Exception {
    // Full means strictly above the limit: with a limit of 50, a list of 51 counts as full and a
    // list of 50 does not.
    boolean isInQueueFull = (inQueue.size() > maxQueueSize);
    boolean isPersisted = persistenceHandler.isPersisted();
    boolean isOutQueueFull = (outQueue.size() > maxQueueSize);
    return QueueUtil.getAction(isInQueueFull, isPersisted, isOutQueueFull);
  }
}
