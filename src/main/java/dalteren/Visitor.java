/*
 * One visit overload per IR node class plus the program. Each node's accept calls the overload for
 * its own class, and T is what the visitor returns, Void in the pretty printer.
 */
package dalteren;

public interface Visitor<T> {
  T visit(IRProgram irp);
  T visit(StmMoveMem irmm);
  T visit(StmMoveTemp irmr);
  T visit(StmJump irj);
  T visit(StmCJump ircj);
  T visit(StmLabel irl);
  T visit(StmSeq irs);
  T visit(StmExp ire);
  T visit(StmPrologue irpro);
  T visit(StmEpilogue irepi);
  T visit(StmNoop irn);
  T visit(ExpConst ec);
  T visit(ExpBinOp ebo);
  T visit(ExpMem em);
  T visit(ExpTemp et);
  T visit(ExpCall ec);
  T visit(ExpName en);
  T visit(ExpESeq es);
}
