/*
 * Jump statement whose target is itself an IR expression.
 */
package dalteren;

public class StmJump extends IRStm {
  public final IRExp target;

  public StmJump(IRExp target) {
    this.target = target;
  }

  @Override public <T> T accept(Visitor<T> v) {
    return v.visit(this);
  }
}
