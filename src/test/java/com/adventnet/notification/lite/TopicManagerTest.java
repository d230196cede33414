/*
 * Tests the lite path: topics in TopicManager, OptimizedTopicSubscriber listeners served on their
 * own threads, disk overflow for lagging listeners, and OptimizedPublisher holding messages in a
 * transaction. Deliveries come from other threads, so assertions wait with Recorder.next (up to 30
 * seconds) or check for silence with Recorder.none (half a second). Overflow is observed on disk
 * under jboss.server.home.dir/tmp/<topic>, with one folder per listener. Each test adds its own
 * topic first and, where it matters, removes it so its folders go away.
 */
package com.adventnet.notification.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.notification.Host;
import com.adventnet.notification.Host.Recorder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.jms.Message;
import javax.transaction.TransactionManager;

import org.jboss.mq.SpyMessage;
import org.jboss.mq.SpyTopic;
import org.junit.BeforeClass;
import org.junit.Test;

public class TopicManagerTest {
  /**
   * The manager from Host.start; its begin and commit mark the transaction that OptimizedPublisher
   * sees.
   */
  private static TransactionManager txManager;

  @BeforeClass
  public static void host() throws Exception {
    txManager = Host.start();
  }

  private static OptimizedTopicSubscriber subscribe(String topic, String selector, Recorder recorder)
      throws Exception {
    // Setting the listener registers it with the topic, so the topic must already have been added.
    OptimizedTopicSubscriber subscriber = new OptimizedTopicSubscriber(new SpyTopic(topic), selector, false);
    subscriber.setMessageListener(recorder);
    return subscriber;
  }

  /**
   * The subscriber reference is dropped; the listener stays registered until the topic is removed.
   */
  private static Recorder listen(String topic, String selector) throws Exception {
    Recorder recorder = new Recorder();
    subscribe(topic, selector, recorder);
    return recorder;
  }

  /**
   * Texts run from `from` to `to`-1, so delivery order can be checked against the text.
   */
  private static List batch(String topic, int from, int to) throws Exception {
    List list = new ArrayList();
    for (int i = from; i < to; i++) {
      list.add(Host.message(topic, String.valueOf(i)));
    }
    return list;
  }

  private static File[] folders(String topic) {
    // One folder per registered listener; two listeners give two entries.
    return new File(System.getProperty("jboss.server.home.dir"), "tmp/" + topic).listFiles();
  }

  /**
   * Holds the lagging listener at message 0 and publishes until one of the topic's queue folders
   * stores a batch; returns that folder.
   */
  private static File overflow(String topic, Recorder lagging) throws Exception {
    // Holds the listener inside message 0, so everything published after it backs up.
    lagging.gate = new CountDownLatch(1);
    TopicManager.publish(topic, batch(topic, 0, 250));
    // Waits until message 0 has been handed over, so the listener is certainly blocked before the
    // next batch arrives.
    assertEquals("0", Host.text(lagging.next()));
    TopicManager.publish(topic, batch(topic, 250, 500));
    // Polls every 20 ms for up to 30 seconds, because storing happens off the publishing thread.
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      for (File folder : folders(topic)) {
        if (new File(folder, "0.ser").exists()) {
          return folder;
        }
      }
    }
    throw new AssertionError("no batch stored for " + topic);
  }

  @Test
  public void publishGivesEachMatchingListenerItsOwnCopy() throws Exception {
    String topic = "lite.publish";
    TopicManager.addTopic(topic);
    Recorder all = listen(topic, null);
    Recorder like = listen(topic, "name LIKE 'ab%'");
    Recorder other = listen(topic, "name = 'x'");
    SpyMessage message = Host.message(topic, "abc");
    message.setStringProperty("name", "abc");
    TopicManager.publish(topic, message);
    TopicManager.publish(topic, batch(topic, 1, 3));

    Message first = all.next();
    // The listener gets a copy, not the published instance, and each listener gets a separate
    // copy.
    assertNotSame(message, first);
    assertNotSame(first, like.next());
    assertEquals("abc", Host.text(first));
    assertEquals("1", Host.text(all.next()));
    // The batch arrives after the single message, in list order.
    assertEquals("2", Host.text(all.next()));
    assertTrue(like.none() && other.none());
  }

  @Test
  public void closeRemoveListenerAndRemoveTopicStopDelivery() throws Exception {
    String topic = "lite.stop";
    TopicManager.addTopic(topic);
    Recorder closed = new Recorder();
    // Closed before anything is published, so this recorder must never receive.
    subscribe(topic, null, closed).close();
    Recorder removed = listen(topic, null);
    // Removal is by listener instance; the subscriber object is not involved.
    TopicManager.removeListener(topic, removed);
    Recorder kept = listen(topic, null);
    TopicManager.publish(topic, Host.message(topic, "1"));
    assertEquals("1", Host.text(kept.next()));
    assertTrue(closed.none() && removed.none());

    // Removing and re-adding the topic starts it with no listeners, so kept receives nothing from
    // "2".
    TopicManager.removeTopic(topic);
    TopicManager.addTopic(topic);
    TopicManager.publish(topic, Host.message(topic, "2"));
    assertTrue(kept.none());
    try {
      // Adding an existing topic is expected to fail with "already exists", and removing an
      // unknown one with "does not exist".
      TopicManager.addTopic(topic);
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage().contains("already exists"));
    }
    try {
      TopicManager.removeTopic("lite.unknown");
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage().contains("does not exist"));
    }
  }

  @Test
  public void replacedListenerTakesOverUntilClose() throws Exception {
    String topic = "lite.replace";
    TopicManager.addTopic(topic);
    Recorder old = new Recorder();
    Recorder replacement = new Recorder();
    OptimizedTopicSubscriber subscriber = subscribe(topic, null, old);
    // A second setMessageListener replaces the first listener instead of adding another one.
    subscriber.setMessageListener(replacement);
    assertSame(replacement, subscriber.getMessageListener());
    TopicManager.publish(topic, Host.message(topic, "1"));
    assertEquals("1", Host.text(replacement.next()));
    assertTrue(old.received.isEmpty());

    // Closing after the replacement stops delivery to the replacement listener too.
    subscriber.close();
    TopicManager.publish(topic, Host.message(topic, "2"));
    assertTrue(replacement.none());
  }

  @Test
  public void overflowComesBackInPublishOrder() throws Exception {
    String topic = "lite.overflow";
    TopicManager.addTopic(topic);
    Recorder lagging = listen(topic, null);
    // A file in the folder's place fails the first store; the folder is back once that is logged.
    final File blocked = folders(topic)[0];
    assertTrue(blocked.delete() && blocked.createNewFile());
    Handler restore = new Handler() {
      public void publish(LogRecord record) {
        if (record.getThrown() instanceof FileNotFoundException && blocked.isFile() && blocked.delete()) {
          blocked.mkdir();
        }
      }
      public void flush() {}
      public void close() {}
    };
    Logger.getLogger(OptimizedQueue.class.getName()).addHandler(restore);
    File folder = overflow(topic, lagging);
    Logger.getLogger(OptimizedQueue.class.getName()).removeHandler(restore);
    // The folder name starts with the listener's class name.
    assertTrue(folder.getName().startsWith(Recorder.class.getName()));
    // A third batch is published while the gate is still closed, which adds to the backlog.
    TopicManager.publish(topic, batch(topic, 500, 750));

    // Opening the gate must yield 1 through 749 in publish order, across memory and disk.
    lagging.gate.countDown();
    for (int i = 1; i < 750; i++) {
      assertEquals(String.valueOf(i), Host.text(lagging.next()));
    }
    // Stored batch files are gone once every message has been delivered.
    assertEquals(0, folder.list().length);
    TopicManager.removeTopic(topic);
  }

  @Test
  public void sameClassListenersKeepFoldersOfTheirOwn() throws Exception {
    String topic = "lite.folders";
    TopicManager.addTopic(topic);
    Recorder lagging = new Recorder();
    OptimizedTopicSubscriber slow = subscribe(topic, null, lagging);
    Recorder fast = listen(topic, null);
    // Two listeners of the same class still get two separate folders.
    assertEquals(2, folders(topic).length);
    File slowFolder = overflow(topic, lagging);
    // The fast listener must get all 500 messages in order, whatever the slow one's backlog.
    for (int i = 0; i < 500; i++) {
      assertEquals(String.valueOf(i), Host.text(fast.next()));
    }
    slow.close();
    // Closing the slow subscriber deletes its folder, leaving only the fast listener's empty one.
    assertFalse(slowFolder.exists());
    File[] left = folders(topic);
    assertEquals(1, left.length);
    assertEquals(0, left[0].list().length);

    TopicManager.publish(topic, Host.message(topic, "after"));
    assertEquals("after", Host.text(fast.next()));
    TopicManager.removeTopic(topic);
    // Removing the topic deletes the remaining folder as well.
    assertEquals(0, folders(topic).length);
    // Released last so that the delivery thread blocked inside message 0 can finish.
    lagging.gate.countDown();
  }

  @Test
  public void transactionHoldsMessagesUntilCommit() throws Exception {
    TopicManager.addTopic("tx.a");
    TopicManager.addTopic("tx.b");
    Recorder a = listen("tx.a", null);
    Recorder b = listen("tx.b", null);
    // Outside a transaction, the message is delivered at once.
    OptimizedPublisher.publish("tx.a", Host.message("tx.a", "now"));
    assertEquals("now", Host.text(a.next()));

    txManager.begin();
    OptimizedPublisher.publish("tx.a", Host.message("tx.a", "held"));
    // The name argument is tx.a but the destination is tx.b, and the test expects it at tx.b's
    // listener after commit.
    OptimizedPublisher.publish("tx.a", Host.message("tx.b", "other"));
    // Published on another thread, which is outside this thread's transaction, so it is delivered
    // without waiting for commit.
    Thread outside = new Thread(() -> {
      try {
        OptimizedPublisher.publish("tx.a", Host.message("tx.a", "outside"));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    outside.start();
    outside.join();
    txManager.commit();
    // "outside" arrives before "held", because held messages go out only at commit.
    assertEquals("outside", Host.text(a.next()));
    assertEquals("held", Host.text(a.next()));
    assertEquals("other", Host.text(b.next()));

    txManager.begin();
    OptimizedPublisher.publish("tx.a", Host.message("tx.a", "dropped"));
    // Rollback drops the held message, so the next message received is "after".
    txManager.rollback();
    OptimizedPublisher.publish("tx.a", Host.message("tx.a", "after"));
    assertEquals("after", Host.text(a.next()));
  }
}
