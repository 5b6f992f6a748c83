// Stand-in for Brigadier's CommandSyntaxException: an error with the input and cursor position it refers to.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
	private final String message;
	private final String input;
	private final int cursor;

	public CommandSyntaxException(String message, StringReader reader) {
		super(message, null, false, false);
		this.message = message;
		this.input = reader.getString();
		this.cursor = reader.getCursor();
	}

	@Override
	public String getMessage() {
		String context = getContext();
		return context == null ? message : message + " at position " + cursor + ": " + context;
	}

	public Message getRawMessage() { return () -> message; }

	/** Up to ten characters before the cursor, then "<--[HERE]". */
	public String getContext() {
		int c = Math.min(input.length(), cursor);
		return (c > 10 ? "..." : "") + input.substring(Math.max(0, c - 10), c) + "<--[HERE]";
	}

	public int getCursor() { return cursor; }
}
