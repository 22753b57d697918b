package se.zalvivex.booster;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Two peered booster nodes on 127.0.0.1 (ids 1 and 2, named alpha and beta) behind an availability
 * check of the test's own, each with a 002 leaf holding one endpoint; BooRemote is run against them
 * with its standard streams redirected.
 */
final class BooRemoteFixture {

    private final LoopbackBoosters boosters = new LoopbackBoosters();
    final BoosterNode alpha;
    final BoosterNode beta;
    final String betaEndpointGuid;

    BooRemoteFixture() throws Exception {
        int alphaExt = LoopbackBoosters.freePort();
        int betaExt = LoopbackBoosters.freePort();
        String list = LoopbackBoosters.boosterList(alphaExt, betaExt);
        alpha = startNode("alpha", 1, alphaExt, list);
        beta = startNode("beta", 2, betaExt, list);
        LoopbackBoosters.waitFor(() -> LoopbackBoosters.online(alpha, "beta") && LoopbackBoosters.online(beta, "alpha"));
        LeafNode alphaLeaf = boosters.startLeaf(alpha);
        LeafNode betaLeaf = boosters.startLeaf(beta);
        alphaLeaf.registerEndpoint(7, 1, "federate-a", "alpha side", new EndpointSink.Adapter());
        betaEndpointGuid = betaLeaf.getEndpointGuid(
                betaLeaf.registerEndpoint(7, 1, "federate-b", "beta side", new EndpointSink.Adapter()));
        LoopbackBoosters.waitFor(() -> alpha.getExternalEndpoints().size() >= 4 && beta.getExternalEndpoints().size() >= 4);
    }

    void stop() {
        boosters.stop();
    }

    String address(BoosterNode node) {
        return LoopbackBoosters.address(node);
    }

    /**
     * Runs BooRemote.main as a user would, with the given lines as standard input, and returns what
     * it wrote to standard output.
     */
    static String run(String input, String... args) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(bytes, true));
        try {
            BooRemote.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String output = bytes.toString();
        System.out.println(output);
        return output;
    }

    private BoosterNode startNode(String name, int id, int extPort, String list) {
        return boosters.startNode(name, id, extPort, list, "",
                (line, context) -> context.println(name + " ran: " + line), () -> true);
    }
}
