import cloptions.CLOptions;

import dalteren.IRProgram;

import ralrero.RalreRo;
import ralrero.ParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import machine.Assembler;
import machine.IRCompiler;

/** IR compiler. */
public class IRCompile {
  /**
   * Set once in main before any report call, so every progress message obeys the quiet flag.
   */
  private static boolean quiet = false;
  
  private IRCompile() {}

  public static void main(String[] args) throws ParseException, IOException {
    List<String> argList = new ArrayList<>(Arrays.asList(args));
    Set<String> options = CLOptions.options(argList, "quiet");
    quiet = options.contains("quiet");
    String sourceFileName = argList.get(0);
    // Everything in the file's name before its first dot becomes the base name, kept in the
    // source's folder. For example, "prog.ir" gives "prog", "a.b.ir" gives "a", and "./a.b.ir"
    // gives "./a".
    int nameStart = sourceFileName.lastIndexOf(File.separatorChar) + 1;
    String baseName = sourceFileName.substring(0, nameStart)
        + sourceFileName.substring(nameStart).split("\\.")[0];
    String assemblerFileName = baseName + ".ass";
    String discFileName = baseName + ".disc";
    // An optional second argument overrides the derived disc file name.
    if (argList.size() > 1) discFileName = argList.get(1);
    try (InputStream fis = new FileInputStream(sourceFileName)) {
      RalreRo parser = new RalreRo(fis);

      reportln("Parsing IR code...");
      IRProgram prog = parser.nt_IRProgram();

      reportln("Compiling...");
      Assembler ass = IRCompiler.compile(prog);
      // Dump assembler
      if (!quiet) {
        reportln("Writing assembler to " + assemblerFileName + " ...");
        ass.output(assemblerFileName);
      }

      // Write compiled code to a file
      report("Writing DISC code to " + discFileName + "...");
      try (FileOutputStream os = new FileOutputStream(discFileName)) {
        // Write 5-byte disc file header
        ByteBuffer sigBuf = ByteBuffer.allocate(5);
        sigBuf.put(Assembler.MAGIC_NUMBER);
        sigBuf.putInt(ass.getCodeByteCount());
        // Flip moves the position back to 0 with the limit at 5, so all five header bytes are
        // written.
        sigBuf.flip();
        os.getChannel().write(sigBuf);
        // -- and write code
        ByteBuffer codeBuf = ass.encode();
        // The flip assumes encode leaves the position just after the last encoded byte.
        codeBuf.flip();
        os.getChannel().write(codeBuf);
      }
      reportln("...done.");
    }
  }

  /**
   * Prints without a newline and flushes, so a progress line appears before the slow step that
   * follows it.
   */
  private static void report(String msg) {
    if (!quiet) {
      System.out.print(msg);
      System.out.flush();
    }
  }

  private static void reportln(String msg) {
    report(msg + "\n");
  }
}
