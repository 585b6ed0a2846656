/*
 * Prints what a person would see rather than checking behaviour: the only assertion is that the
 * text is non-empty. One test method runs the phone screen and then the car session in turn, both
 * writing into one StringBuilder that is printed at the end, and each picture is saved beside it.
 */
package garlera.app.itag;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.car.app.Screen;
import androidx.car.app.model.Item;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.TestCarContext;

import app.ble.TrackingDatabase;
import app.startup.InitializationProvider;
import garlera.app.itag.Auto.thisCarAppService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app the way Android would, with Robolectric as the host: creates the manifest's
 * start-up provider, starts the launcher activity from the launcher intent (or, with -Dscreen=settings,
 * info, steps or widget, the screen the app opens from its menu or the home-screen widget), prints its
 * texts and saves a picture to target/; then opens the car app service's session on app-testing's test
 * car context and prints the template. One tag is stored as paired beforehand, as a user would have.
 * Run: mvn -B test -Dtest=AppLauncherTest [-Dscreen=settings]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncherTest {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        TrackingDatabase.getInstance(app).insertPairedDevice("iTag", "FF:FF:10:20:30:40");
        // Creates the start-up provider under its authority before any screen is built, so the
        // app's start-up initializers have already run.
        Robolectric.setupContentProvider(InitializationProvider.class, "garlera.app.itag.androidx-startup");

        // Unknown names also land on the launcher activity, because item then stays 0 and no menu
        // item is clicked.
        String screen = System.getProperty("screen", "main");
        StringBuilder out = new StringBuilder("== screen: " + screen + "\n");
        if (screen.equals("widget")) {
            int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ConnectedAppWidget.class, R.layout.connected_widget);
            View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
            texts(widget, out);
            save(widget, screen);
        } else {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            // Maps the screen name to the menu item that opens it; 0 means stay on the launcher
            // activity.
            int item = screen.equals("settings") ? R.id.menu_itag_settings : screen.equals("info") ? R.id.menu_itag_info
                    : screen.equals("steps") ? R.id.sensors_menu : 0;
            if (item != 0) {
                shadowOf(activity).clickMenuItem(item);
                // The click only records the intent; the test builds that activity itself from the
                // component's class name and sets it up.
                Intent next = shadowOf(activity).getNextStartedActivity();
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            // Gives background loading up to 20 rounds of 50 ms real time, about 1 s, idling the
            // main looper after each round.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            View root = activity.getWindow().getDecorView();
            texts(root, out);
            save(root, screen);
        }

        TestCarContext carContext = TestCarContext.createCarContext(app);
        // The session is resumed first so it pushes its screen, then that top screen is resumed
        // before its template is read.
        SessionController session = new SessionController(new thisCarAppService().onCreateSession(), carContext, new Intent());
        session.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED);
        Screen car = carContext.getCarService(androidx.car.app.testing.TestScreenManager.class).getTop();
        new ScreenController(car).moveToState(androidx.lifecycle.Lifecycle.State.RESUMED);
        Template template = car.onGetTemplate();
        // Polls while the list reports loading, up to 20 × 50 ms; any other template ends the loop
        // at once.
        for (int i = 0; i < 20 && template instanceof ListTemplate && ((ListTemplate) template).isLoading(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            template = car.onGetTemplate();
        }
        out.append("== car template: ").append(template.getClass().getSimpleName()).append('\n');
        // Each item is cast to Row and its toggle read, so a row without a toggle would throw
        // here.
        if (template instanceof ListTemplate && ((ListTemplate) template).getSingleList() != null) {
            out.append("  ").append(((ListTemplate) template).getTitle()).append('\n');
            for (Item item : ((ListTemplate) template).getSingleList().getItems()) {
                out.append("  ").append(((Row) item).getTitle()).append(" ").append(((Row) item).getTexts()).append(" toggle on: ").append(((Row) item).getToggle().isChecked()).append('\n');
            }
        } else if (template instanceof MessageTemplate) {
            out.append("  ").append(((MessageTemplate) template).getMessage()).append('\n');
        }
        System.out.println(out);
        assertTrue(out.length() > 0);
    }

    /**
     * Depth-first walk that skips whole subtrees that are not VISIBLE and appends each non-empty
     * TextView text in child order.
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void save(View view, String name) throws Exception {
        // A view never laid out, such as the widget view, is measured at exactly 1080 px wide and
        // at most 600 px high; a laid-out decor view keeps its size.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // Bitmap.createBitmap throws if the width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // A relative path, so the picture goes to target/ under the working directory, which must
        // already exist.
        File file = new File("target/screen-" + name + ".png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }
}
