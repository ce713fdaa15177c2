// Stand-in for Brigadier's CommandDispatcher: a tree of commands; registering the same root literal again merges.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Parses the line against the tree (literals tried before arguments, backtracking on failure) and runs the
     * command of the node it ends on. A line that fits no command fails with the last argument error met, if any.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        CommandSyntaxException[] lastError = new CommandSyntaxException[1];
        Command<S> command = walk(root, reader, args, lastError);
        if (command == null) throw lastError[0] != null ? lastError[0] : new CommandSyntaxException("Unknown or incomplete command: " + input);
        return command.run(new CommandContext<>(source, input, args));
    }

    private Command<S> walk(CommandNode<S> node, StringReader reader, Map<String, Object> args, CommandSyntaxException[] lastError) {
        if (!reader.canRead()) return node.getCommand();
        if (node != root) {
            if (reader.peek() != ' ') return null;
            reader.skip();
        }
        int start = reader.getCursor();
        for (boolean literals : new boolean[]{true, false}) {
            for (CommandNode<S> child : node.getChildren()) {
                if (child instanceof LiteralCommandNode<S> != literals) continue;
                reader.setCursor(start);
                try {
                    Object value = child.parse(reader);
                    if (reader.canRead() && reader.peek() != ' ') continue;
                    if (!literals) args.put(child.getName(), value);
                    Command<S> found = walk(child, reader, args, lastError);
                    if (found != null) return found;
                    if (!literals) args.remove(child.getName());
                } catch (CommandSyntaxException e) {
                    if (!literals) lastError[0] = e;
                }
            }
        }
        return null;
    }
}
