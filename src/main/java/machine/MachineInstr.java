/*
 * Represents one instruction as an InstrName plus integer operands and converts between that form
 * and its byte encoding: one opcode byte followed by each operand in 1 or 4 bytes as given by the
 * name's argSpec. decode reads from a byte address inside the code segment and rejects any
 * instruction that would run past codeSegmentSize, while encode writes the same layout in the
 * buffer's byte order.
 */
package machine;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class MachineInstr {
	/**
	 * Maps opcodes to InstrName, filled lazily by decodeOpCode and shared by every decode.
	 */
	private static final Map<Integer, InstrName> decodeMap = new HashMap<Integer, InstrName>();
	public final InstrName name;
	public final int[] args;

	public MachineInstr(InstrName name, int... args) {
		// The operand count must match argSpec exactly; the given array is stored as is.
		if (args.length != name.argSpec.length) {
			throw new IllegalArgumentException("Instruction " + name + " requires " + name.argSpec.length
					+ "arguments but only " + args.length + " provided.");
		}
		this.name = name;
		this.args = args;
	}

	@Override
	public String toString() {
		String s = name.toString();
		if (args.length > 0) {
			s += (" " + args[0]);
		}
		for (int i = 1; i < args.length; i++) {
			s += (", " + args[i]);
		}
		return s;
	}

	public void encode(ByteBuffer codeBytes) {
		codeBytes.put(name.opCode);
		int byteCount;
		for (int i = 0; i < name.argSpec.length; i++) {
			byteCount = name.argSpec[i];
			if (byteCount == 1) {
				codeBytes.put((byte) args[i]);
			} else if (byteCount == 4) {
				codeBytes.putInt(args[i]);
			} else {
				throw new IllegalArgumentException("Don't know how to encode a " + byteCount + " byte argument.");
			}
		}
	}

	public static MachineInstr decode(int addr, ByteBuffer mem, int codeSegmentSize) {
		if (addr >= codeSegmentSize) {
			eocError();
		}

		// The opcode byte is read as a signed value, so opcodes are compared in the range -128 to
		// 127.
		int oc = mem.get(addr);
		InstrName name = decodeOpCode(oc);
		int[] args = decodeArgs(name, addr, mem, codeSegmentSize);

		return new MachineInstr(name, args);
	}

	private static void eocError() {
		throw new IllegalStateException("Unexpected end of code bytes while decoding.");
	}

	private static InstrName decodeOpCode(int oc) {
		// Check if we've already decoded this op code
		InstrName name = decodeMap.get(oc);
		if (name != null) {
			return name;
		}

		// If not then look up the enum constant and remember it.
		for (InstrName n : InstrName.values()) {
			if (oc == n.opCode) {
				decodeMap.put(oc, n);
				return n;
			}
		}

		// No instruction has this op code
		throw new IllegalArgumentException("Attempt to decode unrecognised op code: " + oc);
	}

	// Decodes the arguments for the various encoded instructions.
	// If the arguments extend beyond the end of the code segment throw an
	// exception.
	private static int[] decodeArgs(InstrName name, int addr, ByteBuffer mem, int codeSegmentSize) {
		// Checks that the whole instruction, not just its opcode, lies inside the code segment.
		if ((addr + name.byteSize) > codeSegmentSize) {
			eocError();
		}
		int[] args = new int[name.argSpec.length];
		addr++; // Skip past opcode
		int byteCount;
		for (int i = 0; i < args.length; i++) {
			byteCount = name.argSpec[i];
			if (byteCount == 1) {
				// A 1-byte operand is sign-extended, so a stored 0xFF decodes as -1; for an
				// argSpec of {1, 4} at byte 10, operands are read at bytes 11 and 12.
				args[i] = mem.get(addr);
			} else if (byteCount == 4) {
				args[i] = mem.getInt(addr);
			} else {
				throw new IllegalArgumentException("Don't know how to decode a " + byteCount + " byte argument.");
			}
			addr += byteCount;
		}

		return args;
	}
}
