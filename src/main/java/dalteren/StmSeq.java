/*
 * Two statements in order, tree1 then tree2; nesting them builds longer sequences.
 */
package dalteren;

public class StmSeq extends IRStm {
  public final IRStm tree1;
  public final IRStm tree2;

  public StmSeq(IRStm tree1, IRStm tree2) {
    this.tree1 = tree1;
    this.tree2 = tree2;
  }

  @Override public <T> T accept(Visitor<T> v) {
    return v.visit(this);
  }
}
