/*
 * IR expression node holding a single integer constant.
 */
package dalteren;

public class ExpConst extends IRExp {
  public final int n;

  public ExpConst(int n) {
    this.n = n;
  }

  @Override public <T> T accept(Visitor<T> v) {
    return v.visit(this);
  }
}
