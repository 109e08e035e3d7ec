package kaiser.parkour;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;

/**
 * A stand-in server in a folder, with target/kaiser-parkour.jar in its plugins/ as the README's start
 * puts it there, driven line by line and tick by tick like its console.
 */
final class Stand implements AutoCloseable {
    final Path dir;
    final Server server;
    /** What the start printed. */
    final String boot;

    Stand(Path dir) throws Exception {
        this.dir = dir;
        Files.copy(Path.of("target/kaiser-parkour.jar"),
                Files.createDirectories(dir.resolve("plugins")).resolve("kaiser-parkour.jar"), REPLACE_EXISTING);
        // No installed client here unless a test puts one into this home.
        System.setProperty("user.home", dir.resolve("home").toString());
        server = new Server(dir.toFile());
        boot = server.start();
    }

    String run(String line) { return server.run(line); }

    /** The last line that a console line printed: the answer of a kpk command. */
    String reply(String line) {
        String out = run(line).strip();
        return out.substring(out.lastIndexOf('\n') + 1);
    }

    String ticks(int n) { return server.ticks(n); }

    /** The value of key=value in the answer of a console line. */
    String get(String line, String key) {
        Matcher m = Pattern.compile("\\b" + key + "=(\\S+)").matcher(run(line));
        return m.find() ? m.group(1) : null;
    }

    @Override
    public void close() {
        if (!server.isStopped()) server.stop();
    }

    /** A kaiser_levels.json of 100 chambers in a row along x: chamber k spans x 30k..30k+19, y 0..100,
     *  z 0..19 and starts at 30k+10 10 10; chamber 1 has a checkpoint at 35 20 5. */
    static void mapFile(Path dir, String extra) throws Exception {
        StringBuilder starts = new StringBuilder(), regions = new StringBuilder();
        for (int k = 1; k <= 100; k++) {
            starts.append(k > 1 ? "," : "").append("[").append(30 * k + 10).append(",10,10,90]");
            regions.append(k > 1 ? "," : "").append("[").append(30 * k).append(",0,0,19,100,19]");
        }
        Files.createDirectories(dir.resolve("world"));
        Files.writeString(dir.resolve("world/kaiser_levels.json"), "{\"name\":\"Test Run\",\"map\":\"tr\","
                + "\"creator\":\"Kaiser Tests\",\"starts\":[" + starts + "],\"regions\":[" + regions + "],"
                + "\"checkpoints\":[[[35,20,5]]],\"finish\":[[3000,0,0,5,5,5]]" + extra + "}");
    }
}
