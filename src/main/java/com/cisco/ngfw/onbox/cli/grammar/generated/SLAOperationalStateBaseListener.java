/*
 * Supplies a do-nothing SLAOperationalStateListener, so a subclass overrides only the callbacks it
 * needs while a ParseTreeWalker drives the walk. For each rule node the walker calls
 * enterEveryRule, then that rule's enter method, then walks the children depth-first, then that
 * rule's exit method, then exitEveryRule. Tokens reach visitTerminal and error-recovery nodes
 * reach visitErrorNode. No fields are kept, so the base adds no state between walks.
 */
package com.cisco.ngfw.onbox.cli.grammar.generated;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class provides an empty implementation of {@link SLAOperationalStateListener},
 * which can be extended to create a listener which only needs to handle a subset
 * of the available methods.
 */
public class SLAOperationalStateBaseListener implements SLAOperationalStateListener {
	/**
	 * Enter and exit come in pairs, and the walk is depth-first, so anything begun in enterMain
	 * can be finished in exitMain after every nested node has been entered and exited. Every body
	 * is empty, so an override never needs to call super.
	 */
	@Override public void enterMain(SLAOperationalStateParser.MainContext ctx) { }
	@Override public void exitMain(SLAOperationalStateParser.MainContext ctx) { }
	@Override public void enterRecord(SLAOperationalStateParser.RecordContext ctx) { }
	@Override public void exitRecord(SLAOperationalStateParser.RecordContext ctx) { }
	@Override public void enterSlaId(SLAOperationalStateParser.SlaIdContext ctx) { }
	@Override public void exitSlaId(SLAOperationalStateParser.SlaIdContext ctx) { }
	@Override public void enterModificationTime(SLAOperationalStateParser.ModificationTimeContext ctx) { }
	@Override public void exitModificationTime(SLAOperationalStateParser.ModificationTimeContext ctx) { }
	/**
	 * Each callback gets only the rule's context. Its text and child tokens are not converted
	 * here, so turning any numeric text into numbers, and handling bad or overflowing values, is
	 * left to the subclass.
	 */
	@Override public void enterOctetsUsed(SLAOperationalStateParser.OctetsUsedContext ctx) { }
	@Override public void exitOctetsUsed(SLAOperationalStateParser.OctetsUsedContext ctx) { }
	@Override public void enterOperationAttempted(SLAOperationalStateParser.OperationAttemptedContext ctx) { }
	@Override public void exitOperationAttempted(SLAOperationalStateParser.OperationAttemptedContext ctx) { }
	@Override public void enterOperationSkiped(SLAOperationalStateParser.OperationSkipedContext ctx) { }
	@Override public void exitOperationSkiped(SLAOperationalStateParser.OperationSkipedContext ctx) { }
	@Override public void enterCurrentLife(SLAOperationalStateParser.CurrentLifeContext ctx) { }
	@Override public void exitCurrentLife(SLAOperationalStateParser.CurrentLifeContext ctx) { }
	@Override public void enterOperationalState(SLAOperationalStateParser.OperationalStateContext ctx) { }
	@Override public void exitOperationalState(SLAOperationalStateParser.OperationalStateContext ctx) { }
	@Override public void enterLastReset(SLAOperationalStateParser.LastResetContext ctx) { }
	@Override public void exitLastReset(SLAOperationalStateParser.LastResetContext ctx) { }
	@Override public void enterLossOccured(SLAOperationalStateParser.LossOccuredContext ctx) { }
	@Override public void exitLossOccured(SLAOperationalStateParser.LossOccuredContext ctx) { }
	@Override public void enterTimeoutOccured(SLAOperationalStateParser.TimeoutOccuredContext ctx) { }
	@Override public void exitTimeoutOccured(SLAOperationalStateParser.TimeoutOccuredContext ctx) { }
	@Override public void enterThresholdsOccured(SLAOperationalStateParser.ThresholdsOccuredContext ctx) { }
	@Override public void exitThresholdsOccured(SLAOperationalStateParser.ThresholdsOccuredContext ctx) { }
	@Override public void enterLattestOperationInfo(SLAOperationalStateParser.LattestOperationInfoContext ctx) { }
	@Override public void exitLattestOperationInfo(SLAOperationalStateParser.LattestOperationInfoContext ctx) { }
	@Override public void enterLattestRtt(SLAOperationalStateParser.LattestRttContext ctx) { }
	@Override public void exitLattestRtt(SLAOperationalStateParser.LattestRttContext ctx) { }
	@Override public void enterLastOperationStartTime(SLAOperationalStateParser.LastOperationStartTimeContext ctx) { }
	@Override public void exitLastOperationStartTime(SLAOperationalStateParser.LastOperationStartTimeContext ctx) { }
	@Override public void enterLastOperationReturnCode(SLAOperationalStateParser.LastOperationReturnCodeContext ctx) { }
	@Override public void exitLastOperationReturnCode(SLAOperationalStateParser.LastOperationReturnCodeContext ctx) { }
	/**
	 * These callbacks fire only for nodes that are present in the tree. A subclass gathering
	 * several of these values must expect that some callbacks never run for a given input and keep
	 * its own defaults.
	 */
	@Override public void enterRttAvg(SLAOperationalStateParser.RttAvgContext ctx) { }
	@Override public void exitRttAvg(SLAOperationalStateParser.RttAvgContext ctx) { }
	@Override public void enterRttMin(SLAOperationalStateParser.RttMinContext ctx) { }
	@Override public void exitRttMin(SLAOperationalStateParser.RttMinContext ctx) { }
	@Override public void enterRttMax(SLAOperationalStateParser.RttMaxContext ctx) { }
	@Override public void exitRttMax(SLAOperationalStateParser.RttMaxContext ctx) { }
	@Override public void enterNumerOfRtt(SLAOperationalStateParser.NumerOfRttContext ctx) { }
	@Override public void exitNumerOfRtt(SLAOperationalStateParser.NumerOfRttContext ctx) { }
	@Override public void enterRttSum(SLAOperationalStateParser.RttSumContext ctx) { }
	@Override public void exitRttSum(SLAOperationalStateParser.RttSumContext ctx) { }
	@Override public void enterRttSum2(SLAOperationalStateParser.RttSum2Context ctx) { }
	@Override public void exitRttSum2(SLAOperationalStateParser.RttSum2Context ctx) { }

	/**
	 * An override here is a uniform hook around every rule. For example, adding one here and
	 * subtracting one in exitEveryRule tracks depth: entering main and then record gives depth 2.
	 */
	@Override public void enterEveryRule(ParserRuleContext ctx) { }
	@Override public void exitEveryRule(ParserRuleContext ctx) { }
	/**
	 * visitErrorNode is called for each node the parser inserted during error recovery. Leaving it
	 * empty lets malformed input pass the walk without notice, so a subclass that must reject such
	 * input overrides it.
	 */
	@Override public void visitTerminal(TerminalNode node) { }
	@Override public void visitErrorNode(ErrorNode node) { }
}
