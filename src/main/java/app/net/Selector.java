/*
 * A marker interface with no methods, so implementers take on no required behaviour.
 */
package app.net;

public interface Selector {
}
