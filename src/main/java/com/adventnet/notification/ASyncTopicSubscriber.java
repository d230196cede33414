/*
 * Holds the settings of one asynchronous subscription: the topic, its no-local flag and its
 * message selector. The topic name is read once in the constructor so that close() can hand it to
 * JMSUtil.removeAsyncSubscriber. setMessageListener only stores the listener and registers
 * nothing. All three receive methods return null.
 */
package com.adventnet.notification;

import com.adventnet.notification.util.JMSUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public class ASyncTopicSubscriber implements TopicSubscriber {
  private boolean noLocal;
  private Topic topic;
  private MessageListener msgListener;
  private String msgSelector;
  private String topicName;
  private Logger logger;

  public ASyncTopicSubscriber(
    Topic topic,
    boolean noLocal,
    String msgSelector) {
    try {
      this.noLocal = noLocal;
      this.topic = topic;
      this.msgSelector = msgSelector;
      // If getTopicName throws, the stack trace is printed and topicName stays null, which is why
      // close() tries the lookup again.
      this.topicName = topic.getTopicName();
    }
    catch (JMSException exp) {
      exp.printStackTrace();
    }
    logger = Logger.getLogger(getClass().getName());
  }

  public boolean getNoLocal() {
    return noLocal;
  }

  public Topic getTopic() {
    return topic;
  }

  public void close() {
    // This is only null when the constructor's lookup failed; a second failure here leaves it null
    // for the removal call.
    if (topicName == null) {
      try {
        this.topicName = topic.getTopicName();
      }
      catch (Exception exp) {
        exp.printStackTrace();
      }
    }
    JMSUtil.removeAsyncSubscriber(topicName, this);
  }

  public String getMessageSelector() {
    // A null or empty selector is replaced by "ALL" and stored, so every later call returns "ALL"
    // as well.
    if (msgSelector == null || msgSelector.equals("")) {
      msgSelector = "ALL";
    }
    logger.log(
      Level.FINE,
      "MessageSelector is {0}",
      msgSelector);
    return msgSelector;
  }

  public MessageListener getMessageListener() {
    return msgListener;
  }

  public void setMessageListener(MessageListener lis) {
    msgListener = lis;
  }

  public Message receive() {
    return null;
  }

  public Message receive(long time) {
    return null;
  }
  public Message receiveNoWait() {
    return null;
  }

}
