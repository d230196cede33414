package com.adventnet.notification;

/**
 * Narrows Cloneable to a public clone that must return a full copy.
 */
public interface DeepCloneable extends Cloneable {

  /** 
   * Implementers of this method should ensure that a true clone of the object 
   * is returned.
   */
  public Object clone() throws CloneNotSupportedException;
}
