/*
 * Command-line options parsed by JCommander for the booster server. Positional arguments become
 * config files, and the named flags choose service mode, output mirroring, and the paths of the
 * booster lists and keystore.
 */
package se.zalvivex.booster.apps;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.converters.FileConverter;

public class ServerOptions {
  /**
   * Having no names makes this JCommander's main parameter, so every positional argument is
   * converted to a File and collected here.
   */
  @Parameter(description = "config-file", converter = FileConverter.class)
  public List<File> configFiles = new ArrayList<>();

  @Parameter(names = "--service-mode", description = "Run in service mode")
  public boolean serviceMode = false;

  /**
   * arity 1 means the flag takes an explicit value such as --mirror false; without the flag,
   * mirroring is on.
   */
  @Parameter(names = "--mirror", description = "Mirror output to logging", arity = 1)
  public boolean mirrorOutput = true;

  /**
   * The default paths are relative to the working directory, under conf.
   */
  @Parameter(names = "--gbl", description = "Specify name of booster list", converter = FileConverter.class)
  public File boosterListFile = new File("conf", "boosterlist.conf");
  @Parameter(names = "--cbl", description = "Specify name of child booster list", converter = FileConverter.class)
  public File childBoosterListFile = new File("conf", "childboosterlist.conf");

  @Parameter(names = "--keystore", description = "Specify name of keystore", converter = FileConverter.class)
  public File keystoreFile = new File("conf", "keystore.p12");

  /**
   * help = true makes JCommander skip required-parameter checks when this flag is given; hidden
   * keeps it out of the usage text.
   */
  @Parameter(names = "--help", help = true, hidden = true)
  public boolean showHelp = false;
}
