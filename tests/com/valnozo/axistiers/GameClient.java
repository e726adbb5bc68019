package com.valnozo.axistiers;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

// Drives the client stand-in as a player does: starts it in a game dir with this module's mod on the class path,
// types lines into it, and waits for the lines it prints.
final class GameClient implements AutoCloseable {
    /**
     * Each await and each typeUntil gets its own 15 s from the moment it is called.
     */
    private static final long TIMEOUT_MS = 15_000L;

    private final Process process;
    private final Writer input;
    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();

    GameClient(Path gameDir, String... players) throws IOException {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-cp", System.getProperty("java.class.path"),
                "net.minecraft.client.main.Main", "--gameDir", gameDir.toString()));
        // Each player is a name or Name@team, as Main reads them.
        command.addAll(List.of(players));
        // Errors go straight to the test output. Printed lines are read only by the reader thread
        // below.
        this.process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        this.input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        // The printed lines must be drained all the time or the pipe can fill and stall the
        // client. The thread is a daemon so it never keeps the test JVM alive.
        Thread reader = new Thread(() -> process.inputReader(StandardCharsets.UTF_8).lines().forEach(output::add));
        reader.setDaemon(true);
        reader.start();
    }

    void type(String line) throws IOException {
        // The newline ends the line for the client, and the flush sends it at once, because the
        // writer buffers.
        input.write(line + "\n");
        input.flush();
    }

    /** Waits for a printed line that holds the text, passing over the lines before it. */
    String await(String text) throws InterruptedException {
        // Lines that do not match are taken off the queue and lost, so the awaits must come in the
        // order the client prints. After the deadline, lines already queued are still checked,
        // then the call fails.
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        for (String line = next(deadline - System.currentTimeMillis()); line != null;
                line = next(deadline - System.currentTimeMillis())) {
            if (line.contains(text)) return line;
        }
        throw new AssertionError("The client printed no line with: " + text);
    }

    /** Types the line again and again until the client prints a line that holds the text. */
    String typeUntil(String line, String text) throws IOException, InterruptedException {
        // Used for state that changes in the background, such as a fetch. If the client prints
        // nothing for 500 ms the line is typed again, so within 15 s a quiet client is asked about
        // 30 times. Every printed line read here is used up.
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            type(line);
            for (String printed = next(500); printed != null; printed = next(500)) {
                if (printed.contains(text)) return printed;
            }
        }
        throw new AssertionError("The client printed no line with: " + text);
    }

    private String next(long waitMs) throws InterruptedException {
        // Time left past the deadline counts as zero, so the poll does not wait.
        return output.poll(Math.max(0, waitMs), TimeUnit.MILLISECONDS);
    }

    /** Ends the input, which leaves the world; the client must then exit cleanly. */
    @Override
    public void close() throws Exception {
        // Closing the input is the client's end of input. A client that has not exited within 10 s
        // is killed and the test fails, and so does any exit code but 0.
        input.close();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("The client did not exit at the end of its input");
        }
        assertEquals(0, process.exitValue(), "exit code of the client");
    }
}
