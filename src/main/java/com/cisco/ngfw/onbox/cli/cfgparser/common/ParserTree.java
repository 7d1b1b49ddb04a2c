/*
 * Builds a command parser as a table of states and runs it over one CLI line. A subclass first
 * calls EOLS or FINAL, which allocate pNodeArray and put the terminal state at its last index. It
 * then fills the other indexes with the uppercase builder methods, each of which wraps one Expect
 * token together with a next and an alternative state. parse starts at state 0 and asks each
 * state's token to accept the ParserBlock. It follows nextState on acceptance and altState on
 * rejection, succeeding only when the last index accepts and throwing SyntaxErrorException
 * otherwise.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.common;

import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectEndOfLine;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectHHMMSS;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectHex;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectICMP6Type;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectICMPType;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectIDValue;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectIPAddress;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectIPAddressRange;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectIPProtocol;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectIPv6Address;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectInteger;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectIntegerRange;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectInterfaceExists;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectInterfaceIP;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectInterfaceParen;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectKey;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectKeyword;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectList;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectLong;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectMACAddress;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectMoveToVector;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectNetmask;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectNetworkGroup;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectObject;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectPortRange;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectPromptString;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectProtocolPort;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectQuotedString;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectSentenceAfterKeyword;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectServiceGroup;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectSetIDValue;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectString;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectTcpProtocol;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectToken;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectUdpProtocol;
import com.cisco.ngfw.onbox.cli.cfgparser.common.expects.ExpectXXMMSS;

import java.util.List;

public abstract class ParserTree implements ParserTreeInterface {
	/**
	 * Indexed by state number: entry i holds the token to try in state i and where to go after it.
	 * Only EOLS or FINAL set its length, to numState + 1, and the last index is always the
	 * terminal state.
	 */
	ParserNode[] pNodeArray;
	/**
	 * State the running parse has reached; parse resets it to 0 at the start of every call.
	 */
	int curState;
	/**
	 * Sentinel state meaning there is no route; reaching it as a next or alternative state makes
	 * parse throw SyntaxErrorException.
	 */
	public static final int no_alt = -1;

	/**
	 * Text this command writes back; null when it writes none.
	 */
	public String writeTerm() {
		return null;
	}

	/**
	 * This and the other single-state builders overwrite whatever node was stored at curState, so
	 * a state defined twice keeps only the last call. KEYWORD passes -1 and 0 to ExpectKeyword as
	 * where and id, while KEYWORD_ID takes both from the caller.
	 */
	public void KEYWORD(int curState, int nextState, int altState, String keyword, String help) {
		ExpectToken expToken = new ExpectKeyword(-1, 0, keyword, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void KEYWORD_ID(int curState, int nextState, int altState, int where, int id, String keyword, String help) {
		ExpectToken expToken = new ExpectKeyword(where, id, keyword, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void IPADDR(int curState, int nextState, int altState, int where, String help) {
		ExpectToken expToken = new ExpectIPAddress(where, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void IPADDR_INTERFACE(int curState, int nextState, int altState, int where, String help) {
		ExpectToken expToken = new ExpectInterfaceIP(where, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void MACADDR(int curState, int nextState, int altState, int where, String help) {
		ExpectToken expToken = new ExpectMACAddress(where, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void NETMASK(int curState, int nextState, int altState, int where, String help) {
		ExpectToken expToken = new ExpectNetmask(where, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void IPADDRRANGE(int curState, int nextState, int altState, int where, String help) {
		ExpectToken expToken = new ExpectIPAddressRange(where, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	/**
	 * ExpectIPv6Address gets false here and 0 in the mask slot; IPV6_ADDRESS_WITH_PREFIX passes
	 * true with the caller's maskWhere instead.
	 */
	public void IPV6_ADDRESS(int curState, int nextState, int altState, int where, String help) {
		ExpectToken expToken = new ExpectIPv6Address(false, where, 0);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void IPV6_ADDRESS_WITH_PREFIX(int curState, int nextState, int altState, int where, int maskWhere,
			String help) {
		ExpectToken expToken = new ExpectIPv6Address(true, where, maskWhere);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	/**
	 * The four NUMBER overloads differ only in whether each bound is a literal int or a String
	 * handed to ExpectInteger in its place. LONG and HEX follow the same pattern with ExpectLong
	 * and ExpectHex.
	 */
	public void NUMBER(int curState, int nextState, int altState, int where, int min, int max, String help) {
		ExpectToken expToken = new ExpectInteger(where, min, max, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void NUMBER(int curState, int nextState, int altState, int where, String minWhere, int max, String help) {
		ExpectToken expToken = new ExpectInteger(where, minWhere, max, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void NUMBER(int curState, int nextState, int altState, int where, int min, String maxWhere, String help) {
		ExpectToken expToken = new ExpectInteger(where, min, maxWhere, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void NUMBER(int curState, int nextState, int altState, int where, String minWhere, String maxWhere,
			String help) {
		ExpectToken expToken = new ExpectInteger(where, minWhere, maxWhere, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void LONG(int curState, int nextState, int altState, int where, long min, long max, String help) {
		ExpectToken expToken = new ExpectLong(where, min, max, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void LONG(int curState, int nextState, int altState, int where, String minWhere, long max, String help) {
		ExpectToken expToken = new ExpectLong(where, minWhere, max, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void LONG(int curState, int nextState, int altState, int where, long min, String maxWhere, String help) {
		ExpectToken expToken = new ExpectLong(where, min, maxWhere, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void LONG(int curState, int nextState, int altState, int where, String minWhere, String maxWhere,
			String help) {
		ExpectToken expToken = new ExpectLong(where, minWhere, maxWhere, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void HEX(int curState, int nextState, int altState, int where, int min, int max, String help) {
		ExpectToken expToken = new ExpectHex(where, min, max, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void HEX(int curState, int nextState, int altState, int where, String minWhere, int max, String help) {
		ExpectToken expToken = new ExpectHex(where, minWhere, max, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void HEX(int curState, int nextState, int altState, int where, int min, String maxWhere, String help) {
		ExpectToken expToken = new ExpectHex(where, min, maxWhere, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void HEX(int curState, int nextState, int altState, int where, String minWhere, String maxWhere,
			String help) {
		ExpectToken expToken = new ExpectHex(where, minWhere, maxWhere, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	/**
	 * A single node carries both argLowWhere and argHighWhere for ExpectIntegerRange.
	 */
	public void NUMBER_RANGE(int argCurState, int argNextState, int argAltState, int argLowWhere, int argHighWhere,
			String help) {
		ExpectToken tempExpToken = new ExpectIntegerRange(argLowWhere, argHighWhere, help);
		ParserNode tempPNode = new ParserNode(argNextState, argAltState, tempExpToken);
		pNodeArray[argCurState] = tempPNode;
	}

	/**
	 * Next and alternative state are both nextState, so parse moves on to nextState whether or not
	 * the token accepts. This state can reach no_alt only if nextState itself is no_alt.
	 */
	public void SET_ID(int curState, int nextState, int where, int value) {
		ExpectToken expToken = new ExpectSetIDValue(where, value);
		ParserNode pNode = new ParserNode(nextState, nextState, expToken);
		pNodeArray[curState] = pNode;
	}

	/**
	 * Unlike SET_ID, this takes a separate altState, so the result of ExpectIDValue chooses the
	 * branch.
	 */
	public void TEST_ID(int curState, int nextState, int altState, int where, int value) {
		ExpectToken expToken = new ExpectIDValue(where, value);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	/**
	 * As with SET_ID, both exits lead to nextState, so the outcome of ExpectMoveToVector never
	 * changes the path taken.
	 */
	public void MOVE_TO_VECTOR(int curState, int nextState, int whatIsIt, int whereIsIt, int whereToMove) {
		ExpectToken expToken = new ExpectMoveToVector(whatIsIt, whereIsIt, whereToMove);
		ParserNode pNode = new ParserNode(nextState, nextState, expToken);
		pNodeArray[curState] = pNode;
	}

	/**
	 * ExpectInterfaceExists is built with no arguments, so this state is given no slot index or
	 * help text.
	 */
	public void IS_INTERFACE_NAME(int curState, int nextState, int altState) {
		ExpectToken expToken = new ExpectInterfaceExists();
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void KEY(int curState, int nextState, int altState, int where, String help) {
		ExpectToken expToken = new ExpectKey(where, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;

	}

	public void NAME(int curState, int nextState, int altState, int where, String help) {
		ExpectToken expToken = new ExpectString(where, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;

	}

	public void PROMPT_STRING(int curState, int nextState, int altState, int where, String delim, int length,
			String help) {
		ExpectToken expToken = new ExpectPromptString(where, delim, length, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;

	}

	public void SENTENCE_AFTER_KEYWORD(int curState, int nextState, int altState, String key, int where, int maxLength,
			String help) {
		ExpectToken expToken = new ExpectSentenceAfterKeyword(key, where, maxLength, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;

	}

	public void QUOTED_STRING(int curState, int nextState, int altState, int where, String help) {
		ExpectToken expToken = new ExpectQuotedString(where, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;

	}

	/**
	 * Same as QUOTED_STRING, except that ExpectQuotedString receives an extra true argument.
	 */
	public void QUOTED_STRING2(int curState, int nextState, int altState, int where, String help) {
		ExpectToken expToken = new ExpectQuotedString(where, help, true);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;

	}

	/**
	 * Embeds the ParserTree pt in this state's ExpectObject token, together with the slot index.
	 */
	public void OBJECT(int curState, int nextState, int altState, int where, ParserTree pt) {
		ExpectToken expToken = new ExpectObject(where, pt);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;

	}

	public void LIST(int curState, int nextState, int altState, int where, String[] list, String help) {
		ExpectToken expToken = new ExpectList(where, list, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	/**
	 * Overload taking a List of any element type in place of a String array; both forms go to
	 * ExpectList.
	 */
	public void LIST(int curState, int nextState, int altState, int where, List<?> list, String help) {
		ExpectToken expToken = new ExpectList(where, list, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void TCP_PROTOCOL(int curState, int nextState, int altState, int whereSaveName, int whereSaveValue,
			String help) {
		ExpectToken expToken = new ExpectTcpProtocol(whereSaveName, whereSaveValue, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void UDP_PROTOCOL(int curState, int nextState, int altState, int whereSaveName, int whereSaveValue,
			String help) {
		ExpectToken expToken = new ExpectUdpProtocol(whereSaveName, whereSaveValue, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void ICMP_TYPE(int curState, int nextState, int altState, int whereSaveName, int whereSaveValue,
			String help) {
		ExpectToken expToken = new ExpectICMPType(whereSaveName, whereSaveValue, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void ICMP6_TYPE(int curState, int nextState, int altState, int where, String help) {
		ExpectToken expToken = new ExpectICMP6Type(where);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void IP_PROTOCOL(int curState, int nextState, int altState, int whereSaveName, int whereSaveValue,
			String help) {
		ExpectToken expToken = new ExpectIPProtocol(whereSaveName, whereSaveValue, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void PROTOCOL_PORT(int curState, int nextState, int altState, int where, String help) {
		ExpectToken expToken = new ExpectProtocolPort(where);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void PORT_RANGE(int curState, int nextState, int altState, int where, String help) {
		ExpectToken expToken = new ExpectPortRange(where, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void XX_MM_SS(int curState, int nextState, int altState, int where, String help) {
		ExpectToken expToken = new ExpectXXMMSS(where, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void HH_MM_SS(int curState, int nextState, int altState, int where, String help) {
		ExpectToken expToken = new ExpectHHMMSS(where, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	/**
	 * Shares ExpectHHMMSS with HH_MM_SS but passes false as a third argument.
	 */
	public void HH_MM(int curState, int nextState, int altState, int where, String help) {
		ExpectToken expToken = new ExpectHHMMSS(where, help, false);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void SERVICE_GROUP(int curState, int nextState, int altState, int whereSaveName, int whereSaveFlag,
			int flag, String help) {
		ExpectToken expToken = new ExpectServiceGroup(whereSaveName, whereSaveFlag, flag, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void NETWORK_GROUP(int curState, int nextState, int altState, int whereSaveName, int whereSaveFlag,
			int flag, String help) {
		ExpectToken expToken = new ExpectNetworkGroup(whereSaveName, whereSaveFlag, flag, help);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void INTERFACE_PAREN_ONE(int curState, int nextState, int altState, int where, String help) {
		ExpectToken expToken = new ExpectInterfaceParen(where);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	public void INTERFACE_PAREN_TWO_GLOBAL(int curState, int nextState, int altState, int whereFirst, int whereSecond,
			String help) {
		// The constant 1 goes to ExpectInterfaceParen along with both slot indexes, whereas
		// INTERFACE_PAREN_ONE uses the one-index constructor.
		ExpectToken expToken = new ExpectInterfaceParen(whereFirst, whereSecond, 1);
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	/**
	 * Unlike EOLS, this puts an end-of-line test at any state with exits the caller chooses, and
	 * leaves the array as it is.
	 */
	public void IS_EOLS(int curState, int nextState, int altState) {
		ExpectToken expToken = new ExpectEndOfLine();
		ParserNode pNode = new ParserNode(nextState, altState, expToken);
		pNodeArray[curState] = pNode;
	}

	/**
	 * Must be called before any other builder, because it replaces pNodeArray with a new array of
	 * numState + 1 entries and discards nodes stored earlier. For EOLS(3) the array has indexes 0
	 * to 3, and index 3 holds the end-of-line test.
	 */
	public void EOLS(int numState) {
		pNodeArray = new ParserNode[numState + 1];
		ExpectToken expToken = new ExpectEndOfLine();
		// The next state points at itself, but parse breaks on acceptance at the last index before
		// following it. Its altState is no_alt, so a rejection here throws.
		ParserNode pNode = new ParserNode(numState, no_alt, expToken);
		pNodeArray[numState] = pNode;
	}

	/**
	 * Allocates the array the same way as EOLS, but the terminal token's accept returns true
	 * without examining csb. Parse therefore succeeds as soon as the last index is reached,
	 * whatever remains in the block.
	 */
	public void FINAL(int numState) {
		pNodeArray = new ParserNode[numState + 1];
		ParserNode pNode = new ParserNode(numState, no_alt, new ExpectToken() {
			@Override
			public boolean accept(ParserBlock csb) {
				return true;
			}
		});
		pNodeArray[numState] = pNode;
	}

	@Override
	public void parse(ParserBlock csb) throws ParseConfigException {
		// Starting from 0 on each call lets the same tree parse one line after another.
		curState = 0;
		// A nextState at or beyond the array length ends the loop and then fails the check below.
		// Every state reachable from 0 must have been filled, because the entry is read without a
		// null check.
		while (curState < pNodeArray.length) {
			// Prints the line, the current token and the state to standard output on every visit.
			System.out.printf("Command line=%s, Next token=[%s], state=%d\n", csb.getCLI(), csb.getToken(), curState);

			// Example: with EOLS(2), KEYWORD(0, 1, no_alt, ...) and NAME(1, 2, no_alt, ...),
			// states 0 and 1 accept and lead to 2. State 2 then accepts end of line, curState
			// equals length - 1 = 2, the loop breaks, and the final check passes.
			if (pNodeArray[curState].expToken.accept(csb)) {// accepted
				// Acceptance at the last index is the only successful exit.
				if (curState == (pNodeArray.length - 1))
					break;

				curState = pNodeArray[curState].nextState;

				// A nextState of no_alt ends the parse with a syntax error even though the token
				// accepted.
				if (curState == no_alt) {
					throw new SyntaxErrorException(csb.getCLI());
				}
			} else {// not accepted
				// Example: if state 2 holds KEYWORD(2, 3, 5, ...), a token it rejects sends parse
				// to state 5. If state 5 also rejects and its altState is no_alt,
				// SyntaxErrorException follows.
				curState = pNodeArray[curState].altState;
				if (curState == no_alt) {
					throw new SyntaxErrorException(csb.getCLI());
				}
			}
		}

		// The break always leaves curState at the last index, so any other exit means the walk
		// left the table through a nextState at or past its end.
		if (!(curState == pNodeArray.length - 1)) { // the last one accepted
			throw new SyntaxErrorException(csb.getCLI());
		}
	}

}
