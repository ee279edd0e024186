/*
 * Checks that ViewInjector fills @BindView fields with the views carrying the given ids. It covers
 * private fields of an Activity and its superclass, and a custom View searching its own children.
 * It also checks for a failure when no view has the id.
 */
package viewinject;

import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewInjectorTest {

    static final int TEXT_ID = 0x0f000001;
    static final int IMAGE_ID = 0x0f000002;

    /**
     * Each call makes new views, so every host gets its own instances for assertSame to compare
     * against its findViewById.
     */
    static FrameLayout content(Context context) {
        FrameLayout root = new FrameLayout(context);
        TextView text = new TextView(context);
        text.setId(TEXT_ID);
        ImageView image = new ImageView(context);
        image.setId(IMAGE_ID);
        root.addView(text);
        root.addView(image);
        return root;
    }

    public static class BaseTestActivity extends Activity {
        @BindView(IMAGE_ID)
        private ImageView image;
    }

    public static class TestActivity extends BaseTestActivity {
        @BindView(TEXT_ID)
        private TextView text;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The content must be set before inject, because the expected view instances only
            // exist once this hierarchy is attached.
            setContentView(content(this));
            ViewInjector.inject(this);
        }
    }

    static class TestView extends FrameLayout {
        @BindView(TEXT_ID)
        private TextView text;

        TestView(Context context) {
            super(context);
            addView(content(context));
            ViewInjector.inject(this);
        }
    }

    @Test
    public void bindsPrivateFieldsOfActivityAndItsSuperclass() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertSame(activity.findViewById(TEXT_ID), activity.text);
        // image is private to BaseTestActivity and private fields are not inherited, so it is read
        // through the declaring type.
        assertSame(activity.findViewById(IMAGE_ID), ((BaseTestActivity) activity).image);
    }

    @Test
    public void bindsPrivateFieldsOfView() {
        TestView view = new TestView(RuntimeEnvironment.getApplication());
        assertSame(view.findViewById(TEXT_ID), view.text);
    }

    /**
     * The two-argument inject takes an explicit root, and no view built by content has id
     * 0x0f000099.
     */
    @Test(expected = IllegalStateException.class)
    public void missingViewFails() {
        ViewInjector.inject(new Object() {
            @BindView(0x0f000099)
            TextView missing;
        }, content(RuntimeEnvironment.getApplication()));
    }
}
