/*
 * Subscribe and unsubscribe keep a per-type map of handlers to executors under the object's lock.
 * Publish either queues the event or finds handlers by the event's exact type and runs an i
 * runnable for each on its own executor. Queued events wait until a() drains them once; after
 * that, publish dispatches directly.
 */
package com.google.firebase.components;

import androidx.annotation.GuardedBy;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

// Publishes events to subscribed handlers; events published before a() is called are queued.
class j implements Subscriber, Publisher {

  /**
   * Keyed by exact event type. A type's entry is removed once its last handler leaves, so no
   * stored map is empty.
   */
  @GuardedBy("this")
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> a;
  /**
   * Holds pending events while non-null; a() sets it to null for good, which switches publish to
   * direct dispatch.
   */
  @GuardedBy("this")
  private Queue<Event<?>> b;
  /**
   * Executor used when subscribe is called without one.
   */
  private final Executor c;


  j(Executor defaultExecutor) {
    a = new HashMap<>();
    b = new ArrayDeque<>();
    this.c = defaultExecutor;
  }


  // Returns the handlers subscribed to the event's type.
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> a(
      Event<?> event) {
    ConcurrentHashMap<EventHandler<Object>, Executor> subscriberMap = a.get(event.getType());

    if (subscriberMap == null) {
      return Collections.emptySet();
    } else {
      return subscriberMap.entrySet();
    }
  }


  // Hands the event to the handler of the given subscriber entry.
  static void access$4200(Map.Entry entry, Event event) {
    ((EventHandler) entry.getKey()).handle(event);
  }


  // Stops queueing and publishes every event queued so far.
  void a() {
    Queue<Event<?>> events = null;

    // The queue is swapped out under the lock but published outside it, so dispatch never runs
    // while the monitor is held. A second call finds null and does nothing.
    synchronized (this) {
      if (b != null) {
        events = b;
        b = null;
      }
    }

    if (events != null) {
      for (Event<?> event : events) {
        publish(event);
      }
    }
  }


  @Override
  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized (this) {
      if (b != null) {
        b.add(event);
        return;
      }
    }

    // The entry set is a live ConcurrentHashMap view iterated outside the lock, so concurrent
    // subscribe or unsubscribe calls do not throw here.
    for (Map.Entry<EventHandler<Object>, Executor> entry : a(event)) {
      entry.getValue().execute(i.a(entry, event));
    }
  }


  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    subscribe(type, c, handler);
  }


  @Override
  public synchronized <T> void subscribe(Class<T> type,
      Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);

    if (!a.containsKey(type)) {
      a.put(type, new ConcurrentHashMap<>());
    }
    Map<EventHandler<Object>, Executor> handlers = a.get(type);
    // Subscribing the same handler twice for a type keeps one entry and replaces its executor.
    handlers.put((EventHandler<Object>) handler, executor);
  }


  @Override
  public synchronized <T> void unsubscribe(Class<T> type,
      EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);

    if (!a.containsKey(type)) {
      return;
    }

    Map<EventHandler<Object>, Executor> handlers = a.get(type);
    handlers.remove(handler);

    if (handlers.isEmpty()) {
      a.remove(type);
    }
  }
}
