package com.google.firebase.components;

/**
 * Factory that returns the same stored instance on every create() call and never builds a new one.
 */
final class b implements ComponentFactory {

  private final Object a;


  private b(Object instance) {
    this.a = instance;
  }


  /**
   * Wraps an existing object so it can be handed out as a component factory.
   */
  public static ComponentFactory a(Object instance) {
    return new b(instance);
  }


  // Lets Component handle the stored value before it is returned.
  @Override
  public Object create(ComponentContainer container) {
    Component.access$4300(a, container);
    return a;
  }
}
