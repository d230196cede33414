/*
 * Sets up the process-wide environment once and hands out the shared transaction manager. start is
 * guarded, so every test class and the example can call it, and later calls reuse the first
 * bindings. CONFIGURATIONS is bound by reference, so entries that tests put in it later are
 * visible to the library's lookups. Recorder lets tests observe deliveries made on other threads
 * through a blocking queue, optionally blocking or failing the delivering thread.
 */
package com.adventnet.notification;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.geronimo.transaction.manager.TransactionManagerImpl;
import org.jboss.mq.SpyMessage;
import org.jboss.mq.SpyTextMessage;
import org.jboss.mq.SpyTopic;

/**
 * Does the JBoss host's part for the tests and the example: binds the TopicConfiguration table, a
 * transaction manager and an in-VM broker's factory in JNDI, and sets jboss.server.home.dir.
 */
public class Host {
  /**
   * Keyed by topic name and holding TopicConfiguration objects; entries stay for the whole VM, so
   * tests use distinct topic names.
   */
  public static final Hashtable CONFIGURATIONS = new Hashtable();
  private static TransactionManagerImpl txManager;

  public static synchronized TransactionManagerImpl start() throws Exception {
    // Guards against binding the same names twice, which InitialContext.bind rejects for a name
    // that is already bound.
    if (txManager == null) {
      File home = Files.createTempDirectory("jboss-home").toFile();
      // Set before anything else runs; the lite queues store overflow under tmp/<topic> in this
      // directory.
      System.setProperty("jboss.server.home.dir", home.getPath());
      txManager = new TransactionManagerImpl();
      InitialContext context = new InitialContext();
      context.bind("TopicConfiguration", CONFIGURATIONS);
      context.bind("java:/TransactionManager", txManager);
      context.bind("java:/ConnectionFactory",
          new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false"));
    }
    return txManager;
  }

  /** A message as JBoss MQ's publisher hands it on: with a destination and a priority. */
  public static SpyMessage message(String topic, String text) throws JMSException {
    SpyTextMessage message = new SpyTextMessage();
    message.setText(text);
    message.setJMSDestination(new SpyTopic(topic));
    // 4 is the JMS default priority.
    message.setJMSPriority(4);
    return message;
  }

  public static String text(Message message) throws JMSException {
    // Throws ClassCastException for a non-text message, and a NullPointerException when a Recorder
    // poll timed out and returned null.
    return ((TextMessage) message).getText();
  }

  /** Keeps what it receives; waits at the gate, or throws the failure, when one is set. */
  public static class Recorder implements MessageListener {
    public final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
    public CountDownLatch gate;
    public RuntimeException failure;

    public void onMessage(Message message) {
      // Recorded before the failure or gate is applied, so a message counts as received even when
      // the listener then throws or blocks.
      received.add(message);
      if (failure != null) {
        throw failure;
      }
      try {
        if (gate != null) {
          // Blocks the delivering thread; the await result is ignored, so after 30 seconds
          // delivery goes on.
          gate.await(30, TimeUnit.SECONDS);
        }
      } catch (InterruptedException e) {
        // Restores the interrupt flag that catching InterruptedException cleared.
        Thread.currentThread().interrupt();
      }
    }

    public Message next() throws InterruptedException {
      // Returns null after 30 seconds with nothing received.
      return received.poll(30, TimeUnit.SECONDS);
    }

    /** True when nothing arrives within half a second. */
    public boolean none() throws InterruptedException {
      // Takes a message off the queue if one arrives in time.
      return received.poll(500, TimeUnit.MILLISECONDS) == null;
    }
  }
}
