/*
 * Holds the settings of one synchronous subscription and ties its listener to the topic through
 * JMSUtil. Setting a listener registers this subscriber by topic name with
 * JMSUtil.registerListener, and close() removes it with JMSUtil.removeSyncListener. Unlike the
 * asynchronous subscriber, the constructor takes the selector before the no-local flag. All three
 * receive methods return null.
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

public class SyncTopicSubscriber implements TopicSubscriber {

  private boolean noLocal;
  private Topic topic;
  /**
   * Package-private, so other classes in this package can read and change the selector and topic
   * name directly.
   */
  String msgSelector;
  String topicName;
  private MessageListener msgLis;
  private Logger logger;

  public SyncTopicSubscriber(
    Topic topic,
    String msgSelector,
    boolean noLocal) {
    try {
      this.noLocal = noLocal;
      this.topic = topic;
      this.msgSelector = msgSelector;
      // On failure the trace is printed and topicName stays null; close() then retries the lookup.
      this.topicName = topic.getTopicName();
    }
    catch (JMSException exp) {
      exp.printStackTrace();
    }
    logger = Logger.getLogger(this.getClass().getName());
  }

  public boolean getNoLocal() {
    return noLocal;
  }

  public Topic getTopic() {
    return topic;
  }

  public void close() {
    if (topicName == null) {
      try {
        this.topicName = topic.getTopicName();
      }
      catch (JMSException exp) {
        exp.printStackTrace();
      }
    }
    JMSUtil.removeSyncListener(topicName, this);
  }

  public String getMessageSelector() {
    // A null or empty selector becomes "ALL" and is kept, so later calls return "ALL" too.
    if (msgSelector == null || msgSelector.equals("")) {
      msgSelector = "ALL";
    }
    logger.log(
      Level.FINE,
      "SyncTopicSubscriber: MessageSelector is{0}",
      msgSelector);
    return msgSelector;
  }

  public MessageListener getMessageListener() {
    return msgLis;
  }

  public void setMessageListener(MessageListener lis) {
    try {
      // The listener is stored before registration, so a failed registration leaves it stored but
      // unregistered. The error is only printed. Registration runs on every call, not just the
      // first.
      this.msgLis = lis;
      JMSUtil.registerListener(topic.getTopicName(), this);
    }
    catch (Exception exp) {
      exp.printStackTrace();
    }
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
