package com.google.firebase.components;

/**
 * Factory that returns the same stored object on every create() call and never builds a new one.
 */
final class c implements ComponentFactory {

  private final Object a;


  private c(Object component) {
    this.a = component;
  }


  /**
   * Wraps an existing object so it can be handed out as a component factory.
   */
  public static ComponentFactory a(Object component) {
    return new c(component);
  }


  // Lets Component handle the stored value before it is returned.
  @Override
  public Object create(ComponentContainer container) {
    Component.access$4400(a, container);
    return a;
  }
}
