/*
 * Checks the Assembler's rules on names, how assembling turns labels and string definitions into
 * addresses and lays strings out after the code, and how MachineInstr encodes to bytes and decodes
 * back within a bound.
 */
package machine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The Assembler's names, labels and string layout, and MachineInstr's byte encoding. */
public class AssemblerTest {
  @Test public void namesMayBeDefinedOnceAndMustAllResolve() {
    Assembler ass = new Assembler();
    ass.setLabel("here");
    try {
      ass.setLabel("here");
      fail();
    } catch (Error expected) {
      assertEquals("Duplicate def or label name: here", expected.getMessage());
    }
    ass.addStringDef("s", "text");
    try {
      // A string definition's name is taken for labels too.
      ass.setLabel("s");
      fail();
    } catch (Error expected) {
      assertEquals("Duplicate def or label name: s", expected.getMessage());
    }
    // Register names such as ACC cannot be defined as strings, and a taken name cannot become a
    // register name.
    try {
      ass.addStringDef("ACC", "register name");
      fail();
    } catch (IllegalArgumentException expected) { }
    try {
      ass.defineRegisterName("here", 20);
      fail();
    } catch (IllegalArgumentException expected) { }
    // A jump to a name never defined stays listed by unresolved, and assemble then refuses to
    // finish.
    ass.add(InstrName.JMPI, "nowhere");
    assertEquals(Collections.singleton("nowhere"), ass.unresolved());
    try {
      ass.assemble();
      fail();
    } catch (IllegalStateException expected) { }
  }

  @Test public void labelsAreByteOffsetsAndStringsFollowTheCodeTwoCharsAWord() {
    Assembler ass = new Assembler();
    ass.addStringDef("s", "abc");
    ass.add(new AssemblyInstr(InstrName.NOOP));
    ass.setLabel("next");
    ass.add(InstrName.JMPI, "next");
    ass.add(InstrName.LOADI, Machine.Register.ACC, "s");
    List<MachineInstr> code = ass.assemble();
    // NOOP takes one byte, so the label after it is offset 1; LOADI takes six, as the decode test
    // shows, leaving five for JMPI within the 12 bytes.
    assertEquals(1, code.get(1).args[0]);
    // 12 bytes of code, so the string starts at word 3
    assertEquals(3, code.get(2).args[1]);
    ByteBuffer buf = ass.encode();
    // Each char takes two bytes; after the six for "abc", two zero bytes close the second word.
    assertArrayEquals(new byte[] {0, 'a', 0, 'b', 0, 'c', 0, 0},
        Arrays.copyOfRange(buf.array(), 12, buf.position()));
  }

  @Test public void instructionsDecodeAsEncodedWithinTheCodeSegment() {
    ByteBuffer mem = ByteBuffer.allocate(16);
    // LOADI takes six bytes, so MOVE starts at offset 6; -70000 needs all four bytes of its int to
    // come back unchanged.
    new MachineInstr(InstrName.LOADI, 9, -70000).encode(mem);
    new MachineInstr(InstrName.MOVE, 31, 1).encode(mem);
    MachineInstr loadi = MachineInstr.decode(0, mem, 9);
    MachineInstr move = MachineInstr.decode(6, mem, 9);
    assertEquals(InstrName.LOADI, loadi.name);
    assertArrayEquals(new int[] {9, -70000}, loadi.args);
    assertEquals(InstrName.MOVE, move.name);
    assertArrayEquals(new int[] {31, 1}, move.args);
    try {
      // With the bound moved from 9 to 8, MOVE at offset 6 no longer decodes, and decode signals
      // it with IllegalStateException.
      MachineInstr.decode(6, mem, 8);
      fail();
    } catch (IllegalStateException expected) { }
  }
}
