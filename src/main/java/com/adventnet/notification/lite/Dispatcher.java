/*
 * Runs as a background loop that drains the outQueue shared with OptimizedQueue, one message per
 * pass. Each message is cloned unless it is flagged as already cloned. It goes to the listener if
 * it was preselected or matches the selector. When the list is empty, the loop reloads stored
 * messages through the PersistenceHandler, or waits up to 10 s on the list when nothing is stored.
 */
package com.adventnet.notification.lite;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.MessageListener;

import org.jboss.mq.SpyMessage;

class Dispatcher implements Runnable {
  private List outQueue;
  /**
   * Volatile, so a stop() from another thread is seen by the loop at its next check.
   */
  private volatile boolean run = true;
  private String msgSelector;
  private MessageListener listener;
  private PersistenceHandler handler;
  
  private static Logger logger = Logger.getLogger(Dispatcher.class.getName());

  public Dispatcher(List outQueue, PersistenceHandler handler, MessageListener listener, String msgSelector) {
    this.handler = handler;
    this.outQueue = outQueue;
    this.listener = listener;
    this.msgSelector = msgSelector;
  }
  
  public MessageListener getMessageListener() {
    return listener;
  }
  
  public void setMessageListener(MessageListener listener) {
    this.listener = listener;
  }
  
  public void stop() {
    this.run = false;
  }
  
  public void run() {
    while (run) {
      try {
        process();
      } catch (Throwable excp) {
        logger.log(Level.SEVERE, "", excp);
      }
    }
  }
  
  private void process() throws Exception {
    if(!outQueue.isEmpty()) {
      SpyMessage message = (SpyMessage)outQueue.remove(0);

      if(!message.getBooleanProperty(QueueUtil.MESSAGE_CLONED)) {
        message = message.myClone();
      }

      boolean alreadyFiltered = message.getBooleanProperty(QueueUtil.MESSAGE_SELECTED);

      if(alreadyFiltered || QueueUtil.isSelected(message, msgSelector)) {
        // With no listener set, the message is still removed from the queue and is simply not
        // delivered.
        if (listener != null) {
          listener.onMessage(message);
        }
      }
    } else {
      if(handler.isPersisted()) {
        handler.load(outQueue);
      } else {
        // OptimizedQueue.moveToOutQueue notifies this same list, which can end the wait before the
        // 10 s are up.
        QueueUtil.waitFor(outQueue, 10000L);
      }
    }
  }
}
