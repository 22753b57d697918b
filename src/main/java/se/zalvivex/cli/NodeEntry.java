package se.zalvivex.cli;

/**
 * One alternative of a command node, as listed by help.
 */
public class NodeEntry {
    private final String name;
    private final String info;
    private final ParseNode node;

    public NodeEntry(String name, String info, ParseNode node) {
        this.name = name;
        this.info = info;
        this.node = node;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    public ParseNode getNode() {
        return node;
    }
}
