/*
 * Tests NotificationConnectionFactory against the in-VM broker that Host binds in JNDI. The
 * default factory must give a working publish/subscribe connection, and connections must be reused
 * per user and password pair. A name that is not bound must surface as a JMSException whose cause
 * is the NamingException. A factory that has been serialized and read back must share one
 * connection across calls, which the static close releases at the end.
 */
package com.adventnet.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.BeforeClass;
import org.junit.Test;

public class NotificationConnectionFactoryTest {
  @BeforeClass
  public static void host() throws Exception {
    Host.start();
  }

  @Test
  public void localConnectionDeliversAndIsKeptPerUser() throws Exception {
    NotificationConnectionFactory factory = new NotificationConnectionFactory();
    TopicConnection connection = factory.createTopicConnection();
    TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    Topic topic = session.createTopic("factory.local");
    TopicSubscriber subscriber = session.createSubscriber(topic);
    connection.start();
    session.createPublisher(topic).publish(session.createTextMessage("hello"));
    // receive waits up to 30 seconds; a timeout returns null, and getText then throws.
    assertEquals("hello", ((TextMessage) subscriber.receive(30000)).getText());
    connection.close();

    // The same user and password give the same connection object, while a different password gives
    // another.
    assertSame(factory.createTopicConnection("u", "p"), factory.createTopicConnection("u", "p"));
    assertNotSame(factory.createTopicConnection("u", "p"), factory.createTopicConnection("u", "q"));
    // Both pairs join to "a:b:c" when separated by a colon, yet the factory is expected to keep
    // them apart.
    assertNotSame(factory.createTopicConnection("a:b", "c"), factory.createTopicConnection("a", "b:c"));
  }

  @Test
  public void unboundNameGivesJMSExceptionWithTheNamingCause() throws Exception {
    try {
      // Neither name is bound, so createTopicConnection is expected to throw a JMSException caused
      // by a NamingException.
      new NotificationConnectionFactory("java:/Unbound", "Unbound").createTopicConnection();
      fail();
    } catch (JMSException e) {
      assertTrue(e.getCause() instanceof NamingException);
    }
  }

  @Test
  public void readBackFactorySharesTheRemoteConnection() throws Exception {
    // Binds this name to the same in-VM broker before the factory goes through serialization.
    new InitialContext().bind("UIL2ConnectionFactory",
        new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false"));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Round-trips a factory through Java serialization; only the copy read back is used below.
    new ObjectOutputStream(bytes).writeObject(new NotificationConnectionFactory());
    NotificationConnectionFactory factory = (NotificationConnectionFactory)
        new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

    // The read-back factory returns one shared connection, both for the default call and for a
    // given user and password pair.
    assertSame(factory.createTopicConnection(), factory.createTopicConnection());
    assertSame(factory.createTopicConnection("u", "p"), factory.createTopicConnection("u", "p"));
    // close is static, so it acts on state shared by all factories rather than on this instance.
    NotificationConnectionFactory.close();
  }
}
