package se.zalvivex.cli;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import jline.console.completer.Completer;

/**
 * A node of the command tree. Internal nodes hold alternatives, stop nodes run a command.
 */
public interface ParseNode {

    /** Who may use a node: everyone, or sessions in privileged mode. */
    enum Mode {
        User, Privileged
    }

    /** Nodes of the advanced level are available in advanced mode only. */
    enum SettingsLevel {
        Basic, Advanced
    }

    /**
     * Internal: only alternatives; StopNoArgs: a command without arguments; StopWithArgs: a command
     * that reads the rest of the line; StopOrGo: a command that runs alone or continues to an
     * alternative.
     */
    enum Type {
        Internal, StopNoArgs, StopWithArgs, StopOrGo
    }

    ParseNode add(ParseNode child);

    ParseNode getChild(String name);

    void insertAfter(ParseNode existing, ParseNode added);

    CommandAction execute(Tokenizer tokenizer, ConsoleHelper console, PrintWriter out, UserSession session) throws IOException;

    Completer getCompleter();

    List<NodeEntry> getEntries();

    String getName();

    SettingsLevel getSettingsLevel();

    boolean isFinal();

    boolean isIncomplete();

    boolean isPrivileged();

    boolean isStop();

    boolean isStopOrGo();

    ParseNode match(String token);

    void printHelp(PrintWriter out);
}
