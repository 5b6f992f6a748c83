// Stand-in for Brigadier's CommandNode (literal and argument nodes in one): a node of the command tree.
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandNode<S> {
	private final String name;
	private final ArgumentType<?> type;
	private Command<S> command;
	private final Map<String, CommandNode<S>> literals = new LinkedHashMap<>();
	private final Map<String, CommandNode<S>> arguments = new LinkedHashMap<>();

	/** A literal node when type is null, else an argument node. */
	public CommandNode(String name, ArgumentType<?> type, Command<S> command) {
		this.name = name;
		this.type = type;
		this.command = command;
	}

	/** Adds a child; a child of the same name is merged (its command and children added). */
	public void addChild(CommandNode<S> node) {
		Map<String, CommandNode<S>> map = node.type == null ? literals : arguments;
		CommandNode<S> existing = map.get(node.name);
		if (existing == null) {
			map.put(node.name, node);
			return;
		}
		if (node.command != null) existing.command = node.command;
		for (CommandNode<S> c : node.literals.values()) existing.addChild(c);
		for (CommandNode<S> c : node.arguments.values()) existing.addChild(c);
	}

	/** The children worth trying: the literal matching the next word, else the arguments. */
	public Collection<CommandNode<S>> getRelevantNodes(StringReader input) {
		if (!literals.isEmpty()) {
			int cursor = input.getCursor();
			while (input.canRead() && input.peek() != ' ') input.skip();
			String text = input.getString().substring(cursor, input.getCursor());
			input.setCursor(cursor);
			CommandNode<S> literal = literals.get(text);
			if (literal != null) return List.of(literal);
		}
		return arguments.values();
	}

	public void parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException {
		if (type != null) {
			context.withNode(name, type.parse(reader), command);
			return;
		}
		String input = reader.getString();
		int end = reader.getCursor() + name.length();
		if (input.startsWith(name, reader.getCursor()) && (end == input.length() || input.charAt(end) == ' ')) {
			reader.setCursor(end);
			context.withNode(null, null, command);
			return;
		}
		throw new CommandSyntaxException("Expected literal " + name, reader);
	}
}
