/*
 * Comparison and arithmetic operators; StmCJump compares with one of these.
 */
package dalteren;

public enum Op {
  LT, LE, EQ, ADD, SUB, MUL, DIV;
}
