/*
 * Starts a child process and exchanges line-based text messages with it over its stdin and stdout,
 * reading in this thread's run method. Either side sends commands as ":id|name|payload" and
 * answers them as ">id|payload", or as ">!id|payload" for an error. Outgoing commands get a hex id
 * and a future in pendingCommands, completed by the matching response. Incoming commands go to the
 * handler registered under their name, and its result is written back on the same stream.
 * sendCommand and sendResponse share one writer under outputLock, so lines from different threads
 * do not interleave. Futures complete only while this thread runs.
 */
package at.bestsolution.cef.process;

import at.bestsolution.cef.util.OperatingSystem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ExternalProcessManager extends Thread {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExternalProcessManager.class);
	
	/**
	 * MACOS and any other type both use cef-fx.native-standalone.
	 */
	private static Path getExternalProcessPath(Path cefExtractionDir) {
		switch (OperatingSystem.getType()) {
		case LINUX:
			return cefExtractionDir.resolve("standalone.sh");
		case WINDOWS:
			return cefExtractionDir.resolve("cef-fx-standalone.exe");
		case MACOS:
		default:
			return cefExtractionDir.resolve("cef-fx.native-standalone");
		}
	}
	
	/**
	 * Groups are id, command name (word characters only) and payload, which is the rest of the
	 * line and may contain '|'. For example, ":1a|browser_onPaint_0|800,600" gives id "1a",
	 * command "browser_onPaint_0" and payload "800,600".
	 */
	private static final Pattern COMMAND_PATTERN = Pattern.compile(":(\\w+)\\|(\\w+)\\|(.*)");
	/**
	 * An optional "!" marks an error. For example, ">!3|failed" gives error true, id "3" and
	 * payload "failed".
	 */
	private static final Pattern RESPONSE_PATTERN = Pattern.compile(">(!)?(\\w+)\\|(.*)");
	
	private final Process process;
	/**
	 * Written by shutdown on another thread and read by the loop in run, hence volatile.
	 */
	private volatile boolean exit;
	
	private BufferedWriter output;
	private final ReentrantLock outputLock = new ReentrantLock();
	
	/**
	 * Separate counters, so command ids and entity ids each start at 0 on their own.
	 */
	private final AtomicInteger nextCommandId;
	private final AtomicInteger nextEntityId;
	
	/**
	 * Futures waiting for a response, keyed by hex command id; an entry is removed when its
	 * response arrives, its write fails or the reader stops.
	 */
	private final ConcurrentHashMap<String, CompletableFuture<String>> pendingCommands;
	/**
	 * Keyed by command name; registering the same name again replaces the handler.
	 */
	private final ConcurrentHashMap<String, UnaryOperator<String>> commandHandlers;
	
	public ExternalProcessManager(Path cefExtractionDir) throws IOException {
		// The child gets the extraction directory both as its only argument and as its working
		// directory. Its stderr goes to this JVM's stderr, and stdin and stdout are piped for the
		// protocol.
		final ProcessBuilder processBuilder = new ProcessBuilder(getExternalProcessPath(cefExtractionDir).toAbsolutePath().toString(), cefExtractionDir.toAbsolutePath().toString())
				.directory(cefExtractionDir.toFile())
				.redirectOutput(Redirect.PIPE)
				.redirectInput(Redirect.PIPE)
				.redirectError(Redirect.INHERIT);
		
		nextCommandId = new AtomicInteger(0);
		nextEntityId = new AtomicInteger(0);
		
		pendingCommands = new ConcurrentHashMap<>();
		commandHandlers = new ConcurrentHashMap<>();
		
		process = processBuilder.start();
		output = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
	}
	
	@Override
	public void run() {
		try {
			try (BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				// A null line goes back to this check, which ends once exit is set or the process
				// has exited.
				while (!exit && process.isAlive()) {
					final String line = input.readLine();
					if (line == null) {
						continue;
					}
					// Command syntax is tested first; a line that matches neither pattern is
					// logged and dropped.
					final Matcher commandMatcher = COMMAND_PATTERN.matcher(line);
					final Matcher responseMatcher = RESPONSE_PATTERN.matcher(line);
					if (commandMatcher.matches()) {
						handleCommand(commandMatcher.group(1), commandMatcher.group(2), commandMatcher.group(3));
					} else if (responseMatcher.matches()) {
						handleResponse(responseMatcher.group(2), responseMatcher.group(1) != null, responseMatcher.group(3));
					} else {
						LOGGER.error("received unexpected data from subprocess: {}", line);
					}
				}
			}
			process.waitFor();
		} catch (IOException e) {
			LOGGER.error("IO error during communication with external process", e);
		} catch (InterruptedException e) {
			// Re-sets the interrupt flag that the InterruptedException cleared.
			this.interrupt();
			LOGGER.info("external process manager interrupted", e);
		}
		// No response can arrive once the reader has stopped, so the commands still waiting fail.
		for (String id : pendingCommands.keySet()) {
			handleResponse(id, true, "communication with external process ended");
		}
	}
	
	/**
	 * exit is set before the command is written, so the reader stops at its next check. The future
	 * of the "exit" command is not waited on.
	 */
	public void shutdown() {
		this.exit = true;
		sendCommand("exit", null);
		this.interrupt();
	}
	
	public void registerCommandHandler(String command, UnaryOperator<String> handler) {
		commandHandlers.put(command, handler);
	}
	
	public void removeCommandHandler(String command) {
		commandHandlers.remove(command);
	}
	
	public CompletableFuture<String> sendCommand(String command, String payload) {
		// Ids are the counter in hex; for example, the 27th command (counter 26) gets "1a". The
		// future is stored before the line is written, so a response that comes back at once still
		// finds it.
		final String id = Integer.toHexString(nextCommandId.getAndIncrement());
		final CompletableFuture<String> responseFuture = new CompletableFuture<>();
		pendingCommands.put(id, responseFuture);
		
		outputLock.lock();
		try {
			output.write(":");
			output.write(id);
			output.write("|");
			output.write(command);
			output.write("|");
			output.write(payload != null ? payload : "");
			output.newLine();
			output.flush();
		} catch (IOException e) {
			LOGGER.error("error whilst sending command to external process", e);
			// A command that was not sent gets no response, so its future fails at once.
			pendingCommands.remove(id);
			responseFuture.completeExceptionally(e);
		} finally {
			outputLock.unlock();
		}
		
		return responseFuture;
	}
	
	/**
	 * Hex as well, starting at "0", and used by ProcessBrowser as the suffix of its command names.
	 */
	public String getNextEntityId() {
		return Integer.toHexString(nextEntityId.getAndIncrement());
	}
	
	/**
	 * A failed write is only logged, so the child's command stays unanswered.
	 */
	private void sendResponse(String id, boolean isError, String payload) {
		outputLock.lock();
		try {
			output.write(">");
			if (isError) {
				output.write("!");
			}
			output.write(id);
			output.write("|");
			output.write(payload != null ? payload : "");
			output.newLine();
			output.flush();
		} catch (IOException e) {
			LOGGER.error("error whilst sending response to external process", e);
		} finally {
			outputLock.unlock();
		}
	}
	
	private void handleCommand(String id, String command, String payload) {
		final UnaryOperator<String> handler = commandHandlers.get(command);
		if (handler != null) {
			// A null handler result is sent as an empty payload; a handler that throws is answered
			// with an error, and the reader goes on.
			try {
				sendResponse(id, false, handler.apply(payload));
			} catch (RuntimeException e) {
				sendResponse(id, true, e.toString());
			}
		} else {
			LOGGER.warn("received unknown command with id '{}' (no handler registered): '{}'", id, command);
			sendResponse(id, true, "no handler registered for command");
		}
	}
	
	/**
	 * remove makes each future complete at most once; a second response with the same id is logged
	 * as unknown. An error payload becomes the message of a RuntimeException.
	 */
	private void handleResponse(String id, boolean isError, String payload) {
		final CompletableFuture<String> responseFuture = pendingCommands.remove(id);
		if (responseFuture != null) {
			if (!isError) {
				responseFuture.complete(payload);
			} else {
				responseFuture.completeExceptionally(new RuntimeException(payload));
			}
		} else {
			LOGGER.error("received response with unknown ID {}", id);
		}
	}
}
