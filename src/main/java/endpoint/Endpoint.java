/*
 * An empty class with no fields or methods.
 */
package endpoint;

public class Endpoint {
}
