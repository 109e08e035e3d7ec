/* Stand-in for the Paper server (not Paper): the program. Started in a server folder, it loads the
 * plugins, then runs 20 ticks a second; each tick runs the console lines that arrived, then the
 * due tasks, then the entities. End of standard input acts as "stop". */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Server;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l = in.readLine(); l != null; l = in.readLine()) lines.add(l);
            } catch (Exception ignored) {
                // the end of input stops the server
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!server.isStopped()) {
            List<String> now = new ArrayList<>();
            lines.drainTo(now);
            for (String l : now) if (!l.isBlank() && !server.isStopped()) server.run(l);
            if (server.isStopped()) break;
            server.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        System.exit(0);
    }
}
