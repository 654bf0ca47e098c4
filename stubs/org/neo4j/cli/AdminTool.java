/*
 * Stand-in for Neo4j's admin tool (org.neo4j.cli.AdminTool), whose backup command belongs to Neo4j's
 * enterprise edition. It does only `backup --from <host:port> --backup-dir <dir> --database <name>`:
 * it copies the store folder $NEO4J_HOME/data/databases/<name> into <dir>/<name> and talks to no server.
 */
package org.neo4j.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AdminTool {

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 1; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        if (args.length == 0 || !args[0].equals("backup")) {
            fail("only the command backup is supported");
        }
        for (String option : List.of("--from", "--backup-dir", "--database")) {
            if (!options.containsKey(option)) {
                fail("missing option " + option);
            }
        }
        String database = options.get("--database");
        Path store = Paths.get(String.valueOf(System.getenv("NEO4J_HOME")), "data", "databases", database);
        if (!Files.isDirectory(store)) {
            fail("no store folder " + store);
        }
        Path target = Paths.get(options.get("--backup-dir"), database);
        // An earlier backup of the database is deleted and a full copy made, unlike Neo4j's tool,
        // which attempts an incremental backup into an existing one.
        if (Files.exists(target)) {
            try (Stream<Path> old = Files.walk(target)) {
                for (Path path : old.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(path);
                }
            }
        }
        try (Stream<Path> paths = Files.walk(store)) {
            for (Path path : paths.collect(Collectors.toList())) {
                Files.copy(path, target.resolve(store.relativize(path).toString()));
            }
        }
        System.out.println("Backed up database " + database + " from " + options.get("--from") + " to " + target);
    }

    private static void fail(String message) {
        System.err.println("neo4j-admin: " + message);
        System.exit(1);
    }
}
