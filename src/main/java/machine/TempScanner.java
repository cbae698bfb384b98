/*
 * Walks IR trees as a visitor and collects the name of every temporary, whether written by a move
 * or read in an expression, except names listed in IRCompiler.SPECIAL_REG_NAMES. Each static scan
 * builds a new scanner, visits the statements in order and returns the distinct names as a list;
 * because they come from a HashSet, the list holds each name once, in no guaranteed order.
 */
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
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TempScanner implements Visitor<Void> {
	/**
	 * The set drops duplicates, so a temp used many times is reported once.
	 */
	private Set<String> temps = new HashSet<String>();

	public static List<String> scan(IRProgram p) {
		return scan(p.stms);
	}

	public static List<String> scan(IRStm tree) {
		return scan(Arrays.asList(tree));
	}

	public static List<String> scan(List<IRStm> sequence) {
		TempScanner scanner = new TempScanner();

		for (IRStm tree : sequence) {
			tree.accept(scanner);
		}

		return scanner.getTempList();
	}

	public List<String> getTempList() {
		// Returns a copy, so callers can change the list without touching the scanner's set.
		return new LinkedList<String>(temps);
	}

	@Override
	public Void visit(IRProgram irp) {
		for (IRStm stm : irp.stms) {
			stm.accept(this);
		}
		return null;
	}

	@Override
	public Void visit(StmMoveMem irmm) {
		irmm.e1.accept(this);
		irmm.e2.accept(this);
		return null;
	}

	@Override
	public Void visit(StmMoveTemp irmr) {
		irmr.e.accept(this);
		// The assigned temp counts, as well as any temps inside the source expression.
		if (!IRCompiler.SPECIAL_REG_NAMES.contains(irmr.name)) {
			temps.add(irmr.name);
		}
		return null;
	}

	@Override
	public Void visit(StmJump irj) {
		irj.target.accept(this);
		return null;
	}

	@Override
	public Void visit(StmCJump ircj) {
		ircj.e1.accept(this);
		ircj.e2.accept(this);
		return null;
	}

	@Override
	public Void visit(StmExp ire) {
		ire.e.accept(this);
		return null;
	}

	/**
	 * Labels, no-ops, prologues and epilogues hold no temps, so they add nothing.
	 */
	@Override
	public Void visit(StmLabel irl) {
		return null;
	}

	@Override
	public Void visit(StmNoop irn) {
		return null;
	}

	@Override
	public Void visit(StmPrologue irpro) {
		return null;
	}

	@Override
	public Void visit(StmEpilogue irepi) {
		return null;
	}

	@Override
	public Void visit(StmSeq irs) {
		irs.tree1.accept(this);
		irs.tree2.accept(this);
		return null;
	}

	/**
	 * Constants carry no temps.
	 */
	@Override
	public Void visit(ExpConst ec) {
		return null;
	}

	@Override
	public Void visit(ExpBinOp ebo) {
		ebo.e1.accept(this);
		ebo.e2.accept(this);
		return null;
	}

	@Override
	public Void visit(ExpMem em) {
		em.e.accept(this);
		return null;
	}

	@Override
	public Void visit(ExpTemp et) {
		if (!IRCompiler.SPECIAL_REG_NAMES.contains(et.name)) {
			temps.add(et.name);
		}
		return null;
	}

	@Override
	public Void visit(ExpCall ec) {
		// Both the called expression and every argument may contain temps.
		ec.f.accept(this);
		for (IRExp x : ec.args) {
			x.accept(this);
		}
		return null;
	}

	@Override
	public Void visit(ExpName en) {
		return null;
	}

	@Override
	public Void visit(ExpESeq es) {
		// Both the statement and the result expression of an ESeq are scanned.
		es.s.accept(this);
		es.e.accept(this);
		return null;
	}
}
