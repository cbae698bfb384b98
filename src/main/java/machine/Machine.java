/*
 * Simulates a register machine whose single byte array holds the code segment at the bottom, a
 * heap or data area above it bounded by MEMLO and MEMHI, and a stack growing downward from the top
 * of memory. load copies the program, sizes the register file by scanning the decoded code, and
 * sets the stack, frame and heap registers. loadData and pushParameter can then place data and
 * arguments before run calls step repeatedly until the program counter leaves the code segment.
 * The program counter is a byte offset into the code, while load and store addresses and the
 * memory registers count in words.
 */
package machine;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class Machine {
	private final boolean debug;

	public static final int WORD_SIZE = 4;
	/**
	 * Counts words, so memory is MEM_SIZE * WORD_SIZE = 65536 bytes, and SP and FP start at
	 * MEM_SIZE, one word past the end.
	 */
	public static final int MEM_SIZE = 16 * 1024;

	public static enum Register {
		/**
		 * num is the index into reg; index 0 is the program counter, which setReg refuses to
		 * write.
		 */
		PC(0), ACC(1), OUT(2), FP(3), RET(4), SP(5), MEMLO(6), MEMHI(7), RV(8);
		public final int num;

		private Register(int number) {
			num = number;
		}
	};

	public static final int MAX_REG_COUNT = 32;
	/**
	 * Equals the number of named registers (9), so registers used freely by code start at index 9.
	 */
	public static final int FIRST_AVAILABLE_REGISTER = Register.values().length;

	private ByteBuffer mem; // entire memory
	private int[] reg; // first register is the Program Counter
	/**
	 * Byte length of the code; the machine counts as terminated once PC reaches this value.
	 */
	private int codeSegmentSize;

	public Machine(boolean debug) {
		this.debug = debug;
		// An empty program gives a zero-length code segment, so a fresh machine reports terminated
		// until another load.
		load(new byte[0]);
	}

	public Machine() {
		this(false);
	}

	/**
	 * Returns the first word-aligned address following the supplied byte count.
	 */
	public static int firstWordAlignedAddress(int byteCount) {
		// Rounds up to a whole word count, which serves as a word address: 10 bytes gives 10 / 4 =
		// 2 plus 1 for the remainder, so word 3 (byte 12).
		return byteCount / WORD_SIZE + ((byteCount % WORD_SIZE) > 0 ? 1 : 0);
	}
	
	/**
	 * Loads program code into Memory for execution. If the first 5 bytes are a
	 * machine code signature, they define the length of the code segment.
	 */
	public void load(byte[] bytes) {
		int start = 0;
		int codeSegmentSize = bytes.length; // Default - assume no sigbyte was
											// provided
		if ((bytes.length >= 5) && (bytes[0] == Assembler.MAGIC_NUMBER)) {
			ByteBuffer sigBuf = ByteBuffer.wrap(bytes);
			start = 5;
			codeSegmentSize = sigBuf.getInt(1);
		}
		load(bytes, start, codeSegmentSize);
	}

	/**
	 * Loads program code into Memory for execution, providing the length of the
	 * code segment explicitly.
	 */
	public void load(byte[] bytes, int start, int codeSegmentSize) {
		this.codeSegmentSize = codeSegmentSize;

		// The copy is always MEM_SIZE * WORD_SIZE bytes; positions past the input are zero-filled
		// and input beyond that length is cut off, which the size checks below then reject.
		byte[] memArray = Arrays.copyOfRange(bytes, start, start + MEM_SIZE * WORD_SIZE);

		// The heap starts at the first whole word after the code, and MEMHI covers the code plus
		// any data bytes loaded with it, so 10 code bytes and 6 data bytes give MEMLO 3 and MEMHI
		// 4.
		int memLo = firstWordAlignedAddress(codeSegmentSize);
		if ((memLo * WORD_SIZE) > memArray.length) {
			throw new IllegalArgumentException("Code is too big to fit in memory!");
		}
		int memHi = firstWordAlignedAddress(bytes.length - start);
		if ((memHi * WORD_SIZE) > memArray.length) {
			throw new IllegalArgumentException("Data is too big to fit in memory!");
		}

		mem = ByteBuffer.wrap(memArray);
		mem.position(memLo * WORD_SIZE);

		// Must follow wrapping mem, because the scan decodes instructions from it; the result is
		// at least 8, so every named register exists.
		int regCount = scanForMaxReg(codeSegmentSize) + 1;

		if (regCount > MAX_REG_COUNT) {
			throw new IllegalArgumentException("Code uses " + regCount + " registers but only " + MAX_REG_COUNT
					+ " are available.");
		}

		// A fresh array zeroes every register, including PC and ACC, so each load restarts
		// execution at byte 0.
		this.reg = new int[regCount];

		// set stack pointer to bottom of memory
		reg[Register.SP.num] = MEM_SIZE;
		// set frame pointer to point to same word as SP
		reg[Register.FP.num] = MEM_SIZE;
		reg[Register.MEMLO.num] = memLo;
		reg[Register.MEMHI.num] = memHi;

		if (debug)
			dumpDecoded();
	}

	public void loadData(byte[] data) {
		// Data is appended at the current heap top, and MEMHI then moves up by the rounded-up word
		// count, so 6 bytes advance it by 2 words.
		int firstAddr = reg[Register.MEMHI.num] * WORD_SIZE;

		if (firstAddr + data.length > mem.capacity()) {
			throw new IllegalArgumentException("Memory too small to load " + data.length + " bytes of data.");
		}

		for (int i = 0; i < data.length; i++) {
			mem.put(firstAddr + i, data[i]);
		}
		reg[Register.MEMHI.num] += (data.length / WORD_SIZE);
		if ((data.length % WORD_SIZE) > 0) {
			reg[Register.MEMHI.num]++;
		}
	}

	public void pushParameter(int value) {
		// The stack grows downward: SP is decremented first and then the word at the new SP is
		// written, so the first parameter lands in word MEM_SIZE - 1.
		reg[Register.SP.num]--;
		mem.putInt(reg[Register.SP.num] * WORD_SIZE, value);
	}

	private void setReg(int regNumber, int value) {
		// PC changes only through the jump cases in step, which write reg directly.
		if (regNumber < 1) { // don't touch PC
			throw new Error("Illegal register access: " + regNumber);
		}
		reg[regNumber] = value;
		// Writing OUT is the machine's output: the value prints as a decimal number when ACC is 0
		// and as a character otherwise, so ACC must be set before OUT is written.
		if (regNumber == Register.OUT.num) {
			if (reg[Register.ACC.num] == 0) {
				System.out.print(value);
			} else {
				System.out.print((char) value);
			}
		}
	}

	private void setReg(Register register, int value) {
		setReg(register.num, value);
	}

	public void run() {
		if (debug)
			showState();
		while (!terminated()) {
			step();
			// Checked after every step, since once SP drops below MEMHI the stack would overlap
			// heap words.
			if (reg[Register.SP.num] < reg[Register.MEMHI.num]) {
				throw new IllegalStateException("Out of memory: Heap(" + reg[Register.MEMHI.num] + ") and Stack("
						+ reg[Register.SP.num] + ") have collided!");
			}
			if (debug)
				showState();
		}
	}

	private void checkMemoryAccess(int addr) {
		if (addr == 0) {
			throw new IllegalStateException("Null pointer.");
		}
		// Only two ranges pass, the heap [MEMLO, MEMHI) and the stack [SP, MEM_SIZE); code words
		// and the free gap between heap and stack are rejected. With MEMLO 3, MEMHI 5 and SP
		// 16380, words 4 and 16381 pass while word 100 fails.
		if ((addr < reg[Register.MEMLO.num]) || (addr >= MEM_SIZE)
				|| ((addr < reg[Register.SP.num]) && (addr >= reg[Register.MEMHI.num]))) {
			throw new IllegalStateException("Illegal memory access at address " + addr + ": next free = "
					+ reg[Register.MEMHI.num] + ", SP = " + reg[Register.SP.num]);
		}
	}

	private MachineInstr decodeInstr() {
		return MachineInstr.decode(reg[Register.PC.num], mem, codeSegmentSize);
	}

	private int loadWord(int addr) {
		checkMemoryAccess(addr);
		// Word addresses are scaled to byte offsets here, unlike PC, which is already a byte
		// offset.
		return mem.getInt(addr * WORD_SIZE);
	}

	private void storeWord(int value, int addr) {
		checkMemoryAccess(addr);
		mem.putInt(addr * WORD_SIZE, value);
	}

	public void step() {
		if (terminated())
			return;

		MachineInstr instr = decodeInstr();
		// PC advances before the instruction runs, so jumps simply overwrite it and JMPAL/JMPALI
		// save the address of the following instruction in RET.
		reg[Register.PC.num] += instr.name.byteSize; // default, but can be
														// changed by jump
														// instructions
		int[] args = instr.args;
		int addr;
		switch (instr.name) {
		case LOAD:
			// LOAD and STORE take the word address from the register named by the second operand,
			// not from an immediate.
			addr = reg[args[1]];
			setReg(args[0], loadWord(addr));
			break;
		case MOVE:
			setReg(args[0], reg[args[1]]);
			break;
		case LOADI:
			setReg(args[0], args[1]);
			break;
		case STORE:
			addr = reg[args[1]];
			storeWord(reg[args[0]], addr);
			break;
		case LT:
			// Comparisons and arithmetic always write ACC, replacing its previous value; results
			// wrap on int overflow and DIV truncates toward zero.
			setReg(Register.ACC, reg[args[0]] < reg[args[1]] ? 1 : 0);
			break;
		case LE:
			setReg(Register.ACC, reg[args[0]] <= reg[args[1]] ? 1 : 0);
			break;
		case EQ:
			setReg(Register.ACC, reg[args[0]] == reg[args[1]] ? 1 : 0);
			break;
		case ADD:
			setReg(Register.ACC, reg[args[0]] + reg[args[1]]);
			break;
		case SUB:
			setReg(Register.ACC, reg[args[0]] - reg[args[1]]);
			break;
		case MUL:
			setReg(Register.ACC, reg[args[0]] * reg[args[1]]);
			break;
		case DIV:
			if (reg[args[1]] == 0) {
				throw new IllegalStateException("Division by zero!");
			}
			setReg(Register.ACC, reg[args[0]] / reg[args[1]]);
			break;
		case JMPI:
			// Set program counter immediately
			reg[Register.PC.num] = args[0];
			break;
		case JMP:
			// Set program counter immediately
			reg[Register.PC.num] = reg[args[0]];
			break;
		case CJMP:
			// Branches only when ACC is strictly positive; zero and negative values fall through.
			if (reg[Register.ACC.num] > 0) {
				reg[Register.PC.num] = reg[args[0]];
			}
			break;
		case CJMPI:
			if (reg[Register.ACC.num] > 0) {
				reg[Register.PC.num] = args[0];
			}
			break;
		case JMPALI:
			reg[Register.RET.num] = reg[Register.PC.num];
			reg[Register.PC.num] = args[0];
			break;
		case JMPAL:
			reg[Register.RET.num] = reg[Register.PC.num];
			reg[Register.PC.num] = reg[args[0]];
			break;
		case NOOP:
			break;
		default:
			throw new Error("Unknown instruction: " + instr);
		}
	}

	public boolean terminated() {
		// Running or jumping to or past the end of the code is how a program stops without an
		// exception.
		return reg[Register.PC.num] >= codeSegmentSize;
	}

	public void showState() {
		System.out.print("PC: " + reg[Register.PC.num] + ", ");
		System.out.print("ACC: " + reg[Register.ACC.num] + ", ");
		System.out.print("MEMLO: " + reg[Register.MEMLO.num] + ", ");
		System.out.print("MEMHI: " + reg[Register.MEMHI.num] + ", ");
		System.out.print("SP: " + reg[Register.SP.num] + ", ");
		System.out.print("FP: " + reg[Register.FP.num] + ", ");
		System.out.print("RET: " + reg[Register.RET.num] + " ");
		System.out.print("OUT: " + reg[Register.OUT.num] + " ");
		System.out.print("RV: " + reg[Register.RV.num] + " ");
		if (!terminated()) {
			System.out.println("[" + MachineInstr.decode(reg[Register.PC.num], mem, codeSegmentSize) + "]");
		} else {
			System.out.println("[TERMINATED]");
		}

		// The named registers are printed above by name, so only the extra registers found by the
		// scan are listed here.
		for (int i = FIRST_AVAILABLE_REGISTER; i < reg.length; i++) {
			System.out.println("reg[" + i + "] : " + reg[i]);
		}
		System.out.println("=========");
	}

	private void dumpDecoded() {
		System.out.println("============== decoded instruction sequence ================");
		int addr = 0;
		MachineInstr instr;

		// Walks instruction by instruction using each byteSize, so the code must be a contiguous
		// run of decodable instructions.
		while (addr < codeSegmentSize) {
			instr = MachineInstr.decode(addr, mem, codeSegmentSize);
			System.out.println(instr);
			addr += instr.name.byteSize;
		}
		System.out.println("============================================================");
	}

	private int scanForMaxReg(int codeLength) {
		// Starting at the last named register keeps the result from dropping below it, even for
		// code with no register operands.
		int maxReg = FIRST_AVAILABLE_REGISTER - 1;
		int addr = 0;
		MachineInstr instr;

		while (addr < codeLength) {
			instr = MachineInstr.decode(addr, mem, codeSegmentSize);
			switch (instr.name) {
			// For these the first operand is the only register; LOADI's second operand is an
			// immediate value.
			case LOADI:
			case JMP:
			case CJMP:
			case JMPAL:
				maxReg = Math.max(instr.args[0], maxReg);
				break;
			// These carry only immediate operands or none.
			case JMPI:
			case CJMPI:
			case JMPALI:
			case NOOP:
				break;
			// The remaining instructions name registers in both operands.
			default:
				maxReg = Math.max(Math.max(instr.args[0], instr.args[1]), maxReg);
				break;
			}
			addr += instr.name.byteSize;
		}
		return maxReg;
	}
}
