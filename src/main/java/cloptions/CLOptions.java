package cloptions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** Command line options of the form --name. */
public class CLOptions {
  private CLOptions() {}

  /**
   * Removes each argument that is "--" followed by one of names from args and returns those
   * names. Every other argument, a negative number such as "-5" too, stays in args in its order.
   */
  public static Set<String> options(List<String> args, String... names) {
    Set<String> known = new HashSet<>(Arrays.asList(names));
    Set<String> found = new HashSet<>();
    for (Iterator<String> it = args.iterator(); it.hasNext(); ) {
      String arg = it.next();
      if (arg.startsWith("--") && known.contains(arg.substring(2))) {
        found.add(arg.substring(2));
        it.remove();
      }
    }
    return found;
  }
}
