package com.cisco.ngfw.onbox.cli.grammar.generated;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link SLAOperationalStateParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface SLAOperationalStateVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link SLAOperationalStateParser#main}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMain(SLAOperationalStateParser.MainContext ctx);
	/**
	 * Visit a parse tree produced by {@link SLAOperationalStateParser#record}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRecord(SLAOperationalStateParser.RecordContext ctx);
	/**
	 * Visit a parse tree produced by {@link SLAOperationalStateParser#slaId}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSlaId(SLAOperationalStateParser.SlaIdContext ctx);
	/**
	 * Visit a parse tree produced by {@link SLAOperationalStateParser#modificationTime}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModificationTime(SLAOperationalStateParser.ModificationTimeContext ctx);
	/**
	 * Visit a parse tree produced by {@link SLAOperationalStateParser#octetsUsed}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOctetsUsed(SLAOperationalStateParser.OctetsUsedContext ctx);
	/**
	 * Visit a parse tree produced by {@link SLAOperationalStateParser#operationAttempted}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOperationAttempted(SLAOperationalStateParser.OperationAttemptedContext ctx);
	/**
	 * Visit a parse tree produced by {@link SLAOperationalStateParser#operationSkiped}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOperationSkiped(SLAOperationalStateParser.OperationSkipedContext ctx);
	/**
	 * Visit a parse tree produced by {@link SLAOperationalStateParser#currentLife}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCurrentLife(SLAOperationalStateParser.CurrentLifeContext ctx);
	/**
	 * Visit a parse tree produced by {@link SLAOperationalStateParser#operationalState}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOperationalState(SLAOperationalStateParser.OperationalStateContext ctx);
	/**
	 * Visit a parse tree produced by {@link SLAOperationalStateParser#lastReset}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLastReset(SLAOperationalStateParser.LastResetContext ctx);
	/**
	 * Visit a parse tree produced by {@link SLAOperationalStateParser#lossOccured}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLossOccured(SLAOperationalStateParser.LossOccuredContext ctx);
	/**
	 * Visit a parse tree produced by {@link SLAOperationalStateParser#timeoutOccured}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTimeoutOccured(SLAOperationalStateParser.TimeoutOccuredContext ctx);
	/**
	 * Visit a parse tree produced by {@link SLAOperationalStateParser#thresholdsOccured}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitThresholdsOccured(SLAOperationalStateParser.ThresholdsOccuredContext ctx);
	/**
	 * Visit a parse tree produced by {@link SLAOperationalStateParser#lattestOperationInfo}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLattestOperationInfo(SLAOperationalStateParser.LattestOperationInfoContext ctx);
	/**
	 * Visit a parse tree produced by {@link SLAOperationalStateParser#lattestRtt}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLattestRtt(SLAOperationalStateParser.LattestRttContext ctx);
	/**
	 * Visit a parse tree produced by {@link SLAOperationalStateParser#lastOperationStartTime}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLastOperationStartTime(SLAOperationalStateParser.LastOperationStartTimeContext ctx);
	/**
	 * Visit a parse tree produced by {@link SLAOperationalStateParser#lastOperationReturnCode}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLastOperationReturnCode(SLAOperationalStateParser.LastOperationReturnCodeContext ctx);
	/**
	 * Visit a parse tree produced by {@link SLAOperationalStateParser#rttAvg}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRttAvg(SLAOperationalStateParser.RttAvgContext ctx);
	/**
	 * Visit a parse tree produced by {@link SLAOperationalStateParser#rttMin}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRttMin(SLAOperationalStateParser.RttMinContext ctx);
	/**
	 * Visit a parse tree produced by {@link SLAOperationalStateParser#rttMax}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRttMax(SLAOperationalStateParser.RttMaxContext ctx);
	/**
	 * Visit a parse tree produced by {@link SLAOperationalStateParser#numerOfRtt}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNumerOfRtt(SLAOperationalStateParser.NumerOfRttContext ctx);
	/**
	 * Visit a parse tree produced by {@link SLAOperationalStateParser#rttSum}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRttSum(SLAOperationalStateParser.RttSumContext ctx);
	/**
	 * Visit a parse tree produced by {@link SLAOperationalStateParser#rttSum2}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRttSum2(SLAOperationalStateParser.RttSum2Context ctx);
}
