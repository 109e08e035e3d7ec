/* Stand-in for the Paper API (not Paper): the base of a plugin's main class; the stand-in server sets
 * its name, data folder and logger when it loads the jar. */
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;

public abstract class JavaPlugin {
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;

    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) { server.log("[" + r.getLevel() + "] [" + name + "] " + r.getMessage()); }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
    }

    public Server getServer() { return server; }
    public String getName() { return name; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }

    /** The command when this plugin's plugin.yml declares it, else null. */
    public PluginCommand getCommand(String command) { return server.getCommand(this, command); }

    public void onEnable() {}

    public void onDisable() {}
}
