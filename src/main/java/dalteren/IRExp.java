/*
 * Base of IR expressions; accept routes each node to its Visitor overload.
 */
package dalteren;

public abstract class IRExp {
  public abstract <T> T accept(Visitor<T> v);
}
