/*
 * Epilogue statement holding two counts, params and locals, printed as EPILOGUE(params,locals).
 */
package dalteren;

public class StmEpilogue extends IRStm {
  public final int params;
  public final int locals;

  public StmEpilogue(int params, int locals) {
    this.params = params;
    this.locals = locals;
  }

  @Override public <T> T accept(Visitor<T> v) {
    return v.visit(this);
  }
}
