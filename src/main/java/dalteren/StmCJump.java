/*
 * Conditional jump: compares e1 and e2 with op and names two labels, label1 and label2. It prints
 * in that same order.
 */
package dalteren;

public class StmCJump extends IRStm {
  public final String label1;
  public final String label2;
  public final IRExp e1;
  public final IRExp e2;
  public final Op op;

  public StmCJump(IRExp e1, Op op, IRExp e2, String label1, String label2) {
    this.e1 = e1;
    this.op = op;
    this.e2 = e2;
    this.label1 = label1;
    this.label2 = label2;
  }

  @Override public <T> T accept(Visitor<T> v) {
    return v.visit(this);
  }
}
