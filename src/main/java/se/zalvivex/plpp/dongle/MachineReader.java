/*
 * Decides whether this machine matches a stored machine id by comparing it with numbers derived
 * from network hardware addresses and, on some systems, the host id. matchesMachine picks the
 * sources from the os.name property. readMachineAddresses gathers addresses through the
 * NetworkInterface API, then adds OS-specific ones from command output and system files, all
 * parsed from hex into longs and merged without duplicates. Read failures are swallowed and become
 * empty lists or zero, and zero never counts as a match. Only an unrecognised OS with no interface
 * addresses raises MachineLockNotSupportedException.
 */
package se.zalvivex.plpp.dongle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MachineReader {
    public static class MachineLockNotSupportedException extends Exception {
        public MachineLockNotSupportedException() {
            super("Machine locking is not supported on your platform: " + getOsName());
        }
    }

    /**
     * Linux accepts a match on either source and SunOS uses only the host id; an unrecognised OS
     * falls back to network addresses, which throws if none are found.
     */
    public static boolean matchesMachine(long machineId) throws MachineLockNotSupportedException {
        if (isWindows() || isMacOsX())
            return matchesNetworkAddress(machineId);
        else if (isLinux())
            return matchesNetworkAddress(machineId) || matchesHostId(machineId);
        else if (isSunOs())
            return matchesHostId(machineId);
        return matchesNetworkAddress(machineId);
    }

    private static boolean matchesNetworkAddress(long machineId) throws MachineLockNotSupportedException {
        for (long id : readMachineAddresses()) {
            // Zero is excluded because failed parses and failed reads produce 0.
            if (id != 0 && id == machineId)
                return true;
        }
        return false;
    }

    private static boolean matchesHostId(long machineId) {
        long hostId = readHostId();
        return hostId != 0 && hostId == machineId;
    }

    private static List<Long> readMachineAddresses() throws MachineLockNotSupportedException {
        List<Long> result = new LinkedList<Long>();

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                try {
                    final NetworkInterface ni = en.nextElement();
                    // getHardwareAddress is looked up and invoked reflectively, and any lookup or
                    // call failure simply skips that interface.
                    Method m = ni.getClass().getDeclaredMethod("getHardwareAddress");

                    byte[] inetAddress = (byte[]) m.invoke(ni);
                    if (inetAddress != null) {
                        // The address bytes become one number via hex text, e.g. 00:1A:2B:3C:4D:5E
                        // gives 0x1A2B3C4D5E.
                        result.add(bytesToLong(inetAddress));
                    }
                } catch (IllegalAccessException ignoredException) {
                } catch (InvocationTargetException ignoredException) {
                } catch (IllegalArgumentException ignoredException) {
                } catch (NullPointerException ignoredException) {
                } catch (NoSuchMethodException ignoredException) {
                }
            }
        } catch (SocketException ignoredException) {
        }

        if (isWindows()) {
            // API results come first and any new nonzero parsed addresses are appended after them.
            return mergeAddresses(readIpconfigAddresses(), result);
        } else if (isLinux()) {
            List<String> linuxMoreAddresses = new LinkedList<String>();
            linuxMoreAddresses.addAll(readIfconfigAddresses("/usr/sbin"));
            linuxMoreAddresses.addAll(readIfconfigAddresses("/sbin"));
            // The empty path produces the bare name "ifconfig", whose existence File.exists checks
            // against the working directory.
            linuxMoreAddresses.addAll(readIfconfigAddresses(""));
            linuxMoreAddresses.addAll(readNetworkScriptAddresses());
            linuxMoreAddresses.addAll(readSysNetAddresses());
            linuxMoreAddresses.addAll(readHwconfAddresses());
            return mergeAddresses(linuxMoreAddresses, result);
        } else if (isMacOsX()) {
            return mergeAddresses(readIfconfigOutput(), result);
        } else if (result.size() != 0) {
            return result;
        } else {
            throw new MachineLockNotSupportedException();
        }
    }

    private static List<String> readSysNetAddresses() {
        try {
            File f = new File("/sys/class/net");
            if (!f.exists()) return Collections.emptyList();

            List<String> results = new LinkedList<String>();
            // Each interface directory holds an address file; 20 characters cover a 17-character
            // "aa:bb:cc:dd:ee:ff" form, and trimming drops the newline and unused buffer chars.
            for (String s : f.list()) {
                File f2 = new File(f + "/" + s + "/address");
                Reader in = new FileReader(f2);
                char[] buffer = new char[20];
                in.read(buffer, 0, buffer.length);
                results.add(new String(buffer).trim());
            }
            return results;
        } catch (IOException ignoredException) {
            return Collections.emptyList();
        }
    }

    private static List<String> readNetworkScriptAddresses() {
        try {
            File f = new File("/etc/sysconfig/network-scripts");
            if (!f.exists()) return Collections.emptyList();

            List<String> results = new LinkedList<String>();
            for (String s : f.list()) {
                File f2 = new File(f + "/" + s);
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f2)));
                String line;
                // Captures the text after "HWADDR= " (with the space) on each line of each script
                // file.
                Pattern pattern = Pattern.compile(".*HWADDR= (.*)");
                while ((line = in.readLine()) != null) {
                    Matcher m = pattern.matcher(line);
                    if (m.matches()) {
                        results.add(m.group(1));
                    }
                }
                in.close();
            }
            return results;
        } catch (IOException ignoredException) {
            return Collections.emptyList();
        }
    }

    private static List<String> readHwconfAddresses() {
        try {
            File f = new File("/etc/sysconfig/hwconf");
            if (!f.exists()) return Collections.emptyList();

            List<String> results = new LinkedList<String>();
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            String line;
            // The unescaped dot matches any character, so the prefix is matched loosely before ":
            // " and the captured rest.
            Pattern pattern = Pattern.compile(".*network.hwaddr: (.*)");
            while ((line = in.readLine()) != null) {
                Matcher m = pattern.matcher(line);
                if (m.matches()) {
                    results.add(m.group(1));
                }
            }
            in.close();
            return results;
        } catch (IOException ignoredException) {
            return Collections.emptyList();
        }
    }

    private static List<String> readIfconfigAddresses(String path) {
        String realPath = path;
        // Normalises the directory, e.g. "/sbin" becomes "/sbin/ifconfig" and "" becomes just
        // "ifconfig".
        if (!realPath.equals("") && !realPath.endsWith("/")) {
            realPath += "/";
        }
        realPath += "ifconfig";
        if (!new File(realPath).exists()) return Collections.emptyList();

        String cmd = realPath + " -a";
        try {
            Process proc = Runtime.getRuntime().exec(cmd);

            BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            final List<String> results = new LinkedList<String>();
            String line;
            // Captures everything after "HWaddr "; trailing spaces are removed later by the trim
            // in parseHexAddress.
            Pattern pattern = Pattern.compile(".*HWaddr (.*)");
            while ((line = in.readLine()) != null) {
                Matcher m = pattern.matcher(line);
                if (m.matches()) {
                    results.add(m.group(1));
                }
            }
            in.close();
            return results;
        } catch (IOException ignoredException) {
            return Collections.emptyList();
        }
    }

    private static List<String> readIpconfigAddresses() {
        try {
            Process proc = Runtime.getRuntime().exec("ipconfig /all");
            BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));

            final List<String> results = new LinkedList<String>();
            String line;
            // Keeps whitespace-separated tokens shaped like six hex pairs joined by - or :, e.g.
            // "00-1A-2B-3C-4D-5E".
            String addressPattern = "[0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0 -9a-fA-F]{2}[-:][0-9a-fA-F]{2}";
            Pattern pattern = Pattern.compile(addressPattern);
            while ((line = in.readLine()) != null) {
                StringTokenizer tok = new StringTokenizer(line);
                while (tok.hasMoreTokens()) {
                    String s = tok.nextToken();
                    if (pattern.matcher(s).matches()) {
                        results.add(s);
                    }
                }
            }

            in.close();
            return results;
        } catch (IOException ignoredException) {
            return Collections.emptyList();
        }
    }

    private static List<String> readIfconfigOutput() {
        try {
            Process pkgInfo = Runtime.getRuntime().exec("ifconfig");
            BufferedReader psInput = new BufferedReader(new InputStreamReader(pkgInfo.getInputStream()));

            final List<String> results = new LinkedList<String>();
            String line;
            // Same token scan as the ipconfig reader, applied to plain ifconfig output.
            String addressPattern = "[0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0 -9a-fA-F]{2}[-:][0-9a-fA-F]{2}";
            Pattern pattern = Pattern.compile(addressPattern);
            while ((line = psInput.readLine()) != null) {
                StringTokenizer tok = new StringTokenizer(line);
                while (tok.hasMoreTokens()) {
                    String s = tok.nextToken();
                    if (pattern.matcher(s).matches()) {
                        results.add(s);
                    }
                }
            }

            psInput.close();
            return results;
        } catch (IOException ignoredException) {
            return Collections.emptyList();
        }
    }

    private static long readHostId() {
        try {
            long result = 0;
            Process pkgInfo = Runtime.getRuntime().exec("hostid");
            BufferedReader psInput = new BufferedReader(new InputStreamReader(pkgInfo.getInputStream()));
            String line;
            // Only the last output line counts; a line longer than 8 characters after trimming or
            // one containing "command" yields 0, otherwise e.g. "007f0101" gives 0x7f0101.
            while ((line = psInput.readLine()) != null) {
                if (line.trim().length() > 8 || line.toLowerCase().indexOf("command") >= 0)
                    result = 0;
                else
                    result = parseHexAddress(line);
            }
            psInput.close();
            return result;
        } catch (IOException ignoredException) {
            return 0;
        }
    }

    private static List<Long> mergeAddresses(List<String> extra, List<Long> existing) {
        // Copies the existing ids so the caller's list is not modified; contains compares boxed
        // Longs by value, so duplicates across sources are dropped.
        List<Long> result = new ArrayList<Long>(existing);
        for (String addr : extra) {
            final long address = parseHexAddress(addr);
            if (address != 0 && !result.contains(address)) {
                result.add(address);
            }
        }
        return result;
    }

    private static long bytesToLong(byte[] bytes) {
        return Long.valueOf(bytesToHex(bytes), 16);
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte becomes two uppercase hex digits; & 0xf cancels the sign extension, e.g.
            // byte -1 gives "FF".
            builder.append(hexDigits[(b >>> 4) & 0xf]).append(hexDigits[b & 0xf]);
        }
        return builder.toString();
    }

    private static long parseHexAddress(String address) {
        try {
            // Strips dashes and colons before parsing, e.g. "aa:bb" gives 0xAABB; empty, non-hex
            // or too-large text yields 0.
            return Long.valueOf(address.replaceAll("-", "").replaceAll(":", "").trim(), 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String getOsName() {
        return System.getProperty("os.name");
    }

    private static boolean isWindows() {
        // All OS checks are case-insensitive prefix tests on os.name.
        return getOsName().toLowerCase().startsWith("windows");
    }

    private static boolean isLinux() {
        return getOsName().toLowerCase().startsWith("linux");
    }

    private static boolean isMacOsX() {
        return getOsName().toLowerCase().startsWith("mac os x");
    }

    private static boolean isSunOs() {
        return getOsName().toLowerCase().startsWith("sunos");
    }

    private static final char[] hexDigits = {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
}
