package dalteren;

/**
 * Stores the value of e2 at the address that e1 evaluates to, printed as MOVE(MEM(e1), e2).
 */
public class StmMoveMem extends IRStm {
  public final IRExp e1;
  public final IRExp e2;

  public StmMoveMem(IRExp e1, IRExp e2) {
    this.e1 = e1;
    this.e2 = e2;
  }

  @Override public <T> T accept(Visitor<T> v) {
    return v.visit(this);
  }
}
