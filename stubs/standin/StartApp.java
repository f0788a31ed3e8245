// The README's start command (mvn test -Dtest=StartApp): runs the app's MainActivity under
// Robolectric, its host here, against the VK API server replacement seeded from stubs/seed.json,
// signs the seed's user in through the sign-in stand-in as a new user would, and saves a PNG of
// the screen MainActivity shows to target/screen.png.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.welrinor.managervk.MainActivity;
import com.welrinor.managervk.R;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBillingBuilder.class, instrumentedPackages = "com.android.billingclient.api.BillingClient$Builder",
        qualifiers = "w411dp-h860dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        VkWorld world = VkWorld.load(Paths.get("stubs/seed.json"));
        try (VkApiServer server = VkApiServer.start(world)) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            run(1000);
            activity.findViewById(R.id.butAuthVKStartOrNotFound).performClick();
            VkSignInStandIn.signIn(activity, server, world.mainUserId);
            run(4000);
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved the screen to target/screen.png");
        }
    }

    /** Runs the main looper for a while, as the app's answers and images come in. */
    private static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // idle() runs what is due on the main looper; polling every 10 ms lets answers posted
            // from network threads be handled within the window.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
