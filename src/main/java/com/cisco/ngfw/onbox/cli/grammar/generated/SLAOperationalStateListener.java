package com.cisco.ngfw.onbox.cli.grammar.generated;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link SLAOperationalStateParser}.
 */
public interface SLAOperationalStateListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link SLAOperationalStateParser#main}.
	 * @param ctx the parse tree
	 */
	void enterMain(SLAOperationalStateParser.MainContext ctx);
	/**
	 * Exit a parse tree produced by {@link SLAOperationalStateParser#main}.
	 * @param ctx the parse tree
	 */
	void exitMain(SLAOperationalStateParser.MainContext ctx);
	/**
	 * Enter a parse tree produced by {@link SLAOperationalStateParser#record}.
	 * @param ctx the parse tree
	 */
	void enterRecord(SLAOperationalStateParser.RecordContext ctx);
	/**
	 * Exit a parse tree produced by {@link SLAOperationalStateParser#record}.
	 * @param ctx the parse tree
	 */
	void exitRecord(SLAOperationalStateParser.RecordContext ctx);
	/**
	 * Enter a parse tree produced by {@link SLAOperationalStateParser#slaId}.
	 * @param ctx the parse tree
	 */
	void enterSlaId(SLAOperationalStateParser.SlaIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link SLAOperationalStateParser#slaId}.
	 * @param ctx the parse tree
	 */
	void exitSlaId(SLAOperationalStateParser.SlaIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link SLAOperationalStateParser#modificationTime}.
	 * @param ctx the parse tree
	 */
	void enterModificationTime(SLAOperationalStateParser.ModificationTimeContext ctx);
	/**
	 * Exit a parse tree produced by {@link SLAOperationalStateParser#modificationTime}.
	 * @param ctx the parse tree
	 */
	void exitModificationTime(SLAOperationalStateParser.ModificationTimeContext ctx);
	/**
	 * Enter a parse tree produced by {@link SLAOperationalStateParser#octetsUsed}.
	 * @param ctx the parse tree
	 */
	void enterOctetsUsed(SLAOperationalStateParser.OctetsUsedContext ctx);
	/**
	 * Exit a parse tree produced by {@link SLAOperationalStateParser#octetsUsed}.
	 * @param ctx the parse tree
	 */
	void exitOctetsUsed(SLAOperationalStateParser.OctetsUsedContext ctx);
	/**
	 * Enter a parse tree produced by {@link SLAOperationalStateParser#operationAttempted}.
	 * @param ctx the parse tree
	 */
	void enterOperationAttempted(SLAOperationalStateParser.OperationAttemptedContext ctx);
	/**
	 * Exit a parse tree produced by {@link SLAOperationalStateParser#operationAttempted}.
	 * @param ctx the parse tree
	 */
	void exitOperationAttempted(SLAOperationalStateParser.OperationAttemptedContext ctx);
	/**
	 * Enter a parse tree produced by {@link SLAOperationalStateParser#operationSkiped}.
	 * @param ctx the parse tree
	 */
	void enterOperationSkiped(SLAOperationalStateParser.OperationSkipedContext ctx);
	/**
	 * Exit a parse tree produced by {@link SLAOperationalStateParser#operationSkiped}.
	 * @param ctx the parse tree
	 */
	void exitOperationSkiped(SLAOperationalStateParser.OperationSkipedContext ctx);
	/**
	 * Enter a parse tree produced by {@link SLAOperationalStateParser#currentLife}.
	 * @param ctx the parse tree
	 */
	void enterCurrentLife(SLAOperationalStateParser.CurrentLifeContext ctx);
	/**
	 * Exit a parse tree produced by {@link SLAOperationalStateParser#currentLife}.
	 * @param ctx the parse tree
	 */
	void exitCurrentLife(SLAOperationalStateParser.CurrentLifeContext ctx);
	/**
	 * Enter a parse tree produced by {@link SLAOperationalStateParser#operationalState}.
	 * @param ctx the parse tree
	 */
	void enterOperationalState(SLAOperationalStateParser.OperationalStateContext ctx);
	/**
	 * Exit a parse tree produced by {@link SLAOperationalStateParser#operationalState}.
	 * @param ctx the parse tree
	 */
	void exitOperationalState(SLAOperationalStateParser.OperationalStateContext ctx);
	/**
	 * Enter a parse tree produced by {@link SLAOperationalStateParser#lastReset}.
	 * @param ctx the parse tree
	 */
	void enterLastReset(SLAOperationalStateParser.LastResetContext ctx);
	/**
	 * Exit a parse tree produced by {@link SLAOperationalStateParser#lastReset}.
	 * @param ctx the parse tree
	 */
	void exitLastReset(SLAOperationalStateParser.LastResetContext ctx);
	/**
	 * Enter a parse tree produced by {@link SLAOperationalStateParser#lossOccured}.
	 * @param ctx the parse tree
	 */
	void enterLossOccured(SLAOperationalStateParser.LossOccuredContext ctx);
	/**
	 * Exit a parse tree produced by {@link SLAOperationalStateParser#lossOccured}.
	 * @param ctx the parse tree
	 */
	void exitLossOccured(SLAOperationalStateParser.LossOccuredContext ctx);
	/**
	 * Enter a parse tree produced by {@link SLAOperationalStateParser#timeoutOccured}.
	 * @param ctx the parse tree
	 */
	void enterTimeoutOccured(SLAOperationalStateParser.TimeoutOccuredContext ctx);
	/**
	 * Exit a parse tree produced by {@link SLAOperationalStateParser#timeoutOccured}.
	 * @param ctx the parse tree
	 */
	void exitTimeoutOccured(SLAOperationalStateParser.TimeoutOccuredContext ctx);
	/**
	 * Enter a parse tree produced by {@link SLAOperationalStateParser#thresholdsOccured}.
	 * @param ctx the parse tree
	 */
	void enterThresholdsOccured(SLAOperationalStateParser.ThresholdsOccuredContext ctx);
	/**
	 * Exit a parse tree produced by {@link SLAOperationalStateParser#thresholdsOccured}.
	 * @param ctx the parse tree
	 */
	void exitThresholdsOccured(SLAOperationalStateParser.ThresholdsOccuredContext ctx);
	/**
	 * Enter a parse tree produced by {@link SLAOperationalStateParser#lattestOperationInfo}.
	 * @param ctx the parse tree
	 */
	void enterLattestOperationInfo(SLAOperationalStateParser.LattestOperationInfoContext ctx);
	/**
	 * Exit a parse tree produced by {@link SLAOperationalStateParser#lattestOperationInfo}.
	 * @param ctx the parse tree
	 */
	void exitLattestOperationInfo(SLAOperationalStateParser.LattestOperationInfoContext ctx);
	/**
	 * Enter a parse tree produced by {@link SLAOperationalStateParser#lattestRtt}.
	 * @param ctx the parse tree
	 */
	void enterLattestRtt(SLAOperationalStateParser.LattestRttContext ctx);
	/**
	 * Exit a parse tree produced by {@link SLAOperationalStateParser#lattestRtt}.
	 * @param ctx the parse tree
	 */
	void exitLattestRtt(SLAOperationalStateParser.LattestRttContext ctx);
	/**
	 * Enter a parse tree produced by {@link SLAOperationalStateParser#lastOperationStartTime}.
	 * @param ctx the parse tree
	 */
	void enterLastOperationStartTime(SLAOperationalStateParser.LastOperationStartTimeContext ctx);
	/**
	 * Exit a parse tree produced by {@link SLAOperationalStateParser#lastOperationStartTime}.
	 * @param ctx the parse tree
	 */
	void exitLastOperationStartTime(SLAOperationalStateParser.LastOperationStartTimeContext ctx);
	/**
	 * Enter a parse tree produced by {@link SLAOperationalStateParser#lastOperationReturnCode}.
	 * @param ctx the parse tree
	 */
	void enterLastOperationReturnCode(SLAOperationalStateParser.LastOperationReturnCodeContext ctx);
	/**
	 * Exit a parse tree produced by {@link SLAOperationalStateParser#lastOperationReturnCode}.
	 * @param ctx the parse tree
	 */
	void exitLastOperationReturnCode(SLAOperationalStateParser.LastOperationReturnCodeContext ctx);
	/**
	 * Enter a parse tree produced by {@link SLAOperationalStateParser#rttAvg}.
	 * @param ctx the parse tree
	 */
	void enterRttAvg(SLAOperationalStateParser.RttAvgContext ctx);
	/**
	 * Exit a parse tree produced by {@link SLAOperationalStateParser#rttAvg}.
	 * @param ctx the parse tree
	 */
	void exitRttAvg(SLAOperationalStateParser.RttAvgContext ctx);
	/**
	 * Enter a parse tree produced by {@link SLAOperationalStateParser#rttMin}.
	 * @param ctx the parse tree
	 */
	void enterRttMin(SLAOperationalStateParser.RttMinContext ctx);
	/**
	 * Exit a parse tree produced by {@link SLAOperationalStateParser#rttMin}.
	 * @param ctx the parse tree
	 */
	void exitRttMin(SLAOperationalStateParser.RttMinContext ctx);
	/**
	 * Enter a parse tree produced by {@link SLAOperationalStateParser#rttMax}.
	 * @param ctx the parse tree
	 */
	void enterRttMax(SLAOperationalStateParser.RttMaxContext ctx);
	/**
	 * Exit a parse tree produced by {@link SLAOperationalStateParser#rttMax}.
	 * @param ctx the parse tree
	 */
	void exitRttMax(SLAOperationalStateParser.RttMaxContext ctx);
	/**
	 * Enter a parse tree produced by {@link SLAOperationalStateParser#numerOfRtt}.
	 * @param ctx the parse tree
	 */
	void enterNumerOfRtt(SLAOperationalStateParser.NumerOfRttContext ctx);
	/**
	 * Exit a parse tree produced by {@link SLAOperationalStateParser#numerOfRtt}.
	 * @param ctx the parse tree
	 */
	void exitNumerOfRtt(SLAOperationalStateParser.NumerOfRttContext ctx);
	/**
	 * Enter a parse tree produced by {@link SLAOperationalStateParser#rttSum}.
	 * @param ctx the parse tree
	 */
	void enterRttSum(SLAOperationalStateParser.RttSumContext ctx);
	/**
	 * Exit a parse tree produced by {@link SLAOperationalStateParser#rttSum}.
	 * @param ctx the parse tree
	 */
	void exitRttSum(SLAOperationalStateParser.RttSumContext ctx);
	/**
	 * Enter a parse tree produced by {@link SLAOperationalStateParser#rttSum2}.
	 * @param ctx the parse tree
	 */
	void enterRttSum2(SLAOperationalStateParser.RttSum2Context ctx);
	/**
	 * Exit a parse tree produced by {@link SLAOperationalStateParser#rttSum2}.
	 * @param ctx the parse tree
	 */
	void exitRttSum2(SLAOperationalStateParser.RttSum2Context ctx);
}
