/*
 * Drives the compile path end to end under Robolectric. Typing code into EditMode and pressing
 * Compile starts ProgressAvtivity and CompileService, which send the program to the compile server
 * that AppHost runs in this JVM. The result comes back as a ResponseActivity, or as a notification
 * when EditMode is stopped. Each test starts EditMode through AppHost.launch, so the server
 * addresses are set before the app reads them. Results are read from the ResponseActivity the app
 * asked for last, and hidden text views read as null.
 */
package com.meldafen.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CompileTest {
	/**
	 * Echoes standard input and then prints in brackets the number of characters it read, so input
	 * "hello" gives "hello[5]" and no input gives "[0]". It is seven lines long, which the
	 * tracking test expects.
	 */
	private static final String ECHO = "#include <stdio.h>\nint main() {\n   int c, n = 0;\n"
			+ "   while ((c = getchar()) != EOF) { putchar(c); n++; }\n   printf(\"[%d]\", n);\n   return 0;\n}\n";

	private ActivityController<EditMode> mEdit;

	@Before
	public void launch() {
		// Launches as a later run, with the version stored as already used, unlike the first run
		// that EditModeTest checks.
		mEdit = AppHost.launch(false);
	}

	/** Types the code and presses Compile; starts the service and the progress screen it asked for. */
	private ServiceController<CompileService> compile(String code) {
		((EditText) mEdit.get().findViewById(R.id.code_text)).setText(code);
		mEdit.get().findViewById(R.id.compile_button).performClick();
		ActivityController<ProgressAvtivity> progress = AppHost.startedActivity(ProgressAvtivity.class);
		ServiceController<CompileService> service = AppHost.startedService(CompileService.class);
		// The callers read the result right after this returns, so they rely on the progress
		// screen finishing only once the result has been handed on.
		AppHost.waitFor(() -> progress.get().isFinishing());
		return service;
	}

	private ResponseActivity result() {
		return AppHost.startedActivity(ResponseActivity.class).get();
	}

	private static String shown(Activity screen, int id) {
		TextView text = (TextView) screen.findViewById(id);
		// Gives null for a view that is not VISIBLE, so assertNull checks that the app hid the
		// field, not that the field is empty.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	@Test
	public void programRunsOnTheInputOnlyWhenInputIsTicked() {
		// Ticking the box shows the input field, and the text typed into it is sent as the
		// program's standard input.
		mEdit.get().findViewById(R.id.input_check_box).performClick();
		EditText input = (EditText) mEdit.get().findViewById(R.id.input_text);
		assertEquals(View.VISIBLE, input.getVisibility());
		input.setText("hello");

		compile(ECHO);
		ResponseActivity result = result();
		assertEquals("hello[5]", shown(result, R.id.response_output));
		assertNull(shown(result, R.id.response_errors));
		assertNull(shown(result, R.id.response_warnings_label));

		// Unticking hides the field again, and the text still in it is no longer sent, so the
		// count drops to zero.
		mEdit.get().findViewById(R.id.input_check_box).performClick();
		assertEquals(View.GONE, input.getVisibility());
		compile(ECHO);
		assertEquals("[0]", shown(result(), R.id.response_output));
	}

	@Test
	public void compilerErrorsAndWarningsAreShown() {
		compile("int main() { return x; }\n");
		ResponseActivity result = result();
		assertTrue(shown(result, R.id.response_errors).contains("undeclared"));
		assertNull(shown(result, R.id.response_output_label));

		compile("int main() {\n   int unused;\n   return 0;\n}\n");
		assertTrue(shown(result(), R.id.response_warnings).contains("unused variable"));
	}

	@Test
	public void unreachableServerShowsTheNoInternetError() throws Exception {
		// A null reply stops the compile server and leaves its port closed for the whole compile.
		AppHost.withCompileServer(null, () -> compile(ECHO));
		assertEquals(mEdit.get().getString(R.string.no_internet_error), shown(result(), R.id.response_errors));
	}

	@Test
	public void repliesJoinServerErrorsWithStderrTakeEmptyAsAbsentAndABadReplyShowsTheError() throws Exception {
		// The server's errors and the program's stderr are joined with a blank line between them,
		// and an empty stdout leaves the output field hidden.
		AppHost.withCompileServer("{\"errors\": \"E1\", \"output\": {\"stdout\": \"\", \"stderr\": \"E2\"}}",
				() -> compile(ECHO));
		ResponseActivity result = result();
		assertEquals("E1\n\nE2", shown(result, R.id.response_errors));
		assertNull(shown(result, R.id.response_output));

		// A reply that is not the expected JSON shows the connecting error, not the no-internet
		// one.
		AppHost.withCompileServer("<html>busy</html>", () -> compile(ECHO));
		assertEquals(mEdit.get().getString(R.string.error_connecting_to_server), shown(result(), R.id.response_errors));
	}

	@Test
	public void theSelectedLanguageReachesItsCompiler() {
		Spinner language = (Spinner) mEdit.get().findViewById(R.id.language_spinner);
		// Position 3 must be the language whose compiler accepts the program typed next, and
		// position 4 is used the same way below.
		language.setSelection(3);
		compile("program main\n   print *, 'hello'\nend program main\n");
		ResponseActivity result = result();
		assertNull(shown(result, R.id.response_errors));
		assertEquals("hello", shown(result, R.id.response_output).trim());

		language.setSelection(4);
		compile("program main;\nbegin\n   writeln('hello');\nend.\n");
		result = result();
		assertNull(shown(result, R.id.response_errors));
		assertEquals("hello", shown(result, R.id.response_output).trim());
		assertNull(shown(result, R.id.response_warnings_label));
	}

	@Test
	public void backOnTheProgressScreenCancelsTheCompile() throws Exception {
		((EditText) mEdit.get().findViewById(R.id.code_text))
				.setText("#include <unistd.h>\nint main() { sleep(2); return 0; }\n");
		mEdit.get().findViewById(R.id.compile_button).performClick();
		ActivityController<ProgressAvtivity> progress = AppHost.startedActivity(ProgressAvtivity.class);
		ServiceController<CompileService> service = AppHost.startedService(CompileService.class);

		// Back is pressed before the two-second program can finish. Waiting 3.5 seconds after the
		// service stops itself gives a late result time to arrive, so finding no started activity
		// and no notification shows that the result was dropped.
		progress.get().onBackPressed();
		AppHost.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		long end = System.currentTimeMillis() + 3500;
		AppHost.waitFor(() -> System.currentTimeMillis() > end);
		assertTrue(progress.get().isFinishing());
		assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void resultComesAsANotificationWhenEditModeIsNotInFront() {
		// Pausing and stopping EditMode takes it out of the front, so the result must come as a
		// notification whose tap intent opens the result screen.
		mEdit.pause().stop();
		compile(ECHO);

		assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
		List<Notification> notifications = notifications();
		assertEquals(1, notifications.size());
		assertEquals(mEdit.get().getString(R.string.compile_finished),
				shadowOf(notifications.get(0)).getContentTitle().toString());
		// The saved intent is the one the notification would send, so building ResponseActivity
		// from it matches what a tap would open.
		Intent tap = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
		ResponseActivity result = Robolectric.buildActivity(ResponseActivity.class, tap).setup().get();
		assertEquals("[0]", shown(result, R.id.response_output));
	}

	@Test
	public void eachResultIsTrackedAsACompileOfItsLanguageWithTheLineCount() {
		// The logged event names the language C, the action, the not-logged-in state and the seven
		// lines of ECHO.
		compile(ECHO);
		mEdit.pause().stop();

		boolean tracked = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
			tracked |= item.msg.endsWith("C / Compile / Not Loged In / 7");
		}
		assertTrue(tracked);
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}
}
