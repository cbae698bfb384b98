/*
 * Token kind codes for a lexer of a parenthesised notation with keywords such as MOVE, BINOP,
 * CJUMP and SEQ. It also covers signed integers, quoted text, identifiers and a braced strings
 * block. tokenImage gives each kind's printable form, indexed by kind number.
 */
package ralrero;

public interface RalreRoConstants {

    int EOF = 0;
    /**
     * Codes 1 to 7 have no named constant; tokenImage shows 1 to 5 as whitespace literals and 6
     * and 7 as unnamed kinds.
     */
    int POSINT = 8;
    int NEGINT = 9;
    int LPAREN = 10;
    int RPAREN = 11;
    int COMMA = 12;
    int NOOP = 13;
    int MOVE = 14;
    int BINOP = 15;
    int CONST = 16;
    int MEM = 17;
    int TEMP = 18;
    int CALL = 19;
    int NAME = 20;
    int JUMP = 21;
    int CJUMP = 22;
    int LABEL = 23;
    int PROLOGUE = 24;
    int EPILOGUE = 25;
    int EXP = 26;
    int SEQ = 27;
    int ESEQ = 28;
    int LT = 29;
    int LE = 30;
    int EQ = 31;
    int ADD = 32;
    int SUB = 33;
    int MUL = 34;
    int DIV = 35;
    int STRINGS = 36;
    int LCBR = 37;
    int RCBR = 38;
    int QUOTED = 39;
    int COLON = 40;
    int ID = 41;
    /**
     * DEFAULT has the value 0, the same as EOF, so the two cannot be told apart by value.
     */
    int DEFAULT = 0;

    /**
     * The array index equals the kind code; for example, tokenImage[ADD], at index 32, is the
     * quoted word ADD. Entries must therefore stay in code order.
     */
    String[] tokenImage = {
            "<EOF>",
            "\" \"", "\"\\t\"", "\"\\n\"", "\"\\r\"", "\"\\f\"",
            "<token of kind 6>", "<token of kind 7>",
            "<POSINT>",
            "<NEGINT>",
            "\"(\"", "\")\"",
            "\",\"",
            "\"NOOP\"",
            "\"MOVE\"",
            "\"BINOP\"",
            "\"CONST\"",
            "\"MEM\"",
            "\"TEMP\"",
            "\"CALL\"",
            "\"NAME\"",
            "\"JUMP\"",
            "\"CJUMP\"",
            "\"LABEL\"",
            "\"PROLOGUE\"",
            "\"EPILOGUE\"",
            "\"EXP\"",
            "\"SEQ\"",
            "\"ESEQ\"",
            "\"LT\"",
            "\"LE\"",
            "\"EQ\"",
            "\"ADD\"",
            "\"SUB\"",
            "\"MUL\"",
            "\"DIV\"",
            "\"strings\"",
            "\"{\"",
            "\"}\"",
            "<QUOTED>",
            "\":\"",
            "<ID>",
    };
}
