package se.zalvivex.booster.apps;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.zalvivex.booster.apps.BoosterShellTest.run;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import se.zalvivex.booster.LoopbackBoosters;

/**
 * The server of BoosterShellTest with its core online (reached past the licence check by the
 * test alone), peering with beta, whose leaf serves the endpoint "pong".
 */
@Timeout(120)
class BoosterShellOnlineTest {

    @BeforeAll
    @Timeout(60)
    static void startServer() throws Exception {
        BoosterShellTest.startServer(LoopbackBoosters.freePort(), LoopbackBoosters.freePort(), true);
    }

    @AfterAll
    @Timeout(30)
    static void stopServer() throws Exception {
        BoosterShellTest.stopServer();
    }

    @Test
    void onlineCoreCommands() throws Exception {
        long end = System.currentTimeMillis() + LoopbackBoosters.WAIT_MILLIS;
        String endpoints = run("show endpoints");
        while (!endpoints.contains("External  2.1  pong") && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            endpoints = run("show endpoints");
        }
        assertTrue(endpoints.contains("Internal  1.0  alpha  Booster Mgmt"), endpoints);
        assertTrue(endpoints.contains("External  2.1  pong"), endpoints);
        assertTrue(run("show peers").matches("(?s).* 2  beta  127\\.0\\.0\\.1:\\d+  Online  direct.*"));
        String topology = run("show topology");
        assertTrue(topology.contains(" 1  alpha    this booster  beta") && topology.contains(" 2  beta     Online        alpha"),
                topology);
        assertTrue(run("show status").contains("LAN connection point: 127.0.0.1:"));
        assertTrue(run("ping beta").matches("(?s)Pinging beta .*(Reply from 127\\.0\\.0\\.1:\\d+: \\d+ ms\n){4}"));
        run("enable");
        String unreg = run("unreg -y pong");
        assertTrue(unreg.contains("    2  2.1  pong") && unreg.endsWith("Endpoints deleted\n"), unreg);
        assertTrue(run("purge beta").contains("Purging beta (2)"));
        // A change that restarts the online core is warned of before the question; "no" keeps it.
        run("configure", "admin", "name Bob", "exit");
        assertTrue(run("exit", "no").contains("Configuration change will disrupt connections to peers and applications\n"
                + "Do you want to save the changes?"));
        assertTrue(run("show status").contains("LAN connection point"));
        run("shutdown");
        assertTrue(run("show status").contains("Core is offline"));
    }
}
