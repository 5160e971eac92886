package com.google.firebase.components;

import com.google.firebase.inject.Provider;

import java.util.Set;

/**
 * Provider over a set that is held by reference, so later changes to that set are seen by get().
 */
final class f implements Provider {

  private final Set a;


  private f(Set set) {
    this.a = set;
  }


  public static Provider a(Set set) {
    return new f(set);
  }


  // Builds the provided value from the stored set through the runtime.
  @Override
  public Object get() {
    return ComponentRuntime.access$4300(a);
  }
}
