/*
 * Tests four custom views under Robolectric with native graphics, so drawing into a bitmap
 * produces real pixels. The scrim layouts are expected to paint their insetForeground colour over
 * the top and bottom insets and nothing else. ScrollingTextView is expected to report focus while
 * another view holds it. DetachingRecyclerView is expected to drop its adapter when removed from
 * its parent. ColumnGridLayoutManager is expected to scale its span count with the RecyclerView's
 * width, both when attached to a list already laid out and when attached before layout.
 */
package com.mivorio.dev516441.app746246;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void scrimInsetsLayoutsDrawTheScrimOverTheInsets() throws Exception {
        // Sets a red foreground for the insets; the pixel checks below compare against Color.RED.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        for (Class<?> type : new Class<?>[] {ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class,
                ScrimInsetsRelativeLayout.class}) {
            // Each class must have a constructor taking (Context, AttributeSet), since the loop
            // builds all three through it.
            ViewGroup layout = (ViewGroup) type.getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 100);
            // Before any insets arrive, none of the layouts draws anything.
            assertTrue(layout.willNotDraw());

            // Called through reflection because the method is protected. The insets are 10 pixels
            // at the top and 20 at the bottom.
            type.getDeclaredMethod("fitSystemWindows", Rect.class).invoke(layout, new Rect(0, 10, 0, 20));
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));

            // The class name in the message shows which of the three layouts failed.
            assertEquals(type.getSimpleName(), false, layout.willNotDraw());
            // Row 5 lies in the top inset (rows 0–9) and row 90 in the bottom one (rows 80–99).
            // Row 50 lies between them and must stay transparent.
            assertEquals(Color.RED, bitmap.getPixel(50, 5));
            assertEquals(Color.RED, bitmap.getPixel(50, 90));
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
        }
    }

    @Test
    public void scrollingTextViewKeepsItsMarqueeWithoutFocus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollingTextView text = new ScrollingTextView(activity);
        text.setSingleLine();
        text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // Forty copies of the word make a line far wider than the screen, so the single line
        // really needs the marquee.
        text.setText(String.join(" ", Collections.nCopies(40, "scrolling")));
        View other = new View(activity);
        other.setFocusableInTouchMode(true);
        FrameLayout root = new FrameLayout(activity);
        root.addView(text);
        root.addView(other);
        activity.setContentView(root);

        other.requestFocus();

        assertTrue(other.hasFocus());
        // Both views report focus at once: the text view is expected to stay focused even though
        // the other view has taken focus.
        assertTrue(text.isFocused());
    }

    @Test
    public void detachingRecyclerViewReleasesItsAdapterOnDetach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(activity));
        list.setAdapter(new EmptyAdapter());
        FrameLayout root = new FrameLayout(activity);
        root.addView(list);
        activity.setContentView(root);

        // Removing the list from its parent detaches it from the window, which is when its adapter
        // must be released.
        root.removeView(list);

        assertNull(list.getAdapter());
    }

    @Test
    public void columnGridFollowsTheRecyclerViewWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int baseWidth = ThemeUtils.getBaseGridWidth(activity);
        FrameLayout root = new FrameLayout(activity);
        RecyclerView list = new RecyclerView(activity);
        // Three base widths wide. The expected counts below are the columns asked for times how
        // many base widths fit: 2 × 3 = 6, and later 1 × 2 = 2.
        root.addView(list, new FrameLayout.LayoutParams(baseWidth * 3, 100)); // room for three times the columns
        activity.setContentView(root);
        // Runs the layout pass so the list already has its width before the manager is attached.
        shadowOf(Looper.getMainLooper()).idle();

        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(grid);
        assertEquals(6, grid.getSpanCount());

        // attached again (say after a rotation) it still counts from the two columns asked for
        list.setLayoutManager(null);
        list.setLayoutManager(grid);
        assertEquals(6, grid.getSpanCount());

        // not laid out yet: counted once the layout has a width
        RecyclerView later = new RecyclerView(activity);
        ColumnGridLayoutManager laterGrid = new ColumnGridLayoutManager(activity, 1);
        later.setLayoutManager(laterGrid);
        root.addView(later, new FrameLayout.LayoutParams(baseWidth * 2, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, laterGrid.getSpanCount());
        // Checks that the manager was not replaced when it set its count after layout.
        assertSame(laterGrid, later.getLayoutManager());
    }

    /**
     * Has no items; it exists only so the list has an adapter to release.
     */
    private static final class EmptyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 0;
        }
    }
}
