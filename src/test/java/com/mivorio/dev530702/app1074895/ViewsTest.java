/*
 * Exercises three pieces of custom view and image setup. AspectRatioImageView must size itself
 * from its drawable's ratio along the axis its aspectScaleBy flags choose. DetachingRecyclerView
 * must drop its adapter when it leaves the window. Glide must find GlideConfiguration in the
 * manifest and apply its decode format.
 */
package com.mivorio.dev530702.app1074895;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * flags 1 gives "width", 2 gives "height", and any other value gives "width|height" for
     * aspectScaleBy. The view is measured once with the given specs.
     */
    private static AspectRatioImageView measure(int flags, int widthSpec, int heightSpec) {
        Context context = RuntimeEnvironment.getApplication();
        android.util.AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectScaleBy, flags == 1 ? "width" : flags == 2 ? "height" : "width|height").build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        // a 200x100 drawable at the default density
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // The drawable's intrinsic size is scaled to this density, which is why the assertions
        // take the ratio from the intrinsic sizes instead of assuming 100/200.
        drawable.setTargetDensity(context.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void aspectRatioImageViewFollowsTheDrawableRatio() {
        // Scaled by width with an exact 300 and a 1000 limit, the height follows the ratio. With a
        // ratio of 0.5, (int) (300 * 0.5 + 0.5) = 150.
        AspectRatioImageView wide = measure(1,
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        double ratio = (double) wide.getDrawable().getIntrinsicHeight() / wide.getDrawable().getIntrinsicWidth();
        assertEquals(300, wide.getMeasuredWidth());
        assertEquals((int) (300 * ratio + 0.5), wide.getMeasuredHeight());

        // Scaled by height with an exact 150, the width is 150 / 0.5 = 300, which fits under the
        // 1000 limit.
        AspectRatioImageView tall = measure(2,
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        assertEquals(150, tall.getMeasuredHeight());
        assertEquals((int) (150 / ratio + 0.5), tall.getMeasuredWidth());

        // both ways in a vertically scrolling parent: the unspecified height sets no limit
        AspectRatioImageView both = measure(3,
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The width is exact, so it stays at 300 and the height again comes out as 150 from the
        // ratio.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals((int) (300 * ratio + 0.5), both.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOffWindow() {
        // setup() gives the activity a window, so adding the recycler to its content later
        // attaches it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // Three unbound TextView rows are enough to make the adapter non-null; their content isn't
        // checked.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(recycler);
        // Attaching must keep the adapter, or the null check below would pass for the wrong
        // reason.
        assertNotNull(recycler.getAdapter());
        root.removeView(recycler);
        // Removing the view from its attached parent detaches it, and DetachingRecyclerView must
        // then have cleared its adapter.
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideFindsTheModuleInTheManifestAndAppliesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        boolean found = false;
        // ManifestParser instantiates the GlideModule classes declared as meta-data in the app's
        // manifest.
        for (GlideModule module : new ManifestParser(context).parse()) {
            // With |=, a match stays recorded even when other modules follow it.
            found |= module instanceof GlideConfiguration;
        }
        assertTrue(found);
        // getDecodeFormat isn't public, so it is read through reflection. Glide.get builds the
        // singleton with the manifest modules applied, and the format it returns is expected to be
        // GlideConfiguration's setting.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(context)));
    }
}
