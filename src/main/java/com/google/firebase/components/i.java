/*
 * Runnable carrying one subscriber entry and one event. j.publish builds one for each matching
 * handler and runs it on that entry's executor, where run hands the event to the handler through
 * j.access$4200.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;
import java.util.concurrent.Executor;

final class i implements Runnable {

  private final Map.Entry<EventHandler<Object>, Executor> a;
  private final Event<?> b;


  private i(Map.Entry<EventHandler<Object>, Executor> entry,
      Event<?> event) {
    this.a = entry;
    this.b = event;
  }


  public static Runnable a(Map.Entry<EventHandler<Object>, Executor> entry,
      Event<?> event) {
    return new i(entry, event);
  }


  @Override
  public void run() {
    j.access$4200(a, b);
  }
}
