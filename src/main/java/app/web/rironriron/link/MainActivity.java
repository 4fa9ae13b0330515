/*
 * Hosts the settings screen for a call-redirection helper that guards against mistaken outgoing
 * calls. onCreate binds the views and wires their listeners, and onResume re-derives the whole
 * screen from system state and from the shared preferences. The prerequisites it checks are the
 * call-redirection role, overlay permission and notification permission. A minute-aligned Handler
 * loop keeps a temporary "disabled until" state current. The static getters and the private
 * setters read and write the default SharedPreferences, which is the only state shared with the
 * rest of the program. ExpireTime converts between an absolute expiry instant and an hours/minutes
 * period for the disable dialog and the status text.
 */
package app.web.rironriron.link;

import android.Manifest;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import app.web.rironriron.link.notification.NotificationUtil;
import app.web.rironriron.link.view.ScrollImageView;
import app.web.rironriron.link.view.UsageViewPagerAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class MainActivity extends AppCompatActivity {
    /**
     * Request codes for startActivityForResult and requestPermissions; the role request and the
     * notification permission request share code 1, and onActivityResult ignores that code because
     * onResume re-checks both grants when the activity comes back.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final int PICK_CONTACT_REQUEST_CODE = 2;
    private static final int PICK_IMAGE_REQUEST_CODE = 3;

    /**
     * Legacy boolean key, read only by getMasterSwitch to migrate an old on/off value into the
     * expiry key and then deleted.
     */
    private static final String PREF_KEY_MASTER_SWITCH = "PREF_KEY_MASTER_SWITCH";
    /**
     * Epoch-millisecond instant until which protection is off: 0 means on, Long.MAX_VALUE means
     * off until turned on again, and any other value means off until that moment passes.
     */
    private static final String PREF_KEY_MASTER_SWITCH_EXPIRE = "PREF_KEY_MASTER_SWITCH_EXPIRE";
    private static final String PREF_KEY_TOAST_SWITCH = "PREF_KEY_TOAST_SWITCH";
    private static final String PREF_KEY_SELECTOR_SWITCH = "PREF_KEY_SELECTOR_SWITCH";
    /**
     * Display time in milliseconds, kept in the range 1000 to 11000+ by the seek bar formula of
     * 1000 + 500 per step.
     */
    private static final String PREF_KEY_SELECTOR_EXPIRE = "PREF_KEY_SELECTOR_EXPIRE";
    private static final String PREF_KEY_BLIND_SWITCH = "PREF_KEY_BLIND_SWITCH";
    private static final String PREF_KEY_SAFETY_SWITCH = "PREF_KEY_SAFETY_SWITCH";
    private static final String PREF_KEY_WHITELIST_SWITCH = "PREF_KEY_WHITELIST_SWITCH";
    /**
     * Raw text of the whitelist edit box, saved on every keystroke; the default is a
     * comma-separated pair.
     */
    private static final String PREF_KEY_WHITELIST_NUMBERS = "PREF_KEY_WHITELIST_NUMBERS";

    private LinearLayout versionLayout;
    private Button versionButton;

    private LinearLayout permissionLayout;
    private Button permissionButton;

    private LinearLayout stabilityLayout;
    private Button stabilityButton;

    private LinearLayout notificationLayout;
    private Button notificationButton;

    private TextView masterSwitchOff;
    private TextView masterSwitchOn;
    private ToggleButton masterSwitchButton;

    private ViewPager usageViewPager;
    private TextView usageViewPagerPrev;
    private TextView usageViewPagerStatus;
    private TextView usageViewPagerNext;

    private LinearLayout toastSwitchLayout;
    private ToggleButton toastSwitchButton;

    private LinearLayout selectorSwitchLayout;
    private ToggleButton selectorSwitchButton;
    private TextView selectorExpireTextView;
    private SeekBar selectorExpireSeekBar;
    private LinearLayout blindSwitchLayout;
    private ToggleButton blindSwitchButton;

    private LinearLayout safetySwitchLayout;
    private ToggleButton safetySwitchButton;

    private LinearLayout whiteListSwitchLayout;
    private ToggleButton whiteListSwitchButton;
    private EditText whiteListEditText;

    private LinearLayout hintOppo;
    private Button hintOppoButton;
    private LinearLayout hintXiaomi;
    private Button hintXiaomiButton;
    private TextView hintChromeTextView;
    private Button hintChromeButton;
    private TextView hintMapsTextView;
    private Button hintMapsButton;
    private TextView hintShortcutButton;
    private Button hintQuotaButton;

    private TextView checkUpdateTextView;
    private Button checkUpdateButton;
    private Button checkFaqButton;

    private TextView overlay1;
    private TextView overlay2;
    private TextView overlay3;

    /**
     * Minute-tick refresher owned by onResume/onPause; both are null while paused, and onResume
     * uses the null check to avoid starting a second loop when it is called again directly.
     */
    private Handler handler;
    private Runnable runnable;

    /**
     * Shared by the whitelist box and the shortcut number box: Enter on key-down hides the soft
     * keyboard and is consumed, so no newline reaches the field; other keys fall through to the
     * default handling.
     */
    private final View.OnKeyListener onKeyListener = (v, keyCode, event) -> {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return true;
        }
        return false;
    };

    /**
     * Kept as a field so the text watcher and onActivityResult can reach the open shortcut
     * dialog's buttons and views; it stays null until the first shortcut dialog has been built.
     */
    private AlertDialog shortcutDialog;

    /**
     * Looks up every view once, then installs the listeners; toggle states are restored before
     * their change listeners are attached so that restoring does not write back to preferences,
     * while onResume, not onCreate, decides visibility and enabled state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        versionLayout = findViewById(R.id.versionLayout);
        versionButton = findViewById(R.id.versionButton);

        permissionLayout = findViewById(R.id.permissionLayout);
        permissionButton = findViewById(R.id.permissionButton);

        stabilityLayout = findViewById(R.id.stabilityLayout);
        stabilityButton = findViewById(R.id.stabilityButton);

        notificationLayout = findViewById(R.id.notificationLayout);
        notificationButton = findViewById(R.id.notificationButton);

        masterSwitchOff = findViewById(R.id.masterSwitchOff);
        masterSwitchOn = findViewById(R.id.masterSwitchOn);
        masterSwitchButton = findViewById(R.id.masterSwitchButton);

        usageViewPager = findViewById(R.id.usageViewPager);
        usageViewPagerPrev = findViewById(R.id.usageViewPagerPrev);
        usageViewPagerStatus = findViewById(R.id.usageViewPagerStatus);
        usageViewPagerNext = findViewById(R.id.usageViewPagerNext);

        toastSwitchLayout = findViewById(R.id.toastSwitchLayout);
        toastSwitchButton = findViewById(R.id.toastSwitchButton);

        selectorSwitchLayout = findViewById(R.id.selectorSwitchLayout);
        selectorSwitchButton = findViewById(R.id.selectorSwitchButton);
        selectorExpireTextView = findViewById(R.id.selectorExpireTextView);
        selectorExpireSeekBar = findViewById(R.id.selectorExpireSeekBar);
        blindSwitchLayout = findViewById(R.id.blindSwitchLayout);
        blindSwitchButton = findViewById(R.id.blindSwitchButton);

        safetySwitchLayout = findViewById(R.id.safetySwitchLayout);
        safetySwitchButton = findViewById(R.id.safetySwitchButton);

        whiteListSwitchLayout = findViewById(R.id.whiteListSwitchLayout);
        whiteListSwitchButton = findViewById(R.id.whiteListSwitchButton);
        whiteListEditText = findViewById(R.id.whiteListEditText);

        hintOppo = findViewById(R.id.hintOppo);
        hintOppoButton = findViewById(R.id.hintOppoButton);
        hintXiaomi = findViewById(R.id.hintXiaomi);
        hintXiaomiButton = findViewById(R.id.hintXiaomiButton);
        hintChromeTextView = findViewById(R.id.hintChromeTextView);
        hintChromeButton = findViewById(R.id.hintChromeButton);
        hintMapsTextView = findViewById(R.id.hintMapsTextView);
        hintMapsButton = findViewById(R.id.hintMapsButton);
        hintShortcutButton = findViewById(R.id.hintShortcutButton);
        hintQuotaButton = findViewById(R.id.hintQuotaButton);

        checkUpdateTextView = findViewById(R.id.checkUpdateTextView);
        checkUpdateButton = findViewById(R.id.checkUpdateButton);
        checkFaqButton = findViewById(R.id.checkFaqButton);

        overlay1 = findViewById(R.id.overlay1);
        overlay2 = findViewById(R.id.overlay2);
        overlay3 = findViewById(R.id.overlay3);

        // Opens the store page of the dialer package through the Play Store app; resolveActivity
        // guards against devices without a handler, which would otherwise make startActivity throw
        // ActivityNotFoundException.
        versionButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=jp.co.rakuten.mobile.rcs"));
            intent.setPackage("com.android.vending");
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, "Playストアを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
            }
        });
        // Asks the system for the call-redirection role through RoleManager; the outcome is picked
        // up by onResume via isRoleHeld, not by onActivityResult.
        permissionButton.setOnClickListener(v -> {
            RoleManager roleManager = (RoleManager) getSystemService(ROLE_SERVICE);
            Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, PERMISSION_REQUEST_CODE);
            } else {
                Toast.makeText(this, "設定アプリを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
            }
        });
        // Builds dialog text whose settings wording depends on the device maker, then sends the
        // user to the overlay-permission page for this package; Settings.canDrawOverlays in
        // onResume hides this card once granted.
        stabilityButton.setOnClickListener(v -> {
            String procedure = "他のアプリの上に重ねて表示";
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                procedure = "フローティング表示";
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("次の画面で、Rakuten Linkサポーターに【" + procedure + "】を許可した後、戻って来て下さい");
            builder.setPositiveButton("OK", (dialog, which) -> {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "設定アプリを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                }
            });
            builder.create().show();
        });
        // Runtime request for notification posting; onResume hides the card once the grant is
        // seen, and only on API 33+ does it ever show the card.
        notificationButton.setOnClickListener(v -> {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE);
        });

        // Handles the user flipping the main toggle; the fields hold the dialog's pickers and the
        // current ExpireTime so that updateUI can push one consistent state into all four pickers.
        masterSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            private TextView textViewExpireD;
            private NumberPicker numberPickerExpireH;
            private NumberPicker numberPickerExpireM;
            private NumberPicker numberPickerPeriodH;
            private NumberPicker numberPickerPeriodM;
            private AlertDialog mainSwitchDialog;
            private ExpireTime expireTime;

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // onResume disables the button around its own setChecked call, so this guard skips
                // programmatic changes and only user taps open the dialog or write preferences.
                if (!buttonView.isEnabled()) {
                    return;
                }
                // Turning protection on just clears the expiry to 0, which getMasterSwitch treats
                // as on, and then refreshes the screen directly.
                if (isChecked) {
                    setMasterSwitchExpire(MainActivity.this, 0);
                    onResume();
                    return;
                }

                // Turning protection off does not save anything yet: the dialog decides between a
                // timed or an open-ended disable, and if it is cancelled the dismiss listener's
                // onResume resets the toggle from the unchanged preference.
                View view = View.inflate(MainActivity.this, R.layout.dialog_main_switch, null);

                textViewExpireD = view.findViewById(R.id.textViewExpireD);
                numberPickerExpireH = view.findViewById(R.id.numberPickerExpireH);
                numberPickerExpireM = view.findViewById(R.id.numberPickerExpireM);
                numberPickerPeriodH = view.findViewById(R.id.numberPickerPeriodH);
                numberPickerPeriodM = view.findViewById(R.id.numberPickerPeriodM);
                Button buttonCancel = view.findViewById(R.id.buttonCancel);
                Button buttonTemporal = view.findViewById(R.id.buttonTemporal);
                Button buttonEternal = view.findViewById(R.id.buttonEternal);

                // Expiry is entered as a clock time; each change recomputes the expiry (rolling to
                // tomorrow if already past) and then rewrites all pickers through updateUI, so the
                // period pickers follow. NumberPicker.setValue does not fire the change listener,
                // so this does not recurse.
                numberPickerExpireH.setMinValue(0);
                numberPickerExpireH.setMaxValue(23);
                numberPickerExpireH.setOnValueChangedListener((picker, oldVal, newVal) -> {
                    expireTime.setExpire(numberPickerExpireH.getValue(), numberPickerExpireM.getValue());
                    updateUI();
                });
                numberPickerExpireM.setMinValue(0);
                numberPickerExpireM.setMaxValue(59);
                numberPickerExpireM.setOnValueChangedListener((picker, oldVal, newVal) -> {
                    // Wrap-around carries into the hour: scrolling 10:59 forward to minute 00 sets
                    // hour 11, and scrolling 10:00 back to 59 sets hour (10 + 23) % 24 = 9, so the
                    // clock time moves by one minute, not by an hour.
                    if (oldVal == 59 && newVal == 0) {
                        numberPickerExpireH.setValue((numberPickerExpireH.getValue() + 1) % 24);
                    }
                    if (oldVal == 0 && newVal == 59) {
                        numberPickerExpireH.setValue((numberPickerExpireH.getValue() + 23) % 24);
                    }
                    expireTime.setExpire(numberPickerExpireH.getValue(), numberPickerExpireM.getValue());
                    updateUI();
                });

                // Period is entered as a duration of up to 23h59m from now; changing it recomputes
                // the expiry clock time, which updateUI shows in the expiry pickers and the
                // today/tomorrow label.
                numberPickerPeriodH.setMinValue(0);
                numberPickerPeriodH.setMaxValue(23);
                numberPickerPeriodH.setOnValueChangedListener((picker, oldVal, newVal) -> {
                    expireTime.setPeriod(numberPickerPeriodH.getValue(), numberPickerPeriodM.getValue());
                    updateUI();
                });
                numberPickerPeriodM.setMinValue(0);
                numberPickerPeriodM.setMaxValue(59);
                numberPickerPeriodM.setOnValueChangedListener((picker, oldVal, newVal) -> {
                    // Same carry and borrow as the expiry minutes, applied to the duration: 0h59m
                    // forward becomes 1h00m, and 1h00m back becomes 0h59m.
                    if (oldVal == 59 && newVal == 0) {
                        numberPickerPeriodH.setValue((numberPickerPeriodH.getValue() + 1) % 24);
                    }
                    if (oldVal == 0 && newVal == 59) {
                        numberPickerPeriodH.setValue((numberPickerPeriodH.getValue() + 23) % 24);
                    }
                    expireTime.setPeriod(numberPickerPeriodH.getValue(), numberPickerPeriodM.getValue());
                    updateUI();
                });

                // Initial proposal is a five-minute disable; updateUI must run after the pickers
                // have their ranges, or setValue would clamp the values.
                expireTime = new ExpireTime(0, 5);
                updateUI();

                buttonCancel.setOnClickListener(v -> mainSwitchDialog.dismiss());
                buttonTemporal.setOnClickListener(v -> {
                    // Saves the absolute instant shown in the pickers; the dismiss listener then
                    // refreshes the screen, and getMasterSwitch reports off until that instant
                    // passes.
                    setMasterSwitchExpire(MainActivity.this, expireTime.expireTime);
                    mainSwitchDialog.dismiss();
                });
                buttonEternal.setOnClickListener(v -> {
                    // Long.MAX_VALUE never drops below the current time, so getMasterSwitch keeps
                    // reporting off until the toggle is turned back on.
                    setMasterSwitchExpire(MainActivity.this, Long.MAX_VALUE);
                    mainSwitchDialog.dismiss();
                });

                // Refresh the remaining period at the start of every minute
                Handler handler = new Handler();
                // This Handler and Runnable are locals that shadow the activity's fields, so this
                // loop is separate from the onResume loop and is stopped only by the dialog's
                // dismiss listener.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Re-applies the selected duration from the current minute, so while the
                        // dialog is open the duration stays fixed and the expiry clock time moves
                        // forward one minute per tick.
                        expireTime.setPeriod(numberPickerPeriodH.getValue(), numberPickerPeriodM.getValue());
                        updateUI();
                        // Delay is the time to the next whole minute: at 12,345 ms past a minute
                        // it waits 47,655 ms, so ticks land on minute boundaries instead of
                        // drifting.
                        handler.postDelayed(this, 60000 - System.currentTimeMillis() % 60000);
                    }
                };
                handler.postDelayed(runnable, 60000 - System.currentTimeMillis() % 60000);

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("誤発信の防止機能を無効にしますか？");
                builder.setView(view);
                // Every way out (Cancel, either save button, back or outside tap) stops the minute
                // loop and refreshes the screen, which also puts the toggle back in line with the
                // stored preference.
                builder.setOnDismissListener(dialog -> {
                    handler.removeCallbacks(runnable);
                    onResume();
                });
                mainSwitchDialog = builder.create();
                mainSwitchDialog.show();
            }

            // Pushes the computed ExpireTime into the label and all four pickers; the pickers'
            // ranges 0-23 and 0-59 match the values calculate produces for expiries under a day
            // away.
            private void updateUI() {
                textViewExpireD.setText(expireTime.isToday ? "今日の" : "明日の");
                numberPickerExpireH.setValue(expireTime.expireH);
                numberPickerExpireM.setValue(expireTime.expireM);
                numberPickerPeriodH.setValue(expireTime.periodH);
                numberPickerPeriodM.setValue(expireTime.periodM);
            }
        });
        // Three detail pages; an offscreen limit of 3 keeps all of them alive while swiping.
        usageViewPager.setAdapter(new UsageViewPagerAdapter());
        usageViewPager.setOffscreenPageLimit(3);
        usageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each page shows only its own option cards: page 0 shows the blind, safety and
                // whitelist cards, page 1 the selector card and page 2 the toast card. This
                // listener does not run for the page shown first, so the initial visibility comes
                // from the layout.
                toastSwitchLayout.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
                selectorSwitchLayout.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                blindSwitchLayout.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                safetySwitchLayout.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                whiteListSwitchLayout.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                // Status text is a fixed heading plus one of three marker characters chosen by the
                // page index; the prev arrow is hidden on page 0 and the next arrow on page 2.
                usageViewPagerStatus.setText("詳細設定" + (position == 0 ? "\u2460" : (position == 1 ? "\u2461" : "\u2462")));
                usageViewPagerPrev.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
                usageViewPagerNext.setVisibility(position == 2 ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Arrow taps step the pager by one page with animation; since onPageSelected hides the
        // arrow at each end, a step past the first or last page is not offered.
        usageViewPagerPrev.setOnClickListener(v -> {
            usageViewPager.setCurrentItem(usageViewPager.getCurrentItem() - 1, true);
        });
        usageViewPagerNext.setOnClickListener(v -> {
            usageViewPager.setCurrentItem(usageViewPager.getCurrentItem() + 1, true);
        });

        // Each toggle is set from its preference before its listener is attached, so restoring the
        // state does not trigger a redundant write.
        toastSwitchButton.setChecked(getToastSwitch(this));
        toastSwitchButton.setOnCheckedChangeListener((buttonView, isChecked) -> setToastSwitch(this, isChecked));
        selectorSwitchButton.setChecked(getSelectorSwitch(this));
        selectorSwitchButton.setOnCheckedChangeListener((buttonView, isChecked) -> setSelectorSwitch(this, isChecked));
        // Maps seek bar steps to a display time and saves it on every change, including changes
        // made by setProgress below.
        selectorExpireSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Steps are half seconds from a one-second floor: progress 7 stores 1000 + 7 × 500
                // = 4500 ms and shows 1 + 0.5 × 7 = 4.5 seconds.
                setSelectorExpire(MainActivity.this, 1000 + progress * 500);
                selectorExpireTextView.setText("（表示時間：" + (1 + 0.5 * progress) + "秒）");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Inverse of the formula above: 4500 ms restores progress 7 and 3000 ms restores progress
        // 4; the listener is already attached, so the label is filled in whenever this changes the
        // progress.
        selectorExpireSeekBar.setProgress((getSelectorExpire(this) - 1000) / 500);
        blindSwitchButton.setChecked(getBlindSwitch(this));
        blindSwitchButton.setOnCheckedChangeListener((buttonView, isChecked) -> setBlindSwitch(this, isChecked));
        safetySwitchButton.setChecked(getSafetySwitch(this));
        safetySwitchButton.setOnCheckedChangeListener((buttonView, isChecked) -> setSafetySwitch(this, isChecked));
        whiteListSwitchButton.setChecked(getWhiteListSwitch(this));
        whiteListSwitchButton.setOnCheckedChangeListener((buttonView, isChecked) -> setWhiteListSwitch(this, isChecked));
        // Text is set before the watcher is added, so the restore does not write back; afterwards
        // every edit saves the whole string without parsing or validation.
        whiteListEditText.setText(getWhiteListNumbers(this));
        whiteListEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setWhiteListNumbers(MainActivity.this, s.toString());
            }
        });
        whiteListEditText.setOnKeyListener(onKeyListener);

        // Vendor-specific hint cards are shown only when Build.MANUFACTURER matches their
        // hard-coded name, compared in lower case.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        hintOppo.setVisibility(manufacturer.equals("oppo") ? View.VISIBLE : View.GONE);
        hintXiaomi.setVisibility(manufacturer.equals("xiaomi") ? View.VISIBLE : View.GONE);
        // Both vendor hints explain which toggle to use, then open this app's application-details
        // settings page.
        hintOppoButton.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("次の画面で【自動起動 ＞ ON】を順にタップして下さい");
            builder.setPositiveButton("OK", (dialog, which) -> {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "設定アプリを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                }
            });
            builder.create().show();
        });
        hintXiaomiButton.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("次の画面で【その他の権限 ＞ バックグラウンドで実行中にポップアップウインドウを表示する ＞ 許可】を順にタップして下さい");
            builder.setPositiveButton("OK", (dialog, which) -> {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "設定アプリを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                }
            });
            builder.create().show();
        });
        // The button label is the state passed from onResume: a clear-defaults label means a
        // default handler for browsable tel: links was found and its package stored in the text
        // view's tag, and any other label means the system chooser would appear.
        hintChromeButton.setOnClickListener(v -> {
            if (((Button) v).getText().equals("設定\n解除")) {
                String procedure = "詳細設定 ＞ デフォルトで開く ＞ 設定を消去";
                // Chooses the settings path wording by device maker; the default wording is used
                // when neither name matches.
                if (Build.MANUFACTURER.equalsIgnoreCase("oppo")) {
                    procedure = "デフォルトで開く ＞ 標準設定を消去";
                } else if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                    procedure = "標準アプリとして設定 ＞ 初期設定に戻す";
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("次の画面で【" + procedure + "】をタップして下さい\n\n※デフォルト設定を消去できない機種もあります");
                builder.setPositiveButton("OK", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Opens the details page of the app found by onResume, so the user can clear
                    // its "open by default" setting.
                    Uri uri = Uri.parse("package:" + hintChromeTextView.getTag());
                    intent.setData(uri);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, "設定アプリを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                    }
                });
                builder.create().show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("次の画面で【Rakuten Link】を選択して【常時】をタップして下さい");
                builder.setPositiveButton("OK", (dialog, which) -> {
                    // Fires the same browsable tel: VIEW intent that onResume resolves, so the
                    // user can pick a handler and make it the default.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:111")).addCategory(Intent.CATEGORY_BROWSABLE);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, "通話用アプリを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                    }
                });
                builder.create().show();
            }
        });
        // Same two-state pattern as the browsable-link button, but for the handler of ACTION_DIAL
        // with a tel: URI, whose package onResume stores in the tag of hintMapsTextView.
        hintMapsButton.setOnClickListener(v -> {
            if (((Button) v).getText().equals("設定\n解除")) {
                String procedure = "詳細設定 ＞ デフォルトで開く ＞ 設定を消去";
                if (Build.MANUFACTURER.equalsIgnoreCase("oppo")) {
                    procedure = "デフォルトで開く ＞ 標準設定を消去";
                } else if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                    procedure = "標準アプリとして設定 ＞ 初期設定に戻す";
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("次の画面で【" + procedure + "】をタップして下さい\n\n※デフォルト設定を消去できない機種もあります");
                builder.setPositiveButton("OK", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + hintMapsTextView.getTag());
                    intent.setData(uri);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, "設定アプリを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                    }
                });
                builder.create().show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("次の画面で【Rakuten Link】を選択して【常時】をタップして下さい");
                builder.setPositiveButton("OK", (dialog, which) -> {
                    // Sends the same ACTION_DIAL intent that onResume resolves for this card, so
                    // the choice the user makes here is what onResume finds next time.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:111"));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, "通話用アプリを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                    }
                });
                builder.create().show();
            }
        });
        // Builds a home-screen shortcut that dials a number through the dialer package; launchers
        // that cannot pin shortcuts get a toast and no dialog.
        hintShortcutButton.setOnClickListener(v -> {
            if (!((ShortcutManager) getSystemService(SHORTCUT_SERVICE)).isRequestPinShortcutSupported()) {
                Toast.makeText(this, "ご利用中のホーム画面はショートカットに対応していません", Toast.LENGTH_LONG).show();
                return;
            }

            ShortcutManager shortcutManager = (ShortcutManager) getSystemService(SHORTCUT_SERVICE);
            // Pinned shortcut ids are gathered on a background thread while the dialog is open;
            // the OK handler later checks this list to decide between updating an existing
            // shortcut and pinning a new one.
            ArrayList<String> existingIdList = new ArrayList<>();
            new Thread(() -> {
                for (ShortcutInfo shortcutInfo: shortcutManager.getPinnedShortcuts()) {
                    existingIdList.add(shortcutInfo.getId());
                }
            }).start();

            View view = View.inflate(this, R.layout.dialog_shortcut, null);
            Button buttonImagePicker = view.findViewById(R.id.buttonImagePicker);
            RadioGroup radioGroupIcon = view.findViewById(R.id.radioGroupIcon);
            ScrollImageView scrollImageView = view.findViewById(R.id.scrollImageView);
            Button buttonRotateLeft = view.findViewById(R.id.buttonRotateLeft);
            Button buttonRotateRight = view.findViewById(R.id.buttonRotateRight);
            Button buttonContactPicker = view.findViewById(R.id.buttonContactPicker);
            EditText editTextName = view.findViewById(R.id.editTextName);
            EditText editTextNumber = view.findViewById(R.id.editTextNumber);

            // Keeps OK disabled while either the name or the number is empty; shortcutDialog is
            // assigned before the user can type, so the field is set when this runs.
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (editTextName.getText().length() == 0 || editTextNumber.getText().length() == 0) {
                        shortcutDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        shortcutDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            editTextName.addTextChangedListener(textWatcher);
            editTextNumber.addTextChangedListener(textWatcher);
            editTextNumber.setOnKeyListener(onKeyListener);

            // Image and contact pickers return through onActivityResult, which writes the result
            // into the still-open shortcutDialog.
            buttonImagePicker.setOnClickListener(v1 -> {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE);
                } else {
                    Toast.makeText(this, "ギャラリーアプリを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                }
            });
            // Rotation buttons start hidden and are shown by onActivityResult once an image has
            // been loaded into the crop view.
            buttonRotateLeft.setOnClickListener(v3 -> scrollImageView.rotateBitmap(false));
            buttonRotateRight.setOnClickListener(v4 -> scrollImageView.rotateBitmap( true));
            buttonContactPicker.setOnClickListener(v5 -> {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, PICK_CONTACT_REQUEST_CODE);
                } else {
                    Toast.makeText(this, "アドレス帳アプリを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            // Builds the icon, the intent and the shortcut from the dialog's current state when OK
            // is pressed.
            builder.setPositiveButton("OK", (dialog, which) -> {
                Icon icon;
                // The crop view is visible only after onActivityResult has loaded a picked image;
                // otherwise the checked radio button selects one of eight bundled drawables.
                if (scrollImageView.getVisibility() == View.GONE) {
                    int resource = 0;
                    switch (radioGroupIcon.getCheckedRadioButtonId()) {
                        case R.id.radio1: resource = R.drawable.ic_user1;break;
                        case R.id.radio2: resource = R.drawable.ic_user2;break;
                        case R.id.radio3: resource = R.drawable.ic_user3;break;
                        case R.id.radio4: resource = R.drawable.ic_user4;break;
                        case R.id.radio5: resource = R.drawable.ic_user5;break;
                        case R.id.radio6: resource = R.drawable.ic_user6;break;
                        case R.id.radio7: resource = R.drawable.ic_user7;break;
                        case R.id.radio8: resource = R.drawable.ic_user8;break;
                        default: break;
                    }
                    icon = Icon.createWithResource(this, resource);
                } else {
                    icon = Icon.createWithBitmap(scrollImageView.getCroppedBitmap());
                }
                String name = editTextName.getText().toString();
                String number = editTextNumber.getText().toString();
                // The shortcut id is the dial URI with hyphens removed, so "03-1234-5678" becomes
                // "tel:0312345678", and the same number entered with or without hyphens maps to
                // the same shortcut.
                String uriStr = "tel:" + number;
                uriStr = uriStr.replace("-", "");

                Uri uri = Uri.parse(uriStr);
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                intent.setPackage("jp.co.rakuten.mobile.rcs");

                ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(this, uriStr)
                        .setShortLabel(name)
                        .setIcon(icon)
                        .setIntent(intent)
                        .build();

                // An already pinned id is refreshed in place after confirmation, because asking to
                // pin it again would not replace the existing shortcut's label and icon.
                if (existingIdList.contains(uriStr)) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                    builder1.setMessage("この電話番号宛のショートカットはホーム画面に配置済みです。ショートカットの内容を更新しますか？");
                    builder1.setPositiveButton("OK", (dialog1, which1) -> {
                        new Thread(() -> shortcutManager.updateShortcuts(Collections.singletonList(shortcutInfo))).start();
                    });
                    builder1.setNegativeButton("キャンセル", null);
                    builder1.create().show();
                } else {
                    // A new id goes to the launcher's pin request with no callback, so whether the
                    // user accepts is not observed here.
                    shortcutManager.requestPinShortcut(shortcutInfo, null);
                }
            });
            shortcutDialog = builder.create();
            shortcutDialog.show();
            // AlertDialog.getButton returns the button only after show(), so OK is disabled here
            // and enabled later by the text watcher.
            shortcutDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        });
        // Opens the system data usage settings, with dialog wording chosen by device maker.
        hintQuotaButton.setOnClickListener(v -> {
            String procedure = "データの警告と制限";
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                procedure = "測定開始日と使用量警告";
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("次の画面で【" + procedure + "】をタップして下さい");
            builder.setPositiveButton("OK", (dialog, which) -> {
                Intent intent = new Intent(Settings.ACTION_DATA_USAGE_SETTINGS);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "設定アプリを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                }
            });
            builder.create().show();
        });

        // Debug builds get a suffix on the version label, and the update button below sends them
        // to a web page anchored on this version instead of the store listing.
        String versionName = "Version " + BuildConfig.VERSION_NAME + (BuildConfig.DEBUG ? " (野良apk版)" : "");
        checkUpdateTextView.setText(versionName);
        checkUpdateButton.setOnClickListener(v -> {
            if (BuildConfig.DEBUG) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://link-support.example/link/#ver" + BuildConfig.VERSION_NAME));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "ブラウザを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=app.example.link"));
                intent.setPackage("com.android.vending");
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "Playストアを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Opens the FAQ page in whatever app handles the web URL.
        checkFaqButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://link-support.example/link/#faq"));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, "ブラウザを呼び出しましたが、応答がありませんでした", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Recomputes every card and control from live system state and preferences; it runs as the
     * lifecycle callback and also directly from the toggle, the dialog's dismiss listener and the
     * minute loop, so it must stay idempotent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The update banner depends only on the installed version of the dialer package and is
        // independent of the prerequisite checks below.
        if (isRakutenLinkOutdated()) {
            versionLayout.setVisibility(View.VISIBLE);
        } else {
            versionLayout.setVisibility(View.GONE);
        }
        // Each prerequisite card is visible exactly while its condition is unmet; the notification
        // card can only appear on API 33 and later, where the permission exists.
        if (!getSystemService(RoleManager.class).isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION)) {
            permissionLayout.setVisibility(View.VISIBLE);
        } else {
            permissionLayout.setVisibility(View.GONE);
        }
        if (!Settings.canDrawOverlays(this)) {
            stabilityLayout.setVisibility(View.VISIBLE);
        } else {
            stabilityLayout.setVisibility(View.GONE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationLayout.setVisibility(View.VISIBLE);
        } else {
            notificationLayout.setVisibility(View.GONE);
        }
        // Settings are usable only when all three prerequisite cards are hidden; otherwise the
        // else branch shows protection as off and disables every control.
        if (permissionLayout.getVisibility() != View.VISIBLE && stabilityLayout.getVisibility() != View.VISIBLE && notificationLayout.getVisibility() != View.VISIBLE) {
            masterSwitchOff.setVisibility(getMasterSwitch(this) ? View.GONE : View.VISIBLE);
            // Status text depends on the stored expiry: Long.MAX_VALUE gives the open-ended
            // message, and a positive instant gives its day and HH:MM. For 0 the text is not
            // rewritten, but masterSwitchOff is hidden because getMasterSwitch returns true.
            ExpireTime expireTime = new ExpireTime(getMasterSwitchExpire(this));
            if (expireTime.expireTime == Long.MAX_VALUE) {
                masterSwitchOff.setText("誤発信の防止機能は無効です\n（再び有効化するまで）");
            } else if (expireTime.expireTime > 0) {
                masterSwitchOff.setText(String.format("誤発信の防止機能は無効です\n（%sの%02d:%02dまで）", (expireTime.isToday ? "今日" : "明日"), expireTime.expireH, expireTime.expireM));
            }
            masterSwitchOn.setVisibility(getMasterSwitch(this) ? View.VISIBLE : View.GONE);

            // Disabling around setChecked makes the toggle listener return early, so restoring the
            // toggle neither opens the disable dialog nor clears the expiry.
            masterSwitchButton.setEnabled(false);
            masterSwitchButton.setChecked(getMasterSwitch(this));
            masterSwitchButton.setEnabled(true);
            // Option controls are editable only while protection is currently on, so an expired
            // timed disable re-enables them on the next refresh.
            toastSwitchButton.setEnabled(getMasterSwitch(this));
            selectorSwitchButton.setEnabled(getMasterSwitch(this));
            selectorExpireSeekBar.setEnabled(getMasterSwitch(this));
            blindSwitchButton.setEnabled(getMasterSwitch(this));
            safetySwitchButton.setEnabled(getMasterSwitch(this));
            whiteListSwitchButton.setEnabled(getMasterSwitch(this));
            whiteListEditText.setEnabled(getMasterSwitch(this));

            // The pattern overlay1 hidden while overlays 2 and 3 are visible is what the blocked
            // branch leaves behind, so this detects the first refresh after the prerequisites were
            // granted.
            if (overlay1.getVisibility() == View.GONE && overlay2.getVisibility() == View.VISIBLE && overlay3.getVisibility() == View.VISIBLE) {
                overlay1.setVisibility(View.VISIBLE);
                overlay2.setVisibility(View.GONE);
                overlay3.setVisibility(View.VISIBLE);
                // After a 4-second pause both overlays fade out over one second; the end action
                // hides them and restores full alpha, so the next time the else branch shows them
                // they are opaque again.
                overlay1.animate().alpha(0f).setDuration(1000).setStartDelay(4000).start();
                overlay3.animate().alpha(0f).setDuration(1000).setStartDelay(4000).withEndAction(() -> {
                    overlay1.setVisibility(View.GONE);
                    overlay3.setVisibility(View.GONE);
                    overlay1.setAlpha(1f);
                    overlay3.setAlpha(1f);
                }).start();
            } else {
                overlay1.setVisibility(View.GONE);
                overlay2.setVisibility(View.GONE);
                overlay3.setVisibility(View.GONE);
            }
        } else {
            // Blocked state: protection is shown as off and everything is disabled, including the
            // main toggle, whose own listener ignores disabled changes.
            masterSwitchOff.setVisibility(View.VISIBLE);
            masterSwitchOff.setText("誤発信の防止機能は無効です");
            masterSwitchOn.setVisibility(View.GONE);

            masterSwitchButton.setEnabled(false);
            toastSwitchButton.setEnabled(false);
            selectorSwitchButton.setEnabled(false);
            selectorExpireSeekBar.setEnabled(false);
            blindSwitchButton.setEnabled(false);
            safetySwitchButton.setEnabled(false);
            whiteListSwitchButton.setEnabled(false);
            whiteListEditText.setEnabled(false);

            overlay1.setVisibility(View.GONE);
            overlay2.setVisibility(View.VISIBLE);
            overlay3.setVisibility(View.VISIBLE);
        }
        // Runs on every refresh, after the enabled and visibility state above has been recomputed.
        NotificationUtil.updateWarningNotification(this);
        // Finds the default handler for browsable tel: links; MATCH_DEFAULT_ONLY returns the
        // system resolver activity when no default is set, which is shown as the chooser state.
        Intent intentChrome = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:111")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo resolveInfoChrome = getPackageManager().resolveActivity(intentChrome, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfoChrome == null) {
            hintChromeTextView.setText("（アプリ名不明）");
            hintChromeButton.setEnabled(false);
        } else {
            hintChromeButton.setEnabled(true);
            // The resolver activity's class name marks the no-default case; the button label then
            // switches the click handler to the "pick a default" branch.
            if (resolveInfoChrome.activityInfo.name.equals("com.android.internal.app.ResolverActivity")) {
                hintChromeTextView.setText("アプリ選択画面");
                hintChromeButton.setText("選択");
            } else {
                String appNameChrome = "（アプリ名不明）";
                try {
                    ApplicationInfo applicationChrome = getPackageManager().getApplicationInfo(resolveInfoChrome.activityInfo.packageName, PackageManager.GET_META_DATA);
                    appNameChrome = getPackageManager().getApplicationLabel(applicationChrome).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                hintChromeTextView.setText(appNameChrome);
                // The package name is kept in the view's tag for the click handler; if the label
                // lookup throws, the placeholder name is shown but the tag is still set.
                hintChromeTextView.setTag(resolveInfoChrome.activityInfo.packageName);
                hintChromeButton.setText("設定\n解除");
            }
        }

        // Same resolution for ACTION_DIAL with a tel: URI, feeding the second card and its
        // button-label state.
        Intent intentMaps = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:111"));
        ResolveInfo resolveInfoMaps = getPackageManager().resolveActivity(intentMaps, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfoMaps == null) {
            hintMapsTextView.setText("（アプリ名不明）");
            hintMapsButton.setEnabled(false);
        } else {
            hintMapsButton.setEnabled(true);
            if (resolveInfoMaps.activityInfo.name.equals("com.android.internal.app.ResolverActivity")) {
                hintMapsTextView.setText("アプリ選択画面");
                hintMapsButton.setText("選択");
            } else {
                String appNameMaps = "（アプリ名不明）";
                try {
                    ApplicationInfo applicationMaps = getPackageManager().getApplicationInfo(resolveInfoMaps.activityInfo.packageName, PackageManager.GET_META_DATA);
                    appNameMaps = getPackageManager().getApplicationLabel(applicationMaps).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                hintMapsTextView.setText(appNameMaps);
                hintMapsTextView.setTag(resolveInfoMaps.activityInfo.packageName);
                hintMapsButton.setText("設定\n解除");
            }
        }

        // While a temporary expiry is set, refresh the screen at the start of every minute
        if (handler == null) {
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    long expire = getMasterSwitchExpire(MainActivity.this);
                    // Only a timed disable needs periodic refreshes, so the status text and toggle
                    // flip when the expiry passes; 0 and Long.MAX_VALUE never change with time.
                    if (expire != 0 && expire != Long.MAX_VALUE) {
                        onResume();
                    }
                    handler.postDelayed(this, 60000 - System.currentTimeMillis() % 60000);
                }
            };
            // First tick waits until the next minute boundary, using the same delay formula as the
            // dialog loop.
            handler.postDelayed(runnable, 60000 - System.currentTimeMillis() % 60000);
        }
    }

    /**
     * Stops the minute loop and clears both fields so the next onResume starts exactly one new
     * loop; this relies on onResume having run first, which the activity lifecycle provides.
     */
    @Override
    protected void onPause() {
        handler.removeCallbacks(runnable);
        handler = null;
        runnable = null;
        super.onPause();
    }

    /**
     * Only the contact and image pick results are used, and only while a shortcut dialog exists to
     * receive them; cancelled picks leave the dialog unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            return;
        }
        if (requestCode == PICK_CONTACT_REQUEST_CODE) {
            // The picked contact URI is queried with no projection and the first row's name and
            // number are copied into the dialog fields, which also fires the text watcher that
            // enables OK.
            if (resultCode == RESULT_OK && shortcutDialog != null) {
                Uri uri = data.getData();
                try {
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    // The cursor is read from its first row only, and it is closed before the
                    // views are touched.
                    cursor.moveToFirst();
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String number = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    cursor.close();

                    EditText editTextName = shortcutDialog.findViewById(R.id.editTextName);
                    EditText editTextNumber = shortcutDialog.findViewById(R.id.editTextNumber);
                    editTextName.setText(name);
                    editTextNumber.setText(number);
                } catch (SecurityException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "電話番号の受け渡しに失敗しました", Toast.LENGTH_LONG).show();
                }
            }
        }
        // A successfully decoded image swaps the icon choice strip for the crop view and shows the
        // rotate buttons; the OK handler uses the crop view's visibility to choose between the
        // bitmap and a bundled icon.
        if (requestCode == PICK_IMAGE_REQUEST_CODE) {
            if (resultCode == RESULT_OK && shortcutDialog != null) {
                Uri uri = data.getData();
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    HorizontalScrollView horizontalScrollView = shortcutDialog.findViewById(R.id.horizontalScrollView);
                    horizontalScrollView.setVisibility(View.GONE);
                    ScrollImageView scrollImageView = shortcutDialog.findViewById(R.id.scrollImageView);
                    scrollImageView.setVisibility(View.VISIBLE);
                    scrollImageView.setBitmap(bitmap);
                    Button buttonRotateLeft = shortcutDialog.findViewById(R.id.buttonRotateLeft);
                    buttonRotateLeft.setVisibility(View.VISIBLE);
                    Button buttonRotateRight = shortcutDialog.findViewById(R.id.buttonRotateRight);
                    buttonRotateRight.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "画像の受け渡しに失敗しました", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reports true only when the hard-coded dialer package is installed with a versionCode below
     * the threshold; if that package is not installed the result is false, so the banner stays
     * hidden.
     */
    private boolean isRakutenLinkOutdated() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo("jp.co.rakuten.mobile.rcs", 0);
            return packageInfo.versionCode < 129;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Protection is on when the stored expiry is already in the past, so 0 means on,
     * Long.MAX_VALUE means off for good, and a future instant means off until it passes. Older
     * installs have their boolean key converted on first read.
     */
    public static boolean getMasterSwitch(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Migrate the old boolean setting to the expiry-based one
        if (prefs.contains(PREF_KEY_MASTER_SWITCH)) {
            SharedPreferences.Editor editor = prefs.edit();
            // Old true becomes expiry 0 (on) and old false becomes Long.MAX_VALUE (off
            // indefinitely); apply updates the in-memory preferences at once, so the read below
            // already sees the migrated value.
            if (prefs.getBoolean(PREF_KEY_MASTER_SWITCH, true)) {
                editor.putLong(PREF_KEY_MASTER_SWITCH_EXPIRE, 0);
            } else {
                editor.putLong(PREF_KEY_MASTER_SWITCH_EXPIRE, Long.MAX_VALUE);
            }
            editor.remove(PREF_KEY_MASTER_SWITCH);
            editor.apply();
        }

        long expire = prefs.getLong(PREF_KEY_MASTER_SWITCH_EXPIRE, 0);
        return expire < System.currentTimeMillis();
    }

    /**
     * Returns the raw instant; unlike getMasterSwitch it does not run the migration, so callers
     * that need the converted value rely on getMasterSwitch having run first.
     */
    public static long getMasterSwitchExpire(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(PREF_KEY_MASTER_SWITCH_EXPIRE, 0);
    }

    private void setMasterSwitchExpire(Context context, long masterSwitchExpire) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_KEY_MASTER_SWITCH_EXPIRE, masterSwitchExpire);
        editor.apply();
    }

    /**
     * Toast and selector features default to on, while blind, safety and whitelist default to off.
     */
    public static boolean getToastSwitch(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(PREF_KEY_TOAST_SWITCH, true);
    }

    private void setToastSwitch(Context context, boolean toastSwitch) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_TOAST_SWITCH, toastSwitch);
        editor.apply();
    }

    public static boolean getSelectorSwitch(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(PREF_KEY_SELECTOR_SWITCH, true);
    }

    private void setSelectorSwitch(Context context, boolean selectorSwitch) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_SELECTOR_SWITCH, selectorSwitch);
        editor.apply();
    }

    /**
     * Default display time depends on the device maker: 3000 ms on one vendor and 4500 ms
     * elsewhere, which restore to seek bar steps 4 and 7.
     */
    public static int getSelectorExpire(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(PREF_KEY_SELECTOR_EXPIRE, Build.MANUFACTURER.equalsIgnoreCase("oppo") ? 3000 : 4500);
    }

    private void setSelectorExpire(Context context, int selectorExpire) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_KEY_SELECTOR_EXPIRE, selectorExpire);
        editor.apply();
    }

    public static boolean getBlindSwitch(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(PREF_KEY_BLIND_SWITCH, false);
    }

    private void setBlindSwitch(Context context, boolean blindSwitch) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_BLIND_SWITCH, blindSwitch);
        editor.apply();
    }

    public static boolean getSafetySwitch(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(PREF_KEY_SAFETY_SWITCH, false);
    }

    private void setSafetySwitch(Context context, boolean safetySwitch) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_SAFETY_SWITCH, safetySwitch);
        editor.apply();
    }

    public static boolean getWhiteListSwitch(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(PREF_KEY_WHITELIST_SWITCH, false);
    }

    private void setWhiteListSwitch(Context context, boolean whiteListSwitch) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_KEY_WHITELIST_SWITCH, whiteListSwitch);
        editor.apply();
    }

    /**
     * Returned as stored, with no parsing; the default is a comma-separated pair of numbers.
     */
    public static String getWhiteListNumbers(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(PREF_KEY_WHITELIST_NUMBERS, "111,11112");
    }

    private void setWhiteListNumbers(Context context, String whiteListNumbers) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_WHITELIST_NUMBERS, whiteListNumbers);
        editor.apply();
    }

    /**
     * Holds one candidate expiry in three forms at once: the absolute instant, the clock time with
     * a today/tomorrow flag, and the remaining hours and minutes measured from the current minute.
     * Each entry point recomputes everything through calculate.
     */
    private class ExpireTime {
        /**
         * now is the current time truncated to the whole minute, and nowDate and expireDate are
         * days of the month compared to set isToday.
         */
        private long now;
        private int nowDate;
        private long expireTime;
        private int expireDate;
        private boolean isToday;
        private int expireH;
        private int expireM;
        private int periodH;
        private int periodM;

        /**
         * Builds the display form of a stored expiry instant for onResume's status text; the
         * instant itself is kept unchanged in expireTime.
         */
        private ExpireTime(long expireTime) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            this.now = calendar.getTimeInMillis();
            this.nowDate = calendar.get(Calendar.DATE);

            this.expireTime = expireTime;
            calendar.setTimeInMillis(expireTime);
            this.expireDate = calendar.get(Calendar.DATE);
            calculate(calendar);
        }

        /**
         * Builds an expiry a given duration from now; the dialog starts from (0, 5).
         */
        private ExpireTime(int periodH, int periodM) {
            setPeriod(periodH, periodM);
        }

        /**
         * Places the given clock time on today's date; at 10:07:30, asking for 10:07 gives
         * 10:07:00, which is before the unrounded current time, so it moves to 10:07 tomorrow.
         */
        private void setExpire(int expireH, int expireM) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            this.now = calendar.getTimeInMillis();
            this.nowDate = calendar.get(Calendar.DATE);

            calendar.set(Calendar.HOUR_OF_DAY, expireH);
            calendar.set(Calendar.MINUTE, expireM);
            // A time already past today means the same time tomorrow
            if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                calendar.add(Calendar.DATE, 1);
            }
            this.expireTime = calendar.getTimeInMillis();
            this.expireDate = calendar.get(Calendar.DATE);
            calculate(calendar);
        }

        /**
         * Adds the duration to the current minute: at 10:07 a period of 1h30m gives an expiry of
         * 11:37, and a period that crosses midnight yields the next date and isToday false.
         */
        private void setPeriod(int periodH, int periodM) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            this.now = calendar.getTimeInMillis();
            this.nowDate = calendar.get(Calendar.DATE);

            calendar.add(Calendar.HOUR_OF_DAY, periodH);
            calendar.add(Calendar.MINUTE, periodM);
            this.expireTime = calendar.getTimeInMillis();
            this.expireDate = calendar.get(Calendar.DATE);
            calculate(calendar);
        }

        /**
         * Derives the display fields from the calendar already set to the expiry. Example: now
         * 10:07 and expiry 09:00 tomorrow differ by 1,373 minutes, so periodH = 1373 / 60 = 22 and
         * periodM = 1373 % 60 = 53.
         */
        private void calculate(Calendar calendar) {
            this.isToday = (this.expireDate == this.nowDate);
            this.expireH = calendar.get(Calendar.HOUR_OF_DAY);
            this.expireM = calendar.get(Calendar.MINUTE);
            this.periodH = (int) ((this.expireTime - this.now) / 1000 / 60 / 60);
            this.periodM = (int) ((this.expireTime - this.now) / 1000 / 60 % 60);
        }
    }
}
