/*
 * Checks the settings screen as the launcher opens it. It covers the set-up rows, the master
 * switch and its expiry dialog, the usage pages, stored settings, hint buttons, shortcut creation
 * and the about row. Each test builds the phone it needs with Launch.setUpPhone and answer, which
 * registers an app for an intent, then starts the activity and drives views by id. Dialog buttons
 * run their listeners through the main looper, so ok and press idle it after clicking. Some tests
 * place calls through CallRedirectServiceTest.outcome to see that settings stored here reach the
 * service.
 */
package app.web.rironriron.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.preference.PreferenceManager;

import app.web.rironriron.link.view.ScrollImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The settings screen as the launcher opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The default time zone is saved when the test object is built, because
     * expiryPickersAcrossMidnight replaces it and tearDown must restore it for later tests.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        TimeZone.setDefault(timeZone);
    }

    private void start() {
        // Each call builds a new activity, which reads the stored preferences again;
        // settingsPersistAndCallsReadThem relies on this.
        controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        activity = controller.get();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The unchecked cast lets callers assign the result to any view type; a wrong type fails
        // at that assignment.
        return (T) activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
    }

    /** Presses OK on the dialog shown last. */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Runs what the main looper has due: dialogs call their listeners through it. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets an app of the given package and activity answer this intent. */
    private void answer(Intent intent, String packageName, String name) {
        // Without a ResolveInfo, Robolectric's package manager finds no app for the intent, and
        // the activity takes its no-app path, as the FAQ button does in about.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName(packageName, name));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private void assertVisibility(int visibility, int... ids) {
        for (int id : ids) {
            assertEquals(visibility, view(id).getVisibility());
        }
    }

    private void assertEnabled(boolean enabled, int... ids) {
        for (int id : ids) {
            assertEquals(enabled, view(id).isEnabled());
        }
    }

    /** Presses a button of the dialog shown last. */
    private static void press(int id) {
        // Some dialogs put their own buttons in a custom layout, so they are found by id instead
        // of as AlertDialog buttons.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(id).performClick();
        idle();
    }

    private Intent next() {
        // Takes the started intent off the queue, so repeated calls return successive launches.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void setupRowsUntilAllIsGranted() {
        // versionCode 128 is below the 200 that setUpPhone installs, so the update row stays
        // shown.
        PackageInfo outdated = new PackageInfo();
        outdated.packageName = Launch.TARGET;
        outdated.versionCode = 128;
        shadowOf(app.getPackageManager()).installPackage(outdated);
        start();
        assertVisibility(View.VISIBLE, R.id.versionLayout, R.id.permissionLayout, R.id.stabilityLayout,
                R.id.notificationLayout, R.id.overlay2, R.id.overlay3);
        assertVisibility(View.GONE, R.id.overlay1);
        // Every settings control stays disabled while any grant is missing.
        assertEnabled(false, R.id.masterSwitchButton, R.id.toastSwitchButton, R.id.selectorSwitchButton,
                R.id.selectorExpireSeekBar, R.id.blindSwitchButton, R.id.safetySwitchButton,
                R.id.whiteListSwitchButton, R.id.whiteListEditText);

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=jp.co.rakuten.mobile.rcs")).setPackage("com.android.vending");
        answer(store, "com.android.vending", "Store");
        // Each row's button opens its matching screen. The role request goes through
        // startActivityForResult, and the overlay settings open only after the dialog's OK.
        click(R.id.versionButton);
        assertEquals(store.getData(), next().getData());
        Intent role = app.getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION);
        answer(role, role.getPackage(), "RequestRole");
        click(R.id.permissionButton);
        assertEquals(role.getAction(), shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        Intent overlay = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + app.getPackageName()));
        answer(overlay, "com.android.settings", "Overlay");
        click(R.id.stabilityButton);
        ok();
        assertEquals(overlay.getData(), next().getData());
        click(R.id.notificationButton);
        // The notification row requests the runtime permission directly instead of opening a
        // screen.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        Launch.setUpPhone(app);
        // pause().resume() makes the activity check the grants again, as it would on return from
        // the settings screens.
        controller.pause().resume();
        assertVisibility(View.GONE, R.id.versionLayout, R.id.permissionLayout, R.id.stabilityLayout,
                R.id.notificationLayout, R.id.overlay2);
        assertEnabled(true, R.id.masterSwitchButton, R.id.whiteListEditText);
        assertVisibility(View.VISIBLE, R.id.overlay1, R.id.overlay3);
        // overlay1 and overlay3 appear once everything is granted and are gone again after 5000 ms
        // of clock.
        CallRedirectServiceTest.idleFor(5000);
        assertVisibility(View.GONE, R.id.overlay1, R.id.overlay3);
    }

    private Notification warning() {
        // The warning notification that the master switch posts under id 2; null once it is
        // cancelled.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
    }

    @Test
    public void masterSwitchOffForAWhileOrForEver() {
        Launch.setUpPhone(app);
        start();
        ToggleButton masterSwitch = view(R.id.masterSwitchButton);

        masterSwitch.performClick();
        // Expected expiry: now with seconds and milliseconds cut off, plus 5 minutes. For example,
        // 10:42:37.512 gives 10:47:00.000.
        Calendar expiry = Calendar.getInstance();
        expiry.set(Calendar.SECOND, 0);
        expiry.set(Calendar.MILLISECOND, 0);
        expiry.add(Calendar.MINUTE, 5);
        press(R.id.buttonTemporal);
        assertEquals(expiry.getTimeInMillis(), MainActivity.getMasterSwitchExpire(app));
        assertFalse(masterSwitch.isChecked());
        assertEnabled(false, R.id.toastSwitchButton, R.id.whiteListEditText);
        assertVisibility(View.GONE, R.id.masterSwitchOn);
        Notification notification = warning();
        // The warning is marked ongoing, and its timeout is positive and no more than 300000 ms,
        // which is the five-minute period.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(notification.getTimeoutAfter() > 0 && notification.getTimeoutAfter() <= 300000);

        // Switching back on resets the expiry to 0 and cancels the warning.
        masterSwitch.performClick();
        assertEquals(0, MainActivity.getMasterSwitchExpire(app));
        assertVisibility(View.VISIBLE, R.id.masterSwitchOn);
        assertNull(warning());

        masterSwitch.performClick();
        press(R.id.buttonEternal);
        assertEquals(Long.MAX_VALUE, MainActivity.getMasterSwitchExpire(app));
        assertEquals("誤発信の防止機能は無効です\n（再び有効化するまで）", text(R.id.masterSwitchOff));
        // Off until switched on again leaves the warning with no timeout.
        assertEquals(0, warning().getTimeoutAfter());

        // The first click switches on and the second opens the dialog again; Cancel leaves the
        // switch on with an expiry of 0.
        masterSwitch.performClick();
        masterSwitch.performClick();
        press(R.id.buttonCancel);
        assertTrue(masterSwitch.isChecked());
        assertEquals(0, MainActivity.getMasterSwitchExpire(app));
    }

    private static void change(int id, int value) {
        // setValue doesn't notify the listener, so the test calls it with the old and new value,
        // as a user's scroll would.
        NumberPicker picker = ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    /** The dialog's day, clock time and period, as "今日の 23 55 0 5". */
    private static String pickers() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The day label comes first, then the four picker values in order.
        StringBuilder text = new StringBuilder(((TextView) dialog.findViewById(R.id.textViewExpireD)).getText());
        for (int id : new int[]{R.id.numberPickerExpireH, R.id.numberPickerExpireM, R.id.numberPickerPeriodH, R.id.numberPickerPeriodM}) {
            text.append(' ').append(((NumberPicker) dialog.findViewById(id)).getValue());
        }
        return text.toString();
    }

    @Test
    public void expiryPickersAcrossMidnight() {
        // A time zone in which it is now 23:50.
        long now = System.currentTimeMillis();
        // The offset is 23:50 in milliseconds minus the current UTC time of day, which makes local
        // time 23:50. With UTC at 05:00 it is 85800000 − 18000000 = 67800000, which is +18:50; the
        // offset can also be negative.
        TimeZone.setDefault(new SimpleTimeZone((int) ((23 * 60 + 50) * 60000L - now % 86400000L), "T"));
        Launch.setUpPhone(app);
        start();
        click(R.id.masterSwitchButton);
        // The default period is 5 minutes, so the expiry is 23:55 today.
        assertEquals("今日の 23 55 0 5", pickers());
        change(R.id.numberPickerPeriodM, 30);
        // Clock time and period are kept in step: 30 minutes after 23:50 is 00:20, which falls
        // tomorrow.
        assertEquals("明日の 0 20 0 30", pickers());
        change(R.id.numberPickerExpireM, 0);
        // The minute picker wrapping down carries the hour.
        change(R.id.numberPickerExpireM, 59);
        // The carried hour gives 23:59 today, and the period follows to 0 h 9 min.
        assertEquals("今日の 23 59 0 9", pickers());
        // A clock time already past today is tomorrow's.
        change(R.id.numberPickerExpireH, 22);
        // 22:59 is earlier than 23:50, so it means tomorrow, 23 h 9 min away.
        assertEquals("明日の 22 59 23 9", pickers());
        press(R.id.buttonTemporal);
        // After confirming, the off text shows the expiry's day and time.
        assertEquals("誤発信の防止機能は無効です\n（明日の22:59まで）", text(R.id.masterSwitchOff));
    }

    @Test
    public void oldBooleanMasterSwitchIsMigrated() {
        // A stored boolean key is read through getMasterSwitch: false becomes an expiry of
        // Long.MAX_VALUE, and the old key is removed.
        prefs.edit().putBoolean("PREF_KEY_MASTER_SWITCH", false).apply();
        assertFalse(MainActivity.getMasterSwitch(app));
        assertEquals(Long.MAX_VALUE, MainActivity.getMasterSwitchExpire(app));
        assertFalse(prefs.contains("PREF_KEY_MASTER_SWITCH"));
        // true becomes an expiry of 0, which means the switch is on.
        prefs.edit().putBoolean("PREF_KEY_MASTER_SWITCH", true).apply();
        assertTrue(MainActivity.getMasterSwitch(app));
        assertEquals(0, MainActivity.getMasterSwitchExpire(app));
    }

    @Test
    public void usagePagesShowTheirSettings() {
        Launch.setUpPhone(app);
        start();
        // Page i must show blocks[i] and hide the other two.
        int[] blocks = {R.id.blindSwitchLayout, R.id.selectorSwitchLayout, R.id.toastSwitchLayout};
        String[] status = {"詳細設定①", "詳細設定②", "詳細設定③"};
        for (int page = 0; page < 3; page++) {
            if (page > 0) {
                click(R.id.usageViewPagerNext);
            }
            for (int block = 0; block < 3; block++) {
                assertEquals(block == page ? View.VISIBLE : View.GONE, view(blocks[block]).getVisibility());
            }
            assertEquals(status[page], text(R.id.usageViewPagerStatus));
            // The previous arrow is invisible on the first page and the next arrow on the last;
            // INVISIBLE keeps their space.
            assertEquals(page == 0 ? View.INVISIBLE : View.VISIBLE, view(R.id.usageViewPagerPrev).getVisibility());
            assertEquals(page == 2 ? View.INVISIBLE : View.VISIBLE, view(R.id.usageViewPagerNext).getVisibility());
        }
        // Going back from the last page shows the selector block again.
        click(R.id.usageViewPagerPrev);
        assertVisibility(View.VISIBLE, R.id.selectorSwitchLayout);
    }

    @Test
    public void settingsPersistAndCallsReadThem() throws Exception {
        Launch.setUpPhone(app);
        start();
        // Each click flips one switch from its default; afterwards the blind switch reads true.
        for (int id : new int[]{R.id.toastSwitchButton, R.id.selectorSwitchButton, R.id.blindSwitchButton,
                R.id.safetySwitchButton, R.id.whiteListSwitchButton}) {
            click(id);
        }
        ((SeekBar) view(R.id.selectorExpireSeekBar)).setProgress(18);
        assertEquals("（表示時間：10.0秒）", text(R.id.selectorExpireTextView));
        EditText whiteList = view(R.id.whiteListEditText);
        whiteList.setText("0312345678");
        InputMethodManager imm = app.getSystemService(InputMethodManager.class);
        imm.showSoftInput(whiteList, 0);
        // The Enter key is consumed: the keyboard closes, and no newline is added to the list.
        assertTrue(whiteList.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals("0312345678", whiteList.getText().toString());
        assertEquals(10000, MainActivity.getSelectorExpire(app));
        assertTrue(MainActivity.getBlindSwitch(app));

        // The whitelisted number is placed unmodified, the 0570 number is stopped by the safety
        // switch, and another number is handed over at once with no selector.
        assertEquals(CallRedirectServiceTest.PLACED, CallRedirectServiceTest.outcome(app, "tel:0312345678", true));
        assertEquals(CallRedirectServiceTest.FORBIDDEN, CallRedirectServiceTest.outcome(app, "tel:0570123456", true));
        assertEquals("cancelled tel:0312345679", CallRedirectServiceTest.outcome(app, "tel:0312345679", true));
        CallRedirectServiceTest.idleFor(2000);
        // Only the forbidden toast from the second call has shown after 2000 ms; no hint toast
        // followed the hand-over.
        assertEquals(1, ShadowToast.shownToastCount());

        prefs.edit().putInt("PREF_KEY_SELECTOR_EXPIRE", 5500).apply();
        start();
        // A stored 5500 ms maps back to progress (5500 − 1000) / 500 = 9.
        assertEquals(9, ((SeekBar) view(R.id.selectorExpireSeekBar)).getProgress());
        assertEquals("（表示時間：5.5秒）", text(R.id.selectorExpireTextView));
    }

    @Test
    public void hints() {
        // The manufacturer set here decides which manufacturer hint row shows; the other row stays
        // gone.
        ShadowBuild.setManufacturer("OPPO");
        Launch.setUpPhone(app);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + app.getPackageName()));
        answer(details, "com.android.settings", "Details");
        Intent targetDetails = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + Launch.TARGET));
        answer(targetDetails, "com.android.settings", "Details");
        answer(new Intent(Settings.ACTION_DATA_USAGE_SETTINGS), "com.android.settings", "Quota");
        start();
        assertVisibility(View.GONE, R.id.hintXiaomi);
        // With no stored value, the display time is 3000 ms.
        assertEquals(3000, MainActivity.getSelectorExpire(app));
        click(R.id.hintOppoButton);
        ok();
        assertEquals(details.getData(), next().getData());

        // With no app answering browsable tel: links, the app name is unknown and its button is
        // disabled.
        assertEquals("（アプリ名不明）", text(R.id.hintChromeTextView));
        assertFalse(view(R.id.hintChromeButton).isEnabled());
        Intent browsable = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:111")).addCategory(Intent.CATEGORY_BROWSABLE);
        answer(browsable, "android", "com.android.internal.app.ResolverActivity");
        // Once the system resolver answers the intent, resume reads the label again, and the
        // button becomes available.
        controller.pause().resume();
        assertEquals("アプリ選択画面 選択", text(R.id.hintChromeTextView) + " " + text(R.id.hintChromeButton));
        click(R.id.hintChromeButton);
        ok();
        assertTrue(next().filterEquals(browsable));
        // The next hint names the target app, and its button opens that app's details screen.
        assertEquals("Rakuten Link 設定\n解除", text(R.id.hintMapsTextView) + " " + text(R.id.hintMapsButton));
        click(R.id.hintMapsButton);
        ok();
        assertEquals(targetDetails.getData(), next().getData());
        // The last hint opens the data usage settings after the dialog's OK.
        click(R.id.hintQuotaButton);
        ok();
        assertEquals(Settings.ACTION_DATA_USAGE_SETTINGS, next().getAction());
    }

    /** The contact picker's answer: one phone entry. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
            cursor.addRow(new Object[]{"山田", "090-1234-5678"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private AlertDialog openShortcutDialog() {
        click(R.id.hintShortcutButton);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers the picker that the dialog's button started. */
    private void pick(AlertDialog dialog, int button, Intent picker, int result, Uri uri) {
        // Registering a picker lets the button's startActivityForResult resolve; the given result
        // is then fed back as the picker's answer.
        answer(picker, "com.android.picker", "Picker");
        dialog.findViewById(button).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, result, new Intent().setData(uri));
    }

    private static void fill(AlertDialog dialog, String name, String number) {
        ((EditText) dialog.findViewById(R.id.editTextName)).setText(name);
        ((EditText) dialog.findViewById(R.id.editTextNumber)).setText(number);
    }

    private List<ShortcutInfo> pinned() throws InterruptedException {
        idle();
        Thread.sleep(200);
        return app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
    }

    @Test
    public void shortcutFromAContactWithAPresetIcon() throws Exception {
        Launch.setUpPhone(app);
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        start();
        Intent contactPicker = new Intent(Intent.ACTION_PICK).setType(Phone.CONTENT_TYPE);
        AlertDialog dialog = openShortcutDialog();
        View ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // A cancelled pick fills nothing, so OK stays disabled.
        pick(dialog, R.id.buttonContactPicker, contactPicker, Activity.RESULT_CANCELED, null);
        assertFalse(ok.isEnabled());
        // A picked contact fills in name and number, which enables OK; an empty number disables it
        // again.
        pick(dialog, R.id.buttonContactPicker, contactPicker, Activity.RESULT_OK, Phone.CONTENT_URI);
        assertTrue(ok.isEnabled());
        fill(dialog, "山田", "");
        assertFalse(ok.isEnabled());
        fill(dialog, "山田", "090-1234-5678");
        ok.performClick();

        ShortcutInfo shortcut = pinned().get(0);
        // Both the id and the URI are the number without hyphens, so 090-1234-5678 and 09012345678
        // share one id.
        assertEquals("tel:09012345678", shortcut.getId());
        assertEquals("山田", shortcut.getShortLabel().toString());
        assertEquals(Launch.TARGET, shortcut.getIntent().getPackage());
        assertEquals("tel:09012345678", shortcut.getIntent().getDataString());
        // With no image picked, a preset icon resource is used.
        assertEquals(R.drawable.ic_user1, shortcut.getIcon().getResId());

        dialog = openShortcutDialog();
        // The same number as before: OK first asks for confirmation, then the pinned shortcut is
        // replaced rather than a second one added.
        fill(dialog, "山田2", "09012345678");
        Thread.sleep(200);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ok();
        shortcut = pinned().get(0);
        assertEquals(1, pinned().size());
        assertEquals("山田2", shortcut.getShortLabel().toString());

        // When the home screen can't pin shortcuts, the button shows only a toast.
        shadowOf(app.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(false);
        click(R.id.hintShortcutButton);
        assertEquals("ご利用中のホーム画面はショートカットに対応していません", ShadowToast.getTextOfLatestToast());
    }

    /** A 3 × 2 image whose every pixel has its own colour. */
    private static Bitmap image() {
        // Each pixel's red is its column × 100 and its green its row × 100, so a colour tells
        // where a pixel came from.
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 2; y++) {
                bitmap.setPixel(x, y, Color.rgb(x * 100, y * 100, 50));
            }
        }
        return bitmap;
    }

    private static void drag(View view, float fromX, float toX, float y) {
        // DOWN records the start point, MOVE shifts the image by the distance from it, and UP ends
        // the drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** getBitmap as on a phone, not Robolectric's blank image. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                // decodeStream returns null for bytes that hold no image.
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Test
    @Config(shadows = DecodingMedia.class)
    public void shortcutWithAPickedImageCroppedAndTurned() throws Exception {
        Launch.setUpPhone(app);
        start();
        Intent imagePicker = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        AlertDialog dialog = openShortcutDialog();
        // A URI that can't be opened makes the dialog show the failure toast.
        pick(dialog, R.id.buttonImagePicker, imagePicker, Activity.RESULT_OK, Uri.parse("file:///missing.png"));
        assertEquals("画像の受け渡しに失敗しました", ShadowToast.getTextOfLatestToast());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image().compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/picked");
        // The PNG bytes of image() are served for this content URI, and DecodingMedia decodes them
        // into the real 3 × 2 pixels.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        pick(dialog, R.id.buttonImagePicker, imagePicker, Activity.RESULT_OK, uri);
        ScrollImageView scrollImageView = dialog.findViewById(R.id.scrollImageView);
        assertEquals(View.VISIBLE, scrollImageView.getVisibility());
        // A picked image shows in the crop view in place of the preset icon row.
        assertEquals(View.GONE, dialog.findViewById(R.id.horizontalScrollView).getVisibility());
        scrollImageView.layout(0, 0, 100, 100);
        // The square side is 2 and cropLeft starts at (3 − 2) / 2 = 0 in integer division. A scale
        // of 2 / 100 = 0.02 turns the −80 px drag into 0 + 1.6, which is clamped to the maximum 3
        // − 2 = 1.
        drag(scrollImageView, 90, 10, 50);
        // Turning right gives left = 2 − 0 − 2 = 0 and top = 1 in the 2 × 3 image. Pixel (x, y)
        // moves to (1 − y, x), so crop pixel (0, 0) comes from original (1, 1).
        dialog.findViewById(R.id.buttonRotateRight).performClick();
        fill(dialog, "絵", "0312345678");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Icon icon = pinned().get(0).getIcon();
        assertEquals(Icon.TYPE_BITMAP, icon.getType());
        // The square moved right, to columns 1 and 2, then turned right.
        assertEquals(Color.rgb(100, 100, 50), icon.getBitmap().getPixel(0, 0));
        assertEquals(Color.rgb(200, 100, 50), icon.getBitmap().getPixel(0, 1));
    }

    @Test
    public void cropRule() {
        ScrollImageView view = new ScrollImageView(app, null);
        // The view is laid out before the bitmap is set, because touch handling ignores a view of
        // width 0.
        view.layout(0, 0, 100, 100);
        view.setBitmap(image());
        // A drag past the edge stops at it: columns 1 and 2.
        drag(view, 500, 0, 50);
        // The −500 px drag gives 0 + 10, clamped to 1, so crop pixel (0, 0) is original pixel (1,
        // 0).
        assertEquals(Color.rgb(100, 0, 50), view.getCroppedBitmap().getPixel(0, 0));
        // Turned left, the square lies at the top of the 2 × 3 image; turned back, as before.
        view.rotateBitmap(false);
        // Turning left gives left = cropTop = 0 and top = 3 − 1 − 2 = 0. With (x, y) moving to (y,
        // 2 − x), crop (0, 0) comes from original (2, 0), and crop (1, 1) from original (1, 1).
        Bitmap left = view.getCroppedBitmap();
        assertEquals(Color.rgb(200, 0, 50), left.getPixel(0, 0));
        assertEquals(Color.rgb(100, 100, 50), left.getPixel(1, 1));
        // Turning right again gives left = 3 − 0 − 2 = 1 and top = 0, the square first chosen.
        view.rotateBitmap(true);
        assertEquals(Color.rgb(100, 0, 50), view.getCroppedBitmap().getPixel(0, 0));
    }

    @Test
    public void about() {
        Launch.setUpPhone(app);
        // An app that answers the update URI lets the update button open it.
        Intent update = new Intent(Intent.ACTION_VIEW, Uri.parse("https://link-support.example/link/#ver1.4.7"));
        answer(update, "com.android.browser", "Browser");
        start();
        assertEquals("Version 1.4.7 (野良apk版)", text(R.id.checkUpdateTextView));
        click(R.id.checkUpdateButton);
        assertEquals(update.getData(), next().getData());
        click(R.id.checkFaqButton);
        // Nothing answers the FAQ link, so no activity starts, and a toast reports the missing
        // response.
        assertNull(next());
        assertEquals("ブラウザを呼び出しましたが、応答がありませんでした", ShadowToast.getTextOfLatestToast());
    }
}
