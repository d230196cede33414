/*
 * Tests JMSUtil's synchronous fan-out and its async fan-out through AsyncMessageListener,
 * including selectors, clone settings, failure actions, and configuration lookup from the JNDI
 * table. Sync tests poll without waiting, because delivery is expected to finish before publish
 * returns. Async tests call AsyncMessageListener.onMessage directly instead of going through a
 * broker. Every test uses its own topic names, because subscribers and Host.CONFIGURATIONS entries
 * stay registered for the whole VM.
 */
package com.adventnet.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.adventnet.notification.Host.Recorder;
import com.adventnet.notification.lite.OptimizedPublisher;
import com.adventnet.notification.util.AsyncMessageListener;
import com.adventnet.notification.util.JMSUtil;

import javax.jms.Message;
import javax.jms.TopicSubscriber;

import org.jboss.mq.SpyMessage;
import org.jboss.mq.SpyTopic;
import org.junit.BeforeClass;
import org.junit.Test;

public class JMSUtilTest {
  @BeforeClass
  public static void host() throws Exception {
    Host.start();
  }

  private static Recorder subscribe(String topic, String selector) throws Exception {
    Recorder recorder = new Recorder();
    JMSUtil.getSyncTopicSubscriber(new SpyTopic(topic), selector, false).setMessageListener(recorder);
    return recorder;
  }

  private static SpyMessage named(String topic, String name) throws Exception {
    SpyMessage message = Host.message(topic, name);
    message.setStringProperty("name", name);
    return message;
  }

  /**
   * Returns the same object it stores, so the caller's later setters change the settings that
   * JMSUtil reads.
   */
  private static TopicConfiguration configure(String topic) {
    TopicConfiguration conf = new TopicConfiguration(topic);
    Host.CONFIGURATIONS.put(topic, conf);
    return conf;
  }

  @Test
  public void syncDeliveryInCallersThreadFollowsSelectors() throws Exception {
    String topic = "sync.select";
    // null, empty and "ALL" are all expected to pass every message; "name LIKE 'ab%'" matches the
    // name "abc".
    Recorder[] takers = { subscribe(topic, null), subscribe(topic, ""), subscribe(topic, "ALL"),
        subscribe(topic, "name LIKE 'ab%'") };
    Recorder other = subscribe(topic, "name LIKE 'x%'");
    // A malformed selector is expected to receive nothing without making publish throw.
    Recorder bad = subscribe(topic, "name ==");
    SpyMessage message = named(topic, "abc");
    JMSUtil.publish(topic, message);
    for (Recorder taker : takers) {
      // assertSame shows that, without sync clone, every subscriber gets the published instance
      // itself.
      assertSame(message, taker.received.poll());
    }
    assertTrue(other.received.isEmpty() && bad.received.isEmpty());
  }

  @Test
  public void syncCloneGivesACopy() throws Exception {
    // With sync clone enabled, the subscriber gets a distinct copy that carries the same text.
    configure("sync.clone").enableSyncClone(true);
    Recorder recorder = subscribe("sync.clone", null);
    SpyMessage message = Host.message("sync.clone", "m");
    JMSUtil.publish("sync.clone", message);
    Message copy = recorder.received.poll();
    assertNotSame(message, copy);
    assertEquals("m", Host.text(copy));
  }

  /**
   * Catches only IllegalStateException, the type Recorder.failure throws here; any other exception
   * fails the test.
   */
  private static boolean publishThrows(String topic) throws Exception {
    try {
      JMSUtil.publish(topic, Host.message(topic, "m"));
      return false;
    } catch (IllegalStateException e) {
      return true;
    }
  }

  /**
   * Each row traces two publishes with the failing subscriber ahead of the healthy one. With
   * REMOVE_LISTENER_AND_ABORT, the first publish reaches the failing subscriber (1), throws and
   * skips the healthy one. The second publish no longer reaches the failing subscriber, so the
   * healthy one gets 1 and nothing throws. With ABORT_NOTIFICATION, both publishes throw and the
   * healthy subscriber gets 0.
   */
  @Test
  public void failureActions() throws Exception {
    // The action; whether the first and the second publish throw; how many messages the failing
    // and the healthy subscriber after it received.
    int[][] cases = {
        { TopicConfiguration.IGNORE_FAILURE, 0, 0, 2, 2 },
        { TopicConfiguration.ABORT_NOTIFICATION, 1, 1, 2, 0 },
        { TopicConfiguration.REMOVE_LISTENER, 0, 0, 1, 2 },
        { TopicConfiguration.REMOVE_LISTENER_AND_ABORT, 1, 0, 1, 1 } };
    for (int[] expected : cases) {
      // Appending the action constant gives each row a fresh topic with none of the earlier rows'
      // subscribers.
      String topic = "sync.failure" + expected[0];
      configure(topic).setFailureAction(expected[0]);
      // Subscribed first so it is reached before the healthy subscriber; the expected counts
      // depend on that order.
      Recorder failing = subscribe(topic, null);
      failing.failure = new IllegalStateException("listener failed");
      Recorder healthy = subscribe(topic, null);
      assertEquals(expected[1] == 1, publishThrows(topic));
      assertEquals(expected[2] == 1, publishThrows(topic));
      assertEquals(expected[3], failing.received.size());
      assertEquals(expected[4], healthy.received.size());
    }
  }

  @Test
  public void closeStopsSyncDelivery() throws Exception {
    TopicSubscriber subscriber = JMSUtil.getSyncTopicSubscriber(new SpyTopic("sync.close"), null, false);
    Recorder recorder = new Recorder();
    subscriber.setMessageListener(recorder);
    JMSUtil.publish("sync.close", Host.message("sync.close", "1"));
    // After close, the second publish is expected to skip this subscriber, leaving only message
    // "1".
    subscriber.close();
    JMSUtil.publish("sync.close", Host.message("sync.close", "2"));
    assertEquals(1, recorder.received.size());
  }

  private static ASyncTopicSubscriber asyncSubscribe(String topic, String selector) {
    ASyncTopicSubscriber subscriber = new ASyncTopicSubscriber(new SpyTopic(topic), false, selector);
    subscriber.setMessageListener(new Recorder());
    // Only registration through addAsyncSubscriber puts the subscriber in the topic's async
    // fan-out.
    JMSUtil.addAsyncSubscriber(subscriber);
    return subscriber;
  }

  private static Recorder recorder(TopicSubscriber subscriber) throws Exception {
    return (Recorder) subscriber.getMessageListener();
  }

  @Test
  public void asyncFanOutFollowsSelectors() throws Exception {
    String topic = "async.fan";
    // True before any async subscriber exists for the topic, and false after the first one is
    // added.
    assertTrue(JMSUtil.isFirstRegister(topic));
    ASyncTopicSubscriber all = asyncSubscribe(topic, null);
    assertFalse(JMSUtil.isFirstRegister(topic));
    ASyncTopicSubscriber like = asyncSubscribe(topic, "name LIKE 'ab%'");
    ASyncTopicSubscriber other = asyncSubscribe(topic, "name = 'x'");
    // The first subscriber throws, yet the later ones must still receive the message and onMessage
    // must not throw.
    recorder(all).failure = new IllegalStateException("listener failed");
    SpyMessage message = named(topic, "abc");
    new AsyncMessageListener(topic).onMessage(message);
    assertSame(message, recorder(all).received.poll());
    assertSame(message, recorder(like).received.poll());
    assertTrue(recorder(other).received.isEmpty());
  }

  @Test
  public void asyncCloneGivesCopiesAndCloseRemoves() throws Exception {
    String topic = "async.clone";
    // With async clone enabled, each subscriber gets its own copy, distinct from the original and
    // from each other.
    configure(topic).enableAsyncClone(true);
    ASyncTopicSubscriber first = asyncSubscribe(topic, null);
    ASyncTopicSubscriber second = asyncSubscribe(topic, null);
    AsyncMessageListener listener = new AsyncMessageListener(topic);
    SpyMessage message = Host.message(topic, "m");
    listener.onMessage(message);
    Message copy = recorder(first).received.poll();
    assertNotSame(message, copy);
    assertNotSame(copy, recorder(second).received.poll());
    assertEquals("m", Host.text(copy));

    // After close, the second delivery reaches only the second subscriber; its queue was polled
    // once, so its size is back to 1.
    first.close();
    listener.onMessage(message);
    assertTrue(recorder(first).received.isEmpty());
    assertEquals(1, recorder(second).received.size());
  }

  @Test
  public void topicSettingsComeFromJndi() throws Exception {
    SpyMessage message = Host.message("conf.later", "m");
    // With no entry in the table, the lookup returns null and both publisher flags are false.
    assertNull(JMSUtil.getConfiguration("conf.later"));
    assertFalse(OptimizedPublisher.isOptimized("conf.later"));
    // isImmutable follows the configuration of the message's own destination, here conf.later.
    assertFalse(OptimizedPublisher.isImmutable(message));

    TopicConfiguration conf = configure("conf.later");
    conf.setOptimize(true);
    conf.setImmutable(true);
    // An entry added after an earlier null lookup is found, so the library's lookups go to the
    // live table each time.
    assertSame(conf, JMSUtil.getConfiguration("conf.later"));
    assertTrue(OptimizedPublisher.isOptimized("conf.later"));
    assertTrue(OptimizedPublisher.isImmutable(message));
  }
}
