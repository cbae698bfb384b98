package dalteren;

/**
 * Runs the statement s, then takes the value of e; printed as ESEQ(s, e).
 */
public class ExpESeq extends IRExp {
  public final IRStm s;
  public final IRExp e;

  public ExpESeq(IRStm s, IRExp e) {
    this.s = s;
    this.e = e;
  }

  @Override public <T> T accept(Visitor<T> v) {
    return v.visit(this);
  }
}
