/*
 * Runs a compiled program. It reads the bytes of the file named by argList's first entry once
 * CLOptions has looked for a "debug" option, and loads them into a Machine built with that flag.
 * It then pushes each later argument as an int, and their count, before starting the machine.
 */
import cloptions.CLOptions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import machine.Machine;

/** Executes disc bin files. */
public class Exec {
  private Exec() {}

  public static void main(String[] args) throws IOException {
    List<String> argList = new ArrayList<>(Arrays.asList(args));
    Set<String> options = CLOptions.options(argList, "debug");
    byte[] code = Files.readAllBytes(Paths.get(argList.get(0)));
    Machine machine = new Machine(options.contains("debug"));
    machine.load(code);
    int argCount = argList.size();
    for (int i = 1; i < argCount; i++) {
      // Integer.parseInt throws NumberFormatException on any argument that is not a decimal int,
      // before the machine runs.
      machine.pushParameter(Integer.parseInt(argList.get(i)));
    }
    // The count goes last, so "prog.disc 5 7" pushes 5, then 7, then 2.
    machine.pushParameter(argCount - 1);
    machine.run();
  }
}
