/*
 * Prints IR trees to standard output as text, one top-level statement per line. The static entry
 * points either print statements as given or first flatten nested SEQ statements into their
 * leaves, left to right. Each statement then gets a visitor pass starting at column 2, and labels
 * get no leading spaces. During a pass, indent holds the current output column. SEQ and ESEQ save
 * columns on indentStack so their second child and closing parenthesis line up under earlier text.
 */
package dalteren;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class PrettyPrinter implements Visitor<Void> {
  private int indent = 0;
  private LinkedList<Integer> indentStack = new LinkedList<>();

  public static void prettyPrintFlat(IRProgram irp) {
    // The string table prints only when non-empty, in HashMap iteration order rather than
    // definition order.
    if (!irp.stringDefs.isEmpty()) {
      System.out.println("strings {");
      for (String name: irp.stringDefs.keySet()) {
        System.out.print("  " + name + ": ");
        System.out.println("\"" + irp.stringDefs.get(name) + "\"");
      }
      System.out.println("}");
      System.out.println();
    }
    for (IRStm stm: irp.stms) {
      prettyPrintFlat(stm);
    }
  }

  public static void prettyPrint(IRStm tree) {
    prettyPrint(Arrays.asList(tree));
  }

  public static void prettyPrintFlat(IRStm stm) {
    prettyPrint(flatten(stm));
  }

  /**
   * indent must be reset to 2 for each statement, because printInline left it at the end column of
   * the previous one.
   */
  public static void prettyPrint(List<IRStm> sequence) {
    PrettyPrinter pp = new PrettyPrinter();
    for (IRStm stm: sequence) {
      pp.indent = 2;
      if (!(stm instanceof StmLabel)) pp.indent();
      stm.accept(pp);
      System.out.println();
    }
  }

  /**
   * Example: SEQ(SEQ(a, b), c) gives [a, b, c]; SEQ nodes never appear in the result, and ESEQ
   * inside expressions is left nested.
   */
  private static List<IRStm> flatten(IRStm stm) {
    List<IRStm> flat = new LinkedList<>();
    flatten(stm, flat);
    return flat;
  }

  private static void flatten(IRStm stm, List<IRStm> flat) {
    if (stm instanceof StmSeq) {
      StmSeq seq = (StmSeq)stm;
      flatten(seq.tree1, flat);
      flatten(seq.tree2, flat);
    } else {
      flat.add(stm);
    }
  }

  /**
   * Keeps indent equal to the output column; this holds only while s has no line break.
   */
  private void printInline(String s) {
    indent += s.length();
    System.out.print(s);
  }

  /**
   * Each visit method pops exactly what it pushes, so the stack is empty again after every
   * statement.
   */
  private void pushIndent() {
    indentStack.push(indent);
  }

  private void popIndent() {
    indent = indentStack.pop();
  }

  /**
   * Pads a fresh line out to the column in indent, without changing indent.
   */
  private void indent() {
    for (int i=0; i<indent; i++) {
      System.out.print(" ");
    }
  }

  /**
   * Unlike prettyPrintFlat, SEQ statements stay nested: prettyPrint puts each top-level statement
   * on its own line.
   */
  @Override public Void visit(IRProgram irp) {
    if (!irp.stringDefs.isEmpty()) {
      System.out.println("strings {");
      for (String name: irp.stringDefs.keySet()) {
        System.out.print("  " + name + ": ");
        System.out.println("\"" + irp.stringDefs.get(name) + "\"");
      }
      System.out.println("}");
      System.out.println();
    }
    // Hands off to the static prettyPrint, so this instance's column state is not used for the
    // statements.
    prettyPrint(irp.stms);
    return null;
  }

  @Override public Void visit(StmMoveMem irmm) {
    printInline("MOVE(MEM(");
    irmm.e1.accept(this);
    printInline("), ");
    irmm.e2.accept(this);
    printInline(")");
    return null;
  }

  @Override public Void visit(StmMoveTemp irmr) {
    printInline("MOVE(TEMP " + irmr.name + ", ");
    irmr.e.accept(this);
    printInline(")");
    return null;
  }

  @Override public Void visit(StmJump irj) {
    printInline("JUMP(");
    irj.target.accept(this);
    printInline(")");
    return null;
  }

  @Override public Void visit(StmNoop n) {
    printInline("NOOP");
    return null;
  }

  @Override public Void visit(StmCJump ircj) {
    printInline("CJUMP(");
    ircj.e1.accept(this);
    printInline(", " + ircj.op + ", ");
    ircj.e2.accept(this);
    printInline(", " + ircj.label1 + ", " + ircj.label2 + ")");
    return null;
  }

  @Override public Void visit(StmExp ire) {
    printInline("EXP(");
    ire.e.accept(this);
    printInline(")");
    return null;
  }

  @Override public Void visit(StmLabel irl) {
    printInline("LABEL " + irl.label);
    return null;
  }

  /**
   * Example at column 2: SEQ fills columns 2 to 4, and the pushes save 5 (where "(" goes) and 6.
   * tree1 follows "(", tree2 starts its own line at column 6, and ")" closes at column 5. println
   * does not move indent, so each popIndent restores the column first.
   */
  @Override public Void visit(StmSeq irs) {
    printInline("SEQ");
    pushIndent();
    printInline("(");
    pushIndent();
    irs.tree1.accept(this);
    System.out.println(",");
    popIndent();
    indent();
    irs.tree2.accept(this);
    System.out.println();
    popIndent();
    indent();
    printInline(")");
    return null;
  }

  @Override public Void visit(StmPrologue irpro) {
    printInline("PROLOGUE(" + irpro.params + "," + irpro.locals + ")");
    return null;
  }

  @Override public Void visit(StmEpilogue irepi) {
    printInline("EPILOGUE(" + irepi.params + "," + irepi.locals + ")");
    return null;
  }

  @Override public Void visit(ExpConst ec) {
    printInline("CONST " + ec.n);
    return null;
  }

  @Override public Void visit(ExpBinOp ebo) {
    printInline("BINOP(");
    ebo.e1.accept(this);
    printInline(", " + ebo.op + ", ");
    ebo.e2.accept(this);
    printInline(")");
    return null;
  }

  @Override public Void visit(ExpMem em) {
    printInline("MEM(");
    em.e.accept(this);
    printInline(")");
    return null;
  }

  @Override public Void visit(ExpTemp et) {
    printInline("TEMP " + et.name);
    return null;
  }

  /**
   * With no arguments this prints CALL(f); otherwise each argument follows ", ".
   */
  @Override public Void visit(ExpCall ec) {
    printInline("CALL(");
    ec.f.accept(this);
    for (IRExp x: ec.args) {
      printInline(", ");
      x.accept(this);
    }
    printInline(")");
    return null;
  }

  @Override public Void visit(ExpName en) {
    printInline("NAME " + en.name);
    return null;
  }

  /**
   * Same layout as SEQ: the statement follows "(", the expression starts the next line under it,
   * and ")" closes under "(".
   */
  @Override public Void visit(ExpESeq es) {
    printInline("ESEQ");
    pushIndent();
    printInline("(");
    pushIndent();
    es.s.accept(this);
    System.out.println(",");
    popIndent();
    indent();
    es.e.accept(this);
    System.out.println();
    popIndent();
    indent();
    printInline(")");
    return null;
  }
}
