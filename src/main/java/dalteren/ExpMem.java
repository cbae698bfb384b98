package dalteren;

/**
 * Contents of the memory word at the address that e evaluates to, printed as MEM(e).
 */
public class ExpMem extends IRExp {
  public final IRExp e;

  public ExpMem(IRExp e) {
    this.e = e;
  }

  @Override public <T> T accept(Visitor<T> v) {
    return v.visit(this);
  }
}
