package com.adventnet.notification;

// This is a marker interface.
public interface Immutable {

}
