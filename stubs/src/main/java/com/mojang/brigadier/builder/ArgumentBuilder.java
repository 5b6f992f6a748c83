// Stand-in for Brigadier's ArgumentBuilder: children and command of a node being built.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
	private final List<CommandNode<S>> arguments = new ArrayList<>();
	private Command<S> command;

	protected abstract T getThis();

	public T then(ArgumentBuilder<S, ?> argument) {
		arguments.add(argument.build());
		return getThis();
	}

	public T executes(Command<S> command) {
		this.command = command;
		return getThis();
	}

	public Command<S> getCommand() { return command; }

	public abstract CommandNode<S> build();

	protected CommandNode<S> build(CommandNode<S> node) {
		for (CommandNode<S> a : arguments) node.addChild(a);
		return node;
	}
}
