/*
 * Base of IR statements; accept routes each node to its Visitor overload.
 */
package dalteren;

public abstract class IRStm {
  public abstract <T> T accept(Visitor<T> v);
}
