package com.lorvirix.schemes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lorvirix.schemes.b.MessageDatabaseHelper;
import com.lorvirix.schemes.b.MessageHistoryHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Waiting for the app's worker threads, and pictures of screens. */
public class TestSupport {

    /**
     * Statics outlive a test's application: each test starts with new stores, and with ButterKnife's
     * click debouncing open (the runnable that opens it again is dropped with the last test's looper).
     */
    public static void resetStatics() throws ReflectiveOperationException {
        for (Class<?> store : new Class<?>[]{MessageDatabaseHelper.class, MessageHistoryHelper.class}) {
            Field instance = store.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field enabled = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
    }

    /** The small preview that compose writes beside an attached cache/photo.jpg. */
    public static void writePreview(android.content.Context context) throws IOException {
        try (FileOutputStream preview = new FileOutputStream(new File(context.getCacheDir(), "sml_photo.jpg"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, preview);
        }
    }

    /** Runs the main looper until the condition holds; AsyncTasks and IntentServices run on real threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Lays out the activity's window at a phone's size and saves it as target/screens/NAME.png. */
    public static File saveScreen(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = 1080, height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
