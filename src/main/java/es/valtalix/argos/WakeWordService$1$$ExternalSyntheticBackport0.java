/*
 * An empty public final class with no fields or methods.
 */
package es.valtalix.argos;

public final class WakeWordService$1$$ExternalSyntheticBackport0 {}
