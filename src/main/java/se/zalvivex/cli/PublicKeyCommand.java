package se.zalvivex.cli;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * users key &lt;name&gt;: stores the ssh public keys of an account, pasted in OpenSSH format and
 * ended with an empty line, for {@link UserKeyAuthenticator}.
 */
public class PublicKeyCommand extends AccountCommand {
    private final String keysDirectory;

    public PublicKeyCommand(String keysDirectory) {
        this.keysDirectory = keysDirectory;
    }

    @Override
    public void execute() throws IOException {
        String name = existingUser();
        if (name == null) {
            return;
        }
        out.println("Paste the public key, end with an empty line:");
        prepare();
        String keys = console.readLines();
        File file = UserKeyAuthenticator.keyFile(keysDirectory, name);
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.write(file.toPath(), keys.getBytes(StandardCharsets.UTF_8));
        out.println("Public key of user '" + name + "' stored in '" + file.getAbsolutePath() + "'");
    }
}
