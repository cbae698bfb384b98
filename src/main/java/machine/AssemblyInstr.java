/*
 * Holds one symbolic instruction, its InstrName plus its operands as text, and renders it in
 * assembly syntax. The constructor requires the operand count to match the instruction's argSpec
 * length. toString pads the mnemonic to six columns and formats operands by instruction: registers
 * get a "$" prefix, the second operand of LOAD and STORE is put in parentheses, and immediates and
 * jump targets stay bare.
 */
package machine;

public class AssemblyInstr {

    public final InstrName name;
    public final String[] args;

    public static final String REG_PREFIX = "$";

    public AssemblyInstr(InstrName name, String... args) {
        if (args.length != name.argSpec.length) {
            throw new IllegalArgumentException("Instruction " + name + " requires " + name.argSpec.length +
                    " operand(s) but number provided was " + args.length + ".");
        }
        this.name = name;
        this.args = args;
    }

    /**
     * For example, LOADI with operands "A" and "7" prints "LOADI  $A, 7", and STORE with "A" and
     * "B" prints "STORE  $A, ($B)".
     */
    @Override
    public String toString() {
        String s = leftJustify(6, name.toString());
        switch (name) {
            case LOADI:
                s += (" " + regRep(args[0]) + ", " + literalRep(args[1]));
                break;
            case LOAD:
            case STORE:
                s += (" " + regRep(args[0]) + ", " + indirectRep(args[1]));
                break;
            case JMPI:
            case CJMPI:
            case JMPALI:
                s += (" " + literalRep(args[0]));
                break;
            default:
                if (args.length > 0) {
                    s += (" " + regRep(args[0]));
                }
                for (int i = 1; i < args.length; i++) {
                    s += (", " + regRep(args[i]));
                }
                break;
        }
        return s;
    }

    private static String literalRep(String arg) {
        return arg;
    }

    private static String regRep(String arg) {
        return REG_PREFIX + arg;
    }

    private static String indirectRep(String arg) {
        return "(" + regRep(arg) + ")";
    }

    /**
     * Appends spaces up to n characters; a longer s comes back unchanged.
     */
    private static String leftJustify(int n, String s) {
        String lj = s;
        for (int i = s.length(); i < n; i++) {
            lj += " ";
        }
        return lj;
    }

}
