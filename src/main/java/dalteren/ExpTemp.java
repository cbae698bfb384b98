package dalteren;

/**
 * Value of a temporary, or of the register FP, SP or RV, printed as TEMP name.
 */
public class ExpTemp extends IRExp {
  public final String name;

  public ExpTemp(String name) {
    this.name = name;
  }

  @Override public <T> T accept(Visitor<T> v) {
    return v.visit(this);
  }
}
