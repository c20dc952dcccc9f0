package org.BraviRa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs the app under Robolectric as the system would: each activity the app starts is created and
 * put in front, a finished one is destroyed and its result handed to the one below, started
 * services are created and given their start command, and the main looper runs while the app's
 * background threads answer.
 */
public class AppDriver {

	private static class Entry {
		ActivityController<? extends Activity> controller;
		Intent intent;
		int requestCode = -1;
	}

	private final List<Entry> stack = new ArrayList<>();
	private Activity lastBuilt;
	private final List<ServiceController<? extends Service>> services = new ArrayList<>();

	/** Every service start the app asked for, in order (a service may stop itself at once). */
	public final List<Intent> startedServices = new ArrayList<>();

	/** Intents that left the app (browser, share pickers...): ones that name no class of it. */
	public final List<Intent> externalIntents = new ArrayList<>();

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the launcher activity as the home screen does, with an optional link as data. */
	public AppDriver launch(String link) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		if (link != null) {
			intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link));
		}
		intent.setComponent(new ComponentName(app(), LoaderActivity.class));
		return start(intent);
	}

	/** Starts an activity from outside the app (a share, a notification). */
	public AppDriver start(Intent intent) {
		push(intent, -1);
		settle();
		return this;
	}

	public Activity front() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T front(Class<T> cls) {
		Activity a = front();
		if (!cls.isInstance(a)) {
			throw new AssertionError("expected " + cls.getSimpleName() + " in front, found "
				+ (a == null ? "none" : a.getClass().getSimpleName()));
		}
		return (T) a;
	}

	public List<ServiceController<? extends Service>> services() {
		return services;
	}

	/** Runs the main looper until nothing is left to do for a while. */
	public AppDriver settle() {
		return settle(700);
	}

	public AppDriver settle(long quietMillis) {
		long quietSince = System.currentTimeMillis();
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			boolean busy = step();
			if (busy) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > quietMillis) {
				break;
			}
			sleep(20);
		}
		return this;
	}

	/** Runs the main looper until the condition holds; fails after the timeout. */
	public AppDriver waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; in front: "
					+ (front() == null ? "none" : front().getClass().getSimpleName() + " " + visibleText()));
			}
			step();
			sleep(20);
		}
		return this;
	}

	/** Ends every activity, top first, and every service, as when the app's task is removed. */
	public void finishAll() {
		while (!stack.isEmpty()) {
			Entry top = stack.remove(stack.size() - 1);
			if (!top.controller.get().isFinishing()) {
				top.controller.get().finish();
			}
			top.controller.pause().stop().destroy();
		}
		for (ServiceController<? extends Service> service : services) {
			service.destroy();
		}
		services.clear();
	}

	/** Presses BACK on the activity in front. */
	public AppDriver back() {
		front().onBackPressed();
		return settle();
	}

	/** One round: runs due main-looper tasks, starts what was started, drops what finished. */
	private boolean step() {
		boolean busy = false;
		if (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = true;
		}
		Application application = app();
		// A service that stopped itself is destroyed; the next start creates a new one.
		for (ServiceController<? extends Service> running : new ArrayList<>(services)) {
			if (shadowOf(running.get()).isStoppedBySelf()) {
				services.remove(running);
				running.destroy();
				busy = true;
			}
		}
		Intent next;
		while ((next = shadowOf(application).getNextStartedService()) != null) {
			startService(next);
			busy = true;
		}
		// Every start is logged twice by Robolectric: taken here with its request code (-1 when
		// none), and dropped from the plain list. Robolectric hands the latest first: push in the
		// order the app started them.
		ShadowActivity.IntentForResult forResult;
		List<ShadowActivity.IntentForResult> started = new ArrayList<>();
		while (lastBuilt != null && (forResult = shadowOf(lastBuilt).getNextStartedActivityForResult()) != null) {
			started.add(0, forResult);
		}
		for (ShadowActivity.IntentForResult each : started) {
			push(each.intent, each.requestCode);
			busy = true;
		}
		while (shadowOf(application).getNextStartedActivity() != null) {
			busy = true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry entry = stack.get(i);
			if (entry.controller.get().isFinishing()) {
				finish(i);
				busy = true;
			}
		}
		return busy;
	}

	private void startService(Intent intent) {
		startedServices.add(intent);
		try {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			for (ServiceController<? extends Service> running : services) {
				if (running.get().getClass() == cls) {
					running.withIntent(intent).startCommand(0, 1);
					return;
				}
			}
			ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			services.add(controller);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void push(Intent intent, int requestCode) {
		if (intent.getComponent() == null) {
			externalIntents.add(intent);
			return;
		}
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			externalIntents.add(intent);
			return;
		}
		if (!stack.isEmpty()) {
			Entry top = stack.get(stack.size() - 1);
			if (!top.controller.get().isFinishing()) {
				top.controller.pause().saveInstanceState(new android.os.Bundle()).stop();
			}
		}
		Entry entry = new Entry();
		entry.intent = intent;
		entry.requestCode = requestCode;
		entry.controller = Robolectric.buildActivity(cls, intent);
		stack.add(entry);
		lastBuilt = entry.controller.get();
		entry.controller.setup();
	}

	private void finish(int index) {
		Entry entry = stack.remove(index);
		Activity done = entry.controller.get();
		ShadowActivity shadow = shadowOf(done);
		boolean wasFront = index == stack.size();
		if (wasFront) {
			entry.controller.pause().stop();
		}
		entry.controller.destroy();
		// The result goes to the caller just below, also when something was started over the
		// finished one (the caller gets it before it shows again).
		if (index > 0 && entry.requestCode >= 0 && !stack.get(index - 1).controller.get().isFinishing()) {
			shadowOf(stack.get(index - 1).controller.get()).receiveResult(entry.intent, shadow.getResultCode(), shadow.getResultIntent());
		}
		if (wasFront && !stack.isEmpty()) {
			Entry below = stack.get(stack.size() - 1);
			if (!below.controller.get().isFinishing()) {
				below.controller.restart().start().resume();
			}
		}
	}

	/** The text of every shown TextView (buttons too) in the activity in front. */
	public String visibleText() {
		StringBuilder sb = new StringBuilder();
		if (front() != null) {
			collect(front().getWindow().getDecorView(), sb);
		}
		return sb.toString().trim();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** Draws the activity in front into a PNG file. */
	public void screenshot(File file) throws Exception {
		View decor = front().getWindow().getDecorView();
		int w = decor.getWidth() > 0 ? decor.getWidth() : 480;
		int h = decor.getHeight() > 0 ? decor.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Clicks the view with this id in the activity in front and lets the app answer. */
	public AppDriver click(int id) {
		View v = front().findViewById(id);
		if (v == null) {
			throw new AssertionError("no view " + app().getResources().getResourceEntryName(id) + " in " + front().getClass().getSimpleName());
		}
		v.performClick();
		return settle();
	}

	/** Types into the EditText with this id in the activity in front. */
	public AppDriver type(int id, String text) {
		((TextView) front().findViewById(id)).setText(text);
		return this;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
