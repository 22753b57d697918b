/*
 * A command-line client that joins a booster network as a leaf node, registers its own client
 * endpoint and sends text commands to booster management endpoints, printing each reply. main
 * turns the arguments into a start address and an optional command line, then startSession
 * connects, registers the local commands and runs the read loop. Input comes from a stack of
 * command contexts: the console or a single command line at the bottom, and files pushed by the
 * run command on top, each popped when it runs out of lines. A sent command waits on replyLatch,
 * which receiveMessage releases once the matching report has been printed.
 */
package se.zalvivex.booster;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import se.zalvivex.booster.config.BoosterConfig;
import se.zalvivex.booster.impl.CommandContext;
import se.zalvivex.booster.impl.CommandContextFactory;
import se.zalvivex.booster.types.EndpointInfo;
import se.zalvivex.booster.util.IoUtils;
import se.zalvivex.boostermanagement.BoosterManagementProtocol;
import se.zalvivex.boostermanagement.protobuf.ReportExecCmd;
import se.zalvivex.boostermanagement.protobuf.RequestExecCmd;
import se.zalvivex.cli.table.TextTable;

public class BooRemote implements EndpointSink2 {

    /**
     * Set only by the quit command; the loop checks it before each prompt, so the rest of a
     * running command file is not read after a quit.
     */
    private boolean quitRequested = false;

    /**
     * Each command is stored twice, under its full name and under its abbreviation, so "help" and
     * "h" both map to the same CmdHelp instance.
     */
    private final Map<String, Command> commands = new HashMap<String, Command>();

    /**
     * Null whenever no booster connection exists; every command that needs the network checks it
     * first.
     */
    private LeafNode leaf;

    /**
     * The first program argument, either a settings file or a booster address, tried once at
     * startup.
     */
    private final String startArg;

    /**
     * Id of this client's endpoint on the leaf; it is the sender of every request, the second
     * party of every link call, and is destroyed before reconnecting.
     */
    private int localEndpointId;

    /**
     * Nickname of the current target endpoint; null until a target is set and cleared by every new
     * connection. If it is still null after connecting, the session ends.
     */
    private String targetName = null;

    /**
     * The top element is the input source being read; the bottom element is never popped, so
     * ending it ends the session.
     */
    private final Deque<CommandContext> contextStack = new ArrayDeque<CommandContext>();

    /**
     * The context commands read from and write to, kept equal to the top of contextStack by
     * pushContext and popContext.
     */
    protected CommandContext context;
    /**
     * Replaced with a fresh latch for every sent command; volatile so the thread that delivers a
     * reply sees the latch the sender is waiting on.
     */
    protected volatile CountDownLatch replyLatch = new CountDownLatch(1);

    // Default booster
    private String boosterId;
    /**
     * Name property of the connected booster, read with boosterId in connectLeaf and shown in the
     * connect message.
     */
    private String boosterName;

    /**
     * Only stores the start argument; nothing connects until startSession runs.
     */
    public BooRemote(String anArg) {
        this.startArg = anArg;
    }

    /**
     * Makes the pushed context current at once, so the next readLine in the loop reads from it.
     */
    private void pushContext(CommandContext aContext) {
        contextStack.push(aContext);
        context = aContext;
    }

    /**
     * Refuses to remove the last remaining context, which is how the loop tells that all input is
     * exhausted. Example: after "!run cmds.txt" the stack holds two contexts; at the end of the
     * file one is popped and the console becomes current again.
     */
    private boolean popContext() {
        if (contextStack.size() == 1) {
            return false;
        }
        if (contextStack.isEmpty()) {
            return false;
        }
        contextStack.pop();
        // ArrayDeque.push adds at the front, so getFirst is the new top of the stack.
        context = contextStack.getFirst();
        return true;
    }

    /**
     * Endpoint change notifications are ignored; the client looks endpoints up on demand instead.
     */
    @Override
    public void notifyNewEndpoint(EndpointInfo endpoint) {}

    @Override
    public void notifyLostEndpoint(EndpointInfo endpoint) {}

    @Override
    public void notifyUpdatedEndpoint(EndpointInfo endpoint) {}

    @Override
    public void notifyLostBooster() {}

    /**
     * Handles only execution reports: the result text goes to the current context and the waiting
     * sender is released.
     */
    @Override
    public void receiveMessage(EndpointMessage message) {
        switch (message.getMessageCode()) {
        case BoosterManagementProtocol.REPORT_EXEC_CMD:
            try {
                // The cast holds because connectLeaf registers ProtobufMessage.FACTORY for this
                // message code.
                ProtobufMessage m = (ProtobufMessage)message;
                ReportExecCmd report = ReportExecCmd.parseFrom(m.getCodedInputStream());
                context.print(report.getResult());
                // Counted down only after printing, so the reply is written before the loop shows
                // its next prompt.
                replyLatch.countDown();
            } catch (IOException e) {
                // On a parse failure the latch is not released and the sender waits its full two
                // seconds.
                e.printStackTrace();
            }
            break;

        default:
            context.println("Unknown message type = " + message);
            break;
        }
    }

    /**
     * Prints the usage intro followed by the table of local commands.
     */
    private class CmdHelp implements Command {
        @Override
        public void execute(StringTokenizer st, CommandContext context) {
            printHelpIntro();
            context.println();
            context.println("The following local commands are available:");
            context.println("Short  Long              Description");
            context.println("B      booster           Connects to specified booster");
            context.println("T      target            Sets target booster to send command to");
            context.println("X      connections       Lists connections to other nodes");
            context.println("E      endpoints         Lists Endpoints such as federates and RTIs");
            context.println("L      locate <name>     Locates an endpoint");
            context.println("C      config            Shows local configuration");
            context.println("R      run < file>        Reads commands from file");
            context.println("H      help              Shows help message");
            context.println("Q      quit              Quits CLUI and shuts down");
        }

        @Override
        public String getName() {
            return "help";
        }

        @Override
        public String getAbbrev() {
            return "h";
        }
    }

    /**
     * Pushes a context that reads command lines from a file; the main loop then runs them as if
     * typed and pops back to the caller's context at end of file.
     */
    private class CmdRun implements Command {
        @Override
        public void execute(StringTokenizer st, CommandContext context) {
            try {
                // Get the file
                if (!st.hasMoreTokens()) {
                    // Same context as the parameter, because runLocalCommand passes the current
                    // context.
                    BooRemote.this.context.println("Syntax: run < file>");
                    return;
                }
                // The file name is a single whitespace-delimited token, so a path containing
                // spaces cannot be given.
                final File file = new File(st.nextToken());
                final FileInputStream fileStream = new FileInputStream(file);
                final BufferedReader in = new BufferedReader(new InputStreamReader(fileStream));

                // All output and confirmations are delegated to the invoking context, so output
                // from a run file appears where the run command was typed, and nested runs chain
                // through each other.
                final CommandContext newContext = new CommandContext() {
                    @Override
                    public boolean confirm(String question) {
                        return context.confirm(question);
                    }

                    // Empty, so no prompts are printed while lines are read from the file.
                    @Override
                    public void prompt(String string) {
                    }

                    @Override
                    public PrintWriter getOutputStream() {
                        return context.getOutputStream();
                    }

                    @Override
                    public void println() {
                        context.println();
                    }

                    @Override
                    public void println(String aLine) {
                        context.println(aLine);
                    }

                    @Override
                    public void print(String aString) {
                        context.print(aString);
                    }

                    @Override
                    public void printf(String aFormat, Object ... theArgs) {
                        context.printf(aFormat, theArgs);
                    }

                    public void format(String aFormat, Object ... theArgs) {
                        context.printf(aFormat, theArgs);
                    }

                    // Skips lines beginning with "#". At end of file the EOFException lands in the
                    // catch, the reader is closed and null is returned, which makes the loop pop
                    // this context; any other read error ends the file the same way.
                    @Override
                    public String readLine() {
                        try {
                            String response;
                            do {
                                response = in.readLine();
                                if (response == null) {
                                    throw new EOFException("No more data");
                                }
                            } while (isComment(response));
                            return response;
                        } catch (IOException e) {
                            IoUtils.closeQuietly(in);
                            return null;
                        }
                    }

                    private boolean isComment(String response) {
                        // Only a "#" in the first column marks a comment; an indented "#" line is
                        // sent as a command.
                        return response.startsWith("#");
                    }

                    @Override
                    public String toString() {
                        return "Context<" + file + ">";
                    }
                };

                // Push the new Context onto the stack
                pushContext(newContext);
            }
            catch (IllegalArgumentException e) {
                context.println(e.getMessage());
            }
            catch (FileNotFoundException e) {
                // A missing file only prints the message; the stack is left unchanged.
                context.println(e.getMessage());
            }
        }

        @Override
        public String getName() {
            return "run";
        }

        @Override
        public String getAbbrev() {
            return "run";
        }
    }

    private class CmdQuit implements Command {
        @Override
        public void execute(StringTokenizer st, CommandContext context) {
            // Takes effect when the loop next checks the flag, after the current line finishes.
            quitRequested = true;
        }

        @Override
        public String getName() {
            return "quit";
        }

        @Override
        public String getAbbrev() {
            return "q";
        }
    }

    private class CmdConfig  implements Command{
        @Override
        public void execute(StringTokenizer st, CommandContext context) {
            if (leaf == null) {
                context.println("Command requires booster connection");
                return;
            }

            // Shows the leaf's LAN connection point, the same address that registerLocalEndpoint
            // uses as the endpoint's name.
            context.println("LAN connection point: " + leaf.getLanConnectionPointAddress());
        }

        @Override
        public String getName() {
            return "config";
        }

        @Override
        public String getAbbrev() {
            return "c";
        }
    }

    /**
     * With no argument, lists the available boosters; with a nickname or numeric booster id,
     * resolves it through findTarget and makes it the current target.
     */
    private class CmdTarget implements Command {
        @Override
        public void execute(StringTokenizer st, CommandContext context) {
            if (leaf == null) {
                context.println("Command requires booster connection");
                return;
            }

            try {
                if (!st.hasMoreTokens()) {
                    printTargetList(context);
                    return;
                }

                String targetName = st.nextToken();
                final EndpointInfo info = findTarget(targetName, context);
                if (info != null) {
                    setTarget(info);
                    // The local targetName shadows the field, so BooRemote.this is needed; the
                    // field now holds the endpoint's nickname, which for "!t 7" may differ from
                    // the typed "7".
                    context.println("Current target is " + BooRemote.this.targetName);
                }
            }
            catch (IllegalArgumentException e) {
                context.println(e.getMessage());
            }
            catch (IOException e) {
                context.println(e.getMessage());
            }
        }

        /**
         * Lists endpoints that can be used as targets - such as boosters.
         *
         */
        private void printTargetList(CommandContext aContext) {
            // Applies the same protocol and type test as findTarget, so only endpoints that could
            // be chosen as targets are listed.
            Collection<EndpointInfo> endpoints = leaf.getEndpoints();

            String[] headers = new String[] {"right:Owner", "Id", "Name", "Route", "Home address"};
            List<Object[]> rows = new ArrayList<Object[]>();
            for (EndpointInfo endpoint : endpoints) {

                BoosterConfig.getBoosterPart(endpoint.getId());

                // Only show boosters
                if (endpoint.getProtocol() == BoosterManagementProtocol.BOOSTER_PROTOCOL && endpoint.getType() == BoosterManagementProtocol.ENDPOINT_TYPE_BOOSTER) {
                    Object[] row = toTableRow(endpoint);
                    rows.add(row);
                }
            }
            // Sorted by the Owner column.
            TextTable.sortByColumn(rows, 0);
            TextTable.printWithHeaders(headers, rows, aContext.getOutputStream());
        }

        /**
         * Row layout: booster part of the id, formatted id, nickname, route as address followed by
         * hop count in brackets, and home address. Example: address A reached in 2 hops shows as
         * "A(2)".
         */
        private Object[] toTableRow(EndpointInfo endpoint) {
            Object[] result = new Object[5];
            result[0] = BoosterConfig.getBoosterPart(endpoint.getId());
            result[1] = BoosterConfig.formatEndpointId(endpoint.getId());
            result[2] = endpoint.getNickname();
            result[3] = endpoint.getAddress().toString() + "(" +endpoint.getHopCount() + ")";
            result[4] = endpoint.getHomeAddress();
            return result;
        }

        @Override
        public String getName() {
            return "target";
        }

        @Override
        public String getAbbrev() {
            return "t";
        }
    }

    /**
     * Connects to a settings file or booster address, replacing any existing connection.
     */
    private class CmdBooster implements Command {
        @Override
        public void execute(StringTokenizer st, CommandContext context) {
            try {
                // Get the settings file or booster address
                if (!st.hasMoreTokens()) {
                    BooRemote.this.context.println("Syntax: booster <settingsFile>|<boosterInternalAddr>");
                    return;
                }
                String targetName = st.nextToken();

                // After a (re)connect, the new booster's own management endpoint becomes the
                // current target; after a failed one there is nothing to target.
                if (connectTo(targetName)) {
                    retargetToBooster();
                }

            }
            catch (IllegalArgumentException e) {
                context.println(e.getMessage());
            }
        }

        @Override
        public String getName() {
            return "booster";
        }

        @Override
        public String getAbbrev() {
            return "b";
        }
    }

    /**
     * Returns true only when a new leaf is connected and its local endpoint registered.
     */
    private boolean connectTo(String targetName) {

        if (targetName == null) {
            return false;
        }

        // Compute Properties:
        final Properties props = new Properties();
        // An existing file is read as an XML properties settings file; anything else is taken as a
        // booster address, with a generated name that includes the current time, localhost and
        // port 0.
        final boolean isConfigFile = new File(targetName).exists();
        if (isConfigFile) {
            try {
                props.loadFromXML(new FileInputStream(targetName));
            } catch (IOException e) {
                // A settings load failure returns before the old leaf is touched, so the existing
                // connection stays usable.
                context.println("Failed to load settings file " + targetName);
                return false;
            }
        }
        else {
            props.setProperty("Name", "Leaf " + new Date());
            props.setProperty("IP.host", "localhost");
            props.setProperty("IP.port", "0");
            props.setProperty("booster.address", targetName);
        }
        try {
            // Disconnect existing booster
            if (leaf != null) {
                // The local endpoint is destroyed before shutdown; an IllegalArgumentException is
                // ignored so that shutdown still runs.
                try {
                    leaf.destroyEndpoint(localEndpointId);
                } catch(IllegalArgumentException e) {
                }
                leaf.shutdown();
            }
            // connectLeaf replaces the leaf field; if it fails, leaf is left null and the client
            // is disconnected.
            return connectLeaf(props);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Lists each connection's remote address and state, with its capabilities on an indented
     * second line.
     */
    private class CmdConnections implements Command {
        @Override
        public void execute(StringTokenizer st, CommandContext context) {
            if (leaf == null) {
                context.println("Command requires booster connection");
                return;
            }
            context.println("Connections");
            for (ConnectionInfo connection : leaf.getConnections()) {
                context.println(connection.getRemoteAddress() + "  " + connection.getState());
                context.println("   " + connection.getCapabilities());
            }
        }

        @Override
        public String getName() {
            return "connections";
        }

        @Override
        public String getAbbrev() {
            return "x";
        }

    }

    /**
     * Arguments: "-sort:N" picks the sort column, and any other token becomes a case-insensitive
     * nickname filter (the last one wins). Example: "!e fed -sort:2" lists endpoints whose
     * nickname contains "fed" in any case, sorted by the Name column.
     */
    private class CmdEndpoints implements Command {
        @Override
        public void execute(StringTokenizer st, CommandContext context) {
            if (leaf == null) {
                context.println("Command requires booster connection");
                return;
            }

            int sortColumn = 0;
            String namePattern = ".*";
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (token.startsWith("-sort:")) {
                    // A non-numeric column such as "-sort:x" becomes -1.
                    sortColumn = parseIntOrMinusOne(token.substring("-sort:".length()));
                }
                else {
                    // Wrapping the token in a group keeps alternation inside it: the token "a|b"
                    // gives ".*(a|b).*" rather than ".*a|b.*".
                    namePattern = ".*(" + token + ").*";
                }
            }
            Pattern compiledPattern;            
            try {
                compiledPattern = Pattern.compile(namePattern, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                // An invalid pattern is reported and nothing is listed.
                context.println("Regex syntax error: " + e.getMessage());
                return;
            }
            
            Collection<EndpointInfo> endpoints = leaf.getEndpoints();

            String[] headers = new String[] {"right:Owner", "Id", "Name", "Route", "Home address"};
            List<Object[]> rows = new ArrayList<Object[]>();
            // Unlike the target list, every endpoint type is shown, filtered only by nickname.
            for (EndpointInfo endpoint : endpoints) {

                BoosterConfig.getBoosterPart(endpoint.getId());
                final String nickname = endpoint.getNickname();
                // matches() must match the whole nickname, which is why the pattern is wrapped in
                // ".*".
                if (compiledPattern.matcher(nickname).matches()) {
                    Object[] row = toTableRow(endpoint);
                    rows.add(row);
                }
            }
            TextTable.sortByColumn(rows, sortColumn);
            TextTable.printWithHeaders(headers, rows, context.getOutputStream());
        }

        private Object[] toTableRow(EndpointInfo endpoint) {
            Object[] result = new Object[5];
            result[0] = BoosterConfig.getBoosterPart(endpoint.getId());
            result[1] = BoosterConfig.formatEndpointId(endpoint.getId());
            result[2] = endpoint.getNickname();
            result[3] = endpoint.getAddress().toString() + "(" +endpoint.getHopCount() + ")";
            result[4] = endpoint.getHomeAddress();
            return result;
        }

        @Override
        public String getName() {
            return "endpoints";
        }

        @Override
        public String getAbbrev() {
            return "e";
        }
    }

    /**
     * Registers this client as a client-type endpoint of the booster protocol, with this object as
     * the sink so that replies reach receiveMessage. On failure the leaf is shut down and cleared,
     * which connectLeaf reports as a failed connection.
     */
    private void registerLocalEndpoint(String lanConnectionPoint) {
        try {
            localEndpointId = leaf.registerEndpoint(BoosterManagementProtocol.ENDPOINT_TYPE_CLIENT, BoosterManagementProtocol.BOOSTER_PROTOCOL, lanConnectionPoint, "Remote Booster Management CLUI: " + lanConnectionPoint, this);
        } catch (IOException e) {
            e.printStackTrace();
            context.println("Failed to register local endpoint");
            leaf.shutdown();
            leaf = null;
            return;
        }
    }

    /**
     * Looks up an endpoint by nickname and, once found, links it to the local endpoint.
     */
    private class CmdLocate implements Command {
        @Override
        public void execute(StringTokenizer st, CommandContext context) {
            if (leaf == null) {
                context.println("Command requires booster connection");
                return;
            }

            if (!st.hasMoreTokens()) {
                context.println("Missing nickname");
                return;
            }
            final String nickname = st.nextToken();
            context.println("Locating " + nickname);
            try {
                int count = 3;
                // Runs for count values 3, 2 and 1, three attempts in all with a 500 ms sleep
                // after each miss, about 1.5 seconds at most.
                while (count-- != 0) {
                    final EndpointInfo info = leaf.findEndpoint(nickname);
                    if (info != null) {
                        leaf.link(info.getId(), localEndpointId);
                        context.println("Endpoint located: " + info);
                        return;
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Thrown into its own catch so that "not found" and network errors both print
                // "Failed to locate".
                throw new IOException("Cannot locate endpoint " + nickname);

            } catch (IOException e) {
                context.println("Failed to locate");
                e.printStackTrace();
            }
        }

        @Override
        public String getName() {
            return "locate";
        }

        @Override
        public String getAbbrev() {
            return "l";
        }
    }

    /**
     * Looks up an endpoint by its guid and prints whatever the lookup returns.
     */
    private class CmdGuid implements Command {
        @Override
        public void execute(StringTokenizer st, CommandContext context) {
            if (leaf == null) {
                context.println("Command requires booster connection");
                return;
            }

            if (!st.hasMoreTokens()) {
                context.println("Missing guid");
                return;
            }
            final String guid = st.nextToken();
            context.println("Locating " + guid);
            try {
                final EndpointInfo endpointInfo = leaf.findEndpointByGuid(guid);
                context.println("Found as " + endpointInfo);
            } catch (IOException e) {
                context.println("Failed to locate");
                e.printStackTrace();
            }
        }

        @Override
        public String getName() {
            return "guid";
        }

        @Override
        public String getAbbrev() {
            return "g";
        }
    }

    /**
     * The "verbose" system property sets the java.util.logging level for se.zalvivex.booster (default
     * OFF). Args: a booster address or settings file, then an optional command.
     */
    public static void main(String[] args) {
        // Level.parse accepts level names; uppercasing lets "-Dverbose=fine" work.
        final String property = System.getProperty("verbose", "OFF");
        Level level = Level.parse(property.toUpperCase());
        Logger.getLogger("se.zalvivex.booster").setLevel(level);

        // Arguments after the first are joined with single spaces into one command line. Example:
        // args "host1", "!e", "fed" give target "host1" and command "!e fed".
        final String target = (args.length > 0) ? args[0] : null;
        String command = null;
        if (args.length > 1) {
            final StringBuilder sb = new StringBuilder();
            for(int i = 1; i < args.length ; i++) {
                if (i != 1) {
                    sb.append(' ');
                }
                sb.append(args[i]);
            }
            command = sb.toString();
        }
        new BooRemote(target).startSession(command);
    }

    // The main command loop
    private void startSession(String command) {

        // First connect to target
        if (command != null) {
            // With a command line, the single-line context is the only one on the stack, so the
            // loop ends once it yields no more lines.
            setupContextAndConnect(command);
        }
        else {
            promptForBooster();
        }

        // Without a target (failed connection or booster lookup) the session returns before any
        // commands are registered.
        if (targetName == null) {
            return;
        }

        // Register available commands
        registerCommand(new CmdBooster());
        // Each registration adds both the full name and the abbreviation.
        registerCommand(new CmdTarget());
        registerCommand(new CmdConnections());
        registerCommand(new CmdEndpoints());
        registerCommand(new CmdLocate());
        registerCommand(new CmdGuid());
        registerCommand(new CmdConfig());
        registerCommand(new CmdRun());
        registerCommand(new CmdHelp());
        registerCommand(new CmdQuit());

        // Main command loop
        runCommandLoop();
    }

    /**
     * Connects once with no retry, unlike the console path, and prints no connect message.
     */
    private void setupContextAndConnect(String command) {
        // Push correct context
        pushContext(CommandContextFactory.createSingleLineContext(command));

        // Connect to target
        connectTo(startArg);

        if (leaf == null) {
            return;
        }

        // Set default target to the connected booster
        if (!retargetToBooster()) return;
    }

    private void promptForBooster() {
        context = CommandContextFactory.createConsoleContext();

        // This pushed console context is the stack's base and is never popped. It also replaces
        // the context assigned just above as the current one.
        pushContext(CommandContextFactory.createConsoleContext());

        printHelpIntro();

        // Tries the start argument first; a null argument simply fails and leads to the prompt.
        connectTo(startArg);

        // Repeats until a connection succeeds; each failed attempt has already printed its own
        // error.
        while (leaf == null) {
            context.print("Specify internal address of booster or name of configuration file: ");

            final String response = context.readLine();
            if (response == null) {
                // Input ended before any booster was given; the session ends without a target.
                return;
            }
            connectTo(response);
        }

        // Both values were read from the leaf's booster properties in connectLeaf.
        context.println("Connected to " + boosterName + "(" + boosterId + ")");

        // Set default target to the connected booster
        if (!retargetToBooster()) return;

        context.println("Current target is " + targetName);
    }

    private void runCommandLoop() {
        try {
            while (!quitRequested) {
                try {
                    // The prompt is rebuilt on every pass, so it reflects connection and target
                    // changes made by the previous command.
                    context.prompt(buildPrompt());

                    String aLine = context.readLine();
                    // Null means the current context is exhausted: return to the previous context,
                    // or stop at the base.
                    if (aLine == null) {
                        if (!popContext()) {
                            break;
                        }
                        continue;
                    }
                    dispatchLine(aLine);
                }
                catch (Throwable e) {
                    context.println("Unexpected exception: " + e);
                    e.printStackTrace();
                }
            }
        }
        finally {
            // Tables are written straight to the output stream, which only the next prompt or
            // line flushes; after the last command there is none.
            context.getOutputStream().flush();
            // The leaf is shut down however the loop ends.
            if (leaf != null) {
                leaf.shutdown();
            }
        }
    }

    /**
     * Returns false only on a network error. If the booster is simply not found, findTarget prints
     * a message, true is returned and targetName stays null, which makes startSession return.
     */
    private boolean retargetToBooster() {
        try {
            final EndpointInfo targetInfo = findTarget(boosterId, context);
            if (targetInfo != null) {
                setTarget(targetInfo);
            }
        } catch (IOException e) {
            context.println("Error setting command target '" + boosterId + "'");
            return false;
        }
        return true;
    }

    private void dispatchLine(String aLine) {
        if (aLine.startsWith("!")) {
            runLocalCommand(aLine.substring(1));
        }
        else if (aLine.startsWith("@")) {
            sendToBoosterManagement(aLine.substring(1));

        }
        else {
            sendToTarget(aLine);
        }
    }

    private void printHelpIntro() {
        context.println("Use '!' prefix for local commands, '!help' for help.");
        context.println("Use '!booster <boosterInternalAddr>' to connect to specified booster.");
        context.println("Use '!target <boosterId>|<boosterName>' to set current target");
        context.println("Use '<cmd>' to send command to current target");
        context.println("Use '@<boosterId> <cmd>' to send single command to specified booster's management endpoint");
    }

    /**
     * Example: a local Name of "alpha" with target "b1" gives "[alpha]b1> ". The Name property is
     * the same one connectLeaf stores as boosterName.
     */
    private String buildPrompt() {
        if (leaf == null) {
            return "Not connected > ";
        }
        final String localName = leaf.getBoosterProperties().getProperty("Name");

        // Add the booster name to the prompt
        String result  = "[" + localName + "]";
        if (targetName == null) {
            return result + "No target > ";
        }
        return result + "" + targetName + "> ";
    }

    /**
     * Creates and initialises a fresh leaf from the properties, records the booster's id and name,
     * and registers the local endpoint; returns false if any of these steps leaves leaf null.
     */
    private boolean connectLeaf(Properties props) {
        try {
            leaf = LeafNodeFactory.createLeafNode();
            leaf.init(props);
            // Cleared so that a nickname from the previous connection is not kept; callers
            // retarget afterwards.
            targetName = null;
        } catch (IOException | IllegalArgumentException e) {
            // An unknown host name comes as an IllegalArgumentException from the address lookup.
            context.println("Failed to initialize Leaf");
            context.println(e.getLocalizedMessage());
            leaf = null;
            return false;
        }

        final Properties config = leaf.getBoosterProperties();
        boosterId = config.getProperty("Booster.Id");
        boosterName = config.getProperty("Name");

        // Registered before the local endpoint exists, so report messages can be decoded as soon
        // as any command is sent.
        leaf.registerEndpointMessageFactory(BoosterManagementProtocol.REPORT_EXEC_CMD, ProtobufMessage.FACTORY);

        registerLocalEndpoint(leaf.getLanConnectionPointAddress());

        return leaf != null;
    }

    /**
     * Resolves the target by nickname on every send, without findTarget's id fallback or type
     * check; the link was made when the target was set.
     */
    private void sendToTarget(String targetCmd) {
        if (targetCmd.isEmpty()) {
            return;
        }
        if (leaf == null) {
            context.println("Not connected to booster");
            return;
        }
        // Read into a local once so the null check and the lookup use the same value.
        final String target = targetName;
        if (target == null) {
            context.println("No current booster. Specify with '!target <boosterId>|<boosterName>'");
            return;
        }

        try {

            EndpointInfo endpointInfo = leaf.findEndpoint(target);

            if (endpointInfo == null) {
                context.println("Unknown endpoint: " + target);
                return;
            }
            sendCommandMessage(targetCmd, endpointInfo);
        }
        catch (IOException e) {
            // The stack trace is written to the current context's output rather than to stderr.
            e.printStackTrace(context.getOutputStream());
        }
    }

    /**
     * Sends one command to a named booster without changing the current target.
     */
    private void sendToBoosterManagement(String anArgument) {
        if (anArgument.isEmpty()) {
            return;
        }

        if (leaf == null) {
            context.println("Not connected to booster");
            return;
        }
        try {
            EndpointInfo endpointInfo;
            String targetName;
            String cmd;
            try {
                final StringTokenizer st = new StringTokenizer(anArgument);

                // Get the target booster, either name or internal address
                targetName = nextArgument(st, "booster");

                if (!st.hasMoreTokens()) {
                    context.println("Missing command");
                    return;
                }
                // With an empty delimiter set, this returns the rest of the line including its
                // leading space. Example: "@3 show all" gives target "3" and command " show all".
                cmd = st.nextToken("");

            } catch (ParseException e) {
                context.println(e.getMessage());
                return;
            } catch (IllegalArgumentException e) {
                context.println(e.getMessage());
                return;
            }

            // Accepts a nickname or numeric booster id and rejects endpoints that are not booster
            // management endpoints.
            endpointInfo = findTarget(targetName, context);

            if (endpointInfo == null) {
                context.println("Unknown endpoint: " + targetName);
                return;
            }
            // Linked on every send, since this booster need not be the current target.
            leaf.link(endpointInfo.getId(), localEndpointId);

            sendCommandMessage(cmd, endpointInfo);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the command to the endpoint and waits up to two seconds for the reply.
     */
    private void sendCommandMessage(String cmd, EndpointInfo endpointInfo) {
        final RequestExecCmd.Builder builder = RequestExecCmd.newBuilder();
        builder.setCmd(cmd);
        RequestExecCmd requestExecCmd = builder.build();

        ProtobufMessage message = new ProtobufMessage(
                localEndpointId,
                new int[] {endpointInfo.getId()},
                BoosterManagementProtocol.BOOSTER_PROTOCOL,
                BoosterManagementProtocol.REQUEST_EXEC_CMD,
                requestExecCmd);
        // Created before sending, so a reply that arrives quickly counts down this command's latch
        // and not the previous one.
        replyLatch = new CountDownLatch(1);
        try {
            leaf.sendEndpointMessage(message);
            try {
                // The timeout result is ignored: after two seconds the loop moves on, and a late
                // reply is still printed when it arrives.
                replyLatch.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        } catch (IOException e) {
            context.println("Error sending message: " + e);
        }
    }

    /**
     * The first token is looked up case-sensitively, so "!T" is unknown while "!t" works; the
     * remaining tokens stay in the tokenizer for the command.
     */
    private void runLocalCommand(String aString) {
        final StringTokenizer st = new StringTokenizer(aString);
        if (!st.hasMoreTokens()) {
            return;
        }
        final String cmdName = st.nextToken();
        final Command command = commands.get(cmdName);
        if (command != null) {
            command.execute(st, context);
        }
        else {
            context.println("Unknown command");
        }
    }

    /**
     * The assertions check only when assertions are enabled; both map entries point to the same
     * instance.
     */
    private void registerCommand(Command aCmd) {
        assert !commands.containsKey(aCmd.getName()) : "Duplicate command name: " + aCmd.getName();
        assert !commands.containsKey(aCmd.getAbbrev()) : "Duplicate command abbreviation: " + aCmd.getAbbrev();
        commands.put(aCmd.getName(), aCmd);
        commands.put(aCmd.getAbbrev(), aCmd);
    }

    /**
     * execute receives the tokenizer already positioned after the command name.
     */
    private static interface Command {
        public void execute(StringTokenizer st, CommandContext context);

        String getName();

        String getAbbrev();
    }

    /**
     * The link is made first, so if it throws, the current target is left unchanged.
     */
    private void setTarget(EndpointInfo targetInfo) throws IOException {
        // Make sure link is established
        leaf.link(targetInfo.getId(), localEndpointId);

        targetName = targetInfo.getNickname();
    }

    /**
     * Tries the text as a nickname first; if that fails and it parses as a number n, tries
     * endpoint id BoosterConfig.constructId(n, 0). Example: "7" is looked up as nickname "7", then
     * as constructId(7, 0). "-1" is never tried as an id.
     */
    private EndpointInfo findTarget(String targetName, CommandContext context)
            throws IOException {
        EndpointInfo targetInfo = leaf.findEndpoint(targetName);

        // Try to find the booster using it's id
        int id = parseIntOrMinusOne(targetName);
        if (targetInfo == null && id != -1) {
            int endpointId = BoosterConfig.constructId(id, 0);
            targetInfo = leaf.findEndpointById(endpointId);
        }

        if (targetInfo == null) {
            context.println("Unknown booster: " + targetName);
            return null;
        }

        // Only booster management endpoints are valid targets
        if (targetInfo.getProtocol() == BoosterManagementProtocol.BOOSTER_PROTOCOL
        && targetInfo.getType() == BoosterManagementProtocol.ENDPOINT_TYPE_BOOSTER) {
            return targetInfo;
        }
        context.println("Target " + targetName + " is not a Booster Management endpoint");
        return null;
    }

    /**
     * Reports the missing component through a ParseException at offset 0.
     */
    private String nextArgument(StringTokenizer st, String componentType)
    throws ParseException {
        if (!st.hasMoreTokens()) {
            throw new ParseException("Missing " + componentType, 0);
        }
        return st.nextToken();
    }

    /**
     * Example: "12" gives 12, "abc" gives -1; an input of "-1" cannot be told apart from a
     * non-number.
     */
    private int parseIntOrMinusOne(String string) {
        int result = -1;
        try {
            result = Integer.parseInt(string);
        } catch (NumberFormatException e) {
            // Not a number; -1 is returned
        }
        return result;
    }
}
