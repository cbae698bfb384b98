/*
 * Drives the IRPretty, IRCompile and Exec main methods end to end on small IR programs written
 * into a temporary folder, and checks what they print, the files they write and the errors they
 * throw. Each test's System.out goes into a buffer that printed() reads and clears, so each check
 * sees only the output since the previous one. run chains a quiet compile to p.disc with an
 * execution of that file; some tests also drive the parser, IRCompiler and Machine directly, and
 * one checks CLOptions.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cloptions.CLOptions;

import dalteren.PrettyPrinter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import machine.Assembler;
import machine.IRCompiler;
import machine.Machine;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralrero.ParseException;
import ralrero.RalreRo;

/** The three programs' jobs, run through their main methods on small IR programs. */
public class ProgramsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private PrintStream systemOut;

  @Before public void captureOut() {
    systemOut = System.out;
    // Autoflush pushes each println into the buffer at once; the real stream is kept in systemOut
    // for restoreOut.
    System.setOut(new PrintStream(out, true));
  }

  @After public void restoreOut() {
    System.setOut(systemOut);
  }

  /**
   * Writes text into this test's temporary folder under name and returns the path, which the main
   * methods take as an argument; the TemporaryFolder rule deletes the folder after each test.
   */
  private String file(String name, String text) throws Exception {
    File f = new File(tmp.getRoot(), name);
    Files.writeString(f.toPath(), text);
    return f.getPath();
  }

  /**
   * Returns all output since the last call and empties the buffer.
   */
  private String printed() {
    String s = out.toString();
    out.reset();
    return s;
  }

  /** Compiles ir quietly, runs it with the parameters and returns what it printed. */
  private String run(String ir, String... params) throws Exception {
    // With --quiet nothing is printed and no listing is written, and the code goes to p.disc
    // beside p.ir, which the next line relies on.
    IRCompile.main(new String[] {"--quiet", file("p.ir", ir)});
    // A modifiable list is needed because Collections.addAll on the fixed-size list from
    // Arrays.asList would throw UnsupportedOperationException.
    List<String> args = new ArrayList<>(Arrays.asList(tmp.getRoot() + "/p.disc"));
    Collections.addAll(args, params);
    Exec.main(args.toArray(new String[0]));
    return printed();
  }

  /**
   * Recursive factorial: n is read from FP+2, n <= 1 returns 1 and otherwise RV is n times fact(n
   * - 1); for 5 that is 5*4*3*2*1 = 120.
   */
  private static final String FACT =
      "LABEL fact\nPROLOGUE(1,0)\nMOVE(TEMP n, MEM(BINOP(TEMP FP, ADD, CONST 2)))\n"
      + "CJUMP(TEMP n, LE, CONST 1, one, rec)\nLABEL one\nMOVE(TEMP RV, CONST 1)\nJUMP(NAME done)\n"
      + "LABEL rec\n"
      + "MOVE(TEMP RV, BINOP(TEMP n, MUL, CALL(NAME fact, BINOP(TEMP n, SUB, CONST 1))))\n"
      + "LABEL done\nEPILOGUE(1,0)\n";

  @Test public void irPrettyPrintsFlatAndItsOutputParsesToTheSame() throws Exception {
    IRPretty.main(new String[] {file("a.ir", "strings { s: \"a b\" }\n"
        + "SEQ(LABEL top, SEQ(MOVE(TEMP x, ESEQ(EXP(CONST -1), CONST 2)), NOOP))")});
    String first = printed();
    // Nested SEQs come out as one statement per line, labels at the margin and other statements
    // indented two spaces, while ESEQ puts its expression on an aligned line; the strings block
    // comes first.
    assertEquals("strings {\n  s: \"a b\"\n}\n\nLABEL top\n"
        + "  MOVE(TEMP x, ESEQ(EXP(CONST -1),\n"
        + "                    CONST 2\n"
        + "                   ))\n"
        + "  NOOP\n", first);
    // Printing the printed text again must give the same text, so the output is itself valid IR.
    IRPretty.main(new String[] {file("b.ir", first)});
    assertEquals(first, printed());
    // The parser and PrettyPrinter used directly give the same layout with no file involved.
    new RalreRo(new ByteArrayInputStream("LABEL top\nNOOP".getBytes())).nt_IRProgram()
        .accept(new PrettyPrinter());
    assertEquals("LABEL top\n  NOOP\n", printed());
  }

  @Test public void irCompileWritesListingAndCodeQuietOnlyCodeAndNamedOutput() throws Exception {
    String ir = file("p.ir", "EXP(CALL(NAME _printint, CONST 7))");
    IRCompile.main(new String[] {ir});
    // Without --quiet the compiler names the .disc file it writes and also leaves an assembly
    // listing in p.ass.
    assertTrue(printed().contains("Writing DISC code to " + tmp.getRoot() + "/p.disc"));
    assertTrue(Files.readString(new File(tmp.getRoot(), "p.ass").toPath()).contains("_printint: "));
    byte[] disc = Files.readAllBytes(new File(tmp.getRoot(), "p.disc").toPath());
    // The DISC file starts with the byte 0xFF and then a big-endian int, ByteBuffer's default
    // order, counting the bytes after this five-byte header.
    assertEquals((byte) 0xFF, disc[0]);
    assertEquals(disc.length - 5, ByteBuffer.wrap(disc).getInt(1));

    String quiet = file("q.ir", "NOOP");
    String named = tmp.getRoot() + "/named.disc";
    // A third argument names the output file; with --quiet nothing is printed and nothing is
    // written under q's own name.
    IRCompile.main(new String[] {"--quiet", quiet, named});
    assertEquals("", printed());
    assertFalse(new File(tmp.getRoot(), "q.ass").exists());
    assertFalse(new File(tmp.getRoot(), "q.disc").exists());
    assertTrue(new File(named).exists());
    // A path with a "./" part still puts q.disc beside q.ir.
    IRCompile.main(new String[] {"--quiet", tmp.getRoot() + "/./q.ir"});
    assertTrue(new File(tmp.getRoot(), "q.disc").exists());
  }

  @Test public void execPushesParametersThenTheirCountAndDebugShowsEachStep() throws Exception {
    String ir = "EXP(CALL(NAME _printint, MEM(BINOP(TEMP FP, SUB, CONST 1))))\n"
        + "EXP(CALL(NAME _printchar, CONST 32))\n"
        + "EXP(CALL(NAME _printint, MEM(BINOP(TEMP FP, SUB, CONST 2))))\n"
        + "EXP(CALL(NAME _printchar, CONST 32))\n"
        + "EXP(CALL(NAME _printint, MEM(TEMP SP)))";
    // Exec pushes 3 and then -4 before their count 2, so FP-1 holds the first parameter, FP-2 the
    // second and SP the count; "-4" is not taken as an option.
    assertEquals("3 -4 2", run(ir, "3", "-4"));
    // Reuses the p.disc written by run; --debug adds the decoded instructions, each step's PC and
    // ACC, and a termination mark.
    Exec.main(new String[] {"--debug", tmp.getRoot() + "/p.disc", "3", "-4"});
    String debug = printed();
    assertTrue(debug.contains("decoded instruction sequence"));
    assertTrue(debug.contains("PC: 0, ACC: 0"));
    assertTrue(debug.contains("[TERMINATED]"));
  }

  @Test public void builtinsPrintAllocateAndRefuseNegativeSizes() throws Exception {
    // "Hi!" and "ok" have odd and even lengths; 65 prints as "65" through _printint and "A"
    // through _printchar, and each _malloc block keeps its own word, so a still holds -12 after b
    // is set to 4.
    assertEquals("Hi!ok\n65A-12 4", run("strings { odd: \"Hi!\" even: \"ok\" }\n"
        + "EXP(CALL(NAME _printstr, NAME odd))\nEXP(CALL(NAME _printstr, NAME even))\n"
        + "EXP(CALL(NAME _printchar, CONST 10))\n"
        + "EXP(CALL(NAME _printint, CONST 65))\nEXP(CALL(NAME _printchar, CONST 65))\n"
        + "MOVE(TEMP a, CALL(NAME _malloc, CONST 2))\nMOVE(TEMP b, CALL(NAME _malloc, CONST 1))\n"
        + "MOVE(MEM(TEMP a), CONST -12)\nMOVE(MEM(TEMP b), CONST 4)\n"
        + "EXP(CALL(NAME _printint, MEM(TEMP a)))\nEXP(CALL(NAME _printchar, CONST 32))\n"
        + "EXP(CALL(NAME _printint, MEM(TEMP b)))"));
    // The negative size prints the message and ends the run without an exception: the later
    // _printint of 7 never prints.
    assertEquals("_malloc: cannot allocate negative memory!\n",
        run("MOVE(TEMP a, CALL(NAME _malloc, CONST -1))\nEXP(CALL(NAME _printint, CONST 7))"));
  }

  @Test public void functionsTakeArgumentsInOrderRecurseAndKeepTheCallersTemps() throws Exception {
    // main stores 40 in t, passes the first parameter to fact and calls sub(10, 3), which also
    // writes t; JUMP(NAME end) keeps control out of the function bodies.
    String ir = "MOVE(TEMP t, CONST 40)\n"
        + "EXP(CALL(NAME _printint, CALL(NAME fact, MEM(BINOP(TEMP FP, SUB, CONST 1)))))\n"
        + "EXP(CALL(NAME _printchar, CONST 32))\n"
        + "EXP(CALL(NAME _printint, CALL(NAME sub, CONST 10, CONST 3)))\n"
        + "EXP(CALL(NAME _printchar, CONST 32))\n"
        + "EXP(CALL(NAME _printint, TEMP t))\nJUMP(NAME end)\n" + FACT
        + "LABEL sub\nPROLOGUE(2,1)\nMOVE(TEMP t, CONST 1)\n"
        + "MOVE(MEM(BINOP(TEMP FP, SUB, CONST 1)), MEM(BINOP(TEMP FP, ADD, CONST 3)))\n"
        + "MOVE(TEMP RV, BINOP(MEM(BINOP(TEMP FP, ADD, CONST 2)), SUB, "
        + "MEM(BINOP(TEMP FP, SUB, CONST 1))))\nEPILOGUE(2,1)\nLABEL end";
    // sub copies its second argument from FP+3 into a local at FP-1 and returns FP+2 minus it, 10
    // - 3 = 7, so arguments sit from FP+2 up in call order; the final 40 shows that sub's t = 1
    // left the caller's t alone.
    assertEquals("120 7 40", run(ir, "5"));
  }

  @Test public void conditionalJumpsOnlyOnAPositiveDifference() throws Exception {
    String ir = "CJUMP(MEM(BINOP(TEMP FP, SUB, CONST 1)), SUB, CONST 0, yes, no)\n"
        + "LABEL no\nEXP(CALL(NAME _printint, CONST 0))\nJUMP(NAME end)\n"
        + "LABEL yes\nEXP(CALL(NAME _printint, CONST 1))\nLABEL end";
    // With SUB as the relation the jump goes to yes only when the difference is above zero: -1 and
    // 0 print 0, 1 prints 1.
    assertEquals("0", run(ir, "-1"));
    assertEquals("0", run(ir, "0"));
    assertEquals("1", run(ir, "1"));
  }

  private void assertFails(String ir, String message) throws Exception {
    try {
      run(ir);
      // fail throws AssertionError, which the catch of IllegalStateException does not intercept,
      // so a program that runs without error fails the test with its output shown.
      fail("no error, printed: " + printed());
    } catch (IllegalStateException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test public void machineStopsOnRunTimeErrors() throws Exception {
    assertFails("EXP(BINOP(CONST 1, DIV, CONST 0))", "Division by zero!");
    assertFails("EXP(MEM(CONST 0))", "Null pointer.");
    // Addresses 5000 and 2 are both refused, with the address in the message.
    assertFails("EXP(MEM(CONST 5000))", "Illegal memory access at address 5000");
    assertFails("EXP(MEM(CONST 2))", "Illegal memory access at address 2");
    assertFails("EXP(CALL(NAME _malloc, CONST 20000))", "have collided!");
    // The file has the 0xFF marker and a length of 1 that matches its one remaining byte (6 - 5),
    // then 99, which is no op code, so Exec fails with IllegalArgumentException, not
    // IllegalStateException.
    Files.write(new File(tmp.getRoot(), "bad.disc").toPath(), new byte[] {-1, 0, 0, 0, 1, 99});
    try {
      Exec.main(new String[] {tmp.getRoot() + "/bad.disc"});
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("Attempt to decode unrecognised op code: 99", e.getMessage());
    }
  }

  @Test public void malformedIrNamesLineAndColumn() throws Exception {
    try {
      IRPretty.main(new String[] {file("bad.ir", "EXP(CALL(NAME f, CONST 1)\nNOOP")});
      fail();
    } catch (ParseException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("at line 2, column 1"));
    }
  }

  /**
   * Parses and compiles IR from a string in memory, giving the Assembler without writing any file.
   */
  private static Assembler compile(String ir) throws ParseException {
    return IRCompiler.compile(new RalreRo(new ByteArrayInputStream(ir.getBytes())).nt_IRProgram());
  }

  @Test public void loadedDataFollowsTheCodeAndCanBeRead() throws Exception {
    String ir = "EXP(CALL(NAME _printint, MEM(CONST %d)))";
    // Compiling once with address 0 gives the code size, and the data goes at the first
    // word-aligned address after the code; the second compile uses that address and relies on the
    // code size not changing with the constant.
    int dataAddress = Machine.firstWordAlignedAddress(compile(String.format(ir, 0)).getCodeByteCount());
    ByteBuffer code = compile(String.format(ir, dataAddress)).encode();
    // encode leaves the position after the last written byte; flip makes that the limit, so
    // exactly the encoded code is copied out.
    code.flip();
    byte[] bytes = new byte[code.limit()];
    code.get(bytes);
    Machine machine = new Machine();
    machine.load(bytes);
    // The four bytes make the big-endian word 42 at dataAddress, where MEM reads it.
    machine.loadData(new byte[] {0, 0, 0, 42});
    machine.run();
    assertEquals("42", printed());
  }

  @Test public void optionsAreTakenOutAndOtherArgumentsKeepTheirOrder() {
    List<String> args = new ArrayList<>(Arrays.asList("--debug", "p.disc", "-5", "--other", "3"));
    // Only --debug matches a known name, so it alone is removed and returned; the unknown --other
    // and the negative -5 stay, in their order.
    assertEquals(Collections.singleton("debug"), CLOptions.options(args, "quiet", "debug"));
    assertArrayEquals(new String[] {"p.disc", "-5", "--other", "3"}, args.toArray());
  }
}
