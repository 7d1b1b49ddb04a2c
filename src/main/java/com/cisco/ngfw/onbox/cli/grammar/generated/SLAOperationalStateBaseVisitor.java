/*
 * Supplies a default SLAOperationalStateVisitor whose every rule method only descends into the
 * node's children, so a subclass overrides just the rules whose values it computes. visitChildren
 * comes from AbstractParseTreeVisitor. It starts from defaultResult, which is null, and visits the
 * children left to right. By default it keeps only the latest child's result.
 */
package com.cisco.ngfw.onbox.cli.grammar.generated;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * This class provides an empty implementation of {@link SLAOperationalStateVisitor},
 * which can be extended to create a visitor which only needs to handle a subset
 * of the available methods.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public class SLAOperationalStateBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements SLAOperationalStateVisitor<T> {
	/**
	 * visitMain returns what its last child produced. If three children return a, b and c, the
	 * result is c, and a node with no children gives null. Token children count too and yield null
	 * by default, so a trailing token makes the result null even when an earlier rule child
	 * returned a value.
	 */
	@Override public T visitMain(SLAOperationalStateParser.MainContext ctx) { return visitChildren(ctx); }
	@Override public T visitRecord(SLAOperationalStateParser.RecordContext ctx) { return visitChildren(ctx); }
	@Override public T visitSlaId(SLAOperationalStateParser.SlaIdContext ctx) { return visitChildren(ctx); }
	@Override public T visitModificationTime(SLAOperationalStateParser.ModificationTimeContext ctx) { return visitChildren(ctx); }
	@Override public T visitOctetsUsed(SLAOperationalStateParser.OctetsUsedContext ctx) { return visitChildren(ctx); }
	@Override public T visitOperationAttempted(SLAOperationalStateParser.OperationAttemptedContext ctx) { return visitChildren(ctx); }
	@Override public T visitOperationSkiped(SLAOperationalStateParser.OperationSkipedContext ctx) { return visitChildren(ctx); }
	@Override public T visitCurrentLife(SLAOperationalStateParser.CurrentLifeContext ctx) { return visitChildren(ctx); }
	/**
	 * An override that needs nested values must call visit on the child contexts itself. Returning
	 * a value without doing so stops the descent below that rule.
	 */
	@Override public T visitOperationalState(SLAOperationalStateParser.OperationalStateContext ctx) { return visitChildren(ctx); }
	@Override public T visitLastReset(SLAOperationalStateParser.LastResetContext ctx) { return visitChildren(ctx); }
	@Override public T visitLossOccured(SLAOperationalStateParser.LossOccuredContext ctx) { return visitChildren(ctx); }
	@Override public T visitTimeoutOccured(SLAOperationalStateParser.TimeoutOccuredContext ctx) { return visitChildren(ctx); }
	@Override public T visitThresholdsOccured(SLAOperationalStateParser.ThresholdsOccuredContext ctx) { return visitChildren(ctx); }
	@Override public T visitLattestOperationInfo(SLAOperationalStateParser.LattestOperationInfoContext ctx) { return visitChildren(ctx); }
	@Override public T visitLattestRtt(SLAOperationalStateParser.LattestRttContext ctx) { return visitChildren(ctx); }
	@Override public T visitLastOperationStartTime(SLAOperationalStateParser.LastOperationStartTimeContext ctx) { return visitChildren(ctx); }
	@Override public T visitLastOperationReturnCode(SLAOperationalStateParser.LastOperationReturnCodeContext ctx) { return visitChildren(ctx); }
	@Override public T visitRttAvg(SLAOperationalStateParser.RttAvgContext ctx) { return visitChildren(ctx); }
	@Override public T visitRttMin(SLAOperationalStateParser.RttMinContext ctx) { return visitChildren(ctx); }
	@Override public T visitRttMax(SLAOperationalStateParser.RttMaxContext ctx) { return visitChildren(ctx); }
	@Override public T visitNumerOfRtt(SLAOperationalStateParser.NumerOfRttContext ctx) { return visitChildren(ctx); }
	@Override public T visitRttSum(SLAOperationalStateParser.RttSumContext ctx) { return visitChildren(ctx); }
	/**
	 * visitChildren checks shouldVisitNextChild before each child. A subclass that overrides it
	 * can stop early, for example once a value is found, without overriding every rule method.
	 */
	@Override public T visitRttSum2(SLAOperationalStateParser.RttSum2Context ctx) { return visitChildren(ctx); }
}
