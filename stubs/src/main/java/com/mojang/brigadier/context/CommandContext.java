// Stand-in for Brigadier's CommandContext: the source, the parsed arguments and the command to run.
package com.mojang.brigadier.context;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.Command;

public class CommandContext<S> {
	private final S source;
	final Map<String, Object> arguments;
	Command<S> command;
	int nodes;

	public CommandContext(S source) { this(source, new LinkedHashMap<>(), null, 0); }

	private CommandContext(S source, Map<String, Object> arguments, Command<S> command, int nodes) {
		this.source = source;
		this.arguments = arguments;
		this.command = command;
		this.nodes = nodes;
	}

	public S getSource() { return source; }

	public <V> V getArgument(String name, Class<V> clazz) {
		Object value = arguments.get(name);
		if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
		return clazz.cast(value);
	}

	public CommandContext<S> copy() { return new CommandContext<>(source, new LinkedHashMap<>(arguments), command, nodes); }

	/** Records a parsed node: its argument value (null for a literal) and its command. */
	public void withNode(String argument, Object value, Command<S> command) {
		if (argument != null) arguments.put(argument, value);
		this.command = command;
		nodes++;
	}

	public Command<S> getCommand() { return command; }

	public boolean isEmpty() { return nodes == 0; }
}
