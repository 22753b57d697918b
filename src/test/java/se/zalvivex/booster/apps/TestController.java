/*
 * Implements BoosterController over two list files and a merged settings Config. The constructor
 * parses both files; each save writes its file and then replaces the list held in memory, and each
 * reload parses the file again and hands it to the server. The server field is not set by the
 * constructor, so it must be assigned before start, stop, a reload, a preview or a reconfigure,
 * which all call it. shutdown only releases the latch that whoever awaits it uses to stop.
 */
package se.zalvivex.booster.apps;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import se.zalvivex.booster.util.net.NetworkAdapter;
import se.zalvivex.booster.util.net.PeerDiscovery;
import se.zalvivex.cli.ConfigFileWriter;
import se.zalvivex.cli.ReconfAction;

/**
 * The controller BoosterApp hands to BoosterFactory2, for tests: the booster lists live in files,
 * committed settings are kept in memory and passed to the server, and quitting the shell ends the
 * server.
 */
class TestController implements BoosterController {
    Config merged;
    Config list;
    Config childList;
    final File listFile;
    final File childListFile;
    final CountDownLatch stopLatch;
    /**
     * Assigned from outside after construction.
     */
    BoosterServer server;

    TestController(Config merged, File listFile, File childListFile, CountDownLatch stopLatch) {
        this.merged = merged;
        this.stopLatch = stopLatch;
        this.listFile = listFile;
        this.childListFile = childListFile;
        list = ConfigFactory.parseFile(listFile);
        childList = ConfigFactory.parseFile(childListFile);
    }

    @Override public void start() { server.startCore(); }
    @Override public void stop() { server.stopCore(); }
    @Override public void saveBoosterList(Config newList) throws IOException {
        // The file is written first, so if writing throws, the list held in memory stays the old
        // one.
        ConfigFileWriter.write(listFile, newList);
        list = newList;
    }
    @Override public void reloadConfig() {
        list = ConfigFactory.parseFile(listFile);
        server.reloadBoosterList(list);
    }
    @Override public void saveChildBoosterList(Config newList) throws IOException {
        ConfigFileWriter.write(childListFile, newList);
        childList = newList;
    }
    @Override public Config getBoosterList() { return list; }
    @Override public File getBoosterListFile() { return listFile; }
    @Override public void reloadChildBoosterList() {
        childList = ConfigFactory.parseFile(childListFile);
        server.reloadChildBoosterList(childList);
    }
    @Override public Config getChildBoosterList() { return childList; }
    @Override public File getChildBoosterListFile() { return childListFile; }
    @Override public String getName() { return "testhost"; }
    @Override public List<NetworkAdapter> getPeerAddresses() throws UnknownHostException { return PeerDiscovery.findPeers(); }
    @Override public void setStatusMessage(String logLine) { }
    @Override public void userLoggedIn(String userName) { }
    @Override public List<ReconfAction> previewReconfiguration(Config changes) { return server.previewReconfiguration(changes); }
    @Override public void reconfigure(Config clean, Config stripped) {
        // Keys in clean win over merged: clean {a=1} over merged {a=0, b=2} gives {a=1, b=2}, and
        // that result is kept for the next reconfigure.
        merged = clean.withFallback(merged);
        server.reconfigure(merged, stripped);
    }
    @Override public void shutdown() { stopLatch.countDown(); }
}
