package machine;

/**
 * Enum representing op-codes for instructions.
 *
 * The byte size of an instruction is one byte for the op-code
 * plus the sizes of its arguments.
 */
public enum InstrName {

    MOVE(/*opcode*/1, /*arg spec*/1,1),

    LOAD(/*opcode*/2, /*arg spec*/1,1),

    LOADI(/*opcode*/3, /*arg spec*/1,4),

    STORE(/*opcode*/4, /*arg spec*/1,1),
    //not a 4byte address but a register


    LT(/*opcode*/5, /*arg spec*/1,1),
    LE(/*opcode*/6, /*arg spec*/1,1),
    EQ(/*opcode*/7, /*arg spec*/1,1),
    ADD(/*opcode*/8, /*arg spec*/1,1),
    SUB(/*opcode*/9, /*arg spec*/1,1),
    MUL(/*opcode*/10, /*arg spec*/1,1),
    DIV(/*opcode*/11, /*arg spec*/1,1),

    JMP(/*opcode*/12, /*arg spec*/1),
    // a 4-byte address cannot be an argument to JMP


    JMPI(/*opcode*/13,  /*arg spec*/4),
    
    CJMP(/*opcode*/14,  /*arg spec*/1),
    // a 4-byte address cannot be an argument to CJMP


    CJMPI(/*opcode*/15,  /*arg spec*/4),

    JMPAL(/*opcode*/16, /*arg spec*/1),

    JMPALI(/*opcode*/17,  /*arg spec*/4),

    NOOP(/*opcode*/0);

    public final byte opCode;
    public final int[] argSpec;
    public final int byteSize;

    /**
     * argSpec lists argument sizes in bytes: 1 for a register, 4 for an immediate value or
     * address. byteSize adds one opcode byte, so LOADI is 1 + 1 + 4 = 6 bytes, MOVE is 3, JMPI is
     * 5 and NOOP is 1.
     */
    private InstrName(int opCode, int... argSpec) {
        // Opcodes 0 to 17 all fit in a byte.
        this.opCode = (byte) opCode;
        this.argSpec = argSpec;
        int bs = 1;
        for (int n : argSpec) bs += n;
        this.byteSize = bs;
    }

}
