package com.meldafen.androidapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app: EditMode under Robolectric, the Android host here, with the compile-server and
 * code-service stand-ins running. It reads a user's actions from standard input, one a line, and
 * prints what the screen shows after each. Started by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private final List<ActivityController<?>> mStack = new ArrayList<ActivityController<?>>();
	private final Set<ActivityController<?>> mStopped = new HashSet<ActivityController<?>>();
	private int mToasts;
	private int mLogged;

	@Test
	public void run() throws Exception {
		AppHost.startStandIns();
		System.out.println("Compile server stand-in: " + System.getProperty("compile.url"));
		System.out.println("Code service stand-in: " + System.getProperty("codeservice.url")
				+ ", store " + System.getProperty("codeservice.store"));
		System.out.println("Phone storage: " + android.os.Environment.getExternalStorageDirectory());
		System.out.println("Actions: type ID TEXT (\\n for a new line), enter ID, click ID, select ID N,"
				+ " menu ID, item N, hold N MENU-TEXT, yes, no, back, rotate, home, return, tap, wait SECONDS, quit");
		mStack.add(Robolectric.buildActivity(EditMode.class).setup());
		settle(1);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !"quit".equals(line.trim()); line = in.readLine()) {
			System.out.println("\n> " + line);
			try {
				settle(act(line.trim().split(" ", 3)));
			} catch (RuntimeException e) {
				System.out.println("! " + e);
			}
		}
	}

	/** Does the action; returns how many seconds the app may take to answer it. */
	private int act(String[] words) throws Exception {
		Activity top = top().get();
		Dialog dialog = AppHost.front();
		switch (words[0]) {
		case "type":
			EditText edit = (EditText) find(words[1]);
			edit.setText(words.length > 2 ? words[2].replace("\\n", "\n") : "");
			edit.setSelection(edit.length());
			return 1;
		case "enter": {
			View view = find(words[1]);
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
			return 3;
		}
		case "click":
			find(words[1]).performClick();
			return 3;
		case "select":
			((Spinner) find(words[1])).setSelection(Integer.parseInt(words[2]));
			return 1;
		case "menu":
			shadowOf(top).clickMenuItem(id(words[1]));
			return 3;
		case "item": {
			ListView list = (ListView) dialog.findViewById(R.id.file_list);
			int n = Integer.parseInt(words[1]);
			list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
			return 3;
		}
		case "hold": {
			ListView list = (ListView) dialog.findViewById(R.id.file_list);
			list.getChildAt(Integer.parseInt(words[1]) - list.getFirstVisiblePosition()).performLongClick();
			shadowOf(Looper.getMainLooper()).idle();
			ListView menu = ((AlertDialog) AppHost.front()).getListView();
			for (int i = 0; i < menu.getCount(); i++) {
				if (menu.getItemAtPosition(i).toString().equals(words[2])) {
					menu.performItemClick(null, i, 0);
				}
			}
			return 1;
		}
		case "yes":
		case "no":
			((AlertDialog) dialog).getButton("yes".equals(words[0]) ? DialogInterface.BUTTON_POSITIVE
					: DialogInterface.BUTTON_NEGATIVE).performClick();
			return 3;
		case "back":
			if (dialog != null) {
				dialog.onBackPressed();
			} else {
				top.onBackPressed();
			}
			return 3;
		case "rotate":
			mStack.set(mStack.size() - 1, top().recreate());
			return 3;
		case "home":
			for (int i = mStack.size() - 1; i >= 0; i--) {
				mStack.get(i).pause().stop();
				mStopped.add(mStack.get(i));
			}
			return 1;
		case "return":
			mStopped.remove(top());
			top().restart().resume();
			return 1;
		case "tap": {
			NotificationManager nm = (NotificationManager) top.getSystemService(Context.NOTIFICATION_SERVICE);
			List<Notification> all = shadowOf(nm).getAllNotifications();
			Intent intent = shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
			open(intent);
			return 1;
		}
		case "show":
			return 0;
		case "wait":
			return Integer.parseInt(words[1]);
		default:
			System.out.println("! unknown action");
			return 0;
		}
	}

	private ActivityController<?> top() {
		return mStack.get(mStack.size() - 1);
	}

	private int id(String name) {
		return top().get().getResources().getIdentifier(name, "id", top().get().getPackageName());
	}

	/** The view with that id in the dialog in front, else in the activity in front. */
	private View find(String name) {
		Dialog dialog = AppHost.front();
		View view = dialog == null ? null : dialog.findViewById(id(name));
		return view != null ? view : top().get().findViewById(id(name));
	}

	private void open(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName(), true,
				getClass().getClassLoader()).asSubclass(Activity.class);
		ActivityController<?> below = top();
		if (below.get().isFinishing()) {
			below = null;
		}
		ActivityController<?> started = Robolectric.buildActivity(type, intent).setup();
		if (below != null) {
			below.pause();
			if (!started.get().getWindow().isFloating()) {
				below.stop();
				mStopped.add(below);
			}
		}
		mStack.add(started);
	}

	/** Runs what Android would run for the app for a while, then prints the screen. */
	private void settle(int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Intent service = shadowOf(AppHost.app()).getNextStartedService();
			if (service != null) {
				Robolectric.buildService(CompileService.class, service).create().startCommand(0, 1);
			}
			Intent activity = shadowOf(AppHost.app()).getNextStartedActivity();
			if (activity != null) {
				open(activity);
			}
			while (mStack.size() > 1 && top().get().isFinishing()) {
				ActivityController<?> done = mStack.remove(mStack.size() - 1);
				done.pause().stop().destroy();
				ActivityController<?> back = top();
				if (mStopped.remove(back)) {
					back.restart();
				}
				back.resume();
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		show();
	}

	private void show() {
		Activity top = top().get();
		System.out.println("[" + top.getClass().getSimpleName() + (top.isFinishing() ? ", closed" : "") + "]");
		print(top.getWindow().getDecorView(), "  ");
		Dialog dialog = AppHost.front();
		if (dialog != null) {
			CharSequence title = shadowOf(dialog).getTitle();
			System.out.println("  [dialog" + (title == null || title.length() == 0 ? "" : ": " + title) + "]");
			print(dialog.getWindow().getDecorView(), "    ");
		}
		if (top instanceof EditMode) {
			Menu menu = AppHost.options(top);
			StringBuilder items = new StringBuilder("  menu:");
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).isVisible()) {
					items.append(' ').append(top.getResources().getResourceEntryName(menu.getItem(i).getItemId()));
				}
			}
			System.out.println(items);
		}
		if (ShadowToast.shownToastCount() > mToasts) {
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		mToasts = ShadowToast.shownToastCount();
		List<ShadowLog.LogItem> tracked = ShadowLog.getLogsForTag("GoogleAnalyticsTracker");
		for (; mLogged < tracked.size(); mLogged++) {
			System.out.println("  analytics: " + tracked.get(mLogged).msg);
		}
		NotificationManager nm = (NotificationManager) top.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			System.out.println("  notification: " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
		}
	}

	/** Prints the shown views that have an id or text, with their state. */
	private void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
				? view.getResources().getResourceEntryName(view.getId()) : null;
		String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
		if (view instanceof EditText) {
			EditText edit = (EditText) view;
			int at = Math.max(0, edit.getSelectionStart());
			text = text.substring(0, at) + "|" + text.substring(at);
		}
		if (view instanceof CheckBox) {
			text = (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + text;
		} else if (view instanceof Spinner) {
			text = String.valueOf(((Spinner) view).getSelectedItem());
		}
		if (name != null || (text != null && !text.isEmpty())) {
			System.out.println(indent + (name == null ? view.getClass().getSimpleName() : name) + ": "
					+ (text == null ? "" : text.replace("\n", "\n" + indent + "  ")));
		}
		if (view instanceof AdapterView && !(view instanceof Spinner)) {
			ListAdapter adapter = ((ListView) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				View row = adapter.getView(i, null, (ViewGroup) view);
				TextView rowName = (TextView) row.findViewById(R.id.file_list_name);
				if (row.getVisibility() == View.VISIBLE) {
					System.out.println(indent + "  " + i + ": " + rowName.getText());
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
