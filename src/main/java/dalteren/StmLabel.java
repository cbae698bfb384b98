package dalteren;

/**
 * Marks the place of the next statement with a name that jumps and calls can target.
 */
public class StmLabel extends IRStm {
  public final String label;

  public StmLabel(String label) {
    this.label = label;
  }

  @Override public <T> T accept(Visitor<T> v) {
    return v.visit(this);
  }
}
