// Generated from SLAOperationalState.g4 by ANTLR 4.7.2
package com.cisco.ngfw.onbox.cli.grammar.generated;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.*;
import org.antlr.v4.runtime.atn.*;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.misc.*;

/**
 * Splits text into tokens for SLAOperationalStateParser: the 21 fixed label texts listed in the
 * literal names, plus WORD and WS. Its token numbers, name tables and serialized state machine
 * must stay in step with the parser, which declares the same token numbers. The state machine is
 * read once per class load and shared by all instances.
 */
@SuppressWarnings({"all", "warnings", "unchecked", "unused", "cast"})
public class SLAOperationalStateLexer extends Lexer {
	static { RuntimeMetaData.checkVersion("4.7.2", RuntimeMetaData.VERSION); }

	// One prediction cache per decision of the state machine, filled by the static block at the
	// end of the class. Because it is static, the work one lexer does while lexing also speeds up
	// every later instance.
	protected static final DFA[] _decisionToDFA;
	// Cache of prediction contexts handed to every LexerATNSimulator this class creates, shared in
	// the same way as the DFA array.
	protected static final PredictionContextCache _sharedContextCache =
		new PredictionContextCache();
	// Token type numbers. T__0 to T__20 are the label literals: type n sits at index n of the
	// literal names, so T__0 (1) is 'Entry number:' and T__20 (21) is 'RTTSum2:'. WORD is 22 and
	// WS is 23, and number 0 has no name. The parser declares the same values, and the two lists
	// must match.
	public static final int
		T__0=1, T__1=2, T__2=3, T__3=4, T__4=5, T__5=6, T__6=7, T__7=8, T__8=9, 
		T__9=10, T__10=11, T__11=12, T__12=13, T__13=14, T__14=15, T__15=16, T__16=17, 
		T__17=18, T__18=19, T__19=20, T__20=21, WORD=22, WS=23;
	// Channel names by channel number: 0 is the default token channel and 1 is HIDDEN.
	// getChannelNames returns this array.
	public static String[] channelNames = {
		"DEFAULT_TOKEN_CHANNEL", "HIDDEN"
	};

	// The lexer has only the default mode; getModeNames returns this array.
	public static String[] modeNames = {
		"DEFAULT_MODE"
	};

	// Builds the rule name table, in which each lexer rule bears the name of the token type it
	// produces.
	private static String[] makeRuleNames() {
		// Indexed by rule number from 0. By name, rule i yields token type i + 1, e.g. rule 21 is
		// WORD (22) and rule 22 is WS (23).
		return new String[] {
			"T__0", "T__1", "T__2", "T__3", "T__4", "T__5", "T__6", "T__7", "T__8", 
			"T__9", "T__10", "T__11", "T__12", "T__13", "T__14", "T__15", "T__16", 
			"T__17", "T__18", "T__19", "T__20", "WORD", "WS"
		};
	}
	// Built once at class load; getRuleNames hands every caller this same array.
	public static final String[] ruleNames = makeRuleNames();

	// Builds the quoted display text of each label token, by token type.
	private static String[] makeLiteralNames() {
		// Index 0 is null because no token has type 0, and index n holds the exact text of type n
		// with its quotes, e.g. index 12 is 'Latest RTT (milliseconds):'. WORD and WS have no
		// fixed text and lie past the end of this array.
		return new String[] {
			null, "'Entry number:'", "'Modification time:'", "'Number of Octets Used by this Entry:'", 
			"'Number of operations attempted:'", "'Number of operations skipped:'", 
			"'Current seconds left in Life:'", "'Operational state of entry:'", "'Last time this entry was reset:'", 
			"'Connection loss occurred:'", "'Timeout occurred:'", "'Over thresholds occurred:'", 
			"'Latest RTT (milliseconds):'", "'Latest operation start time:'", "'Latest operation return code:'", 
			"'RTT Values:'", "'RTTAvg:'", "'RTTMin:'", "'RTTMax:'", "'NumOfRTT:'", 
			"'RTTSum:'", "'RTTSum2:'"
		};
	}
	// Used only to build VOCABULARY.
	private static final String[] _LITERAL_NAMES = makeLiteralNames();
	// Builds names for the token types that have no fixed text.
	private static String[] makeSymbolicNames() {
		// 24 entries, one per type from 0 to 23. Only WORD (22) and WS (23) are named; the label
		// tokens are null here because their literal text names them instead.
		return new String[] {
			null, null, null, null, null, null, null, null, null, null, null, null, 
			null, null, null, null, null, null, null, null, null, null, "WORD", "WS"
		};
	}
	// Its length, 24, sets the size of tokenNames below.
	private static final String[] _SYMBOLIC_NAMES = makeSymbolicNames();
	// Combines both name tables: for a token type it gives the literal text if there is one, else
	// the symbolic name, e.g. 1 shows as 'Entry number:' and 22 as WORD.
	public static final Vocabulary VOCABULARY = new VocabularyImpl(_LITERAL_NAMES, _SYMBOLIC_NAMES);

	/**
	 * @deprecated Use {@link #VOCABULARY} instead.
	 */
	@Deprecated
	public static final String[] tokenNames;
	static {
		// One entry per token type from 0 to 23. This block runs after VOCABULARY is set because
		// it comes later in the class text.
		tokenNames = new String[_SYMBOLIC_NAMES.length];
		for (int i = 0; i < tokenNames.length; i++) {
			// The label tokens take their quoted literal text.
			tokenNames[i] = VOCABULARY.getLiteralName(i);
			if (tokenNames[i] == null) {
				// Types 22 and 23 have no literal text, so they take WORD and WS.
				tokenNames[i] = VOCABULARY.getSymbolicName(i);
			}

			if (tokenNames[i] == null) {
				// Only type 0 has neither name, so tokenNames[0] becomes <INVALID>.
				tokenNames[i] = "<INVALID>";
			}
		}
	}

	// Kept for callers that still use the old names array; returns the array filled above.
	@Override
	@Deprecated
	public String[] getTokenNames() {
		return tokenNames;
	}

	// The preferred way to turn a token type into a name for messages.
	@Override

	public Vocabulary getVocabulary() {
		return VOCABULARY;
	}


	// Creates a lexer over the given characters; no characters are read until tokens are
	// requested.
	public SLAOperationalStateLexer(CharStream input) {
		super(input);
		// The simulator runs the shared state machine and writes into the static DFA array and
		// context cache, so prediction work done by one instance is reused by the next.
		_interp = new LexerATNSimulator(this,_ATN,_decisionToDFA,_sharedContextCache);
	}

	// Names the grammar source for error messages and tooling; nothing in this class reads it.
	@Override
	public String getGrammarFileName() { return "SLAOperationalState.g4"; }

	// Returns the same shared array as ruleNames.
	@Override
	public String[] getRuleNames() { return ruleNames; }

	// Hands out the serialized form; lexing itself uses the deserialized _ATN.
	@Override
	public String getSerializedATN() { return _serializedATN; }

	// The channel names array, shared by all callers.
	@Override
	public String[] getChannelNames() { return channelNames; }

	// The single-mode list, shared by all callers.
	@Override
	public String[] getModeNames() { return modeNames; }

	// The state machine built once from _serializedATN; every instance sees the same object.
	@Override
	public ATN getATN() { return _ATN; }

	// Serialized lexer state machine, read only by the ATNDeserializer call below. It is numbered
	// against the token constants and name tables above and must change together with them.
	public static final String _serializedATN =
		"\3\u608b\ua72a\u8133\ub9ed\u417c\u3be7\u7786\u5964\2\31\u01f6\b\1\4\2"+
		"\t\2\4\3\t\3\4\4\t\4\4\5\t\5\4\6\t\6\4\7\t\7\4\b\t\b\4\t\t\t\4\n\t\n\4"+
		"\13\t\13\4\f\t\f\4\r\t\r\4\16\t\16\4\17\t\17\4\20\t\20\4\21\t\21\4\22"+
		"\t\22\4\23\t\23\4\24\t\24\4\25\t\25\4\26\t\26\4\27\t\27\4\30\t\30\3\2"+
		"\3\2\3\2\3\2\3\2\3\2\3\2\3\2\3\2\3\2\3\2\3\2\3\2\3\2\3\3\3\3\3\3\3\3\3"+
		"\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\3\4\3\4\3\4"+
		"\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3"+
		"\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\4\3\5"+
		"\3\5\3\5\3\5\3\5\3\5\3\5\3\5\3\5\3\5\3\5\3\5\3\5\3\5\3\5\3\5\3\5\3\5\3"+
		"\5\3\5\3\5\3\5\3\5\3\5\3\5\3\5\3\5\3\5\3\5\3\5\3\5\3\5\3\6\3\6\3\6\3\6"+
		"\3\6\3\6\3\6\3\6\3\6\3\6\3\6\3\6\3\6\3\6\3\6\3\6\3\6\3\6\3\6\3\6\3\6\3"+
		"\6\3\6\3\6\3\6\3\6\3\6\3\6\3\6\3\6\3\7\3\7\3\7\3\7\3\7\3\7\3\7\3\7\3\7"+
		"\3\7\3\7\3\7\3\7\3\7\3\7\3\7\3\7\3\7\3\7\3\7\3\7\3\7\3\7\3\7\3\7\3\7\3"+
		"\7\3\7\3\7\3\7\3\b\3\b\3\b\3\b\3\b\3\b\3\b\3\b\3\b\3\b\3\b\3\b\3\b\3\b"+
		"\3\b\3\b\3\b\3\b\3\b\3\b\3\b\3\b\3\b\3\b\3\b\3\b\3\b\3\b\3\t\3\t\3\t\3"+
		"\t\3\t\3\t\3\t\3\t\3\t\3\t\3\t\3\t\3\t\3\t\3\t\3\t\3\t\3\t\3\t\3\t\3\t"+
		"\3\t\3\t\3\t\3\t\3\t\3\t\3\t\3\t\3\t\3\t\3\t\3\n\3\n\3\n\3\n\3\n\3\n\3"+
		"\n\3\n\3\n\3\n\3\n\3\n\3\n\3\n\3\n\3\n\3\n\3\n\3\n\3\n\3\n\3\n\3\n\3\n"+
		"\3\n\3\n\3\13\3\13\3\13\3\13\3\13\3\13\3\13\3\13\3\13\3\13\3\13\3\13\3"+
		"\13\3\13\3\13\3\13\3\13\3\13\3\f\3\f\3\f\3\f\3\f\3\f\3\f\3\f\3\f\3\f\3"+
		"\f\3\f\3\f\3\f\3\f\3\f\3\f\3\f\3\f\3\f\3\f\3\f\3\f\3\f\3\f\3\f\3\r\3\r"+
		"\3\r\3\r\3\r\3\r\3\r\3\r\3\r\3\r\3\r\3\r\3\r\3\r\3\r\3\r\3\r\3\r\3\r\3"+
		"\r\3\r\3\r\3\r\3\r\3\r\3\r\3\r\3\16\3\16\3\16\3\16\3\16\3\16\3\16\3\16"+
		"\3\16\3\16\3\16\3\16\3\16\3\16\3\16\3\16\3\16\3\16\3\16\3\16\3\16\3\16"+
		"\3\16\3\16\3\16\3\16\3\16\3\16\3\16\3\17\3\17\3\17\3\17\3\17\3\17\3\17"+
		"\3\17\3\17\3\17\3\17\3\17\3\17\3\17\3\17\3\17\3\17\3\17\3\17\3\17\3\17"+
		"\3\17\3\17\3\17\3\17\3\17\3\17\3\17\3\17\3\17\3\20\3\20\3\20\3\20\3\20"+
		"\3\20\3\20\3\20\3\20\3\20\3\20\3\20\3\21\3\21\3\21\3\21\3\21\3\21\3\21"+
		"\3\21\3\22\3\22\3\22\3\22\3\22\3\22\3\22\3\22\3\23\3\23\3\23\3\23\3\23"+
		"\3\23\3\23\3\23\3\24\3\24\3\24\3\24\3\24\3\24\3\24\3\24\3\24\3\24\3\25"+
		"\3\25\3\25\3\25\3\25\3\25\3\25\3\25\3\26\3\26\3\26\3\26\3\26\3\26\3\26"+
		"\3\26\3\26\3\27\6\27\u01ec\n\27\r\27\16\27\u01ed\3\30\6\30\u01f1\n\30"+
		"\r\30\16\30\u01f2\3\30\3\30\2\2\31\3\3\5\4\7\5\t\6\13\7\r\b\17\t\21\n"+
		"\23\13\25\f\27\r\31\16\33\17\35\20\37\21!\22#\23%\24\'\25)\26+\27-\30"+
		"/\31\3\2\3\5\2\13\f\17\17\"\"\2\u01f7\2\3\3\2\2\2\2\5\3\2\2\2\2\7\3\2"+
		"\2\2\2\t\3\2\2\2\2\13\3\2\2\2\2\r\3\2\2\2\2\17\3\2\2\2\2\21\3\2\2\2\2"+
		"\23\3\2\2\2\2\25\3\2\2\2\2\27\3\2\2\2\2\31\3\2\2\2\2\33\3\2\2\2\2\35\3"+
		"\2\2\2\2\37\3\2\2\2\2!\3\2\2\2\2#\3\2\2\2\2%\3\2\2\2\2\'\3\2\2\2\2)\3"+
		"\2\2\2\2+\3\2\2\2\2-\3\2\2\2\2/\3\2\2\2\3\61\3\2\2\2\5?\3\2\2\2\7R\3\2"+
		"\2\2\tw\3\2\2\2\13\u0097\3\2\2\2\r\u00b5\3\2\2\2\17\u00d3\3\2\2\2\21\u00ef"+
		"\3\2\2\2\23\u010f\3\2\2\2\25\u0129\3\2\2\2\27\u013b\3\2\2\2\31\u0155\3"+
		"\2\2\2\33\u0170\3\2\2\2\35\u018d\3\2\2\2\37\u01ab\3\2\2\2!\u01b7\3\2\2"+
		"\2#\u01bf\3\2\2\2%\u01c7\3\2\2\2\'\u01cf\3\2\2\2)\u01d9\3\2\2\2+\u01e1"+
		"\3\2\2\2-\u01eb\3\2\2\2/\u01f0\3\2\2\2\61\62\7G\2\2\62\63\7p\2\2\63\64"+
		"\7v\2\2\64\65\7t\2\2\65\66\7{\2\2\66\67\7\"\2\2\678\7p\2\289\7w\2\29:"+
		"\7o\2\2:;\7d\2\2;<\7g\2\2<=\7t\2\2=>\7<\2\2>\4\3\2\2\2?@\7O\2\2@A\7q\2"+
		"\2AB\7f\2\2BC\7k\2\2CD\7h\2\2DE\7k\2\2EF\7e\2\2FG\7c\2\2GH\7v\2\2HI\7"+
		"k\2\2IJ\7q\2\2JK\7p\2\2KL\7\"\2\2LM\7v\2\2MN\7k\2\2NO\7o\2\2OP\7g\2\2"+
		"PQ\7<\2\2Q\6\3\2\2\2RS\7P\2\2ST\7w\2\2TU\7o\2\2UV\7d\2\2VW\7g\2\2WX\7"+
		"t\2\2XY\7\"\2\2YZ\7q\2\2Z[\7h\2\2[\\\7\"\2\2\\]\7Q\2\2]^\7e\2\2^_\7v\2"+
		"\2_`\7g\2\2`a\7v\2\2ab\7u\2\2bc\7\"\2\2cd\7W\2\2de\7u\2\2ef\7g\2\2fg\7"+
		"f\2\2gh\7\"\2\2hi\7d\2\2ij\7{\2\2jk\7\"\2\2kl\7v\2\2lm\7j\2\2mn\7k\2\2"+
		"no\7u\2\2op\7\"\2\2pq\7G\2\2qr\7p\2\2rs\7v\2\2st\7t\2\2tu\7{\2\2uv\7<"+
		"\2\2v\b\3\2\2\2wx\7P\2\2xy\7w\2\2yz\7o\2\2z{\7d\2\2{|\7g\2\2|}\7t\2\2"+
		"}~\7\"\2\2~\177\7q\2\2\177\u0080\7h\2\2\u0080\u0081\7\"\2\2\u0081\u0082"+
		"\7q\2\2\u0082\u0083\7r\2\2\u0083\u0084\7g\2\2\u0084\u0085\7t\2\2\u0085"+
		"\u0086\7c\2\2\u0086\u0087\7v\2\2\u0087\u0088\7k\2\2\u0088\u0089\7q\2\2"+
		"\u0089\u008a\7p\2\2\u008a\u008b\7u\2\2\u008b\u008c\7\"\2\2\u008c\u008d"+
		"\7c\2\2\u008d\u008e\7v\2\2\u008e\u008f\7v\2\2\u008f\u0090\7g\2\2\u0090"+
		"\u0091\7o\2\2\u0091\u0092\7r\2\2\u0092\u0093\7v\2\2\u0093\u0094\7g\2\2"+
		"\u0094\u0095\7f\2\2\u0095\u0096\7<\2\2\u0096\n\3\2\2\2\u0097\u0098\7P"+
		"\2\2\u0098\u0099\7w\2\2\u0099\u009a\7o\2\2\u009a\u009b\7d\2\2\u009b\u009c"+
		"\7g\2\2\u009c\u009d\7t\2\2\u009d\u009e\7\"\2\2\u009e\u009f\7q\2\2\u009f"+
		"\u00a0\7h\2\2\u00a0\u00a1\7\"\2\2\u00a1\u00a2\7q\2\2\u00a2\u00a3\7r\2"+
		"\2\u00a3\u00a4\7g\2\2\u00a4\u00a5\7t\2\2\u00a5\u00a6\7c\2\2\u00a6\u00a7"+
		"\7v\2\2\u00a7\u00a8\7k\2\2\u00a8\u00a9\7q\2\2\u00a9\u00aa\7p\2\2\u00aa"+
		"\u00ab\7u\2\2\u00ab\u00ac\7\"\2\2\u00ac\u00ad\7u\2\2\u00ad\u00ae\7m\2"+
		"\2\u00ae\u00af\7k\2\2\u00af\u00b0\7r\2\2\u00b0\u00b1\7r\2\2\u00b1\u00b2"+
		"\7g\2\2\u00b2\u00b3\7f\2\2\u00b3\u00b4\7<\2\2\u00b4\f\3\2\2\2\u00b5\u00b6"+
		"\7E\2\2\u00b6\u00b7\7w\2\2\u00b7\u00b8\7t\2\2\u00b8\u00b9\7t\2\2\u00b9"+
		"\u00ba\7g\2\2\u00ba\u00bb\7p\2\2\u00bb\u00bc\7v\2\2\u00bc\u00bd\7\"\2"+
		"\2\u00bd\u00be\7u\2\2\u00be\u00bf\7g\2\2\u00bf\u00c0\7e\2\2\u00c0\u00c1"+
		"\7q\2\2\u00c1\u00c2\7p\2\2\u00c2\u00c3\7f\2\2\u00c3\u00c4\7u\2\2\u00c4"+
		"\u00c5\7\"\2\2\u00c5\u00c6\7n\2\2\u00c6\u00c7\7g\2\2\u00c7\u00c8\7h\2"+
		"\2\u00c8\u00c9\7v\2\2\u00c9\u00ca\7\"\2\2\u00ca\u00cb\7k\2\2\u00cb\u00cc"+
		"\7p\2\2\u00cc\u00cd\7\"\2\2\u00cd\u00ce\7N\2\2\u00ce\u00cf\7k\2\2\u00cf"+
		"\u00d0\7h\2\2\u00d0\u00d1\7g\2\2\u00d1\u00d2\7<\2\2\u00d2\16\3\2\2\2\u00d3"+
		"\u00d4\7Q\2\2\u00d4\u00d5\7r\2\2\u00d5\u00d6\7g\2\2\u00d6\u00d7\7t\2\2"+
		"\u00d7\u00d8\7c\2\2\u00d8\u00d9\7v\2\2\u00d9\u00da\7k\2\2\u00da\u00db"+
		"\7q\2\2\u00db\u00dc\7p\2\2\u00dc\u00dd\7c\2\2\u00dd\u00de\7n\2\2\u00de"+
		"\u00df\7\"\2\2\u00df\u00e0\7u\2\2\u00e0\u00e1\7v\2\2\u00e1\u00e2\7c\2"+
		"\2\u00e2\u00e3\7v\2\2\u00e3\u00e4\7g\2\2\u00e4\u00e5\7\"\2\2\u00e5\u00e6"+
		"\7q\2\2\u00e6\u00e7\7h\2\2\u00e7\u00e8\7\"\2\2\u00e8\u00e9\7g\2\2\u00e9"+
		"\u00ea\7p\2\2\u00ea\u00eb\7v\2\2\u00eb\u00ec\7t\2\2\u00ec\u00ed\7{\2\2"+
		"\u00ed\u00ee\7<\2\2\u00ee\20\3\2\2\2\u00ef\u00f0\7N\2\2\u00f0\u00f1\7"+
		"c\2\2\u00f1\u00f2\7u\2\2\u00f2\u00f3\7v\2\2\u00f3\u00f4\7\"\2\2\u00f4"+
		"\u00f5\7v\2\2\u00f5\u00f6\7k\2\2\u00f6\u00f7\7o\2\2\u00f7\u00f8\7g\2\2"+
		"\u00f8\u00f9\7\"\2\2\u00f9\u00fa\7v\2\2\u00fa\u00fb\7j\2\2\u00fb\u00fc"+
		"\7k\2\2\u00fc\u00fd\7u\2\2\u00fd\u00fe\7\"\2\2\u00fe\u00ff\7g\2\2\u00ff"+
		"\u0100\7p\2\2\u0100\u0101\7v\2\2\u0101\u0102\7t\2\2\u0102\u0103\7{\2\2"+
		"\u0103\u0104\7\"\2\2\u0104\u0105\7y\2\2\u0105\u0106\7c\2\2\u0106\u0107"+
		"\7u\2\2\u0107\u0108\7\"\2\2\u0108\u0109\7t\2\2\u0109\u010a\7g\2\2\u010a"+
		"\u010b\7u\2\2\u010b\u010c\7g\2\2\u010c\u010d\7v\2\2\u010d\u010e\7<\2\2"+
		"\u010e\22\3\2\2\2\u010f\u0110\7E\2\2\u0110\u0111\7q\2\2\u0111\u0112\7"+
		"p\2\2\u0112\u0113\7p\2\2\u0113\u0114\7g\2\2\u0114\u0115\7e\2\2\u0115\u0116"+
		"\7v\2\2\u0116\u0117\7k\2\2\u0117\u0118\7q\2\2\u0118\u0119\7p\2\2\u0119"+
		"\u011a\7\"\2\2\u011a\u011b\7n\2\2\u011b\u011c\7q\2\2\u011c\u011d\7u\2"+
		"\2\u011d\u011e\7u\2\2\u011e\u011f\7\"\2\2\u011f\u0120\7q\2\2\u0120\u0121"+
		"\7e\2\2\u0121\u0122\7e\2\2\u0122\u0123\7w\2\2\u0123\u0124\7t\2\2\u0124"+
		"\u0125\7t\2\2\u0125\u0126\7g\2\2\u0126\u0127\7f\2\2\u0127\u0128\7<\2\2"+
		"\u0128\24\3\2\2\2\u0129\u012a\7V\2\2\u012a\u012b\7k\2\2\u012b\u012c\7"+
		"o\2\2\u012c\u012d\7g\2\2\u012d\u012e\7q\2\2\u012e\u012f\7w\2\2\u012f\u0130"+
		"\7v\2\2\u0130\u0131\7\"\2\2\u0131\u0132\7q\2\2\u0132\u0133\7e\2\2\u0133"+
		"\u0134\7e\2\2\u0134\u0135\7w\2\2\u0135\u0136\7t\2\2\u0136\u0137\7t\2\2"+
		"\u0137\u0138\7g\2\2\u0138\u0139\7f\2\2\u0139\u013a\7<\2\2\u013a\26\3\2"+
		"\2\2\u013b\u013c\7Q\2\2\u013c\u013d\7x\2\2\u013d\u013e\7g\2\2\u013e\u013f"+
		"\7t\2\2\u013f\u0140\7\"\2\2\u0140\u0141\7v\2\2\u0141\u0142\7j\2\2\u0142"+
		"\u0143\7t\2\2\u0143\u0144\7g\2\2\u0144\u0145\7u\2\2\u0145\u0146\7j\2\2"+
		"\u0146\u0147\7q\2\2\u0147\u0148\7n\2\2\u0148\u0149\7f\2\2\u0149\u014a"+
		"\7u\2\2\u014a\u014b\7\"\2\2\u014b\u014c\7q\2\2\u014c\u014d\7e\2\2\u014d"+
		"\u014e\7e\2\2\u014e\u014f\7w\2\2\u014f\u0150\7t\2\2\u0150\u0151\7t\2\2"+
		"\u0151\u0152\7g\2\2\u0152\u0153\7f\2\2\u0153\u0154\7<\2\2\u0154\30\3\2"+
		"\2\2\u0155\u0156\7N\2\2\u0156\u0157\7c\2\2\u0157\u0158\7v\2\2\u0158\u0159"+
		"\7g\2\2\u0159\u015a\7u\2\2\u015a\u015b\7v\2\2\u015b\u015c\7\"\2\2\u015c"+
		"\u015d\7T\2\2\u015d\u015e\7V\2\2\u015e\u015f\7V\2\2\u015f\u0160\7\"\2"+
		"\2\u0160\u0161\7*\2\2\u0161\u0162\7o\2\2\u0162\u0163\7k\2\2\u0163\u0164"+
		"\7n\2\2\u0164\u0165\7n\2\2\u0165\u0166\7k\2\2\u0166\u0167\7u\2\2\u0167"+
		"\u0168\7g\2\2\u0168\u0169\7e\2\2\u0169\u016a\7q\2\2\u016a\u016b\7p\2\2"+
		"\u016b\u016c\7f\2\2\u016c\u016d\7u\2\2\u016d\u016e\7+\2\2\u016e\u016f"+
		"\7<\2\2\u016f\32\3\2\2\2\u0170\u0171\7N\2\2\u0171\u0172\7c\2\2\u0172\u0173"+
		"\7v\2\2\u0173\u0174\7g\2\2\u0174\u0175\7u\2\2\u0175\u0176\7v\2\2\u0176"+
		"\u0177\7\"\2\2\u0177\u0178\7q\2\2\u0178\u0179\7r\2\2\u0179\u017a\7g\2"+
		"\2\u017a\u017b\7t\2\2\u017b\u017c\7c\2\2\u017c\u017d\7v\2\2\u017d\u017e"+
		"\7k\2\2\u017e\u017f\7q\2\2\u017f\u0180\7p\2\2\u0180\u0181\7\"\2\2\u0181"+
		"\u0182\7u\2\2\u0182\u0183\7v\2\2\u0183\u0184\7c\2\2\u0184\u0185\7t\2\2"+
		"\u0185\u0186\7v\2\2\u0186\u0187\7\"\2\2\u0187\u0188\7v\2\2\u0188\u0189"+
		"\7k\2\2\u0189\u018a\7o\2\2\u018a\u018b\7g\2\2\u018b\u018c\7<\2\2\u018c"+
		"\34\3\2\2\2\u018d\u018e\7N\2\2\u018e\u018f\7c\2\2\u018f\u0190\7v\2\2\u0190"+
		"\u0191\7g\2\2\u0191\u0192\7u\2\2\u0192\u0193\7v\2\2\u0193\u0194\7\"\2"+
		"\2\u0194\u0195\7q\2\2\u0195\u0196\7r\2\2\u0196\u0197\7g\2\2\u0197\u0198"+
		"\7t\2\2\u0198\u0199\7c\2\2\u0199\u019a\7v\2\2\u019a\u019b\7k\2\2\u019b"+
		"\u019c\7q\2\2\u019c\u019d\7p\2\2\u019d\u019e\7\"\2\2\u019e\u019f\7t\2"+
		"\2\u019f\u01a0\7g\2\2\u01a0\u01a1\7v\2\2\u01a1\u01a2\7w\2\2\u01a2\u01a3"+
		"\7t\2\2\u01a3\u01a4\7p\2\2\u01a4\u01a5\7\"\2\2\u01a5\u01a6\7e\2\2\u01a6"+
		"\u01a7\7q\2\2\u01a7\u01a8\7f\2\2\u01a8\u01a9\7g\2\2\u01a9\u01aa\7<\2\2"+
		"\u01aa\36\3\2\2\2\u01ab\u01ac\7T\2\2\u01ac\u01ad\7V\2\2\u01ad\u01ae\7"+
		"V\2\2\u01ae\u01af\7\"\2\2\u01af\u01b0\7X\2\2\u01b0\u01b1\7c\2\2\u01b1"+
		"\u01b2\7n\2\2\u01b2\u01b3\7w\2\2\u01b3\u01b4\7g\2\2\u01b4\u01b5\7u\2\2"+
		"\u01b5\u01b6\7<\2\2\u01b6 \3\2\2\2\u01b7\u01b8\7T\2\2\u01b8\u01b9\7V\2"+
		"\2\u01b9\u01ba\7V\2\2\u01ba\u01bb\7C\2\2\u01bb\u01bc\7x\2\2\u01bc\u01bd"+
		"\7i\2\2\u01bd\u01be\7<\2\2\u01be\"\3\2\2\2\u01bf\u01c0\7T\2\2\u01c0\u01c1"+
		"\7V\2\2\u01c1\u01c2\7V\2\2\u01c2\u01c3\7O\2\2\u01c3\u01c4\7k\2\2\u01c4"+
		"\u01c5\7p\2\2\u01c5\u01c6\7<\2\2\u01c6$\3\2\2\2\u01c7\u01c8\7T\2\2\u01c8"+
		"\u01c9\7V\2\2\u01c9\u01ca\7V\2\2\u01ca\u01cb\7O\2\2\u01cb\u01cc\7c\2\2"+
		"\u01cc\u01cd\7z\2\2\u01cd\u01ce\7<\2\2\u01ce&\3\2\2\2\u01cf\u01d0\7P\2"+
		"\2\u01d0\u01d1\7w\2\2\u01d1\u01d2\7o\2\2\u01d2\u01d3\7Q\2\2\u01d3\u01d4"+
		"\7h\2\2\u01d4\u01d5\7T\2\2\u01d5\u01d6\7V\2\2\u01d6\u01d7\7V\2\2\u01d7"+
		"\u01d8\7<\2\2\u01d8(\3\2\2\2\u01d9\u01da\7T\2\2\u01da\u01db\7V\2\2\u01db"+
		"\u01dc\7V\2\2\u01dc\u01dd\7U\2\2\u01dd\u01de\7w\2\2\u01de\u01df\7o\2\2"+
		"\u01df\u01e0\7<\2\2\u01e0*\3\2\2\2\u01e1\u01e2\7T\2\2\u01e2\u01e3\7V\2"+
		"\2\u01e3\u01e4\7V\2\2\u01e4\u01e5\7U\2\2\u01e5\u01e6\7w\2\2\u01e6\u01e7"+
		"\7o\2\2\u01e7\u01e8\7\64\2\2\u01e8\u01e9\7<\2\2\u01e9,\3\2\2\2\u01ea\u01ec"+
		"\n\2\2\2\u01eb\u01ea\3\2\2\2\u01ec\u01ed\3\2\2\2\u01ed\u01eb\3\2\2\2\u01ed"+
		"\u01ee\3\2\2\2\u01ee.\3\2\2\2\u01ef\u01f1\t\2\2\2\u01f0\u01ef\3\2\2\2"+
		"\u01f1\u01f2\3\2\2\2\u01f2\u01f0\3\2\2\2\u01f2\u01f3\3\2\2\2\u01f3\u01f4"+
		"\3\2\2\2\u01f4\u01f5\b\30\2\2\u01f5\60\3\2\2\2\5\2\u01ed\u01f2\3\b\2\2";
	// Deserialized once at class load and shared by every lexer instance.
	public static final ATN _ATN =
		new ATNDeserializer().deserialize(_serializedATN.toCharArray());
	static {
		// Runs after _ATN is assigned because it needs the decision count; if this block were
		// placed above _ATN, class loading would fail. One DFA slot is made per decision point.
		_decisionToDFA = new DFA[_ATN.getNumberOfDecisions()];
		for (int i = 0; i < _ATN.getNumberOfDecisions(); i++) {
			// Each DFA starts empty, bound to its decision state and number, and grows as the
			// simulator caches predictions.
			_decisionToDFA[i] = new DFA(_ATN.getDecisionState(i), i);
		}
	}
}
