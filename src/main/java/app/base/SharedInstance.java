/*
 * An empty public class with no fields or methods, so it holds no state and defines no behaviour.
 */
package app.base;

public class SharedInstance {
}
