package dalteren;

/**
 * Binary operation applying op to the values of e1 and e2, printed as BINOP(e1, op, e2).
 */
public class ExpBinOp extends IRExp {
  public final IRExp e1;
  public final Op op;
  public final IRExp e2;

  public ExpBinOp(IRExp e1, Op op, IRExp e2) {
    this.e1 = e1;
    this.op = op;
    this.e2 = e2;
  }

  @Override public <T> T accept(Visitor<T> v) {
    return v.visit(this);
  }
}
