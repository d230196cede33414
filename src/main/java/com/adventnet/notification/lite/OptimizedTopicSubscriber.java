/*
 * A TopicSubscriber that keeps no JMS consumer and instead registers its listener with
 * TopicManager under the topic name and selector. The first setMessageListener adds the listener,
 * and later calls swap the previous one for the new one. close() removes the current listener.
 * Failures in these TopicManager calls are logged, not thrown. All three receive methods throw
 * RuntimeException, so messages can only be taken through a listener.
 */
package com.adventnet.notification.lite;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public class OptimizedTopicSubscriber implements TopicSubscriber {
  private Topic topic;
  private boolean noLocal;
  private String msgSelector;
  /**
   * Stays true until an add succeeds, so a failed first add is tried again as an add on the next
   * call.
   */
  private boolean isFirstListener = true;
  private MessageListener listener;

  private static Logger logger = Logger.getLogger(OptimizedTopicSubscriber.class.getName());


  public OptimizedTopicSubscriber(Topic topic, String msgSelector, boolean noLocal) {
    this.topic = topic;
    this.noLocal = noLocal;
    this.msgSelector = msgSelector;
  }

  public boolean getNoLocal() {
    return noLocal;
  }

  public Topic getTopic() {
    return topic;
  }

  public void close() throws JMSException {
    try {
      // Before any listener has been set, this passes null as the listener.
      TopicManager.removeListener(topic.getTopicName(), listener);
    }catch(Exception excp){
      logger.log(Level.FINE, "", excp);
    }
  }

  public String getMessageSelector() {
    return msgSelector;
  }

  public MessageListener getMessageListener() {
    return listener;
  }

  public void setMessageListener(MessageListener newListener) throws JMSException {
    try {
      if(isFirstListener) {
        TopicManager.addListener(topic.getTopicName(),newListener, msgSelector);
        listener = newListener;
        isFirstListener = false;
        logger.log(Level.FINER, "MessageListener {0} added successfully with message selector {1}", 
                   new Object[] { newListener, msgSelector });
      } else {
        // TopicManager gets both the new and the old listener. If the replace throws, the field
        // keeps the old listener.
        TopicManager.replaceListener(topic.getTopicName(), newListener, listener);
        listener = newListener;
      }
    } catch(Exception excp){
      logger.log(Level.SEVERE, "", excp);
    }
  }

  public Message receive() {
    throw new RuntimeException("Operation not supported");
  }
  public Message receive(long time) {
    throw new RuntimeException("Operation not supported");
  }
  public Message receiveNoWait() {
    throw new RuntimeException("Operation not supported");
  }
}
