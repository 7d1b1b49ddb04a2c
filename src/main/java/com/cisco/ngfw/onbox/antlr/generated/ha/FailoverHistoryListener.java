// Generated from FailoverHistory.g4 by ANTLR 4.7.2
package com.cisco.ngfw.onbox.antlr.generated.ha;
import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link FailoverHistoryParser}.
 */
public interface FailoverHistoryListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link FailoverHistoryParser#main}.
	 * @param ctx the parse tree
	 */
	void enterMain(FailoverHistoryParser.MainContext ctx);
	/**
	 * Exit a parse tree produced by {@link FailoverHistoryParser#main}.
	 * @param ctx the parse tree
	 */
	void exitMain(FailoverHistoryParser.MainContext ctx);
	/**
	 * Enter a parse tree produced by {@link FailoverHistoryParser#record}.
	 * @param ctx the parse tree
	 */
	void enterRecord(FailoverHistoryParser.RecordContext ctx);
	/**
	 * Exit a parse tree produced by {@link FailoverHistoryParser#record}.
	 * @param ctx the parse tree
	 */
	void exitRecord(FailoverHistoryParser.RecordContext ctx);
	/**
	 * Enter a parse tree produced by {@link FailoverHistoryParser#timestamp}.
	 * @param ctx the parse tree
	 */
	void enterTimestamp(FailoverHistoryParser.TimestampContext ctx);
	/**
	 * Exit a parse tree produced by {@link FailoverHistoryParser#timestamp}.
	 * @param ctx the parse tree
	 */
	void exitTimestamp(FailoverHistoryParser.TimestampContext ctx);
	/**
	 * Enter a parse tree produced by {@link FailoverHistoryParser#fromState}.
	 * @param ctx the parse tree
	 */
	void enterFromState(FailoverHistoryParser.FromStateContext ctx);
	/**
	 * Exit a parse tree produced by {@link FailoverHistoryParser#fromState}.
	 * @param ctx the parse tree
	 */
	void exitFromState(FailoverHistoryParser.FromStateContext ctx);
	/**
	 * Enter a parse tree produced by {@link FailoverHistoryParser#toState}.
	 * @param ctx the parse tree
	 */
	void enterToState(FailoverHistoryParser.ToStateContext ctx);
	/**
	 * Exit a parse tree produced by {@link FailoverHistoryParser#toState}.
	 * @param ctx the parse tree
	 */
	void exitToState(FailoverHistoryParser.ToStateContext ctx);
	/**
	 * Enter a parse tree produced by {@link FailoverHistoryParser#reason}.
	 * @param ctx the parse tree
	 */
	void enterReason(FailoverHistoryParser.ReasonContext ctx);
	/**
	 * Exit a parse tree produced by {@link FailoverHistoryParser#reason}.
	 * @param ctx the parse tree
	 */
	void exitReason(FailoverHistoryParser.ReasonContext ctx);
	/**
	 * Enter a parse tree produced by {@link FailoverHistoryParser#morereason}.
	 * @param ctx the parse tree
	 */
	void enterMorereason(FailoverHistoryParser.MorereasonContext ctx);
	/**
	 * Exit a parse tree produced by {@link FailoverHistoryParser#morereason}.
	 * @param ctx the parse tree
	 */
	void exitMorereason(FailoverHistoryParser.MorereasonContext ctx);
}