package se.zalvivex.booster.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The booster server started as a new user would, in an empty directory of a machine with no
 * licence: it prints its own activation message, waits for a line on the console and ends.
 */
class BoosterAppNoLicenceTest {

    @Test
    @Timeout(60)
    void withoutLicencePrintsActivationMessageAndEnds() throws Exception {
        Path dir = Files.createTempDirectory("boosterapp");
        Process process = BoosterShellTest.startJava(dir, BoosterApp.class.getName());
        process.getOutputStream().write('\n');
        process.getOutputStream().close();
        assertTrue(process.waitFor(50, TimeUnit.SECONDS));
        String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.exitValue(), text);
        assertTrue(text.contains("Failed to get license: No license is configured yet"), text);
        assertTrue(text.contains("To activate a license, run the Example Booster(tm) License Activator tool and then restart Booster(tm)."), text);
        assertTrue(text.contains("Press any key to shut down Booster(tm)."), text);
    }
}
