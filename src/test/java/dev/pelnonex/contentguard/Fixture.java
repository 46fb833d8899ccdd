package dev.pelnonex.contentguard;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import standin.ConsoleServer;

/** ContentGuard from the test class path, enabled on the stand-in server in a fresh folder. */
public final class Fixture implements AutoCloseable {
    public final Path data;
    public final ConsoleServer server;
    public final ContentGuardPlugin plugin;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Byte offset in out where output() starts; volatile because run() moves it while await()
     * polls.
     */
    private volatile int mark;

    /** Edits are triples: file name, a text of its default content, its replacement. */
    public Fixture(String... edits) throws Exception {
        this(Files.createTempDirectory("icg"), edits);
    }

    /**
     * Reusing a folder lets a test restart on the same files and database.
     */
    public Fixture(Path folder, String... edits) throws Exception {
        data = folder.resolve("plugins/ContentGuard");
        Files.createDirectories(data);
        // Edits are applied before the server starts, so the first load already sees them.
        edit(edits);
        server = new ConsoleServer(folder, new PrintStream(out, true, StandardCharsets.UTF_8));
        plugin = (ContentGuardPlugin) server.enable(Fixture.class.getClassLoader());
    }

    public void edit(String... edits) throws IOException {
        // The array length must be a multiple of three, or indexing runs past the end.
        for (int i = 0; i < edits.length; i += 3) {
            Path file = data.resolve(edits[i]);
            // An existing file wins over the bundled default, so repeated edits stack.
            String text = Files.exists(file) ? Files.readString(file)
                    : new String(Fixture.class.getResourceAsStream("/" + edits[i]).readAllBytes(), StandardCharsets.UTF_8);
            // Fails loudly so a changed default cannot silently skip an edit.
            if (!text.contains(edits[i + 1])) {
                throw new IllegalArgumentException(edits[i] + " has no " + edits[i + 1]);
            }
            // Every occurrence is replaced, not only the first.
            Files.writeString(file, text.replace(edits[i + 1], edits[i + 2]));
        }
    }

    /** Runs console lines; output() and await() look at what follows the first of them. */
    public Fixture run(String... lines) {
        // Set once before the first line, so output() covers every line of this run.
        mark = out.size();
        for (String line : lines) {
            server.line(line);
        }
        return this;
    }

    public String output() {
        byte[] bytes = out.toByteArray();
        return new String(Arrays.copyOfRange(bytes, mark, bytes.length), StandardCharsets.UTF_8);
    }

    /** Waits up to ten seconds for the text, and returns its line. */
    public String await(String text) throws InterruptedException {
        for (long end = System.nanoTime() + 10_000_000_000L; ; Thread.sleep(20)) {
            String output = output();
            int at = output.indexOf(text);
            if (at >= 0) {
                // Returns the whole line from its start; a match spanning lines returns only its
                // first line.
                return output.substring(output.lastIndexOf('\n', at) + 1).lines().findFirst().orElseThrow();
            }
            if (System.nanoTime() > end) {
                fail("No \"" + text + "\" in:\n" + output);
            }
        }
    }

    /** Runs the line every 200 ms until its output holds the text. */
    public String poll(String line, String text) throws InterruptedException {
        // At most 50 runs, about ten seconds. Each run() moves the mark, so only the latest run's
        // output is checked.
        for (int i = 0; i < 50; i++) {
            run(line);
            Thread.sleep(200);
            if (output().contains(text)) {
                break;
            }
        }
        // Ends with await() so a miss fails with the full output.
        return await(text);
    }

    @Override
    public void close() {
        server.stop();
    }
}
