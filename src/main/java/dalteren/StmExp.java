package dalteren;

/**
 * Evaluates e for its effects and drops the value; printed as EXP(e).
 */
public class StmExp extends IRStm {
  public final IRExp e;

  public StmExp(IRExp e) {
    this.e = e;
  }

  @Override public <T> T accept(Visitor<T> v) {
    return v.visit(this);
  }
}
