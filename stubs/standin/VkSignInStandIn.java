// A plain stand-in for VK's sign-in, which can't be had here: it answers the screen that
// VKSdk.login starts (the SDK's VKServiceActivity) with the result VK's own sign-in gives,
// carrying a token that the API server replacement (VkApiServer) issued for the chosen user.
package standin;

import android.app.Activity;
import android.content.Intent;

import com.vk.sdk.VKServiceActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

public final class VkSignInStandIn {
    private VkSignInStandIn() {
    }

    /** Signs userId in on the sign-in screen that activity started; fails if none was started. */
    public static void signIn(Activity activity, VkApiServer server, long userId) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null || !VKServiceActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
            throw new IllegalStateException("VK sign-in was not started");
        }
        String token = server.issueToken(userId);
        VKServiceActivity signIn = Robolectric.buildActivity(VKServiceActivity.class, started.intent).get();
        // Unlike VK, no sign-in page or app is shown: the OAuth result arrives at once, and
        // expires_in=0 is VK's mark for a token that never expires.
        signIn.onActivityResultPublic(started.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("extra-token-data", "access_token=" + token + "&expires_in=0&user_id=" + userId));
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent());
    }
}
