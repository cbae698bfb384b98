package dalteren;

import java.util.List;

/**
 * Call of the function that f evaluates to, with the arguments in order, printed as
 * CALL(f, arg, ...).
 */
public class ExpCall extends IRExp {
  public final IRExp f;
  public final List<IRExp> args;

  public ExpCall(IRExp f, List<IRExp> args) {
    this.f = f;
    this.args = args;
  }

  @Override public <T> T accept(Visitor<T> v) {
    return v.visit(this);
  }
}
