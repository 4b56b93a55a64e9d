/*
 * Launches the app under Robolectric and drives each job by hand: surface creation and size
 * changes on the renderer, touches, keys, engine call-backs and window layout. Each test then
 * reads the log lines written under the engine's tag to check which native calls ran. Most tests
 * start from started(), which goes through the full resize handshake. They use engine() to wait
 * for queued GL jobs before reading the log. Keyboard visibility is kept in SeltedorNativeLib's
 * static state across tests, so the After method clears it.
 */
package com.seltedor.opengles.GL20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.seltedor.keypad_viewer_combined_android_resize.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the app's jobs from the launcher intent to the engine stand-in's log. The test
 * plays the hosts: the GL thread's surface calls, the engine's call-backs and the window's size.
 */
@RunWith(RobolectricTestRunner.class)
public class SeltedorJobsTest
{
	// GL10 stand-in: only the max viewport and texture sizes are asked for.
	private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
		// Writes 8192 into the first two slots of the caller's buffer for glGetIntegerv; every
		// other GL call does nothing and returns null.
		if (method.getName().equals("glGetIntegerv")) { ((IntBuffer) args[1]).put(0, 8192).put(1, 8192); }
		return null;
	});

	/**
	 * Set by launch(); tests use it to reach the activity and to drive pause and resume.
	 */
	private ActivityController<Activity> controller;

	@After
	public void hideKeyboard() { if (SeltedorNativeLib.isSoftKeyboardVisible()) { SeltedorNativeLib.hideKeyboard(); } }

	/**
	 * Resolves the launcher class from the manifest's launch intent, so the test follows whichever
	 * activity the app declares.
	 */
	private SeltedorSurfaceView launch() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() runs create, start and resume, so the view is attached and registered before the
		// method returns.
		controller = Robolectric.buildActivity(launcher, intent).setup();
		// The surface view is the content frame's first child because the activity passes it
		// straight to setContentView.
		return (SeltedorSurfaceView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Launches and plays the GL thread through the surface sizes 1080x2340, then 1242x2691. */
	private SeltedorSurfaceView started() throws Exception
	{
		SeltedorSurfaceView view = launch();
		// The first size change makes the view ask for a resized holder, and the layout gives the
		// touch rectangle its bounds.
		view.seltedorRenderer.onSurfaceCreated(GL, null);
		view.seltedorRenderer.onSurfaceChanged(GL, 1080, 2340);
		view.layout(0, 0, 1080, 2340);
		// Running the main looper delivers the resize message; the second size change then matches
		// the requested size and starts the engine.
		shadowOf(Looper.getMainLooper()).idle();
		view.seltedorRenderer.onSurfaceChanged(GL, 1242, 2691);
		return view;
	}

	private static List<String> engine(SeltedorSurfaceView view) throws InterruptedException
	{
		// Queues a latch countdown behind any earlier jobs and waits up to five seconds. This
		// relies on the queue running jobs in order, so the engine's log is complete when it is
		// read.
		CountDownLatch latch = new CountDownLatch(1);
		view.queueEvent(latch::countDown);
		assertTrue(latch.await(5, TimeUnit.SECONDS));
		return logged("SeltedorEngine");
	}

	private static List<String> logged(String tag)
	{
		List<String> messages = new ArrayList<>();
		// Messages are trimmed, so assertions can compare them without their surrounding
		// whitespace.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) { messages.add(item.msg.trim()); }
		return messages;
	}

	private static void fromEngine(String callBack, Object... args) throws Exception
	{
		// Every engine call-back takes only int parameters, so each argument is matched as
		// int.class and the boxed Integers are unboxed by invoke; with no arguments, the
		// no-parameter method is found.
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, int.class);
		Method method = SeltedorNativeLib.class.getDeclaredMethod(callBack, types);
		// The call-backs are not public, so access has to be opened before invoking them
		// statically.
		method.setAccessible(true);
		method.invoke(null, args);
	}

	private static boolean keyboardShown(SeltedorSurfaceView view)
	{
		return shadowOf((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
	}

	@Test
	public void startShowsTheViewAtTheWindowSizeAndRegistersIt() throws Exception
	{
		SeltedorSurfaceView view = launch();
		DisplayMetrics metrics = view.getResources().getDisplayMetrics();
		assertEquals(view.getContext().getString(R.string.app_name), controller.get().getTitle());
		// The first message under the view's tag reports the window size taken from the display
		// metrics.
		assertTrue(logged("SeltedorSurfaceView").get(0).endsWith("created with initial window (" + metrics.widthPixels + ", " + metrics.heightPixels + ")"));
		// Hiding with no keyboard shown still queues a defocus for the engine.
		SeltedorNativeLib.hideKeyboard();
		assertEquals(List.of("nativeDefocusTextios"), engine(view));
	}

	@Test
	public void sizesTheHolderThenStartsTheEngine() throws Exception
	{
		SeltedorSurfaceView view = launch();
		view.seltedorRenderer.onSurfaceCreated(GL, null);
		view.seltedorRenderer.onSurfaceChanged(GL, 1080, 2340);
		view.seltedorRenderer.onDrawFrame(GL);
		// Drawing before the resize handshake finishes must not start the engine.
		assertEquals(List.of(), engine(view));
		view.layout(0, 0, 1080, 2340);
		shadowOf(Looper.getMainLooper()).idle();
		// 1080x2340 is scaled by width to the model width 1242: 1242/1080 is 1.15, and 2340 times
		// 1.15 gives 2691.
		assertTrue(logged("SeltedorSurfaceView").contains("handleMessage (1242, 2691)"));
		assertEquals(new Rect(0, 0, 1080, 2340), view.seltedorRenderer.mParentTouchRect);
		view.seltedorRenderer.onSurfaceChanged(GL, 1242, 2691);
		view.seltedorRenderer.onDrawFrame(GL);
		// Only the second size change, at the requested 1242x2691, leads to init, and the draw
		// then renders.
		assertEquals(List.of("nativeInitDisplayExtents 1242 2688", "nativeInitViewportOffset 0 1", "nativeCache 1", "nativeInit 10000 0", "nativeRender"), engine(view));
	}

	@Test
	public void scalesATallerSurfaceByItsHeightAndStartsOnceWhenNoResizeIsNeeded() throws Exception
	{
		SeltedorSurfaceView view = launch();
		view.seltedorRenderer.onSurfaceCreated(GL, null);
		view.seltedorRenderer.onSurfaceChanged(GL, 1080, 1920);
		shadowOf(Looper.getMainLooper()).idle();
		// Here the height decides instead: 2688/1920 is 1.4, and 1080 times 1.4 gives 1512.
		assertTrue(logged("SeltedorSurfaceView").contains("handleMessage (1512, 2688)"));
		assertEquals(List.of(), engine(view));
		view.seltedorRenderer.onSurfaceCreated(GL, null);
		// A surface already at 1242x2688 needs no resize, and the repeated size change must not
		// start the engine twice, so init appears once with offset 0 0 and no render follows,
		// since no frame is drawn.
		view.seltedorRenderer.onSurfaceChanged(GL, 1242, 2688);
		view.seltedorRenderer.onSurfaceChanged(GL, 1242, 2688);
		assertEquals(List.of("nativeInitDisplayExtents 1242 2688", "nativeInitViewportOffset 0 0", "nativeCache 1", "nativeInit 10000 0"), engine(view));
	}

	@Test
	public void touchesReachTheEngineInModelPixels() throws Exception
	{
		SeltedorSurfaceView view = started();
		ShadowLog.clear();
		// The touch is consumed, and its view point 540,1170 is scaled into the 1242x2688 model:
		// 540 times 1242/1080 gives 621, and 1170 times 2688/2340 gives 1344.
		assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, 1170, 0)));
		assertEquals(List.of("nativeTouchInput 1 621 1344"), engine(view));
	}

	@Test
	public void touchesAreClampedToTheModelAndOtherActionsAreNotConsumed() throws Exception
	{
		SeltedorSurfaceView view = started();
		ShadowLog.clear();
		// 2000,3000 lies past the view, so it is clamped to the model's corner 1242,2688, and
		// -20,-20 is clamped to 0,0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2000, 3000, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -20, -20, 0));
		// A cancel is not consumed and sends nothing to the engine.
		assertFalse(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 540, 1170, 0)));
		assertEquals(List.of("nativeTouchInput 2 1242 2688", "nativeTouchInput 0 0 0"), engine(view));
	}

	@Test
	public void theEngineShowsAndHidesTheSoftKeyboard() throws Exception
	{
		SeltedorSurfaceView view = started();
		ShadowLog.clear();
		// The engine passes the text field's model rectangle as left, top, right and bottom.
		fromEngine("showKeyboardFromNative", 0, 689, 1242, 800);
		assertTrue(keyboardShown(view));
		assertEquals(new Rect(0, 689, 1242, 800), SeltedorNativeLib.getModelTextIoExtent());
		fromEngine("hideKeyboardFromNative");
		assertFalse(keyboardShown(view));
		// Hiding from the engine only adjusts the viewport offset back; hiding from the app also
		// defocuses the text field.
		assertEquals(List.of("nativeAdjustViewportOffset 0 1"), engine(view));
		fromEngine("showKeyboardFromNative", 0, 689, 1242, 800);
		SeltedorNativeLib.hideKeyboard();
		assertFalse(keyboardShown(view));
		assertEquals(List.of("nativeAdjustViewportOffset 0 1", "nativeDefocusTextios"), engine(view));
	}

	@Test
	public void noSoftKeyboardOnAQwertyDevice() throws Exception
	{
		// With a hardware keyboard present, the engine's request must leave the soft keyboard
		// hidden and the shared flag false.
		RuntimeEnvironment.setQualifiers("+qwerty");
		SeltedorSurfaceView view = started();
		fromEngine("showKeyboardFromNative", 0, 689, 1242, 800);
		assertFalse(keyboardShown(view));
		assertFalse(SeltedorNativeLib.isSoftKeyboardVisible());
	}

	/** Lays the view out so that the keyboard takes the given height off the visible window. */
	private static void keyboardOf(SeltedorSurfaceView view, int keyboardHeight)
	{
		Rect visible = new Rect();
		view.getWindowVisibleDisplayFrame(visible);
		// Makes the view taller than the visible frame by the keyboard height, so the next global
		// layout sees that much covered.
		view.layout(0, 0, 1080, visible.height() + keyboardHeight);
		view.getViewTreeObserver().dispatchOnGlobalLayout();
	}

	@Test
	public void theViewportShiftsOnlyWhenTheKeyboardReachesOverTheTextIo() throws Exception
	{
		SeltedorSurfaceView view = started();
		fromEngine("showKeyboardFromNative", 0, 689, 1242, 800);
		ShadowLog.clear();
		// A 600-pixel keyboard leaves the text field clear, so there is no shift; a 900-pixel one
		// overlaps it and moves the viewport by 350.
		keyboardOf(view, 600);
		assertEquals(List.of(), engine(view));
		keyboardOf(view, 900);
		assertEquals(List.of("nativeAdjustViewportOffset 0 350"), engine(view));
	}

	@Test
	public void typedCharactersReachTheEngineAndBackKeepsItsHandling() throws Exception
	{
		SeltedorSurfaceView view = started();
		ShadowLog.clear();
		// KEYCODE_A carries the character 'a', code 97, which the activity queues for the engine.
		assertTrue(controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		// Back has no character, so default handling finishes the activity and nothing is sent to
		// the engine.
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(controller.get().isFinishing());
		assertEquals(List.of("nativeKeyboardInput 97"), engine(view));
	}

	@Test
	public void renderRequestsReachTheViewOnceOneIsSet() throws Exception
	{
		launch();
		boolean[] rendered = { false };
		// Constructing a view registers it with SeltedorNativeLib, so the engine's render request
		// reaches this subclass.
		new SeltedorSurfaceView(controller.get(), 1080, 2340) {
			@Override
			public void requestRender() { rendered[0] = true; }
		};
		fromEngine("renderRequestFromNative");
		assertTrue(rendered[0]);
		// With no view set, the call-back only logs under its own tag.
		SeltedorNativeLib.setSurfaceView(null);
		fromEngine("renderRequestFromNative");
		assertTrue(logged("SeltedorNativeLib").contains("renderRequestFromNative: no surface view set"));
	}

	@Test
	public void pauseHidesTheKeyboardAndPausesTheEngine() throws Exception
	{
		SeltedorSurfaceView view = started();
		fromEngine("showKeyboardFromNative", 0, 689, 1242, 800);
		ShadowLog.clear();
		// Pausing hides the shown keyboard and queues a defocus before the engine pause.
		controller.pause();
		assertFalse(keyboardShown(view));
		assertEquals(List.of("nativeDefocusTextios", "nativePause"), engine(view));
		controller.resume();
	}

	@Test
	public void theLoggerWritesToLogcatAndToTheStreamOrFile() throws Exception
	{
		SeltedorDebugLogger log = new SeltedorDebugLogger();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		log.setPrintStream(new PrintStream(stream, true));
		// Passing null keeps the earlier stream, as the next assertion expects the line to arrive
		// there.
		log.setPrintStream(null);
		log.debug("Tag", "hello");
		// Each stream line is the tag, a date and time with fractional seconds, then the message.
		assertTrue(stream.toString().matches("Tag: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+ hello\n"));
		assertTrue(logged("Tag").get(0).endsWith(" hello"));
		// The folder is made under external storage, and the file name joins the prefix with date
		// and time parts.
		log.setLogFile("logs/", "run");
		log.debug("Tag", "to file");
		File[] files = new File(Environment.getExternalStorageDirectory(), "logs").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("run_\\d{4}_\\d{1,2}_\\d{1,2}_\\d{2,4}_\\d{1,2}\\.txt"));
	}

	@Test
	public void aLogFileThatCannotBeOpenedLeavesLogcatOnly() throws Exception
	{
		// A plain file named blocked takes the folder's place, so the log file cannot be created
		// inside it.
		new File(Environment.getExternalStorageDirectory(), "blocked").createNewFile();
		SeltedorDebugLogger log = new SeltedorDebugLogger();
		log.setLogFile("blocked/", "run");
		log.debug("Tag", "still logged");
		// The failure is reported under SeltedorLog, and later messages still reach logcat.
		assertTrue(logged("SeltedorLog").get(0).contains("Could not open log file"));
		assertTrue(logged("Tag").get(0).endsWith(" still logged"));
	}
}
