// Stand-in for Brigadier's CommandDispatcher: registers command trees, parses a line through them and runs it.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
	public static final String UNKNOWN_COMMAND = "Unknown command";
	private final CommandNode<S> root = new CommandNode<>("", null, null);

	private record Parse<S>(CommandContext<S> context, StringReader reader, List<CommandSyntaxException> errors) {}

	public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
		CommandNode<S> node = command.build();
		root.addChild(node);
		return node;
	}

	/**
	 * Runs the one command the parse reached and returns its value. Unlike Brigadier, no node
	 * requirements, redirects, forks or result consumers are handled, so every relevant child is
	 * tried whatever the source.
	 */
	public int execute(String input, S source) throws CommandSyntaxException {
		Parse<S> parse = parse(root, new StringReader(input), new CommandContext<>(source));
		if (parse.reader().canRead()) {
			if (parse.errors().size() == 1) throw parse.errors().get(0);
			if (parse.context().isEmpty()) throw new CommandSyntaxException(UNKNOWN_COMMAND, parse.reader());
			throw new CommandSyntaxException("Incorrect argument for command", parse.reader());
		}
		if (parse.context().getCommand() == null) throw new CommandSyntaxException(UNKNOWN_COMMAND, parse.reader());
		return parse.context().getCommand().run(parse.context());
	}

	private Parse<S> parse(CommandNode<S> node, StringReader original, CommandContext<S> context) {
		List<CommandSyntaxException> errors = new ArrayList<>();
		List<Parse<S>> potentials = new ArrayList<>();
		for (CommandNode<S> child : node.getRelevantNodes(original)) {
			CommandContext<S> ctx = context.copy();
			StringReader reader = new StringReader(original);
			try {
				child.parse(reader, ctx);
				if (reader.canRead() && reader.peek() != ' ') {
					throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
				}
			} catch (CommandSyntaxException e) {
				errors.add(e);
				continue;
			}
			if (reader.canRead(2)) {
				reader.skip();
				potentials.add(parse(child, reader, ctx));
			} else {
				potentials.add(new Parse<>(ctx, reader, List.of()));
			}
		}
		if (potentials.isEmpty()) return new Parse<>(context, original, errors);
		potentials.sort((a, b) -> a.reader().canRead() != b.reader().canRead() ? (a.reader().canRead() ? 1 : -1)
				: Boolean.compare(!a.errors().isEmpty(), !b.errors().isEmpty()));
		return potentials.get(0);
	}
}
