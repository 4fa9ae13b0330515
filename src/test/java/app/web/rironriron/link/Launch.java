/*
 * Plays the phone's launcher and Telecom, both for the other tests and for a manual run through
 * start. start opens the settings screen and prints its shown views. If the call property is set,
 * it then places one call and prints what followed before and after the selector time. setUpPhone,
 * placeCall and selector are shared with the other test classes. placeCall binds
 * CallRedirectService, passes it a number and collects the answer; selector finds the overlay that
 * the service added. System properties steer start: fresh skips the set-up, call gives the number,
 * and interactive=false forbids the selector.
 */
package app.web.rironriron.link;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.telecom.PhoneAccountHandle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.internal.telecom.ICallRedirectionAdapter;
import com.android.internal.telecom.ICallRedirectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

/**
 * The start (see README): Robolectric stands in for the phone, this class for its launcher
 * and for Telecom.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * Package of the target dialer app. Tests delete it or install a lower version to check how
     * the service and the settings screen react.
     */
    static final String TARGET = "jp.co.rakuten.mobile.rcs";

    /**
     * What the user of a set-up phone has done: role, overlays, notifications, and the target
     * dialer app (a stand-in package with one ACTION_DIAL tel: activity) installed.
     */
    static void setUpPhone(Application app) {
        // Once these grants are in place, MainActivityTest sees the set-up rows disappear and the
        // switches become enabled.
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_REDIRECTION);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = TARGET;
        // versionCode 200 is accepted as current; MainActivityTest installs 128 to keep the update
        // row shown.
        packageInfo.versionCode = 200;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = TARGET;
        packageInfo.applicationInfo.nonLocalizedLabel = "Rakuten Link";
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.installPackage(packageInfo);
        ComponentName dialer = new ComponentName(TARGET, TARGET + ".DialActivity");
        packageManager.addActivityIfNotPresent(dialer);
        // CATEGORY_DEFAULT is needed because an implicit startActivity only resolves activities
        // whose filter carries it; without it, the hand-over would find no dialer.
        IntentFilter filter = new IntentFilter(Intent.ACTION_DIAL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        try {
            // This call declares a checked exception, which is rethrown unchecked so that callers
            // need no throws clause.
            packageManager.addIntentFilterForActivity(dialer, filter);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Telecom's side of one outgoing call: binds the service and hands it the number. */
    static String[] placeCall(Application app, String number, boolean allowInteractive) throws Exception {
        // A one-element array, so that the adapter's callbacks in the anonymous class can store
        // the answer. null means Telecom has had no answer yet, as while the selector is open.
        String[] answer = {null};
        // The bind intent carries the action Telecom uses to bind a redirection service, aimed at
        // this service's class.
        Intent bind = new Intent("android.telecom.CallRedirectionService").setClass(app, CallRedirectService.class);
        // create() runs the service's onCreate, and asInterface wraps the binder from onBind in
        // the AIDL interface that Telecom calls.
        ICallRedirectionService service = ICallRedirectionService.Stub.asInterface(
                Robolectric.buildService(CallRedirectService.class, bind).create().get().onBind(bind));
        // Each callback records which of Telecom's three answers the service gave; a redirect is
        // recorded with its URI.
        service.placeCall(new ICallRedirectionAdapter.Stub() {
            @Override
            public void cancelCall() {
                answer[0] = "cancelled";
            }

            @Override
            public void placeCallUnmodified() {
                answer[0] = "placed unmodified";
            }

            @Override
            public void redirectCall(Uri handle, PhoneAccountHandle account, boolean confirm) {
                answer[0] = "redirected to " + handle;
            }
        }, Uri.parse(number), new PhoneAccountHandle(new ComponentName("com.android.phone", "TelephonyConnectionService"), "SIM1"), allowInteractive);
        // Runs just the call that Telecom posted: idle() would also play the selector's bar, and
        // the clock with it, to the end.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The array is returned live, so callers can read an answer that arrives later, after a
        // button press or a timeout.
        return answer;
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // -Dfresh=true leaves the phone as a first install sees it, to show the set-up rows.
        if (!Boolean.getBoolean("fresh")) {
            setUpPhone(app);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible, as a launcher tap
        // would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        System.out.println("== " + activity.getTitle());
        print(activity.findViewById(android.R.id.content));

        String call = System.getProperty("call", "");
        if (call.isEmpty()) {
            return;
        }
        System.out.println("== call " + call);
        // The selector is allowed for any value of interactive except "false".
        String[] answer = placeCall(app, call, !"false".equals(System.getProperty("interactive")));
        System.out.println("answer: " + (answer[0] == null ? "none yet" : answer[0]));
        System.out.println("selector overlay shown: " + (selector() != null));
        printToasts(0);
        // Toasts are counted here, so the second report lists only those shown after the selector
        // time.
        int toasts = ShadowToast.shownToastCount();
        // Waits the display time plus 2000 ms, so the selector has timed out and delayed toasts
        // such as the hint have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.getSelectorExpire(app) + 2000));
        System.out.println("== after the selector time");
        System.out.println("answer: " + answer[0]);
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("started: " + (started == null ? "nothing"
                : started.getAction() + " " + started.getData() + " " + started.getPackage()));
        printToasts(toasts);
    }

    /** The selector overlay that the service added to the window manager, or null. */
    static View selector() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Robolectric's window manager shadow keeps every added view; the selector overlay is the
        // one that contains the remainingTime bar.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().stream()
                .filter(view -> view.findViewById(R.id.remainingTime) != null).findFirst().orElse(null);
    }

    private static void printToasts(int before) {
        int count = ShadowToast.shownToastCount();
        // Reports how many toasts appeared since the given count, and the newest text if any did.
        System.out.println("toasts: " + (count - before) + (count > before ? ", last: " + ShadowToast.getTextOfLatestToast() : ""));
    }

    /** Prints each shown view that has an id or a text, in screen order. */
    private static void print(View view) {
        // isShown also checks the ancestors, so a hidden view is skipped together with all its
        // children.
        if (!view.isShown()) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? ((TextView) view).getText().toString().replace("\n", " ") : "";
        // Prints views that have text or an id from this app's package; framework ids and
        // anonymous layouts are walked but not printed.
        if (!text.isEmpty() || view.getId() != View.NO_ID && view.getResources()
                .getResourcePackageName(view.getId()).equals(view.getContext().getPackageName())) {
            System.out.println((id.isEmpty() ? "-" : id) + ": " + text
                    + (view.isEnabled() ? "" : " [disabled]")
                    + (view instanceof Checkable && ((Checkable) view).isChecked() ? " [checked]" : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // Only the page that the pager shows now
                if (!(view instanceof ViewPager) || child.getLeft() == view.getScrollX()) {
                    print(child);
                }
            }
        }
    }
}
