/*
 * Prologue statement holding two counts, params and locals, printed as PROLOGUE(params,locals).
 */
package dalteren;

public class StmPrologue extends IRStm {
  public final int params;
  public final int locals;
  
  public StmPrologue(int params, int locals) {
    this.params = params;
    this.locals = locals;
  }

  @Override public <T> T accept(Visitor<T> v) {
    return v.visit(this);
  }
}
