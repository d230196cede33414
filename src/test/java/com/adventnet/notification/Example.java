/*
 * Runs each delivery path once against the in-VM host: async fan-out from one broker listener,
 * synchronous delivery filtered by selector, and lite delivery held until a transaction commits.
 * Host.start must run first, because everything after it looks up the names it binds in JNDI. A
 * latch counting three arrivals keeps main alive until the threaded deliveries finish. Cleanup
 * runs in reverse: the lite subscriber closes, its topic is removed, and then the broker
 * connection closes.
 */
package com.adventnet.notification;

import com.adventnet.notification.lite.OptimizedPublisher;
import com.adventnet.notification.lite.OptimizedTopicSubscriber;
import com.adventnet.notification.lite.TopicManager;
import com.adventnet.notification.util.AsyncMessageListener;
import com.adventnet.notification.util.JMSUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.transaction.TransactionManager;

import org.jboss.mq.SpyMessage;
import org.jboss.mq.SpyTopic;

/** Uses each part of the library once, as a caller inside JBoss would; see README.md. */
public class Example {
  public static void main(String[] args) throws Exception {
    TransactionManager txManager = Host.start();
    // Three means two async subscribers plus the lite one; the sync delivery is not counted
    // because it completes inside JMSUtil.publish.
    CountDownLatch deliveries = new CountDownLatch(3);

    // Async: one JMS listener on the broker's topic fans out to the subscribers behind it.
    TopicConnection connection = new NotificationConnectionFactory().createTopicConnection();
    TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    Topic news = session.createTopic("news");
    // isFirstRegister turns false once an async subscriber exists for the topic, so only one
    // broker listener is attached per topic.
    if (JMSUtil.isFirstRegister("news")) {
      session.createSubscriber(news).setMessageListener(new AsyncMessageListener("news"));
    }
    for (int i = 1; i <= 2; i++) {
      // Copied into a per-iteration local because the lambda can only capture an effectively final
      // variable.
      String name = "async subscriber " + i;
      TopicSubscriber subscriber = new ASyncTopicSubscriber(news, false, null);
      subscriber.setMessageListener(message -> {
        print(name, message);
        deliveries.countDown();
      });
      JMSUtil.addAsyncSubscriber(subscriber);
    }
    // The broker delivers to the listener only after the connection is started.
    connection.start();
    session.createPublisher(news).publish(session.createTextMessage("breaking news"));

    // Sync: delivered in this thread to each subscriber whose selector matches.
    JMSUtil.getSyncTopicSubscriber(new SpyTopic("alarms"), "severity LIKE 'crit%'", false)
        .setMessageListener(message -> print("sync subscriber", message));
    SpyMessage alarm = Host.message("alarms", "disk full");
    // "critical" matches the selector's LIKE 'crit%' pattern, so the sync subscriber receives this
    // alarm.
    alarm.setStringProperty("severity", "critical");
    JMSUtil.publish("alarms", alarm);

    // Lite: published when the transaction commits, delivered by the listener's own thread.
    TopicManager.addTopic("events");
    OptimizedTopicSubscriber lite = new OptimizedTopicSubscriber(new SpyTopic("events"), null, false);
    lite.setMessageListener(message -> {
      print("lite subscriber", message);
      deliveries.countDown();
    });
    // Between begin and commit, OptimizedPublisher holds the message; the lite listener sees it
    // only after commit.
    txManager.begin();
    OptimizedPublisher.publish("events", Host.message("events", "order placed"));
    System.out.println("published to events inside a transaction; committing");
    txManager.commit();

    // The result of await is ignored, so after 30 seconds the example goes on to clean up whether
    // or not all three deliveries arrived.
    deliveries.await(30, TimeUnit.SECONDS);
    lite.close();
    TopicManager.removeTopic("events");
    connection.close();
  }

  /**
   * Wraps the checked JMSException from Host.text, because the listener lambdas cannot throw
   * checked exceptions.
   */
  private static void print(String who, javax.jms.Message message) {
    try {
      System.out.println(who + " got: " + Host.text(message));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
