/*
 * Singleton JiBX escaper that writes attribute and element text exactly as given, with no entity
 * replacement, and wraps CDATA text in CDATA markers.
 */
package com.cisco.ngfw.messages;

import java.io.IOException;
import java.io.Writer;

import org.jibx.runtime.ICharacterEscaper;

public class CLICharacterEscaper implements ICharacterEscaper {

    /**
     * The only instance; the private constructor leaves getInstance as the sole way to obtain it.
     */
    private static final CLICharacterEscaper s_instance = new CLICharacterEscaper();

	private CLICharacterEscaper() {
	}
	
	@Override
	public void writeAttribute(String text, Writer writer) throws IOException {
		writer.write(text, 0, text.length());
	}

	@Override
	public void writeContent(String text, Writer writer) throws IOException {
		writer.write(text, 0, text.length());
	}
	
	@Override
	public void writeCData(String text, Writer writer) throws IOException {
		writer.write("<![CDATA[" + text + "]]>");
	}

	public static ICharacterEscaper getInstance() {
		return s_instance;
	}
}
