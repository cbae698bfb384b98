/*
 * Parses the IR program in the file named by the first argument with the RalreRo parser. It then
 * prints the program with nested SEQ statements flattened to one statement per line.
 */
import dalteren.IRProgram;
import dalteren.PrettyPrinter;

import ralrero.RalreRo;
import ralrero.ParseException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** IR prettyprinter. */
public class IRPretty {
  private IRPretty() {}

  public static void main(String[] args) throws ParseException, IOException {
    try (InputStream fis = new FileInputStream(args[0])) {
      RalreRo parser = new RalreRo(fis);
      IRProgram prog = parser.nt_IRProgram();
      PrettyPrinter.prettyPrintFlat(prog);
    }
  }
}
