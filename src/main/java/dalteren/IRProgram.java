/*
 * A parsed IR program: a string table keyed by label, plus the top-level statement list as given.
 */
package dalteren;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

public class IRProgram {
  public final Map<String,String> stringDefs = new HashMap<>();  // label -> string value
  public final List<IRStm> stms;

  public IRProgram(List<Pair<String,String>> stringDefs, List<IRStm> stms) {
    // A later pair with a label already seen replaces the earlier value in the map.
    for (Pair<String,String> def: stringDefs) {
      this.stringDefs.put(def.getKey(), def.getValue());
    }
    this.stms = stms;
  }

  public <T> T accept(Visitor<T> v) {
    return v.visit(this);
  }
}
