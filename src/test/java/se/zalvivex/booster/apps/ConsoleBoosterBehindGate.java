package se.zalvivex.booster.apps;

/**
 * Starts the console booster as its main does once the licence check has passed, in a process
 * of its own whose standard input and output are the console: [settings file] [-noinit]
 * [-programnode] [-service]. The node's licence question is answered by the test, which accepts, or with
 * -programnode by the program's own node, which asks the licence.
 */
final class ConsoleBoosterBehindGate {

    private ConsoleBoosterBehindGate() {
    }

    public static void main(String[] args) {
        String settingsFile = null;
        boolean initOnStart = true;
        boolean programNode = false;
        boolean serviceMode = false;
        for (String arg : args) {
            if (arg.equals("-noinit")) {
                initOnStart = false;
            } else if (arg.equals("-programnode")) {
                programNode = true;
            } else if (arg.equals("-service")) {
                serviceMode = true;
            } else {
                settingsFile = arg;
            }
        }
        Booster booster = programNode ? new Booster(settingsFile, initOnStart, serviceMode)
                : new Booster(settingsFile, initOnStart, serviceMode, () -> true);
        booster.run();
    }
}
