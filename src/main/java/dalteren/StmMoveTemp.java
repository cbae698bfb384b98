package dalteren;

/**
 * Assigns the value of e to the temporary name, printed as MOVE(TEMP name, e).
 */
public class StmMoveTemp extends IRStm {
  public final String name;
  public final IRExp e;

  public StmMoveTemp(String name, IRExp e) {
    this.name = name;
    this.e = e;
  }

  @Override public <T> T accept(Visitor<T> v) {
    return v.visit(this);
  }
}
