package com.meldafen.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;

import com.meldafen.stubs.CodeServiceServer;
import com.meldafen.stubs.CompileServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does for the app under Robolectric what Android would: starts the stand-in servers and points the
 * app at them, starts the services and activities that the app asked for, and runs the main thread
 * until the app's background work has come back.
 */
final class AppHost {
	private static final String COMPILE_SERVER = "compile.server";

	private AppHost() {
	}

	/** Starts both stand-ins once for the whole JVM, before the app reads their addresses. */
	static synchronized void startStandIns() {
		if (System.getProperty("compile.url") != null) {
			return;
		}
		try {
			startCompileServer(0);
			Path store = Files.createTempDirectory("codeservice");
			HttpServer codeService = CodeServiceServer.start(0, store);
			System.setProperty("codeservice.store", store.toString());
			System.setProperty("codeservice.url", "http://127.0.0.1:" + codeService.getAddress().getPort());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void startCompileServer(int port) throws IOException {
		HttpServer compile = CompileServer.start(port);
		System.getProperties().put(COMPILE_SERVER, compile);
		System.setProperty("compile.url", "http://127.0.0.1:" + compile.getAddress().getPort());
	}

	/**
	 * Runs the job with the compile server down, or with one that answers each request with the
	 * reply, then starts the stand-in again at the same address.
	 */
	static void withCompileServer(String reply, Runnable job) throws IOException {
		HttpServer compile = (HttpServer) System.getProperties().get(COMPILE_SERVER);
		int port = compile.getAddress().getPort();
		compile.stop(0);
		HttpServer other = reply == null ? null
				: HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		if (other != null) {
			other.createContext("/", exchange -> {
				byte[] body = reply.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			other.start();
		}
		try {
			job.run();
		} finally {
			if (other != null) {
				other.stop(0);
			}
			startCompileServer(port);
		}
	}

	/** The account's folder in the code service's store. */
	static Path store(String account) {
		return Paths.get(System.getProperty("codeservice.store"), account);
	}

	/** Starts EditMode as the launcher does; on a later run its version was seen before. */
	static ActivityController<EditMode> launch(boolean firstRun) {
		startStandIns();
		if (!firstRun) {
			app().getSharedPreferences("EditMode", Context.MODE_PRIVATE).edit()
					.putInt("lastVersionUsed", 1).commit();
		}
		return Robolectric.buildActivity(EditMode.class).setup();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the service that the app asked for last. */
	static <T extends android.app.Service> ServiceController<T> startedService(Class<T> type) {
		Intent intent = shadowOf(app()).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	/** Starts the activity that the app asked for next, as Android would. */
	static <T extends Activity> ActivityController<T> startedActivity(Class<T> type) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The shown dialog in front. */
	static Dialog front() {
		Dialog front = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				front = dialog;
			}
		}
		return front;
	}

	/** Picks the item from the activity's options menu. */
	static void menu(Activity activity, int item) {
		shadowOf(activity).clickMenuItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity's options menu as it would open now. */
	static Menu options(Activity activity) {
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Runs the main thread until the condition holds, for 30 seconds at most. */
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
