/*
 * Writes a server-licence settings file into a fresh temp folder and builds a LicenseValidation
 * from it, together with a licence file that does not exist. The settings name a server URI,
 * edition 7000 and default=true. The test then waits for the first listener outcome. Every URI
 * points at the loopback address, where no server answers: a free port with or without the tcp
 * scheme, or port 70000. Each case must end in ACCESS_ERROR, never in acceptance. A callback can
 * inspect the validation after the failure, before stop runs in finally.
 */
package se.zalvivex.plpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import se.zalvivex.booster.LoopbackBoosters;
import se.zalvivex.plpp.LicenseListener.FailReason;
import se.zalvivex.plpp.model.LicenseInfo2;
import se.zalvivex.plpp.storage.SettingsBundle;

/**
 * Licence-server mode set in the settings file, pointed at a port on this machine where nothing
 * listens: the check fails as an access error and the licence stays invalid.
 */
class LicenseServerUnreachableTest {

    @Test
    @Timeout(20)
    void unreachableServerIsAnAccessErrorAndNoLicence() throws Exception {
        // After the failure, the current licence is neither the default one nor tied to a server
        // URI, despite default=true in the file.
        assertEquals(FailReason.ACCESS_ERROR, failReasonFor("tcp://127.0.0.1:" + LoopbackBoosters.freePort(), validation -> {
            assertFalse(validation.getLicense().isDefault);
            assertTrue(validation.getLicense().serverUri.isEmpty());
        }));
    }

    @Test
    @Timeout(20)
    void hostAndPortWithoutSchemeIsContacted() throws Exception {
        // Without a scheme, the host and port are still tried as the server address, which again
        // fails with an access error.
        assertEquals(FailReason.ACCESS_ERROR, failReasonFor("127.0.0.1:" + LoopbackBoosters.freePort(), validation -> { }));
    }

    @Test
    @Timeout(20)
    void portOutOfRangeIsReported() throws Exception {
        // 70000 is above 65535, the highest TCP port, yet it is reported as an access error like
        // the others.
        assertEquals(FailReason.ACCESS_ERROR, failReasonFor("tcp://127.0.0.1:70000", validation -> { }));
    }

    private static FailReason failReasonFor(String serverUri, Consumer<LicenseValidation> check) throws Exception {
        Path dir = Files.createTempDirectory("licserver");
        File serverSettings = dir.resolve("booster.server_license").toFile();
        // Edition 7000 matches the only allowed edition passed below.
        Files.writeString(serverSettings.toPath(), "serverURI=" + serverUri + "\nedition=7000\ndefault=true\n");
        LicenseValidation validation = LicenseValidation.LicenseValidationFactory.createFromFiles(
                dir.resolve("booster.license").toFile(), serverSettings, 128, 256, 1024, new int[] {7000}, true,
                LicenseValidation.CheckingMode.CONTINUE_CHECKING_ON_LICENSE_FAILURE);
        // Acceptance completes the future exceptionally, so get throws and the test fails quickly
        // instead of waiting.
        CompletableFuture<FailReason> failed = new CompletableFuture<>();
        validation.addListener(new LicenseListener() {
            @Override
            public void onLicenseAccepted(LicenseInfo2 license, SettingsBundle settings, Message message) {
                failed.completeExceptionally(new AssertionError("accepted: " + message));
            }

            @Override
            public void onLicenseFailed(SettingsBundle settingsBundle, Message failureMessage, FailReason failReason) {
                failed.complete(failReason);
            }

            @Override
            public void onMessage(Message message) {
            }
        });
        try {
            validation.start();
            // Waits at most 10 seconds for the first outcome. Later callbacks change nothing,
            // because complete on a finished future has no effect.
            FailReason reason = failed.get(10, TimeUnit.SECONDS);
            check.accept(validation);
            return reason;
        } finally {
            validation.stop();
        }
    }
}
