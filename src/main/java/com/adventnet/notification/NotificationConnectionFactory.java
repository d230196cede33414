/*
 * Hands out JMS topic connections from one of two factories found through JNDI by name: the local
 * one while isLocal is true, otherwise the remote one. Each factory is looked up on first use and
 * kept per instance. Local connections are created fresh on each call. The remote connection is a
 * single static object shared by every instance until the static close() clears it. Connections
 * made with credentials are cached per instance by user and password pair. Transient state is
 * rebuilt lazily after deserialization.
 */
package com.adventnet.notification;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class NotificationConnectionFactory
  implements Serializable, TopicConnectionFactory {
  private transient TopicConnectionFactory localConnectionFact;
  private transient TopicConnectionFactory remoteConnectionFact;
  private static QueueConnection qConnection;
  /**
   * Static, so one remote connection serves every instance in the JVM; it is created by the first
   * remote createTopicConnection() and reset to null by close().
   */
  private static TopicConnection remoteTopicConnection;
  /**
   * Being transient, this is false rather than true in a deserialized copy, because field
   * initializers do not run on deserialization; such a copy uses the remote factory.
   */
  transient boolean isLocal = true;
  private transient InitialContext context;
  private transient Hashtable authTopicLists;
  private String localLookUpName;
  private String remoteLookUpName;

  /**
   * Uses "java:/ConnectionFactory" as the local name and "UIL2ConnectionFactory" as the remote
   * name.
   */
  public NotificationConnectionFactory() throws NamingException {
    this("java:/ConnectionFactory", "UIL2ConnectionFactory");
  }

  public NotificationConnectionFactory(
    String local,
    String remote) throws NamingException {
    this.localLookUpName = local;
    this.remoteLookUpName = remote;
    authTopicLists = new Hashtable();
    context = new InitialContext();
  }

  /**
   * Any failure, such as a NamingException or a ClassCastException from a bound object of another
   * type, is rethrown as a JMSException with the original as its cause.
   */
  private TopicConnectionFactory getConnectionFactory() throws JMSException {
    try {
      if (isLocal) {
        if (localConnectionFact == null) {
          checkInitialContext();
          localConnectionFact =
            (TopicConnectionFactory) context.lookup(localLookUpName);
          return localConnectionFact;
        }
        else {
          return localConnectionFact;
        }
      }
      else {
        if (remoteConnectionFact == null) {
          checkInitialContext();
          remoteConnectionFact =
            (TopicConnectionFactory) context.lookup(remoteLookUpName);
          return remoteConnectionFact;
        }
        else {
          return remoteConnectionFact;
        }
      }
    }
    catch (Exception exp) {
      JMSException jmsExp = new JMSException(exp.getMessage());
      jmsExp.initCause(exp);
      throw jmsExp;
    }
  }

  /**
   * Local mode asks the factory for a new connection on each call. Remote mode returns the shared
   * static connection, creating it on the first call.
   */
  public TopicConnection createTopicConnection() throws JMSException {
    if (isLocal) {
      TopicConnectionFactory con = getConnectionFactory();
      return con.createTopicConnection();
    }
    else {
      if (remoteTopicConnection == null) {
        TopicConnectionFactory con = getConnectionFactory();
        remoteTopicConnection = con.createTopicConnection();
        return remoteTopicConnection;
      }
      else {
        return remoteTopicConnection;
      }
    }
  }

  public Connection createConnection() throws JMSException {
    return createTopicConnection();
  }

  public Connection createConnection(String userName, String password) throws JMSException {
    return createTopicConnection(userName, password);
  }

  public TopicConnection createTopicConnection(String userName, String password)
    throws JMSException {
    // Null after deserialization, since the field is transient.
    if (authTopicLists == null) {
      authTopicLists = new Hashtable();
    }
    // Cache key is the (user, password) pair, so the same pair always gets the same cached
    // connection and no two pairs share one.
    Object key = Arrays.asList(new String[] {userName, password});
    // The key ignores isLocal, so a connection cached under one mode is returned after switching
    // to the other. A null user or password is still a valid key, because the key list itself is
    // never null.
    if (authTopicLists.get(key) != null) {
      return (TopicConnection) authTopicLists.get(key);
    }
    else {
      TopicConnectionFactory con = getConnectionFactory();
      TopicConnection authConn =  con.createTopicConnection(userName, password);
      authTopicLists.put(key,authConn);
      return authConn;
    }
  }

  /**
   * Closes qConnection if set but leaves the reference in place. It closes and clears the shared
   * remote connection so the next remote call builds a new one. Local and credential-cached
   * connections are not touched.
   */
  public static void close() throws JMSException {
    if (qConnection != null) {
      qConnection.close();
    }
    if (remoteTopicConnection != null) {
      remoteTopicConnection.close();
      remoteTopicConnection = null;
    }
  }

  /**
   * Recreates the JNDI context, which is null after deserialization because it is transient.
   */
  private void checkInitialContext() throws Exception {
    if (context == null) {
      context = new InitialContext();
    }
  }
}
