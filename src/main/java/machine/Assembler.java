/*
 * Collects symbolic instructions, labels, register-name definitions and named strings, then turns
 * them into machine instructions and a byte image, or prints a readable listing. Callers add
 * instructions and labels in program order, because each label takes the running byte count as its
 * address. assemble checks that every operand is an integer or a known register, label or string.
 * It then lays out the strings in words after the end of the code and resolves each operand to a
 * number. encode runs assemble, then writes the instructions, zero padding and the string segment
 * into one buffer.
 */
package machine;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Assembler {

    /**
     * Instructions in the order added; their byteSize values sum to codeByteCount.
     */
    private final List<AssemblyInstr> codeSequence;
    /**
     * Maps a label name to the byte address of the instruction added after it was set.
     */
    private final Map<String, Integer> labelling;
    /**
     * Names usable as register operands, preloaded with every Machine.Register. Label, register
     * and string names share one namespace, so a name may appear in at most one of the three maps.
     */
    private final Map<String, Integer> registerDefs;
    /**
     * Maps a string name to its text; its address is assigned later, by resolveStringNames.
     */
    private final Map<String, String> stringDefs;

    /**
     * Running sum of the byteSize of every added instruction, which is the address the next
     * instruction or label receives.
     */
    private int codeByteCount;
    /**
     * Set by resolveStringNames during assemble and null until then, so resolve cannot run before
     * assemble has started.
     */
    private Map<String, Integer> stringPointers;
    /**
     * Bytes taken by all strings, each padded to whole words; valid only after assemble.
     */
    private int stringSegmentSize;

    public static final byte MAGIC_NUMBER = -1;

    public Assembler() {
        codeSequence = new LinkedList<>();
        codeByteCount = 0;
        labelling = new HashMap<>();
        registerDefs = new HashMap<>();
        stringDefs = new HashMap<>();

        // Because register names are preloaded, a label or string named like a register is
        // rejected as a duplicate.
        for (Machine.Register reg : Machine.Register.values()) {
            defineRegisterName(reg.name(), reg.num);
        }
    }

    public int getCodeByteCount() {
        return codeByteCount;
    }

    /**
     * The label gets the current codeByteCount, so it points at the next instruction added. A
     * label set after the last instruction points one past the end of the code. Throws Error if
     * the name is already used.
     */
    public void setLabel(String label) {
        if (registerDefs.containsKey(label) || labelling.containsKey(label) || stringDefs.containsKey(label)) {
            throw new Error("Duplicate def or label name: " + label);
        }
        labelling.put(label, codeByteCount);
    }

    public void defineRegisterName(String name, int value) {
        if (registerDefs.containsKey(name) || labelling.containsKey(name) || stringDefs.containsKey(name)) {
            throw new IllegalArgumentException("Duplicate def or label name: " + name);
        }
        registerDefs.put(name, value);
    }

    /**
     * Scans in HashMap order. If several names map to the same number, any one of them may be
     * returned; null when none matches.
     */
    public String reverseLookupDef(int value) {
        for (String k : registerDefs.keySet()) {
            if (registerDefs.get(k) == value) return k;
        }
        return null;
    }

    public void addStringDef(String name, String value) {
        if (registerDefs.containsKey(name) || labelling.containsKey(name) || stringDefs.containsKey(name)) {
            throw new IllegalArgumentException("Duplicate def or label name: " + name);
        }
        stringDefs.put(name, value);
    }

    public void addStringDefs(Map<String, String> defs) {
        for (String name : defs.keySet()) {
            addStringDef(name, defs.get(name));
        }
    }

    /**
     * Every add overload funnels here; symbolise first turns ints and registers into text, so all
     * operands are stored as strings and resolved together at assembly.
     */
    public void add(AssemblyInstr instr) {
        codeSequence.add(instr);
        codeByteCount += instr.name.byteSize;
    }

    public void add(InstrName name, Machine.Register... args) {
        add(new AssemblyInstr(name, symbolise(args)));
    }

    public void add(InstrName name, int... args) {
        add(new AssemblyInstr(name, symbolise(args)));
    }

    public void add(InstrName name, String... args) {
        add(new AssemblyInstr(name, args));
    }

    public void add(InstrName name, String arg0, int arg1) {
        add(new AssemblyInstr(name, arg0, symbolise(arg1)));
    }

    public void add(InstrName name, int arg0, String arg1) {
        add(new AssemblyInstr(name, symbolise(arg0), arg1));
    }

    public void add(InstrName name, String arg0, Machine.Register arg1) {
        add(new AssemblyInstr(name, arg0, symbolise(arg1)));
    }

    public void add(InstrName name, Machine.Register arg0, String arg1) {
        add(new AssemblyInstr(name, symbolise(arg0), arg1));
    }

    public void add(InstrName name, Machine.Register arg0, int arg1) {
        add(new AssemblyInstr(name, symbolise(arg0), symbolise(arg1)));
    }

    public void add(InstrName name, int arg0, Machine.Register arg1) {
        add(new AssemblyInstr(name, symbolise(arg0), symbolise(arg1)));
    }

    /**
     * An operand counts as resolved if it parses as an int or names a register, label or string.
     * String addresses are not needed here, so this can be called before assembly.
     */
    public Set<String> unresolved() {
        Set<String> unresolved = new HashSet<>();
        for (AssemblyInstr instr : codeSequence) {
            for (String arg : instr.args) {
                if (!isInteger(arg) && !registerDefs.containsKey(arg) && !labelling.containsKey(arg) &&
                        !stringDefs.containsKey(arg)) {
                    unresolved.add(arg);
                }
            }
        }
        return unresolved;
    }

    public void output() {
        output(System.out);
    }

    public void output(String fileName) throws IOException {
        try (FileOutputStream os = new FileOutputStream(fileName)) {
            output(new PrintStream(os));
        }
    }

    /**
     * Prints a .data section listing register defs, then string defs, each sorted by name. It then
     * prints a .text section in which each line shows the instruction's byte address in a
     * five-wide field, followed by any labels at that address.
     */
    private void output(PrintStream ps) {
        // output defs
        int maxDefNameWidth = 0;
        for (String name : registerDefs.keySet()) {
            maxDefNameWidth = Math.max(maxDefNameWidth, name.length());
        }
        for (String name : stringDefs.keySet()) {
            maxDefNameWidth = Math.max(maxDefNameWidth, name.length());
        }
        // The name column is padded to the longest name but capped at 20, so longer names simply
        // push their line wider.
        maxDefNameWidth = Math.min(20, maxDefNameWidth);
        ps.println(".data");
        for (String defName : new TreeSet<>(registerDefs.keySet())) {
            ps.printf("  %-" + maxDefNameWidth + "s : %d%n", defName, registerDefs.get(defName));
        }
        if (!stringDefs.isEmpty()) ps.println();
        for (String defName : new TreeSet<>(stringDefs.keySet())) {
            ps.printf("  %-" + maxDefNameWidth + "s : \"%s\"%n", defName, stringDefs.get(defName));
        }
        ps.println();
        // output code
        int sequenceLength = codeSequence.size();
        int maxLabelWidth = 0;
        for (String label : labelling.keySet()) {
            maxLabelWidth = Math.max(maxLabelWidth, label.length());
        }
        Map<Integer, List<String>> invertedLabelling = invertedLabelling();
        ps.println(".text");
        int bc = 0;
        for (int i = 0; i < sequenceLength; i++) {
            AssemblyInstr instr = codeSequence.get(i);
            // When several labels share an address, all but the last get a line of their own and
            // the last is printed inline with the instruction. For example, labels a and b at
            // address 8 give "8: a:" and then "8: b: <instr>", in HashMap order.
            List<String> labels = invertedLabelling.get(bc);
            String label = "";
            if (labels != null) {
                for (int j = 0; j < labels.size() - 1; j++) {
                    ps.printf("%5s:  %" + (maxLabelWidth + 2) + "s%n", bc, labels.get(j) + ": ");
                }
                label = labels.get(labels.size() - 1) + ": ";
            }
            ps.printf("%5s:  %" + (maxLabelWidth + 2) + "s%s%n", bc, label, instr.toString());
            bc += instr.name.byteSize;
        }
        // Labels equal to codeByteCount follow no instruction, so the loop never printed them;
        // they are listed here at the end address.
        List<String> endLabels = invertedLabelling.get(codeByteCount);
        if (endLabels != null) {
            for (String l : endLabels) {
                ps.printf("%5s:  %" + (maxLabelWidth + 2) + "s%n", bc, l + ": ");
            }
        }
    }

    /**
     * Calls assemble first, which also sets the stringPointers and stringSegmentSize used below.
     * The returned buffer is neither flipped nor rewound, so its position stays after the last
     * bytes written.
     */
    public ByteBuffer encode() {
        List<MachineInstr> instrs = assemble();
        // firstWordAlignedAddress yields a word index, hence the multiply by WORD_SIZE. Code is
        // zero-padded up to that word boundary, where the string segment starts.
        int paddedCodeLength = Machine.firstWordAlignedAddress(codeByteCount) * Machine.WORD_SIZE;
        ByteBuffer bytesBuf = ByteBuffer.allocate(paddedCodeLength + stringSegmentSize);
        for (MachineInstr instr : instrs) {
            instr.encode(bytesBuf);
        }
        // Each string is written at an absolute position, so the write order does not affect the
        // result.
        for (String name : stringPointers.keySet()) {
            byte[] strBytes = encodeString(stringDefs.get(name));
            // Pointers are word addresses, so the byte position is WORD_SIZE times the pointer.
            bytesBuf.position(Machine.WORD_SIZE * stringPointers.get(name));
            bytesBuf.put(strBytes, 0, strBytes.length);
        }
        return bytesBuf;
    }

    /**
     * Before any layout, throws IllegalStateException listing every unresolved operand. String
     * addresses are reassigned on each call, and then each operand is converted to an int by
     * resolve.
     */
    public List<MachineInstr> assemble() {
        Set<String> unresolved = unresolved();
        if (!unresolved.isEmpty()) {
            throw new IllegalStateException("Assembly instructions contain unresolved labels: " + unresolved);
        }
        List<MachineInstr> assembled = new LinkedList<>();
        resolveStringNames();
        for (AssemblyInstr instr : codeSequence) {
            int[] args = new int[instr.args.length];
            // For LOADI only the first two operands are resolved, and for the three jump forms
            // only the first; the other positions stay 0. Every other instruction has all its
            // operands resolved in order.
            switch (instr.name) {
                case LOADI:
                    args[0] = resolve(instr.args[0]);
                    args[1] = resolve(instr.args[1]);
                    break;
                case JMPI:
                case CJMPI:
                case JMPALI:
                    args[0] = resolve(instr.args[0]);
                    break;
                default:
                    for (int i = 0; i < instr.args.length; i++) {
                        args[i] = resolve(instr.args[i]);
                    }
                    break;
            }
            assembled.add(new MachineInstr(instr.name, args));
        }
        return assembled;
    }

    /**
     * Words reserved for s: half its length rounded down, plus one. For example, "abc" gives 3/2+1
     * = 2 and "ab" also gives 2.
     */
    public int nullTerminatedStringLength(String s) {
        return s.length() / 2 + 1;
    }

    /**
     * Writes each char as two big-endian bytes, starting at offset 0, into a zeroed array of
     * nullTerminatedStringLength words. Any bytes after the last char stay zero.
     */
    private byte[] encodeString(String s) {
        byte[] bytes = new byte[nullTerminatedStringLength(s) * Machine.WORD_SIZE];
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        int index = 0;
        for (char ch : s.toCharArray()) {
            buf.putChar(index, ch);
            index += 2;
        }
        return bytes;
    }

    /**
     * Assigns each string a word address, starting at the word index from
     * Machine.firstWordAlignedAddress(codeByteCount) and continuing back to back in HashMap order.
     * For example, a start of 10 with strings of 2 and 3 words puts them at 10 and 12, and
     * stringSegmentSize becomes 5 times WORD_SIZE.
     */
    private void resolveStringNames() {
        stringPointers = new HashMap<>();
        stringSegmentSize = 0;
        int pointer = Machine.firstWordAlignedAddress(codeByteCount);
        for (String name : stringDefs.keySet()) {
            stringPointers.put(name, pointer);
            int strLen = nullTerminatedStringLength(stringDefs.get(name));
            pointer += strLen;
            stringSegmentSize += strLen * Machine.WORD_SIZE;
        }
    }

    /**
     * Integer text is parsed directly. Otherwise registers are tried first, then labels, then
     * string pointers. The getOrDefault defaults are evaluated eagerly, so stringPointers must
     * already be set.
     */
    private int resolve(String arg) {
        Integer value;
        if (isInteger(arg)) {
            value = Integer.parseInt(arg);
        } else {
            value = registerDefs.getOrDefault(arg, labelling.getOrDefault(arg, stringPointers.get(arg)));
        }
        // Reached only for a name unknown to all three maps, which assemble's earlier unresolved
        // check already excludes.
        if (value == null) {
            throw new IllegalStateException("Unresolvable name: " + arg);
        }
        return value;
    }

    /**
     * Groups label names by address, so the listing can find every label at an instruction's byte
     * offset.
     */
    private Map<Integer, List<String>> invertedLabelling() {
        Map<Integer, List<String>> inv = new HashMap<>();
        for (String label : labelling.keySet()) {
            int address = labelling.get(label);
            List<String> labels = inv.get(address);
            if (labels == null) {
                labels = new ArrayList<>();
                inv.put(address, labels);
            }
            labels.add(label);
        }
        return inv;
    }

    /**
     * Stores an int operand as decimal text, which isInteger later recognises and resolve parses
     * back.
     */
    private static String symbolise(int n) {
        return "" + n;
    }

    /**
     * Stores a register operand by its enum name, which resolves through the register defs
     * preloaded in the constructor.
     */
    private static String symbolise(Machine.Register reg) {
        return reg.name();
    }

    private static String[] symbolise(int[] ns) {
        String[] symbols = new String[ns.length];
        for (int i = 0; i < symbols.length; i++) {
            symbols[i] = symbolise(ns[i]);
        }
        return symbols;
    }

    private static String[] symbolise(Machine.Register[] regs) {
        String[] symbols = new String[regs.length];
        for (int i = 0; i < symbols.length; i++) {
            symbols[i] = symbolise(regs[i]);
        }
        return symbols;
    }

    /**
     * parseInt accepts an optional sign, so "-4" and "+4" count as literals. Any name that parses
     * as an int is treated as a literal, not a symbol.
     */
    private static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

}
