/*
 * Runs an interactive first-time setup over the CLI. It reads the controller's booster list and
 * picks one of five paths. A two-entry list with a port-0 entry is treated as an existing child
 * and asks no role question. Otherwise the operator says whether this is a child, and the answer
 * chooses among child, standalone, new-child and new-standalone flows. Each flow stores its
 * answers in SetupWizard fields, prints a summary, asks for confirmation and calls saveSettings,
 * which writes changed keys through CommandContext2. The no-list child flow also stops the
 * controller, writes a two-entry booster list and reloads the config.
 */
package se.zalvivex.booster.apps;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;
import se.zalvivex.booster.config.BoosterConfig;
import se.zalvivex.booster.util.ConfigProperties;
import se.zalvivex.booster.util.net.BoosterAddress;
import se.zalvivex.booster.util.net.NetworkAdapter;
import se.zalvivex.cli.CliCommand;
import se.zalvivex.cli.CommandContext2;
import se.zalvivex.cli.table.TextTable;

public class SetupCommand extends CliCommand {

  private final BoosterController settingsStore;
  private final CommandContext2 configFile;

  public SetupCommand(BoosterController settingsStore, CommandContext2 configFile) {
    this.settingsStore = settingsStore;
    this.configFile = configFile;
  }

  @Override
  public void execute() throws IOException {
    // Typesafe getConfig throws if the tree has no "Boosters" object; an empty object leads to the
    // wizard without a list.
    Config boosterListTree = settingsStore.getBoosterList();
    Config boosterListConfig = boosterListTree.getConfig("Boosters");
    Set<String> boosterNames = boosterListConfig.root().keySet();
    SetupWizard wizard;
    if (boosterNames.isEmpty()) {
      wizard = new SetupWizard();
    } else {
      wizard = new SetupWizard(boosterListTree, boosterListConfig, boosterNames);
    }
    wizard.run();
  }

  /**
   * Both sides of the saveSettings comparison are produced with render(), so quoting of string
   * values is the same on each side; a missing key yields null, which never equals a rendered
   * value.
   */
  private String getOptionalString(Config config, String key) {
    if (config.hasPath(key)) return config.getValue(key).render();
    return null;
  }

  /**
   * Holds every answer as a field so the configure flows, printSummary and saveSettings can share
   * them; one instance serves a single run.
   */
  private class SetupWizard {

    /**
     * Set only by the three-argument constructor. Without a list, boosterListRoot,
     * boosterListConfig and boosterNames stay null, and the flows reached then only touch
     * boosterListConfig behind null checks.
     */
    private final boolean hasBoosterList;
    private final Config boosterListRoot;
    private final Config boosterListConfig;
    private final Set<String> boosterNames;
    private String adminName;
    private String adminPhone;
    private String adminEmail;
    private String boosterName;
    private int boosterId;
    private NetworkAdapter externalAdapter;
    private int externalPort;
    private NetworkAdapter[] adapters;
    private NetworkAdapter internalAdapter;
    private int internalPort;
    private boolean isChild;

    /**
     * A name and host pair taken from the booster list; printSummary searches these to report
     * another booster using the chosen external address.
     */
    private class BoosterEntry {
      private final String name;
      private final String address;
      private final int port;

      public BoosterEntry(String name, String address, int port) {
        this.name = name;
        this.address = address;
        this.port = port;
      }

      public String getName() {
        return name;
      }

      public String getAddress() {
        return address;
      }
    }

    /**
     * Appended to on each promptBoosterFromList call and never cleared within a wizard.
     */
    private final List<BoosterEntry> adapterEntries = new ArrayList<>();

    public SetupWizard(Config boosterListRoot, Config boosterListConfig, Set<String> boosterNames) {
      hasBoosterList = true;
      this.boosterListRoot = boosterListRoot;
      this.boosterListConfig = boosterListConfig;
      this.boosterNames = boosterNames;
    }

    public SetupWizard() {
      hasBoosterList = false;
      boosterListRoot = null;
      boosterListConfig = null;
      boosterNames = null;
    }

    /**
     * Admin details and adapters are gathered first on every path, because every flow prints admin
     * fields and every flow prompts for an internal adapter from the adapters array.
     */
    private void run() throws IOException {
      out.println("Initial setup (after factory reset)");
      promptAdmin();
      loadAdapters();
      if (hasBoosterList) {
        // For example, a list with A at "host:8686" and B with port 0 goes straight to
        // configureExistingChild.
        if (isTwoBoosterSetup()) {
          configureExistingChild();
        } else {
          promptIsChild();
          if (isChild) {
            // A child needs exactly its own entry and its parent's; any other count returns
            // without saving anything.
            if (boosterNames.size() != 2) {
              out.println("Booster list for child booster shall only contain child and parent");
              return;
            }
            configureChild();
          } else {
            configureStandalone();
          }
        }
      } else {
        promptIsChild();
        if (isChild) {
          configureNewParent();
        } else {
          configureNewStandalone();
        }
      }
    }

    private void configureStandalone() throws IOException {
      promptBoosterFromList();
      promptExternalAdapter();
      skipStep();
      promptInternalAdapter();
      printSummary();

      if (prompter.confirm("Do you want to use these settings? [yes/no]: ")) {
        saveSettings();
      } else {
        out.println("Setup aborted.");
      }
    }

    /**
     * The operator picks the child entry from the table, and the remaining entry is taken as the
     * parent. The loop keeps the last name that differs from the choice, which with exactly two
     * names (checked in run) is the single other entry.
     */
    private void configureChild() throws IOException {
      out.println("Select child booster.");
      promptBoosterFromList();
      String parentName = null;
      int parentId = 0;
      BoosterAddress parentAddress = null;
      for (String name : boosterNames) {
        if (!name.equals(boosterName)) {
          Config entryConfig = ConfigProperties.subtree(boosterListConfig, name);
          parentName = name;
          parentId = entryConfig.getInt("id");
          parentAddress = BoosterAddress.parse(entryConfig.getString("address"));
        }
      }
      // Reached only when no listed name differs from the chosen one; then parentAddress would be
      // null and the summary below could not print.
      if (parentName == null) throw new RuntimeException("'setup' unable to locate parent booster");
      // Child boosters are given the all-adapters entry and port 0 for the external side instead
      // of prompting.
      externalAdapter = new NetworkAdapter("all", "all", "All adapters");
      externalPort = 0;
      promptInternalAdapter();

      out.println();
      out.println("Summary:");
      out.println("- Admin name:             " + adminName );
      out.println("- Admin phone:            " + adminPhone );
      out.println("- Admin email:            " + adminEmail );
      out.println("- Booster name:           " + boosterName );
      out.println("- Booster id:             " + boosterId );
      out.println("- Parent booster name:    " + parentName );
      out.println("- Parent booster id:      " + parentId );
      out.println("- Parent booster address: " + parentAddress.getHost() );
      out.println("- Parent booster port:    " + parentAddress.getPort() );
      out.println("- Internal adapter:       " + internalAdapter.getDescription());
      out.println("- Internal port:          " + internalPort);

      if (prompter.confirm("Do you want to use these settings? [yes/no]: ")) {
        saveSettings();
      } else {
        out.println("Setup aborted.");
      }
    }

    private void configureNewStandalone() throws IOException {
      // Arguments after the prompt are the accepted range and the value shown in place of %s, here
      // 1 up to BoosterConfig.MAX_BOOSTER_ID with 1.
      boosterId = prompter.readInt(out, "Enter id for this booster (1-255): ", 1, BoosterConfig.MAX_BOOSTER_ID, 1);
      promptBoosterName();
      promptExternalAdapter();
      skipStep();
      promptInternalAdapter();
      printSummary();

      if (prompter.confirm("Do you want to use these settings? [yes/no]: ")) {
        saveSettings();
      } else {
        out.println("Setup aborted.");
      }
    }

    /**
     * Used when no booster list exists and the operator answers that this is a child. Parent
     * details are typed in and not checked against any network.
     */
    private void configureNewParent() throws IOException {
      boosterId = prompter.readInt(out, "Enter id for this booster (1-255): ", 1, BoosterConfig.MAX_BOOSTER_ID, 1);
      String name = settingsStore.getName();
      boosterName = prompter.readString("Enter name for this booster (%s): ", name + " Booster");
      out.println();
      int parentBoosterId = prompter.readInt(out, "Enter Parent booster id (1-255): ", 1, BoosterConfig.MAX_BOOSTER_ID, 1);
      String parentBoosterName = prompter.readLine("Enter Parent booster name: ");
      String parentBoosterAddress = prompter.readString("Enter Parent booster address (%s): ", "localhost");
      int parentBoosterPort = prompter.readInt(out, "Enter Parent booster port (%s): ", 1, 65535, 8686);
      externalAdapter = new NetworkAdapter("all", "all", "All adapters");
      externalPort = 0;
      out.println();

      promptInternalAdapter();
      out.println();
      out.println("Summary:");
      out.println("- Admin name:             " + adminName );
      out.println("- Admin phone:            " + adminPhone );
      out.println("- Admin email:            " + adminEmail );
      out.println("- Booster name:           " + boosterName );
      out.println("- Booster id:             " + boosterId );
      out.println("- Parent booster name:    " + parentBoosterName);
      out.println("- Parent booster id:      " + parentBoosterId );
      out.println("- Parent booster address: " + parentBoosterAddress );
      out.println("- Parent booster port:    " + parentBoosterPort);
      out.println("- Internal adapter:       " + internalAdapter.getDescription());
      out.println("- Internal port:          " + internalPort);

      if (prompter.confirm("Do you want to use these settings? [yes/no]: ")) {

        // The controller is stopped before anything is written; if saveSettings then returns
        // false, the method returns with the controller stopped and no booster list written.
        settingsStore.stop();

        if (!saveSettings()) return;
        // Builds a tree with a Name key and two entries under Boosters. For a parent "P" with id 2
        // at port 8686 and a child "C" with id 5, it holds Boosters.P {id=2, address=P's address
        // string} and Boosters.C {id=5, address="indirect:0"}. withFallback merges the two
        // Boosters objects instead of replacing one, and atKey treats each booster name as one
        // key, not a path.
        Config topLevel = ConfigFactory.empty();
        topLevel = topLevel.withValue("Name", ConfigValueFactory.fromAnyRef("Booster list for child booster " + boosterName));

        BoosterAddress parentAddress = BoosterAddress.of(parentBoosterAddress, parentBoosterPort);
        Config config = topLevel.withFallback(ConfigFactory.empty()
            .withValue("id", ConfigValueFactory.fromAnyRef(parentBoosterId))
            .withValue("address", ConfigValueFactory.fromAnyRef(parentAddress.toString()))
            .atKey(parentBoosterName)
            .atKey("Boosters").root())
            .withFallback(ConfigFactory.empty()
              .withValue("id", ConfigValueFactory.fromAnyRef(boosterId))
              .withValue("address", ConfigValueFactory.fromAnyRef("indirect:0"))
              .atKey(boosterName)
              .atKey("Boosters").root());
        settingsStore.saveBoosterList(config);
        // Reloading after the save makes the controller read the list that was just written.
        settingsStore.reloadConfig();
        out.println("A booster list has been generated and saved as '" + settingsStore.getBoosterListFile() + "'");
      } else {
        out.println("Setup aborted.");
      }
    }

    /**
     * No name or id is asked for; both come from the list's port-0 entry, and the parent comes
     * from the entry with a nonzero port.
     */
    private void configureExistingChild() throws IOException {
      isChild = true;
      String listName = boosterListRoot.getString("Name");
      out.println("Reading booster list '" + listName + "' ('" + settingsStore.getBoosterListFile() + "')...");
      out.println("This booster is a child booster");
      boosterName = findChildBooster();
      boosterId = ConfigProperties.subtree(boosterListConfig, findChildBooster()).getInt("id");
      out.println("Booster id: " + boosterId);
      out.println("Booster name: " + findChildBooster());
      String parentName = findParentBooster();
      Config parentConfig = ConfigProperties.subtree(boosterListConfig, parentName);
      int parentBoosterId = parentConfig.getInt("id");
      out.println("Parent booster id: " + parentBoosterId);
      out.println("Parent booster name: " + parentName);
      BoosterAddress parentBoosterAddress = BoosterAddress.parse(parentConfig.getString("address"));
      out.println("Parent booster address: " + parentBoosterAddress.getHost());
      out.println("Parent booster port: " + parentBoosterAddress.getPort());

      // As in the other child flows, the external side is fixed to all adapters and port 0.
      externalAdapter = new NetworkAdapter("all", "all", "All adapters");
      externalPort = 0;
      out.println();
      promptInternalAdapter();
      out.println();
      out.println("Summary:");
      out.println("- Admin name:             " + adminName );
      out.println("- Admin phone:            " + adminPhone );
      out.println("- Admin email:            " + adminEmail );
      out.println("- Booster name:           " + boosterName );
      out.println("- Booster id:             " + boosterId );
      out.println("- Parent booster name:    " + parentName );
      out.println("- Parent booster id:      " + parentBoosterId );
      out.println("- Parent booster address: " + parentBoosterAddress.getHost() );
      out.println("- Parent booster port:    " + parentBoosterAddress.getPort() );
      out.println("- Internal adapter:       " + internalAdapter.getDescription());
      out.println("- Internal port:          " + internalPort);
      out.println("- Is a child Booster:     " + (isChild ? "Yes" : "No"));

      if (prompter.confirm("Do you want to use these settings? [yes/no]: ")) {
        saveSettings();
      } else {
        out.println("Setup aborted.");
      }
    }

    /**
     * Returns the first name whose parsed address has port 0; with two such entries, the result
     * follows keySet iteration order.
     */
    private String findChildBooster() {
      for (String name : boosterNames) {
        Config entryConfig = ConfigProperties.subtree(boosterListConfig, name);
        BoosterAddress address = BoosterAddress.parse(entryConfig.getString("address"));
        if (address.getPort() == 0) {
          return name;
        }
      }
      throw new RuntimeException("'setup' unable to locate child booster");
    }

    /**
     * If every entry has port 0, this throws; isTwoBoosterSetup does not rule that case out.
     */
    private String findParentBooster() {
      for (String name : boosterNames) {
        Config entryConfig = ConfigProperties.subtree(boosterListConfig, name);
        BoosterAddress address = BoosterAddress.parse(entryConfig.getString("address"));
        if (address.getPort() != 0) {
          return name;
        }
      }
      throw new RuntimeException("'setup' unable to locate parent booster");
    }

    /**
     * True only when there are exactly two names and at least one has port 0; the other entry's
     * port is not checked here.
     */
    private boolean isTwoBoosterSetup() {
      if (boosterNames.size() != 2) return false;
      for (String name : boosterNames) {
        Config entryConfig = ConfigProperties.subtree(boosterListConfig, name);
        BoosterAddress address = BoosterAddress.parse(entryConfig.getString("address"));
        if (address.getPort() == 0) {
          return true;
        }
      }
      return false;
    }

    private void promptAdmin() throws IOException {
      // The current values become the defaults offered at each prompt; getString throws if any of
      // the three Admin keys is missing from the config.
      String adminNameValue = configFile.getConfig().getString("booster.Admin.name");
      String adminPhoneValue = configFile.getConfig().getString("booster.Admin.phone");
      String adminEmailValue = configFile.getConfig().getString("booster.Admin.email");
      adminName = prompter.readString("Enter administrator name (%s): ", adminNameValue);
      adminPhone = prompter.readString("Enter administrator phone number (%s): ", adminPhoneValue);
      adminEmail = prompter.readString("Enter administrator email address (%s): ", adminEmailValue);
      out.println();
    }

    /**
     * Requires a list, so it is called only on the list branches.
     */
    private void promptBoosterFromList() throws IOException {
      String listName = boosterListRoot.getString("Name");
      out.println("Booster list '" + listName + "' ('" + settingsStore.getBoosterListFile() + "'):");

      // If two entries share an id, both rows are shown but idNames keeps the name put last for
      // that id.
      Map<Integer, String> idNames = new HashMap<>();
      List<String[]> tableRows = boosterNames.stream().map((String boosterName) -> {
        Config entryConfig = ConfigProperties.subtree(boosterListConfig, boosterName);
        int id = entryConfig.getInt("id");
        BoosterAddress boosterAddress = BoosterAddress.parse(entryConfig.getString("address"));

        String[] tableRow = new String[] {
            String.valueOf(id),
            boosterName,
            boosterAddress.getHost(),
            String.valueOf(boosterAddress.getPort())
        };
        // Filled as a side effect of the mapping, so each booster listed in the table also becomes
        // a BoosterEntry.
        adapterEntries.add(new BoosterEntry(boosterName, boosterAddress.getHost(), boosterAddress.getPort()));
        idNames.put(id, boosterName);
        return tableRow;
      }).collect(Collectors.toList());

      // Sorts numerically by parsing the id cell, so ids 10 and 2 are ordered 2, 10 rather than in
      // text order.
      Collections.sort(tableRows, Comparator.comparingInt(arr -> Integer.parseInt(arr[0])));
      TextTable.print(tableRows, out);
      List<String> idList = tableRows.stream().map(arr -> arr[0]).collect(Collectors.toList());
      String str = prompter.readChoice(out, idList, "", "Please enter id that matches this booster: ");
      // The chosen id string is turned back into an int and mapped to its name through idNames.
      boosterId = Integer.parseInt(str);
      boosterName = idNames.get(boosterId);
      out.println("Booster name has been set to " + boosterName);
      out.println("Booster id has been set to " + boosterId);
      out.println();
    }

    private void promptBoosterName() throws IOException {
      String name = settingsStore.getName();
      boosterName = prompter.readString("Enter name for this booster (%s): ", name + " Booster");
      out.println();
    }

    private void loadAdapters() throws UnknownHostException {
      List<NetworkAdapter> list = settingsStore.getPeerAddresses();
      // The peer list must be modifiable because the all-adapters entry is appended to it. Being
      // last, it is shown as number adapters.length, the default passed to readIndex in both
      // adapter prompts.
      list.add(new NetworkAdapter("all", "all", "All adapters"));
      adapters = list.toArray(new NetworkAdapter[list.size()]);
    }

    private void promptExternalAdapter() throws IOException {
      BoosterAddress address = null;
      // Only with a list, and only after boosterName is set. Its host marks the matching adapter,
      // and its port becomes the default port.
      if (boosterListConfig != null) {
        Config entryConfig = ConfigProperties.subtree(boosterListConfig, boosterName);
        address = BoosterAddress.parse(entryConfig.getString("address"));
      }
      String addr = "";
      if (address != null) addr = address.getHost();

      out.println("Please select adapter for connecting to peer boosters.");
      out.println("Available network adapters:");
      for (int i = 0; i < adapters.length; i++) {
        NetworkAdapter na = adapters[i];
        String alert = "";
        // Flags the adapter whose address equals the host configured for this booster; with no
        // list, addr is empty and nothing is flagged.
        if (na.getAddress().equals(addr)) alert = "    ***** matches address from booster list *****";
        out.println("" + (i+1) + ". " + na.getDescription() + alert);
      }
      int index = prompter.readIndex(out, 0, adapters.length, adapters.length, "Please select adapter for connecting to peer boosters (%s): ");
      externalAdapter = adapters[index];

      // Defaults to 8686 without a list; with one, the configured port is offered instead.
      int p = 8686;
      if (address != null) p = address.getPort();
      externalPort = prompter.readInt(out, "Please select port for accepting connections from other boosters (%s): ", 0, 65535, p);
      out.println();
    }

    // Intentionally does nothing.
    private void skipStep() throws IOException {
    }

    /**
     * Unlike the external prompt, nothing is compared with the booster list; the default internal
     * port is 8688.
     */
    private void promptInternalAdapter() throws IOException {
      out.println("Please select adapter for accepting connections from applications.");
      out.println("Available network adapters:");
      for (int i = 0; i < adapters.length; i++) {
        NetworkAdapter na = adapters[i];
        out.println("" + (i+1) + ". " + na.getDescription() + "");
      }
      int index = prompter.readIndex(out, 0, adapters.length, adapters.length, "Please select adapter for accepting connections from applications (%s): ");
      internalAdapter = adapters[index];
      internalPort = prompter.readInt(out, "Please select port for accepting connections from applications (%s): ", 0, 65535, 8688);
    }

    private boolean promptIsChild() throws IOException {
      isChild = prompter.confirm("Is this Booster a child booster? [yes/no]: ");
      return isChild;
    }

    /**
     * Used by the two standalone flows. With a list, it compares the external choice with this
     * booster's list entry and prints warnings only; nothing is blocked, and the operator can
     * still confirm.
     */
    private void printSummary() {
      out.println();
      out.println("Summary:");
      out.println("- Booster name:        " + boosterName);
      out.println("- Booster id:          " + boosterId);
      out.println("- Admin name:          " + adminName);
      out.println("- Admin phone:         " + adminPhone);
      out.println("- Admin email:         " + adminEmail);
      out.println("- External adapter:    " + externalAdapter.getDescription());
      out.println("- External port:       " + externalPort);
      out.println("- Internal adapter:    " + internalAdapter.getDescription());
      out.println("- Internal port:       " + internalPort);
      out.println("- Is a child Booster:  " + (isChild ? "Yes" : "No"));

      if (boosterListConfig != null) {
        boolean errorInCurrentSettings = false;
        BoosterAddress address = BoosterAddress.parse(
          ConfigProperties.subtree(boosterListConfig, boosterName).getString("address"));
        String addr = address.getHost();

        // The all-adapters choice is never reported as an address mismatch. A specific adapter is
        // reported when its address differs from the configured host.
        if (!externalAdapter.getAddress().equals("all") && !externalAdapter.getAddress().equals(addr)) {
          // find other booster with same adapter, if any
          BoosterEntry otherEntry = null;
          // Looks for another listed booster already configured with the chosen address, to name
          // it in the warning.
          for (BoosterEntry e : adapterEntries) {
            if (!e.getName().equals(boosterName) && e.getAddress().equals(externalAdapter.getAddress())) {
              otherEntry = e;
              break;
            }
          }
          out.println("Specified adapter (" + externalAdapter.getAddress()
              + ") doesn't match configured address in booster list (" + addr + ").");
          errorInCurrentSettings = true;
          if (otherEntry != null) {
            String name = otherEntry.getName();
            out.println("Booster " + name + " in booster list also uses address " + externalAdapter.getAddress() + ".");
          }
        }
        int port = address.getPort();
        // For example, choosing 8687 when the list says 8686 prints a port mismatch, even if the
        // adapter matched.
        if (externalPort != port) {
          out.println("Specified port (" + externalPort + ") doesn't match configured port in booster list (" + port + ").");
          errorInCurrentSettings = true;
        }
        if (errorInCurrentSettings) {
          out.println("Please double-check your configuration. (This may be correct if you use port forwarding.)");
        }
      }
    }

    /**
     * Clears settings first so no values are left over from earlier. The whole new config is
     * passed to save, along with only those keys the file knows (hasSetting) whose rendered value
     * differs. For example, an Ext.IP.port of 8686 over an existing 8686 is left out. Returns false
     * when the file could not be written.
     */
    private boolean saveSettings() {
      settings.clear();
      settings.set("booster.Name", boosterName);
      settings.set("booster.Booster.Id", boosterId);
      settings.set("booster.Admin.name", adminName);
      settings.set("booster.Admin.phone", adminPhone);
      settings.set("booster.Admin.email", adminEmail);
      // Stores the adapter's address string, which is "all" for the all-adapters entry.
      settings.set("booster.Ext.IP.addr", externalAdapter.getAddress());
      settings.set("booster.Ext.IP.port", externalPort);
      settings.set("booster.Int.IP.addr", internalAdapter.getAddress());
      settings.set("booster.Int.IP.port", internalPort);
      // Stored as the string "true" or "false", not as a boolean value.
      settings.set("booster.isChild", isChild ? "true" : "false");

      Config currentConfig = configFile.getConfig();
      Config newConfig = settings.toConfig();
      Config changedSettings = ConfigFactory.empty();
      for (Map.Entry<String, ConfigValue> e : newConfig.entrySet()) {
        String key = e.getKey();
        // Keys the file does not know are left out of changedSettings but remain in newConfig.
        if (configFile.hasSetting(key)) {
          String value = newConfig.getValue(key).render();
          String old = getOptionalString(currentConfig, key);
          if (!value.equals(old)) {
            changedSettings = changedSettings.withValue(key, newConfig.getValue(key));
          }
        }
      }
      try {
        configFile.save(newConfig, changedSettings);
        out.println("Saved settings");
        out.println("Setup complete. Use 'start' command to start core.");
      } catch (IOException e) {
        out.println(e.getMessage());
        // An IOException clears the staged settings and returns false, which makes
        // configureNewParent stop before writing a booster list.
        settings.clear();
        return false;
      } catch (RuntimeException e) {
        out.println("New settings have been saved");
        out.println("New settings caused failure: " + e.getMessage());
      }
      // Runs after a successful save or a RuntimeException, but not after an IOException.
      settings.clear();
      out.println("Booster has been configured.");
      return true;
    }
  }

}
