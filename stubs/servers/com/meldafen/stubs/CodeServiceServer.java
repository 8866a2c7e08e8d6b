/*
 * Stand-in for the code service that ServerClient posts to (login.php, signup.php, folder.php,
 * file.php, rename.php, save_file.php). Its store is a folder with one sub-folder per account,
 * holding that account's files and folders as real files; the accounts and their passwords, as the
 * app sends them, are kept in accounts.properties there. Ids are handed out per path while it runs;
 * an account's top folder is folder 0. Files for a new account are put in its folder by hand.
 * Run alone: java com.meldafen.stubs.CodeServiceServer [port] [store folder]
 */
package com.meldafen.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

public class CodeServiceServer {
	private final Path mStore;
	private final Properties mAccounts = new Properties();
	private final Map<Path, Long> mIds = new HashMap<Path, Long>();
	private final Map<Long, Path> mPaths = new HashMap<Long, Path>();

	private CodeServiceServer(Path store) throws IOException {
		mStore = store.toAbsolutePath().normalize();
		Files.createDirectories(mStore);
		Path accounts = mStore.resolve("accounts.properties");
		if (Files.exists(accounts)) {
			try (Reader reader = Files.newBufferedReader(accounts, StandardCharsets.UTF_8)) {
				mAccounts.load(reader);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8082,
				Paths.get(args.length > 1 ? args[1] : "codeservice-store"));
		System.out.println("Code service stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port, Path store) throws IOException {
		CodeServiceServer service = new CodeServiceServer(store);
		return StubHttp.serve(port, service::reply);
	}

	private synchronized String reply(String action, Map<String, String> form) throws IOException {
		String uname = form.getOrDefault("uname", "");
		String upass = form.getOrDefault("upass", "");
		Path home = mStore.resolve(uname).normalize();
		if ("/signup.php".equals(action)) {
			if (!uname.matches("[\\w-]+")) {
				return failure("That user name can't be used");
			} else if (mAccounts.containsKey(uname)) {
				return failure("The user name " + uname + " is taken");
			}
			mAccounts.setProperty(uname, upass);
			try (Writer writer = Files.newBufferedWriter(mStore.resolve("accounts.properties"), StandardCharsets.UTF_8)) {
				mAccounts.store(writer, "Accounts of the code service stand-in");
			}
			Files.createDirectories(home);
			return success("uid", String.valueOf(id(home)));
		} else if (!upass.equals(mAccounts.getProperty(uname))) {
			return failure("Wrong user name or password");
		}
		Files.createDirectories(home);
		switch (action) {
		case "/login.php":
			return success("uid", String.valueOf(id(home)));
		case "/folder.php": {
			Path folder = "0".equals(form.get("flid")) ? home : find(home, form.get("flid"));
			if (folder == null || !Files.isDirectory(folder)) {
				return failure("Unknown folder id " + form.get("flid"));
			}
			return success("content", listing(home, folder));
		}
		case "/file.php":
		case "/rename.php":
		case "/save_file.php":
			break;
		default:
			return failure("Unknown request " + action);
		}
		Path file = find(home, form.get("fid"));
		if (file == null || !Files.isRegularFile(file)) {
			return failure("Unknown file id " + form.get("fid"));
		}
		if ("/file.php".equals(action)) {
			return success("fname", file.getFileName().toString(),
					"content", new String(Files.readAllBytes(file), StandardCharsets.UTF_8), "fid", form.get("fid"));
		} else if ("/rename.php".equals(action)) {
			String newName = form.getOrDefault("newname", "");
			Path renamed = file.resolveSibling(newName).normalize();
			if (newName.isEmpty() || !file.getParent().equals(renamed.getParent()) || Files.exists(renamed)) {
				return failure("The file can't be renamed to " + newName);
			}
			Files.move(file, renamed);
			long id = mIds.remove(file);
			mIds.put(renamed, id);
			mPaths.put(id, renamed);
			return success();
		} else {
			Files.write(file, form.getOrDefault("content", "").getBytes(StandardCharsets.UTF_8));
			return success();
		}
	}

	/** The folder's XML: its parent unless it is the top folder, then its folders, then its files. */
	private String listing(Path home, Path folder) throws IOException {
		StringBuilder xml = new StringBuilder("<listing>");
		if (!folder.equals(home)) {
			Path parent = folder.getParent();
			xml.append("<parent><id>").append(parent.equals(home) ? 0 : id(parent)).append("</id></parent>");
		}
		List<Path> entries = new ArrayList<Path>();
		try (Stream<Path> list = Files.list(folder)) {
			list.sorted().forEach(entries::add);
		}
		for (boolean folders : new boolean[] {true, false}) {
			for (Path entry : entries) {
				if (Files.isDirectory(entry) == folders) {
					String tag = folders ? "folder" : "file";
					xml.append('<').append(tag).append("><name>").append(escape(entry.getFileName().toString()))
							.append("</name><id>").append(id(entry)).append("</id></").append(tag).append('>');
				}
			}
		}
		return xml.append("</listing>").toString();
	}

	private long id(Path path) {
		Long id = mIds.get(path);
		if (id == null) {
			id = (long) mIds.size() + 1;
			mIds.put(path, id);
			mPaths.put(id, path);
		}
		return id;
	}

	/** The path with that id, if it lies in the account's folder. */
	private Path find(Path home, String id) {
		try {
			Path path = mPaths.get(Long.parseLong(id));
			return path != null && path.startsWith(home) && !path.equals(home) ? path : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String success(String... fields) {
		StringBuilder json = new StringBuilder("{\"successful\": \"true\"");
		for (int i = 0; i < fields.length; i += 2) {
			json.append(", ").append(StubHttp.quote(fields[i])).append(": ").append(StubHttp.quote(fields[i + 1]));
		}
		return json.append('}').toString();
	}

	private static String failure(String message) {
		return "{\"successful\": \"false\", \"message\": " + StubHttp.quote(message) + "}";
	}
}
