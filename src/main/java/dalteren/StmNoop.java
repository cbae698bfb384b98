/*
 * Statement with no fields, printed as NOOP.
 */
package dalteren;

public class StmNoop extends IRStm {
  @Override public <T> T accept(Visitor<T> v) {
    return v.visit(this);
  }
}
