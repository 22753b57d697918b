/*
 * Holds one node of the command tree with its aliases, its command or none, and an ordered list of
 * children. Parsing calls match on each token to step down, while help and completion read the
 * children's names and info. A node without a command answers execute by printing that list. Child
 * order is insertion order, which help shows and insertAfter can adjust.
 */
package se.zalvivex.cli;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jline.console.completer.Completer;
import jline.console.completer.StringsCompleter;
import se.zalvivex.cli.table.TextTable;

/**
 * A command tree node. The name may list aliases separated by '|' ("show|s"); the first one is
 * the node's name. A token selects a child by one of its names, or by a prefix that only one
 * child's name starts with.
 */
public class SimpleParseNode implements ParseNode {
    private final List<String> names;
    private final CliCommand command;
    private final Type type;
    private final SettingsLevel level;
    private final Mode mode;
    private final String info;
    private final List<ParseNode> children = new ArrayList<>();

    public SimpleParseNode(String name, CliCommand command, Type type, SettingsLevel level, Mode mode, String info) {
        // Splits the aliases: "show|s" gives [show, s], and a name without '|' gives a one-item
        // list.
        this.names = Arrays.asList(name.split("\\|"));
        this.command = command;
        this.type = type;
        this.level = level;
        this.mode = mode;
        this.info = info;
    }

    public SimpleParseNode(String name, CliCommand command, Type type, String info) {
        this(name, command, type, SettingsLevel.Basic, Mode.User, info);
    }

    public SimpleParseNode(String name, CliCommand command, Type type, Mode mode, String info) {
        this(name, command, type, SettingsLevel.Basic, mode, info);
    }

    public SimpleParseNode(String name, CliCommand command, Type type, SettingsLevel level, String info) {
        this(name, command, type, level, Mode.User, info);
    }

    public SimpleParseNode(String name, Type type, String info) {
        this(name, null, type, SettingsLevel.Basic, Mode.User, info);
    }

    public SimpleParseNode(String name, Type type, SettingsLevel level, String info) {
        this(name, null, type, level, Mode.User, info);
    }

    public SimpleParseNode(String name, Type type, String info, Mode mode) {
        this(name, null, type, SettingsLevel.Basic, mode, info);
    }

    @Override
    public ParseNode add(ParseNode child) {
        children.add(child);
        return this;
    }

    /**
     * Compares the first name only, exactly; unlike match, aliases and prefixes do not count here.
     */
    @Override
    public ParseNode getChild(String name) {
        for (ParseNode child : children) {
            if (child.getName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public void insertAfter(ParseNode existing, ParseNode added) {
        // When existing is not a child, indexOf gives -1 and added goes to the front.
        children.add(children.indexOf(existing) + 1, added);
    }

    @Override
    public CommandAction execute(Tokenizer tokenizer, ConsoleHelper console, PrintWriter out, UserSession session) throws IOException {
        // A node without a command only lists its alternatives, and the line counts as handled.
        if (command == null) {
            printHelp(out);
            return CommandAction.Ok;
        }
        // One command object serves every session, so its fields are set and used under its lock.
        synchronized (command) {
            return command.run(tokenizer, console, out, session);
        }
    }

    @Override
    public Completer getCompleter() {
        // Completes every alias of this node, not those of its children.
        return new StringsCompleter(names);
    }

    @Override
    public List<NodeEntry> getEntries() {
        List<NodeEntry> entries = new ArrayList<>();
        for (ParseNode child : children) {
            // Children of other ParseNode types show empty info.
            String childInfo = child instanceof SimpleParseNode ? ((SimpleParseNode) child).info : "";
            entries.add(new NodeEntry(child.getName(), childInfo, child));
        }
        return entries;
    }

    @Override
    public String getName() {
        return names.get(0);
    }

    @Override
    public SettingsLevel getSettingsLevel() {
        return level;
    }

    @Override
    public boolean isFinal() {
        // StopOrGo is not final, as it may still continue to an alternative.
        return type == Type.StopNoArgs || type == Type.StopWithArgs;
    }

    @Override
    public boolean isIncomplete() {
        return type == Type.Internal;
    }

    @Override
    public boolean isPrivileged() {
        return mode == Mode.Privileged;
    }

    @Override
    public boolean isStop() {
        // Only StopWithArgs counts, the type that hands the rest of the line to the command.
        return type == Type.StopWithArgs;
    }

    @Override
    public boolean isStopOrGo() {
        return type == Type.StopOrGo;
    }

    @Override
    public ParseNode match(String token) {
        ParseNode prefixMatch = null;
        int prefixMatches = 0;
        for (ParseNode child : children) {
            List<String> childNames = child instanceof SimpleParseNode ? ((SimpleParseNode) child).names : List.of(child.getName());
            // An exact name or alias returns at once, even after earlier prefix hits: with
            // children "show|s" and "set", token "s" selects show.
            if (childNames.contains(token)) {
                return child;
            }
            // Prefixes are tried against the first name only. With children "show" and "set", "se"
            // picks set, while "s" matches two and gives null; an empty token matches every child.
            if (child.getName().startsWith(token)) {
                prefixMatch = child;
                prefixMatches++;
            }
        }
        // Ambiguous or unmatched tokens give null.
        return prefixMatches == 1 ? prefixMatch : null;
    }

    @Override
    public void printHelp(PrintWriter out) {
        if (command != null) {
            command.printHelp(out);
            return;
        }
        List<String[]> rows = new ArrayList<>();
        for (NodeEntry entry : getEntries()) {
            // Each row starts with a three-space column that indents the table.
            rows.add(new String[]{"   ", entry.getName(), entry.getInfo()});
        }
        TextTable.print(rows, out);
    }
}
