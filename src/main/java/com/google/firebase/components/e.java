/*
 * Provider pairing a ComponentRuntime with a Component; every get passes both to
 * ComponentRuntime.access$4200 and returns that result, caching nothing between calls.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class e implements Provider {

  private final ComponentRuntime a;
  private final Component b;


  private e(ComponentRuntime runtime,
      Component component) {
    this.a = runtime;
    this.b = component;
  }


  public static Provider a(ComponentRuntime runtime,
      Component component) {
    return new e(runtime, component);
  }


  // Resolves the component through the runtime on each call.
  @Override
  public Object get() {
    return ComponentRuntime.access$4200(a, b);
  }
}
