/*
 * A serializable bag of per-topic settings, identified by the name given to the constructor. It
 * covers a failure-action code, separate clone flags for synchronous and asynchronous delivery, a
 * batch size, a maximum wait, and optimize and immutable flags. OptimizedPublisher reads the
 * optimize and immutable flags through JMSUtil.getConfiguration. The setters store values without
 * any checks.
 */
package com.adventnet.notification;

import java.io.Serializable;

public class TopicConfiguration implements Serializable {
  /**
   * The four codes meant for setFailureAction; a new configuration starts with IGNORE_FAILURE.
   */
  public static final int IGNORE_FAILURE = 0;
  public static final int ABORT_NOTIFICATION = 1;
  public static final int REMOVE_LISTENER = 2;
  public static final int REMOVE_LISTENER_AND_ABORT = 3;

  private int failureAction = IGNORE_FAILURE;

  private boolean syncClone;
  private boolean asyncClone;
  /**
   * A new configuration starts with a batch size of 100 and a maximum wait of 10.
   */
  private int batchSize = 100;
  private long interval = 10;
  private String name;
  private boolean optimize;
  private boolean immutable;

  public TopicConfiguration(String name) {
    this.name = name;
  }

  public void setOptimize(boolean optimize) {
    this.optimize = optimize;
  }

  public boolean isOptimized() {
    return optimize;
  }

  public void setImmutable(boolean immutable) {
    this.immutable = immutable;
  }

  public boolean isImmutable() {
    return immutable;
  }

  /**
   * Any int is accepted, including values that match none of the four codes.
   */
  public void setFailureAction(int failureAction) {
    this.failureAction = failureAction;
  }

  public int getFailureAction() {
    return failureAction;
  }

  public void enableSyncClone(boolean clone) {
    syncClone = clone;
  }

  public boolean shouldSyncClone() {
    return syncClone;
  }

  public void enableAsyncClone(boolean clone) {
    asyncClone = clone;
  }

  public boolean shouldAsyncClone() {
    return asyncClone;
  }

  public void setBatchSize(int batchSize) {
    this.batchSize = batchSize;
  }

  public int getBatchSize() {
    return batchSize;
  }

  /**
   * Stores into the interval field that getMaxTimeWait returns; negative values are not rejected.
   */
  public void setMaxTimeWait(long interval) {
    this.interval = interval;
  }

  public long getMaxTimeWait() {
    return interval;
  }


  public String getName() {
    return name;
  }

}
