/*
 * Drives CallRedirectService the way Telecom would. Each test sets preferences, places a call
 * through Launch.placeCall, and checks three things: the adapter's answer, the activity started
 * and any toast. setUp runs Launch.setUpPhone before every test, so each permission is held and
 * the target app is installed; a test then takes one piece away to see the service refuse. outcome
 * folds answer, opened number and new toast into one string, which the constants name. idleFor
 * moves the main looper's clock for work posted with a delay, such as the hint toast or the
 * selector's timeout.
 */
package app.web.rironriron.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Outgoing calls placed through CallRedirectService's binder, as Telecom does.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRedirectServiceTest {

    /**
     * Expected strings in the form outcome builds: the answer word, then the opened tel: URI, then
     * the toast text. HANDED is a hand-over of 0312345678 with no toast. PLACED is a call left to
     * the standard dialer with no toast.
     */
    static final String CHARGE = "通話料にご注意ください";
    static final String HANDED = "cancelled tel:0312345678";
    static final String PLACED = "placed unmodified";
    static final String FORBIDDEN = "cancelled 通話料有料の電話発信を禁止する設定になっています";

    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Every test starts from a phone that has all grants and the target app, so a test changes
        // only what it checks.
        Launch.setUpPhone(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Places one call and tells the answer, the number opened in the target app and the toast
     * shown at once, if any.
     */
    static String outcome(Application app, String number, boolean allowInteractive) throws Exception {
        // The toast count is taken first so that only a toast shown by this call is reported;
        // getTextOfLatestToast alone would repeat an older one.
        int toasts = ShadowToast.shownToastCount();
        String answer = Launch.placeCall(app, number, allowInteractive)[0];
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees only
        // launches since the last check; null means the service opened nothing.
        Intent started = shadowOf(app).getNextStartedActivity();
        return answer + (started == null ? "" : " " + started.getDataString())
                + (ShadowToast.shownToastCount() > toasts ? " " + ShadowToast.getTextOfLatestToast() : "");
    }

    private String outcome(String number) throws Exception {
        return outcome(app, number, true);
    }

    static void idleFor(long millis) {
        // Advances the main looper's clock by millis and runs each task that falls due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void directHandOverOpensTheTargetAppThenHints() throws Exception {
        // With the selector off, an interactive call is handed over at once, and the +81 form is
        // opened as the domestic 0312345678.
        prefs.edit().putBoolean("PREF_KEY_SELECTOR_SWITCH", false).apply();
        Launch.placeCall(app, "tel:%2B81312345678", true);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals(Launch.TARGET, started.getPackage());
        assertEquals("tel:0312345678", started.getDataString());
        // The hint toast is posted with a delay, so none shows when the call returns; after 1500
        // ms of clock it has appeared.
        assertEquals(0, ShadowToast.shownToastCount());
        idleFor(1500);
        assertEquals("発信ボタンを押して下さい。", ShadowToast.getTextOfLatestToast());

        // With the selector on, Telecom's "no interactive answer" hands over at once too.
        prefs.edit().putBoolean("PREF_KEY_SELECTOR_SWITCH", true).apply();
        // The number opened in the target app keeps its 186 prefix, even though the number rules
        // drop that prefix when classifying.
        assertEquals("cancelled tel:1860312345678", outcome(app, "tel:1860312345678", false));
    }

    @Test
    public void missingTargetAppGetsTheInstallToast() throws Exception {
        shadowOf(app.getPackageManager()).deletePackage(Launch.TARGET);
        // Without the target app the call is cancelled, nothing is started, and the install toast
        // says why.
        assertEquals("cancelled 最新版のRakuten Linkをインストールして下さい。", outcome(app, "tel:0312345678", false));
    }

    @Test
    public void selectorButtons() throws Exception {
        // The selector is on by default, so an interactive call has no answer until a button is
        // pressed.
        String[] answer = Launch.placeCall(app, "tel:0312345678", true);
        assertNull(answer[0]);
        View selector = Launch.selector();
        selector.findViewById(R.id.buttonRakutenLink).performClick();
        // A second tap before the overlay is gone answers nothing more.
        selector.findViewById(R.id.buttonStandardPhone).performClick();
        // The first tap's answer stands, and the target app opens with the number.
        assertEquals("cancelled", answer[0]);
        assertEquals("tel:0312345678", shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(Launch.selector());

        answer = Launch.placeCall(app, "tel:0312345678", true);
        Launch.selector().findViewById(R.id.buttonStandardPhone).performClick();
        // Choosing the standard phone places the call unchanged, opens nothing and shows the
        // charge toast.
        assertEquals(PLACED, answer[0]);
        assertEquals(CHARGE, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(Launch.selector());
    }

    @Test
    public void selectorHandsOverAfterNinetyFivePercentOfItsTime() throws Exception {
        // With a 2000 ms display time the bar runs for 1900 ms, which is 95 % of it. The hand-over
        // comes at that moment: there is still no answer at 1899 ms, and the call is cancelled at
        // 1900 ms.
        prefs.edit().putInt("PREF_KEY_SELECTOR_EXPIRE", 2000).apply();
        // Frames wait for the clock, so that the bar's frames don't run the clock on.
        ShadowChoreographer.setPaused(true);
        String[] answer = Launch.placeCall(app, "tel:0312345678", true);
        View bar = Launch.selector().findViewById(R.id.remainingTime);
        assertEquals(1900, bar.animate().getDuration());
        idleFor(1000);
        idleFor(899);
        assertNull(answer[0]);
        assertNotNull(Launch.selector());
        idleFor(1);
        assertEquals("cancelled", answer[0]);
        // The bar has shrunk below full width, so its animation moved with the clock.
        assertTrue(bar.getScaleX() < 1);
        assertEquals("tel:0312345678", shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(Launch.selector());
    }

    @Test
    public void numbersTheTargetAppCantDialGoThroughOrAreStopped() throws Exception {
        // An emergency short code goes to the standard dialer with no toast; a 0570 number goes
        // there with the charge toast.
        assertEquals(PLACED, outcome("tel:110"));
        assertEquals("placed unmodified " + CHARGE, outcome("tel:0570123456"));
        prefs.edit().putBoolean("PREF_KEY_SAFETY_SWITCH", true).apply();
        // With the safety switch on, the same charged number is cancelled with the forbidden
        // toast, and no selector is offered first.
        assertEquals(FORBIDDEN, outcome("tel:0570123456"));
        assertNull(Launch.selector());
    }

    @Test
    public void numberRules() throws Exception {
        // With the selector off and safety on there are three outcomes: PLACED for free numbers
        // the target can't dial, FORBIDDEN for charged ones, and a direct hand-over for the rest.
        prefs.edit().putBoolean("PREF_KEY_SELECTOR_SWITCH", false).putBoolean("PREF_KEY_SAFETY_SWITCH", true).apply();
        String[][] cases = {
                // Normalised before the rules: 184/186 dropped, %2B81 and 000 shortened.
                {"tel:186110", PLACED},
                {"tel:%2B81120123456", PLACED},
                {"tel:000371123", PLACED},
                // Short codes match whole numbers only.
                {"tel:1101", "cancelled tel:1101"},
                {"tel:111", PLACED},
                {"tel:104", FORBIDDEN},
                // International: charged, but for its free exceptions.
                {"tel:0012345", FORBIDDEN},
                {"tel:0066123", PLACED},
                {"tel:0180123456", FORBIDDEN},
                {"tel:0800123456", PLACED},
                {"tel:%2331%23", FORBIDDEN},
        };
        for (String[] c : cases) {
            // The number is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], outcome(c[0]));
        }
    }

    @Test
    public void whiteListedNumbersGoThrough() throws Exception {
        // The empty entries left by the doubled and trailing commas don't match every number:
        // 0312345679 is still handed over.
        prefs.edit().putBoolean("PREF_KEY_WHITELIST_SWITCH", true)
                .putString("PREF_KEY_WHITELIST_NUMBERS", ",090,,0312345678,").apply();
        // The +81 form is normalised before the list is checked, so it matches the listed
        // 0312345678.
        assertEquals(PLACED, outcome(app, "tel:%2B81312345678", false));
        assertEquals("cancelled tel:0312345679", outcome(app, "tel:0312345679", false));
        prefs.edit().putBoolean("PREF_KEY_WHITELIST_SWITCH", false).apply();
        assertEquals(HANDED, outcome(app, "tel:0312345678", false));
    }

    @Test
    public void passThrough() throws Exception {
        // Long.MAX_VALUE means off until switched on again. Any expiry still in the future also
        // lets even interactive calls through, with no selector.
        prefs.edit().putLong("PREF_KEY_MASTER_SWITCH_EXPIRE", Long.MAX_VALUE).apply();
        assertEquals(PLACED, outcome("tel:0312345678"));
        prefs.edit().putLong("PREF_KEY_MASTER_SWITCH_EXPIRE", System.currentTimeMillis() + 60000).apply();
        assertEquals(PLACED, outcome("tel:0312345678"));
        // An expiry one millisecond in the past counts as on again.
        prefs.edit().putLong("PREF_KEY_MASTER_SWITCH_EXPIRE", System.currentTimeMillis() - 1).apply();
        assertEquals(HANDED, outcome(app, "tel:0312345678", false));
        // A sip: URI is placed unmodified even with the switch on.
        assertEquals(PLACED, outcome("sip:user@example.com"));

        // With the blind switch on, an unlocked phone still hands over; only a locked device lets
        // the call through unmodified.
        prefs.edit().putBoolean("PREF_KEY_BLIND_SWITCH", true).apply();
        assertEquals(HANDED, outcome(app, "tel:0312345678", false));
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceLocked(true);
        assertEquals(PLACED, outcome("tel:0312345678"));
    }

    @Test
    public void withoutOverlayPermissionTheCallIsStopped() throws Exception {
        // Without overlay permission the call is cancelled, and the toast points to the setting
        // that grants it.
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals("cancelled Rakuten Linkサポーターの設定画面でオーバーレイ表示を許可して下さい", outcome("tel:0312345678"));
    }
}
