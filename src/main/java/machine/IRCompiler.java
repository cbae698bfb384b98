package machine;

import dalteren.ExpBinOp;
import dalteren.ExpCall;
import dalteren.ExpConst;
import dalteren.ExpESeq;
import dalteren.ExpMem;
import dalteren.ExpName;
import dalteren.ExpTemp;
import dalteren.IRExp;
import dalteren.IRProgram;
import dalteren.IRStm;
import dalteren.StmCJump;
import dalteren.StmEpilogue;
import dalteren.StmExp;
import dalteren.StmJump;
import dalteren.StmLabel;
import dalteren.StmMoveMem;
import dalteren.StmMoveTemp;
import dalteren.StmNoop;
import dalteren.StmPrologue;
import dalteren.StmSeq;
import dalteren.Visitor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IRCompiler implements Visitor<Void> {
    /**
     * IR temps with these names use the machine registers directly rather than a tmp.-prefixed
     * register name.
     */
    public static final Set<String> SPECIAL_REG_NAMES = Collections.unmodifiableSet(new HashSet<String>(
        Arrays.asList("FP", "SP", "RV")));
    private static final String TEMP_PREFIX = "tmp.";
    public Assembler assembler;
    private List<String> temps;
    private final int firstUnreservedReg;
    private int firstAvailableReg;

    public IRCompiler(List<String> temps) {
        this.temps = temps;
        // Temps occupy registers from FIRST_AVAILABLE_REGISTER onward in list order, and scratch
        // registers start after them. With three temps, firstUnreservedReg is
        // FIRST_AVAILABLE_REGISTER + 3.
        this.firstUnreservedReg = temps.size() + Machine.FIRST_AVAILABLE_REGISTER;
        this.firstAvailableReg = firstUnreservedReg; //the first register after the temps
        this.assembler = new Assembler();
        for (final String temp : temps) assembler.defineRegisterName(tempRegName(temp), tempRegNumber(temp));
    }

    /* main entry point */
    public static Assembler compile(IRProgram program) {
        List<String> temps = TempScanner.scan(program);
        // Temps are collected first so every temp has a fixed register before any code is emitted.
        IRCompiler compiler = new IRCompiler(temps);
        program.accept(compiler);
        return compiler.assembler;
    }
    
    /* Get the register associated with the nth temp.
     * if name is not a temp name, throw an error
     */
    private int tempRegNumber(String tempName) {
        // A name listed twice resolves to its last position, so the register of the earlier
        // occurrence gets no name.
        int n = temps.lastIndexOf(tempName);
        if (n == -1) throw new Error("Undefined temp name: " + tempName);
        return n + Machine.FIRST_AVAILABLE_REGISTER;
    }
    
    /* Get the register name associated with a temp.
     * if name is not a temp name, throw an error
     */
    private String tempRegName(String tempName) {
        // FP, SP and RV map straight to machine registers and need not appear in temps.
        if (SPECIAL_REG_NAMES.contains(tempName))
            return tempName; //temp is already a special register name
        int n = temps.lastIndexOf(tempName);
        // Unknown names are rejected even though the index is not used in the returned name.
        if (n == -1) throw new Error("Undefined temp name: " + tempName);
        return TEMP_PREFIX + tempName;
    }
    
    /* Add code to push a register to the stack.
     *   For example, genPushRegisterCode("tmp.a") may produce:
     *   =>   LOADI ACC, 1
     *   =>   SUB SP, ACC
     *   =>   MOVE SP, ACC
     *   =>   STORE tmp.a, SP
     */
    private void genPushRegisterCode(String reg) {
        // The stack grows downward: SP is decremented first, then the register is stored at the
        // new top. ACC is overwritten.
        assembler.add(InstrName.LOADI, Machine.Register.ACC, 1);
        assembler.add(InstrName.SUB, Machine.Register.SP, Machine.Register.ACC);
        assembler.add(InstrName.MOVE, Machine.Register.SP, Machine.Register.ACC);
        assembler.add(InstrName.STORE, reg, Machine.Register.SP);
    }
    
    /* Add code to pop a register from the stack.
     * ACC is used as scratch afterwards, so it cannot be the target register
     */
    private void genPopRegisterCode(String reg) {
        assembler.add(InstrName.LOAD, reg, Machine.Register.SP);
        assembler.add(InstrName.LOADI, Machine.Register.ACC, 1);
        assembler.add(InstrName.ADD, Machine.Register.SP, Machine.Register.ACC);
        assembler.add(InstrName.MOVE, Machine.Register.SP, Machine.Register.ACC);
    }
    
    /* Save all the current reserved registers
     */
    private void genSaveRegistersCode() {
        // Pushes every temp register and every scratch register in use, lowest number first.
        // Unnamed scratch registers are addressed by their number.
        for (int reg = Machine.FIRST_AVAILABLE_REGISTER; reg < firstAvailableReg; reg++ ) {
            String regName = assembler.reverseLookupDef(reg);
            if (regName == null) regName = "" + reg; //no name defined, use the number
            genPushRegisterCode(regName);
        }
    }
    
    /* Restore the registers saved by genSaveRegistersCode, in reverse order
     */
    private void genRestoreRegistersCode(int restoredNextAvail) {
        assert firstAvailableReg == firstUnreservedReg : 
            "firstAvailableReg = " + firstAvailableReg + " but firstUnreservedReg = " + firstUnreservedReg;
        // Pops from restoredNextAvail - 1 downward so the order mirrors genSaveRegistersCode.
        // restoredNextAvail must be the firstAvailableReg value the matching save used.
        for (int reg = restoredNextAvail - 1; reg >= Machine.FIRST_AVAILABLE_REGISTER; reg--) {
            String regName = assembler.reverseLookupDef(reg);
            if (regName == null) regName = "" + reg; //no name defined, use the number
            genPopRegisterCode(regName);
        }
    }
    
    /* program */
    /* compile all statements, then jump past the builtin functions to the end
     */
    @Override
    public Void visit(IRProgram irp) {
        assembler.addStringDefs(irp.stringDefs);
	    for (final IRStm stm : irp.stms) stm.accept(this);
	    // Without this jump, execution would run on into the builtin bodies placed after the
	    // program.
	    assembler.add(InstrName.JMPI, "_END");

	    /* add the builtin functions that are referenced */
	    Set<String> unresolved = assembler.unresolved();
	    // Builtins are emitted only when they are still referenced but undefined. The message
	    // string is defined first because the size check crashes with it.
	    if (unresolved.contains("_malloc")) {
            assembler.addStringDef("_malloc.errmsg", "_malloc: cannot allocate negative memory!\n");
            addMallocDef("_malloc");
	    }
	    // _malloc's crash calls _printstr, so ask again for what the code emitted so far calls.
	    if (assembler.unresolved().contains("_printstr")) addPrintStringDef("_printstr");
	    if (unresolved.contains("_printint")) addPrintIntDef("_printint");
        if (unresolved.contains("_printchar")) addPrintCharDef("_printchar");

	    assembler.setLabel("_END"); //for jumping to end on error
	    return null;
    }

    /* statements */
    
    @Override
    public Void visit(StmNoop n) {
        return null;
    }
    
    @Override
    public Void visit(StmMoveMem irmm) {
        irmm.e1.accept(this);
        // The address from e1 is parked in the next scratch register, and firstAvailableReg is
        // bumped so evaluating e2 cannot overwrite it. The value of e2 stays in ACC for the STORE.
        assembler.add(InstrName.MOVE, firstAvailableReg, Machine.Register.ACC);
        firstAvailableReg++;
        irmm.e2.accept(this);
        firstAvailableReg--;
        assembler.add(InstrName.STORE, Machine.Register.ACC, firstAvailableReg);
        return null;
    }
    
    @Override
    public Void visit(StmMoveTemp irmr) {
        irmr.e.accept(this);
        assembler.add(InstrName.MOVE, tempRegName(irmr.name), Machine.Register.ACC);
        return null;
    }
    
    @Override
    public Void visit(StmJump irj) {
        // A named label jumps with an immediate address; any other target is computed into ACC
        // first.
        if (irj.target instanceof ExpName) {
            assembler.add(InstrName.JMPI, ((ExpName) irj.target).name);
        } else {
            irj.target.accept(this);
            assembler.add(InstrName.JMP, Machine.Register.ACC);
        }
        return null;
    }
    
    @Override
    public Void visit(StmCJump ircj) {
        ircj.e1.accept(this);
        assembler.add(InstrName.MOVE, firstAvailableReg, Machine.Register.ACC);
        firstAvailableReg++;
        ircj.e2.accept(this);
        firstAvailableReg--;
        // The IR operator name must match an InstrName constant, or valueOf throws
        // IllegalArgumentException. When CJMPI does not jump, execution falls through to the jump
        // to label2.
        assembler.add(InstrName.valueOf(ircj.op.name()), firstAvailableReg, Machine.Register.ACC);
        assembler.add(InstrName.CJMPI, ircj.label1);
        assembler.add(InstrName.JMPI, ircj.label2);
        return null;
    }
    
    @Override
    public Void visit(StmExp ire) {
        ire.e.accept(this);
        return null;
    }
    
    @Override
    public Void visit(StmLabel irl) {
        assembler.setLabel(irl.label);
        return null;
    }
    
    @Override
    public Void visit(StmSeq irs) {
        irs.tree1.accept(this);
        irs.tree2.accept(this);
        return null;
    }
    
    /* Add instructions for the function prologue:
     * save RET and FP, set up FP and reserve stack space for the locals.
     */
    private void addPrologue(int locals) {
        //make FP point to the beginning of the call vector
        genPushRegisterCode(Machine.Register.RET.toString());
        genPushRegisterCode(Machine.Register.FP.toString()); //save the old frame pointer
        // After the two pushes, FP points at the saved FP, FP + 1 holds the saved RET and FP + 2
        // holds the first argument. Locals sit at FP - 1 down to FP - locals.
        assembler.add(InstrName.MOVE, Machine.Register.FP, Machine.Register.SP);

        //make SP point to the next free stack address
        assembler.add(InstrName.LOADI, Machine.Register.ACC, locals);
        assembler.add(InstrName.SUB, Machine.Register.SP, Machine.Register.ACC);
        assembler.add(InstrName.MOVE, Machine.Register.SP, Machine.Register.ACC);
    }
    
    @Override
    public Void visit(StmPrologue irpro) {
        addPrologue(irpro.locals);
        return null;
    }
    
    /* Add instructions for the function epilogue.
     */
    private void addEpilogue(int params, int locals) {
        //restore the return address
        assembler.add(InstrName.LOADI, Machine.Register.ACC, 1);
        // RET is read from FP + 1 before FP is overwritten with the saved frame pointer at FP.
        assembler.add(InstrName.ADD, Machine.Register.FP, Machine.Register.ACC);
        assembler.add(InstrName.LOAD, Machine.Register.RET, Machine.Register.ACC);
        assembler.add(InstrName.LOAD, Machine.Register.FP, Machine.Register.FP); //restore the old frame pointer
        // SP here is the callee's FP - locals, so adding locals + params + 2 drops the locals,
        // saved FP, saved RET and arguments. With 3 locals and 2 params, SP rises by 7.
        assembler.add(InstrName.LOADI, Machine.Register.ACC, locals + params + 2); //2 words: return address, old frame pointer
        assembler.add(InstrName.ADD, Machine.Register.SP, Machine.Register.ACC);
        assembler.add(InstrName.MOVE, Machine.Register.SP, Machine.Register.ACC);

        //return to the address in RET
        assembler.add(InstrName.JMP, Machine.Register.RET);
    }
    
    @Override
    public Void visit(StmEpilogue irepi) {
        addEpilogue(irepi.params, irepi.locals);
        return null;
    }
    
    /* expressions - set the value of the ACC register */
    
    @Override
    public Void visit(ExpConst ec) {
        assembler.add(InstrName.LOADI, Machine.Register.ACC, ec.n);
        return null;
    }
    
    @Override
    public Void visit(ExpBinOp ebo) {
        ebo.e1.accept(this);
        // e1 is held in firstAvailableReg while e2 is computed, and the saved left operand comes
        // first, so SUB gives e1 - e2. Every increment is matched by a decrement before returning.
        assembler.add(InstrName.MOVE, firstAvailableReg, Machine.Register.ACC);
        firstAvailableReg++;
        ebo.e2.accept(this);
        firstAvailableReg--;
        assembler.add(InstrName.valueOf(ebo.op.name()), firstAvailableReg, Machine.Register.ACC);
        return null;
    }
    
    @Override
    public Void visit(ExpMem em) {
        em.e.accept(this);
        assembler.add(InstrName.LOAD, Machine.Register.ACC, Machine.Register.ACC);
        return null;
    }
    
    @Override
    public Void visit(ExpTemp et) {
        assembler.add(InstrName.MOVE, Machine.Register.ACC, tempRegName(et.name));
        return null;
    }
    
    @Override
    public Void visit(ExpName en) {
        // Loads the address the label stands for, not the memory at it.
        assembler.add(InstrName.LOADI, Machine.Register.ACC, en.name);
        return null;
    }
    
    /* Call conventions:
     * On a function call, first push all the registers in use up to
     * firstAvailableReg, then evaluate the arguments.
     * Arguments are pushed in reverse order as soon as they're evaluated.
     * Then, the function name (or address) is evaluated and called.
     * After the call, the saved registers are popped from the stack again
     * and the return value is moved from RV to ACC.
     */
    @Override
    public Void visit(ExpCall ec) {
        // Registers are saved before any argument is evaluated, so arguments can reuse scratch
        // registers from firstUnreservedReg. The old boundary returns only after the call.
        int oldFirstAvailableReg = firstAvailableReg;
        
        genSaveRegistersCode();
        firstAvailableReg = firstUnreservedReg;
        
        // eval and save arguments in reverse order
        for (int i = ec.args.size() - 1; i >= 0; i--) {
            // Arguments are pushed in reverse, so the first one ends up at FP + 2 in the callee's
            // frame.
            IRExp x = ec.args.get(i);
            x.accept(this);
            assembler.add(InstrName.MOVE, firstAvailableReg, Machine.Register.ACC);
            genPushRegisterCode("" + firstAvailableReg); //push the argument
        }
        ec.f.accept(this);
        assembler.add(InstrName.JMPAL, Machine.Register.ACC); //jump and link
        // The callee's epilogue has already popped the arguments, so SP is back where the saves
        // left it. This must run before firstAvailableReg is reset, since the restore asserts it
        // equals firstUnreservedReg.
        genRestoreRegistersCode(oldFirstAvailableReg);
        // RV is read only after the restore because each pop uses ACC as scratch.
        firstAvailableReg = oldFirstAvailableReg;
        //move the return value to ACC
        assembler.add(InstrName.MOVE, Machine.Register.ACC, Machine.Register.RV); 
        return null;
    }
    
    @Override
    public Void visit(ExpESeq es) {
        // The statement runs first so that ACC ends up holding the expression's value.
        es.s.accept(this);
        es.e.accept(this);
        return null;
    }

    /**
     * Generate _malloc function
     */
    private void addMallocDef(String name) {
        assembler.setLabel(name);
        addPrologue(0);
        // Builtins use registers from FIRST_AVAILABLE_REGISTER as scratch. Calls generated by
        // visit(ExpCall) have pushed these before jumping.
        final int ZERO = Machine.FIRST_AVAILABLE_REGISTER;
        final int SIZE = Machine.FIRST_AVAILABLE_REGISTER + 1;
        final int MEMHI = Machine.FIRST_AVAILABLE_REGISTER + 2;

        //check that size is not negative
        assembler.add(InstrName.LOADI, ZERO, 0);
        //offset=2 is the position of the SIZE argument in the call vector
        assembler.add(InstrName.LOADI,  Machine.Register.ACC, 2);
        assembler.add(InstrName.ADD, Machine.Register.FP, Machine.Register.ACC);
        assembler.add(InstrName.LOAD, SIZE, Machine.Register.ACC);
        // A size of zero passes; only negative sizes reach the crash.
        assembler.add(InstrName.LE, ZERO, SIZE);
        assembler.add(InstrName.CJMPI, name + ".sizeok");
        genCrash(name + ".errmsg");

        //allocate the new area
        assembler.setLabel(name + ".sizeok");
        // Returns the old MEMHI and moves MEMHI up by SIZE. With MEMHI 1000 and SIZE 5, the caller
        // gets 1000 and MEMHI becomes 1005.
        assembler.add(InstrName.MOVE, MEMHI, Machine.Register.MEMHI);
        assembler.add(InstrName.ADD, Machine.Register.MEMHI, SIZE);
        assembler.add(InstrName.MOVE, Machine.Register.MEMHI, Machine.Register.ACC);
        assembler.add(InstrName.MOVE, Machine.Register.RV, MEMHI);
        // One parameter and no locals, matching the prologue above.
        addEpilogue(1, 0);
    }


    private void addPrintIntDef(String name) {
        assembler.setLabel(name);
        addPrologue(0);
        //offset=2 is the position of the first argument in the call vector
        assembler.add(InstrName.LOADI,  Machine.Register.ACC, 2);
        assembler.add(InstrName.ADD, Machine.Register.FP, Machine.Register.ACC);
        assembler.add(InstrName.LOAD, Machine.FIRST_AVAILABLE_REGISTER, Machine.Register.ACC);
        // This block differs from _printchar only in ACC being 0 rather than 1 when OUT is
        // written, so that value selects how OUT prints.
        assembler.add(InstrName.LOADI,  Machine.Register.ACC, 0);
        assembler.add(InstrName.MOVE,  Machine.Register.OUT, Machine.FIRST_AVAILABLE_REGISTER);
        addEpilogue(1,0);
    }

    private void addPrintCharDef(String name) {
        assembler.setLabel(name);
        addPrologue(0);
        //offset=2 is the position of the first argument in the call vector
        assembler.add(InstrName.LOADI,  Machine.Register.ACC, 2);
        assembler.add(InstrName.ADD, Machine.Register.FP, Machine.Register.ACC);
        assembler.add(InstrName.LOAD, Machine.FIRST_AVAILABLE_REGISTER, Machine.Register.ACC);
        assembler.add(InstrName.LOADI,  Machine.Register.ACC, 1);
        assembler.add(InstrName.MOVE,  Machine.Register.OUT, Machine.FIRST_AVAILABLE_REGISTER);
        addEpilogue(1,0);
    }

    private void addPrintStringDef(String name) {
        assembler.setLabel(name);
        addPrologue(0);
        final int RECORD = Machine.FIRST_AVAILABLE_REGISTER;
        final int THISWORD = Machine.FIRST_AVAILABLE_REGISTER + 1;
        final int ZERO = Machine.FIRST_AVAILABLE_REGISTER + 2;
        final int TEMP = Machine.FIRST_AVAILABLE_REGISTER + 3;
        final int CHAR_RANGE = Machine.FIRST_AVAILABLE_REGISTER + 4;

        //set up the constants
        assembler.add(InstrName.LOADI, CHAR_RANGE, 65536);
        assembler.add(InstrName.LOADI, ZERO, 0);

        //get the initial record
        //offset=2 is the position of the first argument in the call vector
        assembler.add(InstrName.LOADI,  Machine.Register.ACC, 2);
        assembler.add(InstrName.ADD, Machine.Register.FP, Machine.Register.ACC);
        assembler.add(InstrName.LOAD, RECORD, Machine.Register.ACC);

        //read a word and take its upper half
        assembler.setLabel(name +".readWord");
        assembler.add(InstrName.LOAD, THISWORD, RECORD);
        // Each word packs two characters, and dividing by 65536 gives the upper one: 72 * 65536 +
        // 105 gives 72. A zero upper half ends the string.
        assembler.add(InstrName.DIV, THISWORD, CHAR_RANGE);
        assembler.add(InstrName.MOVE, TEMP, Machine.Register.ACC);

        //if upper half zero, done
        assembler.add(InstrName.EQ, TEMP, ZERO);
        assembler.add(InstrName.CJMPI, name + ".end");

        //print the upper half as a char
        assembler.add(InstrName.LOADI, Machine.Register.ACC, 1);
        assembler.add(InstrName.MOVE, Machine.Register.OUT, TEMP);

        //lower half zero ?
        assembler.add(InstrName.MUL,THISWORD, CHAR_RANGE);
        assembler.add(InstrName.EQ, Machine.Register.ACC, ZERO);
        assembler.add(InstrName.CJMPI, name + ".end");

        //print the word as a char
        assembler.add(InstrName.LOADI, Machine.Register.ACC, 1);
        assembler.add(InstrName.MOVE, Machine.Register.OUT, THISWORD);

        //go to next word
        assembler.add(InstrName.LOADI, Machine.Register.ACC, 1);
        // The record pointer advances one word per two characters.
        assembler.add(InstrName.ADD, RECORD, Machine.Register.ACC);
        assembler.add(InstrName.MOVE, RECORD, Machine.Register.ACC);

        //loop
        assembler.add(InstrName.JMPI,name + ".readWord");

        assembler.setLabel(name + ".end");
        addEpilogue(1,0);
    }

    /* Generate code for erroring */
    private void genCrash(String msgLabel) {
        // _printstr returns here, and the jump to _END ends the program without returning to the
        // caller.
        genRawCall("_printstr", msgLabel);
        assembler.add(InstrName.JMPI, "_END");
    }


    /* A low-level function call that just pushes literals to the stack and jumps
     * Doesn't handle caller-saves, stack space for the return args, etc. 
     */
    private void genRawCall(String label, String... literals) {
        for (final String literal: literals) {
            assembler.add(InstrName.LOADI, Machine.Register.ACC, 1);
            assembler.add(InstrName.ADD, Machine.Register.ACC, Machine.Register.SP);
            assembler.add(InstrName.MOVE, Machine.Register.SP, Machine.Register.ACC);
            // LOADI of a label name pushes the label's address.
            assembler.add(InstrName.LOADI, Machine.Register.ACC, literal);
            assembler.add(InstrName.STORE, Machine.Register.ACC, Machine.Register.SP);
        }
        assembler.add(InstrName.JMPALI, label);
        //don't bother with restoring stack pointer etc
    }
    
}
