package dalteren;

/**
 * Address of a label or string, printed as NAME name.
 */
public class ExpName extends IRExp {
  public final String name;

  public ExpName(String name) {
    this.name = name;
  }

  @Override public <T> T accept(Visitor<T> v) {
    return v.visit(this);
  }
}
