/*
 * Publishes messages to TopicManager either right away or only once the current JTA transaction
 * commits. The TransactionManager is looked up once through JNDI and cached. With no active
 * transaction, the message is published immediately. Otherwise one Synchronizer per transaction is
 * kept in a static table; it collects that transaction's messages and publishes them in
 * afterCompletion only on commit, so a rollback discards them. isOptimized and isImmutable read
 * the topic's TopicConfiguration and return false when none exists or the lookup fails.
 */
package com.adventnet.notification.lite;

import com.adventnet.notification.TopicConfiguration;
import com.adventnet.notification.util.JMSUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.naming.InitialContext;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class OptimizedPublisher {
  private static TransactionManager txManager; 
  private static Logger logger = Logger.getLogger(OptimizedPublisher.class.getName());


  private static void lookupTxnManager() {
    // Only a successful lookup is kept. A failed one is logged at INFO and retried on the next
    // call, and until then getTransaction() throws a NullPointerException that publish turns into
    // a JMSException.
    if(txManager != null) return;

    try {
      InitialContext context = new InitialContext();
      txManager = (TransactionManager) context.lookup("java:/TransactionManager");
    } catch(Exception excp) {
      logger.log(Level.INFO, "", excp);
    }
  }

  public static boolean isOptimized(String topicName) {
    boolean optimized = false;

    try {
      TopicConfiguration conf = JMSUtil.getConfiguration(topicName);
      
      if(conf != null) {
        optimized = conf.isOptimized();
      }
    } catch(Exception excp) {
      logger.log(Level.SEVERE, "", excp);
    }
    return optimized;
  }

  public static boolean isImmutable(Message message){
    boolean immutable = false;

    try {
      // A destination that is not a javax.jms.Topic fails the cast; the exception is logged and
      // false is returned.
      javax.jms.Topic topic = (javax.jms.Topic) message.getJMSDestination();
      String topicName = topic.getTopicName();
      TopicConfiguration conf = JMSUtil.getConfiguration(topicName);
      
      if(conf != null){
        immutable = conf.isImmutable();
      }
    } catch(Exception excp) {
      logger.log(Level.SEVERE, "", excp);
    }
    
    return immutable;    
  }


  public static void publish(String topicName, Message message) throws JMSException {
    try {                                             
      lookupTxnManager();
      Transaction txn = txManager.getTransaction();

      if(txn == null) {
        TopicManager.publish(topicName, message);
      } else {
        // The first publish inside a transaction creates and registers its Synchronizer. Later
        // publishes in the same transaction find that Synchronizer here and append to it.
        Synchronizer sync = (Synchronizer) Synchronizer.txTable.get(txn);

        if(sync == null) {
          sync = new Synchronizer();
          try {
            txn.registerSynchronization(sync);
            sync.putInTable(txn);
          } catch(RollbackException excp) {
            logger.log(Level.INFO, "OptimizedPublisher: Already set for rollback. Dropping notification to {0} ", 
                       topicName);
          }
        }
        sync.addMessage(topicName, message);
      }
    } catch(Exception excp) {
      logger.log(Level.INFO, "", excp);
      // Only the message text is carried over; the original exception is not attached as a cause.
      throw new JMSException(excp.getMessage());
    }
  }

  private static class Synchronizer implements Synchronization {
    private List messages = new ArrayList();
    private Transaction txn;
    /**
     * Static and shared by all transactions; Hashtable synchronizes each access.
     */
    private static Map txTable = new Hashtable();

    public Synchronizer() {
    }

    void putInTable(Transaction txn) {
      this.txn = txn;
      txTable.put(txn, this);
    }

    void addMessage(String topicName, Message message) {
      messages.add(message);
    }

    public void afterCompletion(int status) {
      try {
        // The entry is removed first, whatever the outcome, so finished transactions do not stay
        // in the table.
        txTable.remove(txn);

        // Any status other than committed, such as rolled back, discards the collected messages.
        if(status == Status.STATUS_COMMITTED) {
          int size = messages.size();
          for(int i = 0; i < size; i++) {
            Message message = (Message) messages.get(i);
            // The topic is taken from each message's own destination. If reading it fails, the
            // loop stops and the remaining messages in the list are not published.
            javax.jms.Topic destination = (javax.jms.Topic) message.getJMSDestination();
            String topicName = destination.getTopicName();
          
            TopicManager.publish(topicName, message);
          }
        }

      } catch(Exception excp) {
        logger.log(Level.INFO, "", excp);
      }      
    }

    public void beforeCompletion() {
      // nothing to do
    }
  }
}
