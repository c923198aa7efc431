/*
 * Robolectric tests for small support pieces: CAM16 round trips, the int range iterator, emoji
 * marking during and after EmojiCompat loading, layout listeners that show or dismiss popups, menu
 * click delegation, back callbacks, insets, thread factories, the dispatch runnable's lock
 * release, and spinner drop-down themes. Each test builds its own objects, except EmojiCompat,
 * whose init sets a process-wide instance.
 */
package app.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.activity.BackEventCompat;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiSpan;
import androidx.emoji2.text.MetadataRepo;
import androidx.emoji2.text.flatbuffer.FlatBufferBuilder;
import androidx.emoji2.text.flatbuffer.MetadataItem;
import androidx.emoji2.text.flatbuffer.MetadataList;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    @Test
    public void cam16RoundTripsAndMatchesPublishedRed() {
        for (int argb : new int[]{0xFFFF0000, 0xFF00FF00, 0xFF3366CC, 0xFF808080, 0xFFFFC107}) {
            // Each color must come back exactly after conversion to CAM16 and back under the
            // default viewing conditions; comparing hex strings makes a failure show both values.
            assertEquals(Integer.toHexString(argb), Integer.toHexString(Cam16Color.fromRgb(argb).toRgb(ViewingConditions.DEFAULT)));
        }
        Cam16Color red = Cam16Color.fromRgb(0xFFFF0000);
        // Red is also checked against fixed hue and chroma, within 0.5 degrees and 1.0.
        assertEquals(27.4, red.hue, 0.5);
        assertEquals(113.4, red.chroma, 1.0);
    }

    @Test
    public void intRangeIteratorYieldsAndStops() {
        List<Object> values = new ArrayList<>();
        IntRangeIterator it = new IntRangeIterator(1, 3, 1);
        while (it.hasNext()) values.add(it.next());
        // Both bounds are inclusive, and next returns boxed Integers, which equal List.of(1, 2,
        // 3).
        assertEquals(List.of(1, 2, 3), values);
        // A start above the end with a positive step yields nothing, and next then throws instead
        // of returning a value.
        IntRangeIterator empty = new IntRangeIterator(5, 1, 1);
        assertFalse(empty.hasNext());
        assertThrows(NoSuchElementException.class, empty::next);
    }

    /**
     * U+1F600 as its surrogate pair, so the string is two chars long.
     */
    private static final String SMILE = new String(Character.toChars(0x1F600));

    // A font with only an OpenType 'meta' table whose 'Emji' entry lists U+1F600.
    private static ByteBuffer metadataFont() {
        FlatBufferBuilder fb = new FlatBufferBuilder();
        int codepoints = MetadataItem.createCodepointsVector(fb, new int[]{0x1F600});
        int item = MetadataItem.createMetadataItem(fb, 1, true, (short) 0, (short) 0, (short) 10, (short) 10, codepoints);
        MetadataList.finishMetadataListBuffer(fb, MetadataList.createMetadataList(fb, 1, MetadataList.createListVector(fb, new int[]{item}), 0));
        byte[] list = fb.sizedByteArray();
        ByteBuffer font = ByteBuffer.allocate(56 + list.length);
        // Offset table: sfnt version 1.0 and one table; moving to position 12 leaves the search
        // fields zero.
        font.putInt(0x00010000).putShort((short) 1).position(12);
        // Table record for the 'meta' table: checksum 0, starting at byte 28, with length 28 bytes
        // of header and data map plus the list.
        font.putInt(0x6D657461).putInt(0).putInt(28).putInt(28 + list.length);
        // Bytes 28 to 39 of the meta header stay zero, and byte 40 holds its data-map count.
        font.position(40);
        // The map's offset of 28 is relative to the meta table, so the list lands at byte 56,
        // which is the buffer's end; flip readies the buffer for reading from 0.
        font.putInt(1).putInt(0x456D6A69).putInt(28).putInt(list.length).put(list).flip();
        return font;
    }

    private static int emojiSpans(CharSequence text) {
        // The text must be Spanned, as EditText contents and the transformation's result are here.
        return ((Spanned) text).getSpans(0, text.length(), EmojiSpan.class).length;
    }

    @Test
    public void emojiMarkedOnceEmojiCompatLoads() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText edit = new EditText(activity);
        activity.setContentView(edit);
        edit.addTextChangedListener(new SpellCheckTextWatcher(edit));
        AtomicReference<EmojiCompat.MetadataRepoLoaderCallback> loading = new AtomicReference<>();
        // The loader only keeps the callback, so loading stays pending until the test calls
        // onLoaded. setReplaceAll makes EmojiCompat mark every emoji it has metadata for, not just
        // those the system font lacks.
        EmojiCompat.init(new EmojiCompat.Config(loading::set) { }.setReplaceAll(true));
        // Typed while loading: the watcher's handler marks it when loading ends.
        edit.getText().append(SMILE);
        loading.get().onLoaded(MetadataRepo.create(Typeface.DEFAULT, metadataFont()));
        // Without idling the main looper, the span would not exist yet when the count is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(1, emojiSpans(edit.getText()));
        // Typed once loaded: the inserted range is marked at once.
        edit.getText().append("a" + SMILE);
        // No idling is needed here: the new emoji is marked during the edit and the first span
        // remains, giving 2.
        assertEquals(2, emojiSpans(edit.getText()));
        // A bare emoji passed through EmojiTransformation also gets exactly one span.
        assertEquals(1, emojiSpans(new EmojiTransformation(null).getTransformation(SMILE, edit)));
    }

    @Test
    public void layoutListenerShowsSpinnerOnceAndDismissesLostPopups() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        SpinnerView spinner = new SpinnerView(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b"}));
        View clipped = new View(activity);
        View gone = new View(activity);
        root.addView(spinner);
        root.addView(clipped, new ViewGroup.LayoutParams(0, 0));
        root.addView(gone, new ViewGroup.LayoutParams(10, 10));
        activity.setContentView(root);
        // Lets the first layout pass run, so the views have their sizes before the listeners
        // inspect them.
        ShadowLooper.idleMainLooper();

        spinner.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(0, spinner));
        spinner.getViewTreeObserver().dispatchOnGlobalLayout();
        // A layout pass with kind 0 opens the spinner's popup.
        assertTrue(spinner.getInternalPopup().isShowing());
        spinner.getInternalPopup().dismiss();
        spinner.getViewTreeObserver().dispatchOnGlobalLayout();
        // After the popup is dismissed, a later layout pass must not reopen it.
        assertFalse(spinner.getInternalPopup().isShowing());

        PopupAdapter popup = new PopupAdapter(activity, clipped);
        popup.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"a"}));
        popup.show();
        new LayoutListener(1, popup).onGlobalLayout();
        // Kind 1 dismisses a popup whose anchor was laid out at 0 by 0.
        assertFalse(popup.isShowing());

        PopupController controller = new PopupController(activity, gone);
        controller.show();
        gone.setVisibility(View.GONE);
        new LayoutListener(3, new ContextPopup(controller, gone)).onGlobalLayout();
        // Kind 3 dismisses the context popup once its anchor is GONE.
        assertFalse(controller.isShowing());
    }

    /**
     * Public and static, so that getMethod can find onClick and the delegate can invoke it
     * reflectively.
     */
    public static final class Handlers {
        public final List<MenuItem> clicks = new ArrayList<>();

        public void onClick(MenuItem item) {
            clicks.add(item);
        }
    }

    @Test
    public void menuClickGoesToListenerOrReflectiveHandler() throws Exception {
        MenuItem item = new RoboMenuItem(7);
        List<MenuItem> heard = new ArrayList<>();
        // The listener's false result becomes the delegate's result, and heard proves the item
        // still reached the listener.
        assertFalse(new MenuItemClickDelegate(new MenuItemWrapper(), clicked -> heard.add(clicked) && false).onMenuItemClick(item));
        assertEquals(List.of(item), heard);
        Handlers handlers = new Handlers();
        MenuItemClickDelegate reflective = new MenuItemClickDelegate();
        reflective.target = Handlers.class.getMethod("onClick", MenuItemClickDelegate.MENU_ITEM_PARAMS);
        reflective.listener = handlers;
        // The reflective path answers true even though onClick returns void.
        assertTrue(reflective.onMenuItemClick(item));
        assertEquals(List.of(item), handlers.clicks);
    }

    @Test
    public void callbackRunnerRunsActionForItsArity() {
        List<String> ran = new ArrayList<>();
        OnBackPressedDispatcher dispatcher = new OnBackPressedDispatcher();
        dispatcher.addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                ran.add("pressed");
            }

            @Override
            public void handleOnBackCancelled() {
                ran.add("cancelled");
            }
        });
        // Kind 0 reaches handleOnBackPressed and returns UnitValue.INSTANCE.
        assertSame(UnitValue.INSTANCE, new CallbackRunner(0, dispatcher).invoke());
        // Starts a back gesture, so that kind 1, which reaches handleOnBackCancelled, has a
        // gesture to cancel.
        dispatcher.dispatchOnBackStarted(new BackEventCompat(0f, 0f, 0f, BackEventCompat.EDGE_LEFT));
        new CallbackRunner(1, dispatcher).invoke();
        assertEquals(List.of("pressed", "cancelled"), ran);
        // Kind 3 returns whatever the HostComponent produces.
        assertEquals("built", new CallbackRunner(3, (HostComponent) () -> "built").invoke());
    }

    @Test
    public void insetsReportSystemBarsAndConsumeThem() {
        // Visible and ignoring-visibility insets are set to the same values, so the stable insets
        // read back 1, 2, 3, 4 whichever source the impl uses.
        WindowInsets platform = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), android.graphics.Insets.of(1, 2, 3, 4))
                .setInsetsIgnoringVisibility(WindowInsets.Type.systemBars(), android.graphics.Insets.of(1, 2, 3, 4)).build();
        WindowInsetsImpl30 impl = new WindowInsetsImpl30(null, platform);
        InsetValues stable = impl.getStableInsets();
        assertEquals(List.of(1, 2, 3, 4), List.of(stable.left, stable.top, stable.right, stable.bottom));
        // Consuming the system window insets leaves a bottom system-bar inset of 0.
        assertEquals(0, impl.consumeSystemWindowInsets().getInsets(WindowInsetsCompat.Type.systemBars()).bottom);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        List<InsetValues> heard = new ArrayList<>();
        InsetsListenerHelper.setInsetsListener(view, (v, insets) -> {
            heard.add(insets.compat.getInsets(WindowInsetsCompat.Type.systemBars()));
            return new WindowInsetsData(WindowInsetsCompat.CONSUMED);
        });
        WindowInsetsCompat bars = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(5, 6, 7, 8)).build();
        // Returning CONSUMED from the listener makes the dispatch result consumed; heard shows
        // that the listener first saw the bottom inset of 8.
        assertTrue(ViewCompat.dispatchApplyWindowInsets(view, bars).isConsumed());
        assertEquals(8, heard.get(0).bottom);
    }

    @Test
    public void threadFactoriesNameThreadsAndSetDaemonOrPriority() throws Exception {
        Thread apk = new WorkerThreadFactory(0).newThread(() -> { });
        Thread ota = new WorkerThreadFactory(1).newThread(() -> { });
        assertEquals(List.of("rast-apk-updater", true, "rast-ota-worker", true),
                List.of(apk.getName(), apk.isDaemon(), ota.getName(), ota.isDaemon()));
        int[] priority = new int[1];
        // The priority is read inside the thread because Process.myTid gives the calling thread's
        // id; join makes the write visible to the test thread before the assert.
        Thread fonts = new PriorityThreadFactory().newThread(
                () -> priority[0] = android.os.Process.getThreadPriority(android.os.Process.myTid()));
        fonts.start();
        fonts.join();
        assertEquals("fonts-androidx", fonts.getName());
        assertEquals(10, priority[0]);
    }

    @Test
    public void dispatchReleasesLockFromAnotherThreadAndHandsOnTypeface() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        ReleasableLock lock = new ReleasableLock();
        List<String> ran = new ArrayList<>();
        // The permit is taken on the test thread, so tryAcquire succeeding afterwards proves the
        // DispatchRunnable released it on the executor thread.
        lock.lock.acquire();
        executor.submit(new DispatchRunnable(lock, 2, (Runnable) () -> ran.add("task"))).get();
        assertTrue(lock.lock.tryAcquire());
        assertThrows(ExecutionException.class, () -> executor.submit(new DispatchRunnable(lock, 2, (Runnable) () -> {
            throw new IllegalStateException();
        })).get());
        // The permit is returned even when the task throws; get reports that throw as an
        // ExecutionException.
        assertTrue(lock.lock.tryAcquire());
        executor.shutdown();
        assertEquals(List.of("task"), ran);
        List<Typeface> fonts = new ArrayList<>();
        // Kind 6 hands its typeface to the consumer on the calling thread.
        new DispatchRunnable((TypefaceConsumer) fonts::add, 6, Typeface.DEFAULT).run();
        assertEquals(List.of(Typeface.DEFAULT), fonts);
    }

    @Test
    public void spinnerThemeSetAndCleared() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        SpinnerThemeHelper.applyDropDownTheme(adapter, activity.getTheme());
        assertNotNull(adapter.getDropDownViewTheme());
        SpinnerThemeHelper.applyDropDownTheme(adapter, null);
        // A null theme clears the drop-down theme again.
        assertNull(adapter.getDropDownViewTheme());
    }
}
