/*
 * Stand-in for the compile server that CompileCode posts to. It takes the form fields source, lid
 * and input, compiles the source with this machine's compiler for the language (lid 1 C, 2 C++,
 * 3 Objective-C, 6 Fortran, 7 Pascal), runs the program on the input under a time limit and replies
 * {"errors": ..., "output": {"stdout": ..., "stderr": ..., "stdwarn": ...}}.
 * Run alone: java com.meldafen.stubs.CompileServer [port]
 */
package com.meldafen.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public class CompileServer {
	private static final long COMPILE_SECONDS = 60;
	private static final long RUN_SECONDS = 5;

	/** The source file's name and the compiler's command for each language id. */
	private static final Map<String, String[]> LANGUAGES = Map.of(
			"1", new String[] {"main.c", "gcc", "-Wall", "-x", "c", "main.c", "-o", "main"},
			"2", new String[] {"main.cpp", "g++", "-Wall", "main.cpp", "-o", "main"},
			"3", new String[] {"main.m", "gcc", "-Wall", "-x", "objective-c", "main.m", "-o", "main", "-lobjc"},
			"6", new String[] {"main.f90", "gfortran", "-Wall", "main.f90", "-o", "main"},
			"7", new String[] {"main.pas", "fpc", "-l-", "-v0ew", "-omain", "main.pas"});

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
		System.out.println("Compile server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port) throws IOException {
		return StubHttp.serve(port, (path, form) -> compile(form.get("source"), form.get("lid"), form.get("input")));
	}

	static String compile(String source, String lid, String input) throws IOException {
		String[] language = LANGUAGES.get(lid);
		if (language == null) {
			return reply("Unknown language id: " + lid, "", "", "");
		}
		Path dir = Files.createTempDirectory("compile");
		try {
			Files.writeString(dir.resolve(language[0]), source == null ? "" : source, StandardCharsets.UTF_8);
			String[] built;
			try {
				built = run(Arrays.asList(language).subList(1, language.length), dir, "", COMPILE_SECONDS);
			} catch (IOException e) {
				return reply("This server has no compiler for that language: " + e.getMessage(), "", "", "");
			}
			if (!"0".equals(built[2])) {
				return reply(built[0] + built[1], "", "", "");
			}
			String[] ran = run(List.of(dir.resolve("main").toString()), dir, input == null ? "" : input, RUN_SECONDS);
			return reply("", ran[0], ran[1], built[0] + built[1]);
		} finally {
			try (Stream<Path> files = Files.walk(dir)) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	/** Runs the command in the folder with the input on its standard input: stdout, stderr, exit code. */
	private static String[] run(List<String> command, Path dir, String input, long seconds) throws IOException {
		Path in = Files.writeString(dir.resolve("stdin.txt"), input, StandardCharsets.UTF_8);
		Path out = dir.resolve("stdout.txt");
		Path err = dir.resolve("stderr.txt");
		Process process = new ProcessBuilder(new ArrayList<String>(command)).directory(dir.toFile())
				.redirectInput(in.toFile()).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
		String exit;
		try {
			if (process.waitFor(seconds, TimeUnit.SECONDS)) {
				exit = String.valueOf(process.exitValue());
			} else {
				process.destroyForcibly().waitFor();
				exit = "time limit";
			}
		} catch (InterruptedException e) {
			process.destroyForcibly();
			throw new IOException(e);
		}
		String errText = read(err);
		if ("time limit".equals(exit)) {
			errText += "Time limit of " + seconds + " seconds exceeded\n";
		}
		return new String[] {read(out), errText, exit};
	}

	private static String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	private static String reply(String errors, String stdout, String stderr, String stdwarn) {
		return "{\"errors\": " + StubHttp.quote(errors) + ", \"output\": {\"stdout\": " + StubHttp.quote(stdout)
				+ ", \"stderr\": " + StubHttp.quote(stderr) + ", \"stdwarn\": " + StubHttp.quote(stdwarn) + "}}";
	}
}
