// Stand-in for Brigadier's StringReader: reads a command line with a cursor (booleans, unquoted and quoted strings).
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
	private final String string;
	private int cursor;

	public StringReader(String string) { this.string = string; }

	public StringReader(StringReader other) {
		this.string = other.string;
		this.cursor = other.cursor;
	}

	public String getString() { return string; }

	public int getCursor() { return cursor; }

	public void setCursor(int cursor) { this.cursor = cursor; }

	public boolean canRead(int length) { return cursor + length <= string.length(); }

	public boolean canRead() { return canRead(1); }

	public char peek() { return string.charAt(cursor); }

	public char read() { return string.charAt(cursor++); }

	public void skip() { cursor++; }

	public static boolean isAllowedInUnquotedString(char c) {
		return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
	}

	public String readUnquotedString() {
		int start = cursor;
		while (canRead() && isAllowedInUnquotedString(peek())) skip();
		return string.substring(start, cursor);
	}

	public String readStringUntil(char terminator) throws CommandSyntaxException {
		StringBuilder sb = new StringBuilder();
		boolean escaped = false;
		while (canRead()) {
			char c = read();
			if (escaped) {
				if (c != terminator && c != '\\') {
					setCursor(cursor - 1);
					throw new CommandSyntaxException("Invalid escape sequence '" + c + "' in quoted string", this);
				}
				sb.append(c);
				escaped = false;
			} else if (c == '\\') {
				escaped = true;
			} else if (c == terminator) {
				return sb.toString();
			} else {
				sb.append(c);
			}
		}
		throw new CommandSyntaxException("Unclosed quoted string", this);
	}

	public String readString() throws CommandSyntaxException {
		if (!canRead()) return "";
		char next = peek();
		if (next == '"' || next == '\'') {
			skip();
			return readStringUntil(next);
		}
		return readUnquotedString();
	}

	public boolean readBoolean() throws CommandSyntaxException {
		int start = cursor;
		String value = readString();
		if (value.isEmpty()) throw new CommandSyntaxException("Expected bool", this);
		if (value.equals("true")) return true;
		if (value.equals("false")) return false;
		cursor = start;
		throw new CommandSyntaxException("Invalid bool, expected true or false but found '" + value + "'", this);
	}
}
