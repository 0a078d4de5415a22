package com.taldatix.panelsync.mediarewards;

import static org.junit.Assert.*;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

/**
 * Every layout inflates under the app theme (the one the manifest gives the application), and
 * every view the code looks up in it is there with the type the code casts it to
 * (layout-views.txt, one line a view, taken from the code's findViewById calls and casts).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LayoutsTest {

    /** The screens' own widgets come with the screens; until then a layout names them only. */
    private static final Map<String, String> WIDGET_BASES = Map.of(
            "LockableScrollView", "android.widget.ScrollView",
            "StateRecyclerView", "androidx.recyclerview.widget.RecyclerView",
            "KeyInterceptingTextInputEditText", "com.google.android.material.textfield.TextInputEditText",
            "RipplePulseLayout", "android.widget.RelativeLayout",
            "OverviewFragmentSpaceFillerView", "android.view.View");

    private final String layout;
    private final List<String[]> views;

    public LayoutsTest(String layout, List<String[]> views) {
        this.layout = layout;
        this.views = views;
    }

    @Parameters(name = "{0}")
    public static List<Object[]> layouts() throws Exception {
        Map<String, List<String[]>> byLayout = new LinkedHashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                LayoutsTest.class.getResourceAsStream("layout-views.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("#")) continue;
                String[] f = line.split(" ");
                byLayout.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
            }
        }
        List<Object[]> out = new ArrayList<>();
        byLayout.forEach((layout, views) -> out.add(new Object[]{layout, views}));
        return out;
    }

    @Test
    public void inflatesWithEveryLookedUpView() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LayoutInflater inflater = activity.getLayoutInflater().cloneInContext(activity);
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                return onCreateView(name, context, attrs);
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                String base = WIDGET_BASES.get(name.substring(name.lastIndexOf('.') + 1));
                if (base == null || type(name) != null) return null;
                try {
                    return (View) type(base).getConstructor(Context.class, AttributeSet.class)
                            .newInstance(context, attrs);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        int id = R.layout.class.getField(layout).getInt(null);
        View root = inflater.inflate(id, new FrameLayout(activity), false);

        for (String[] view : views) {
            View v = view[1].equals("-") ? root : root.findViewById(R.id.class.getField(view[1]).getInt(null));
            assertNotNull(layout + ": no " + view[1], v);
            String typeName = view[2];
            Object checked = v;
            for (; typeName.startsWith("^"); typeName = typeName.substring(1)) {
                checked = checked instanceof View ? ((View) checked).getParent() : ((ViewParent) checked).getParent();
            }
            Class<?> type = type(typeName);
            if (type == null) type = type(WIDGET_BASES.get(typeName.substring(typeName.lastIndexOf('.') + 1)));
            assertTrue(layout + ": " + view[1] + " is " + checked.getClass().getName() + ", not " + view[2],
                    type.isInstance(checked));
        }
    }

    private static Class<?> type(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
