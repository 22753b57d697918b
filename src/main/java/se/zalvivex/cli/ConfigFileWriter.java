package se.zalvivex.cli;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigRenderOptions;

/**
 * Writes settings to a file in HOCON format, without origin comments. The file is overwritten.
 */
public class ConfigFileWriter {

    private ConfigFileWriter() {
    }

    public static void write(File file, Config config) throws IOException {
        ConfigRenderOptions options = ConfigRenderOptions.defaults().setOriginComments(false).setJson(false);
        Files.write(file.toPath(), (config.root().render(options) + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
    }
}
