/*
 * Loads a booster's configuration from a local properties file, optionally merged with a global
 * properties document fetched from a URL named in that file, then validates the values and reads a
 * peer list. load must succeed before getAsProperties is used, because that method reads the id,
 * name and internal interface fields that load sets. Peer lists come from a URL first and from a
 * local file as fallback. parsePeers turns each line into a PeerDefiniton, whose address goes
 * through InterfaceAdapter's host:port parsing. Validation failures surface as
 * InvalidPropertiesFormatException.
 */
package se.zalvivex.booster.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.InvalidPropertiesFormatException;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class BoosterSettingsV2 {
    private static final String GLOBAL_CONF = "global.conf";
    private static final String OVERRIDE = "override";
    private static final String[] gAllKeys = {GLOBAL_CONF, OVERRIDE};

    private int boosterId;
    private String boosterName;
    private InterfaceAdapter internalInterface;
    private String securityLevel;

    /**
     * The local file must be read first because it names both the global URL and the precedence
     * rule. Values are read and validated only after any merge. A failed global fetch is printed
     * to stdout, and the local properties are then used alone.
     */
    public void load(String configPath) throws InvalidPropertiesFormatException, FileNotFoundException, IOException {
        Properties localProps = new Properties();
        Properties globalProps = new Properties();
        File confFile = new File(configPath);
        // A missing local file propagates out of load as FileNotFoundException. The finally closes
        // the reader even when parsing fails.
        FileReader confReader = new FileReader(confFile);
        try {
            localProps.load(confReader);
        } finally {
            confReader.close();
        }

        Properties properties = localProps;
        String globalConf;
        if ((globalConf = localProps.getProperty(GLOBAL_CONF, null)) != null) {
            try {
                InputStream globalStream = new URL(globalConf).openStream();
                try {
                    globalProps.load(globalStream);
                } finally {
                    globalStream.close();
                }
                // check which take precedence, local or global
                if (localProps.getProperty(OVERRIDE, "global").equals("global")) {
                    // An absent OVERRIDE key or exactly 'global' lets global values replace local
                    // ones. Any other value, including 'Global' since equals is case-sensitive,
                    // makes local values win.
                    properties = mergeProperties(localProps, globalProps);
                } else {
                    properties = mergeProperties(globalProps, localProps);
                }
            } catch (MalformedURLException e) {
                System.out.println("Failed to read settings from '" + globalConf + "'. The URL is malformed.");
            } catch (IOException e) {
                System.out.println("Failed to read settings from '" + globalConf + "'. Unable to read from that URL.");
            }
        }

        try {
            // id is mandatory: a missing key parses the empty default and fails, as does '12a'. A
            // non-numeric connection.timeout also fails here, and each such failure is rewrapped
            // as InvalidPropertiesFormatException.
            boosterId = Integer.parseInt(properties.getProperty("id", ""));
            boolean isChild = Boolean.parseBoolean(properties.getProperty("ischild", "false"));
            long timeout = Long.parseLong(properties.getProperty("connection.timeout", "20000"));
        } catch (NumberFormatException e) {
            throw new InvalidPropertiesFormatException(e);
        }

        boosterName = properties.getProperty("name");
        if (boosterName == null || boosterName.isEmpty()) {
            throw new InvalidPropertiesFormatException("Booster name must be set");
        }
        String pocName = properties.getProperty("poc.name", "");
        String pocEmail = properties.getProperty("poc.email", "");
        String pocPhone = properties.getProperty("poc.phone", "");
        // Because the defaults are empty, internal.ifc, external.ifc and advertised.address must
        // all be present in host:port form. An empty string has no tokens, so the InterfaceAdapter
        // constructor throws.
        internalInterface = new InterfaceAdapter(properties.getProperty("internal.ifc", ""));
        InterfaceAdapter externalInterface = new InterfaceAdapter(properties.getProperty("external.ifc", ""));
        securityLevel = properties.getProperty("security.level", "high");

        // The comparison ignores case, so 'HIGH' passes. The stored value keeps its original
        // spelling.
        if (!securityLevel.equalsIgnoreCase("high") && !securityLevel.equalsIgnoreCase("medium") && !securityLevel.equalsIgnoreCase("low")) {
            throw new InvalidPropertiesFormatException("Incorrect security level: '" + securityLevel + "'");
        }

        String internalAllowRange = properties.getProperty("internal.allow.range", "");
        String internalDenyRange = properties.getProperty("internal.deny.range", "");
        InterfaceAdapter advertisedAddress = new InterfaceAdapter(properties.getProperty("advertised.address", ""));

        String peerList = properties.getProperty("global.peerlist", null);
        String peerListFallback = properties.getProperty("local.peerlist", null);

        boolean peerSuccess = false;
        // InvalidPropertiesFormatException is a subclass of IOException. A malformed entry in the
        // URL list is therefore caught below as a read failure, and control falls back to the
        // local file.
        if (peerList != null) {
            try {
                parsePeers(new URL(peerList).openStream());
                peerSuccess = true;
            } catch (MalformedURLException e) {
                System.out.println("Failed to peer list from '" + peerList + "'. The URL is malformed.");
            } catch (IOException e) {
                System.out.println("Failed to peer list from '" + peerList + "'. Unable to read from that URL.");
            }
        }

        if (!peerSuccess) {
            // try and read peer list from local
            if (peerListFallback == null) {
                throw new InvalidPropertiesFormatException("Peer list must be set");
            }
            try {
                // Failures from the local file, whether missing or malformed, leave load as
                // InvalidPropertiesFormatException wrapping the original exception.
                parsePeers(new FileInputStream(new File(peerListFallback)));
            } catch (IOException e) {
                throw new InvalidPropertiesFormatException(e);
            }
        }
    }

    private Vector<PeerDefiniton> parsePeers(InputStream peerStream) throws IOException, InvalidPropertiesFormatException {
        Vector<PeerDefiniton> peers = new Vector<PeerDefiniton>();
        BufferedReader br = new BufferedReader(new InputStreamReader(peerStream));
        try {
            String line;
            while ((line = br.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(line, ";");
                try {
                    String name = st.nextToken();
                    String address = st.nextToken();
                    peers.add(new PeerDefiniton(name, address));
                } catch (NoSuchElementException e) {
                    throw new InvalidPropertiesFormatException("Malformed peer entry. Must contain both name and address of peer.");
                }
            }
        } finally {
            br.close();
        }
        return peers;
    }

    /**
     * Call only after a successful load. Before that, boosterName and internalInterface are null,
     * and this method throws.
     */
    public Properties getAsProperties() {
        Properties props = new Properties();
        props.setProperty(BoosterKeys.BOOSTER_ID, Integer.toString(boosterId));
        props.setProperty(BoosterKeys.NAME, boosterName);
        props.setProperty(BoosterKeys.INT_IP_HOST, internalInterface.getHost());
        props.setProperty(BoosterKeys.INT_IP_PORT, Integer.toString(internalInterface.getPort()));
        return props;
    }

    /**
     * Returns a shallow copy of props with every entry of overrideProps put over it, so
     * overrideProps wins on shared keys. Example: {name=a, id=1} merged with {name=b} gives
     * {name=b, id=1}. Neither input is modified.
     */
    private static Properties mergeProperties(Properties props, Properties overrideProps) {
        Properties properties;
        properties = (Properties) props.clone();
        for (Object key : overrideProps.keySet()) {
            properties.put(key, overrideProps.get(key));
        }
        return properties;
    }

    private class InterfaceAdapter {
        private String host;
        private int port;

        public InterfaceAdapter(String host, int port) {
            this.host = host;
            this.port = port;
        }

        /**
         * Splits on ':' and uses the first two tokens, so 'host:8080' gives host and 8080, and
         * 'a:1:2' uses port 1. 'host' alone or '' throws for the missing port, and 'host:x'
         * reports x as the bad port.
         */
        public InterfaceAdapter(String iface) throws InvalidPropertiesFormatException {
            StringTokenizer st = new StringTokenizer(iface, ":");
            String p = "";
            try {
                String h = st.nextToken();
                p = st.nextToken();
                host = h;
                port = Integer.parseInt(p);
            } catch (NoSuchElementException e) {
                throw new InvalidPropertiesFormatException("Malformed interface adapter definition: '" + iface + "'");
            } catch (NumberFormatException e) {
                throw new InvalidPropertiesFormatException("Port must be an integer number and not '" + p + "'");
            }
        }

        public InterfaceAdapter(String host, String port) throws InvalidPropertiesFormatException {
            try {
                this.host = host;
                this.port = Integer.parseInt(port);
            } catch (NumberFormatException e) {
                throw new InvalidPropertiesFormatException("Port must be an integer number and not '" + port + "'");
            }
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }

    private class PeerDefiniton {
        private String name;
        private InterfaceAdapter address;

        /**
         * A blank or whitespace-only name is rejected before the address is parsed.
         */
        public PeerDefiniton(String name, String address) throws InvalidPropertiesFormatException {
            if (name.trim().isEmpty()) {
                throw new InvalidPropertiesFormatException("Peer name must not be ''.");
            }
            this.name = name;
            this.address = new InterfaceAdapter(address);
        }

        public String getName() {
            return name;
        }

        public InterfaceAdapter getAddress() {
            return address;
        }
    }
}
