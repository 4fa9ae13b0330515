/*
 * Handles outgoing calls passed to this redirection service and lets each one through, blocks it,
 * or cancels it and reopens the number in another dialer app. onPlaceCall reads the switches from
 * MainActivity, normalizes the tel: URI and classifies it with isRakutenLinkCapable and isCharged
 * before the whitelist, overlay-permission and chooser steps. The chooser's two buttons and its
 * timeout share the windowManager and view fields, and whichever runs first clears them so the
 * others do nothing.
 */
package app.web.rironriron.link;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.Q)
public class CallRedirectService extends CallRedirectionService {

    /**
     * Non-null, together with view, only while the chooser overlay is shown and the call is still
     * undecided.
     */
    private WindowManager windowManager;

    private View view;

    @Override
    public void onPlaceCall(@NonNull Uri handle, @NonNull PhoneAccountHandle initialPhoneAccount, boolean allowInteractiveResponse) {
        if (!MainActivity.getMasterSwitch(this)) {
            placeCallUnmodified();
            return;
        }

        // With the blind switch on, calls from a locked device go through untouched, so nothing is
        // shown over the lock screen.
        if (MainActivity.getBlindSwitch(this)) {
            KeyguardManager kgm = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (kgm.isDeviceLocked()) {
                placeCallUnmodified();
                return;
            }
        }

        String number = handle.toString();
        if (!number.startsWith("tel:")) {
            placeCallUnmodified();
            return;
        }

        // The replacements run in order, so tel:184%2B8190... first loses 184 and then has the
        // escaped +81 turned into 0, giving tel:090...; a leading 000 shrinks to 00. The
        // classification below only recognizes these normalized forms.
        String normalizedNumber = number
                .replace("tel:184", "tel:")
                .replace("tel:186", "tel:")
                .replace("tel:%2B81", "tel:0")
                .replace("tel:000", "tel:00");

        // Numbers that cannot be redirected are placed normally unless isCharged flags them; in
        // that case the safety switch chooses between blocking the call and only warning about
        // charges.
        if (!isRakutenLinkCapable(normalizedNumber)) {
            if (isCharged(normalizedNumber)) {
                if (MainActivity.getSafetySwitch(this)) {
                    cancelCall();
                    Toast.makeText(this, "通話料有料の電話発信を禁止する設定になっています", Toast.LENGTH_LONG).show();
                } else {
                    placeCallUnmodified();
                    Toast.makeText(this, "通話料にご注意ください", Toast.LENGTH_LONG).show();
                }
            } else {
                placeCallUnmodified();
            }
            return;
        }

        // Entries are compared with the normalized number and must be stored without tel:.
        // Example: 0312345678,,09011112222 splits into three entries, the empty middle one is
        // skipped, and tel:0312345678 matches the first, so that call is placed as dialed.
        if (MainActivity.getWhiteListSwitch(this)) {
            String[] whiteList = MainActivity.getWhiteListNumbers(this).split(",");
            for (String whiteListNumber : whiteList) {
                if (whiteListNumber.isEmpty()) {
                    continue;
                }
                if (normalizedNumber.equals("tel:" + whiteListNumber)) {
                    placeCallUnmodified();
                    return;
                }
            }
        }

        // The chooser is a system overlay, so without that permission the call is cancelled
        // instead of being redirected or placed.
        if (!Settings.canDrawOverlays(this)) {
            cancelCall();
            Toast.makeText(this, "Rakuten Linkサポーターの設定画面でオーバーレイ表示を許可して下さい", Toast.LENGTH_LONG).show();
            return;
        }

        // When the system forbids interaction or the chooser is off, the call is redirected at
        // once; the un-normalized number is what gets passed on.
        if (!allowInteractiveResponse || !MainActivity.getSelectorSwitch(this)) {
            cancelCall();
            launchRakutenLink(this, number);
            return;
        }

        // Milliseconds, since the value feeds both postDelayed and the animation; the overlay
        // closes at 95% of the setting, e.g. 10000 gives 9500 and, by integer division, 15 gives
        // 14.
        int selectorExpire = MainActivity.getSelectorExpire(this) * 95 / 100;

        view = View.inflate(this, R.layout.dialog_selector, null);
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);

        windowManager.addView(view, params);
        view.findViewById(R.id.remainingTime).animate().scaleX(0).setDuration(selectorExpire).start();
        // Every outcome checks both fields, then removes the overlay and nulls them first, so a
        // click after the timeout, or the timeout after a click, finds null and leaves the call
        // alone.
        view.findViewById(R.id.buttonRakutenLink).setOnClickListener(v -> {
            if (windowManager != null && view != null) {
                windowManager.removeView(view);
                windowManager = null;
                view = null;
                cancelCall();
                launchRakutenLink(this, number);
            }
        });
        view.findViewById(R.id.buttonStandardPhone).setOnClickListener(v -> {
            if (windowManager != null && view != null) {
                windowManager.removeView(view);
                windowManager = null;
                view = null;
                Toast.makeText(this, "通話料にご注意ください", Toast.LENGTH_LONG).show();
                placeCallUnmodified();
            }
        });

        // 選択されないまま時間切れになった場合は Rakuten Link で発信
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (windowManager != null && view != null) {
                windowManager.removeView(view);
                windowManager = null;
                view = null;
                cancelCall();
                launchRakutenLink(this, number);
            }
        }, selectorExpire);
    }

    // Rakuten Link で発信できない番号は false
    private boolean isRakutenLinkCapable(String number) {
        // Expects a normalized number; tel:%2B81120... would otherwise miss the 0120 check.
        // Anything not listed, such as an ordinary fixed or mobile number, counts as redirectable.
        if (number.equals("tel:110")) {
            // 警察 ✕
            return false;
        }
        if (number.equals("tel:118")) {
            // 海上保安本部 ✕
            return false;
        }
        if (number.equals("tel:119")) {
            // 消防、救急 ✕
            return false;
        }
        if (number.equals("tel:104")) {
            return false;
        }
        if (number.equals("tel:111")) {
            return false;
        }
        if (number.equals("tel:147")) {
            return false;
        }
        if (number.equals("tel:148")) {
            return false;
        }
        if (number.equals("tel:171")) {
            return false;
        }
        if (number.equals("tel:188")) {
            return false;
        }
        if (number.equals("tel:189")) {
            return false;
        }
        if (number.equals("tel:1417")) {
            return false;
        }
        if (number.startsWith("tel:0120")) {
            // フリーコール ✕
            return false;
        }
        if (number.startsWith("tel:0800")) {
            // フリーコール ✕
            return false;
        }
        if (number.startsWith("tel:00")) {
            // 国際 ✕
            return false;
        }
        if (number.startsWith("tel:0180")) {
            // 情報サービス ✕
            return false;
        }
        if (number.startsWith("tel:0570")) {
            // ナビダイヤル ✕
            return false;
        }
        if (number.startsWith("tel:%23")) {
            return false;
        }
        return true;
    }

    /**
     * Returns true for anything isRakutenLinkCapable accepts; onPlaceCall only asks about numbers
     * it rejects, where the lists below decide. tel:119, tel:111 and tel:0120123456 fall through
     * to false, while tel:104 returns true.
     */
    private boolean isCharged(String number) {
        if (isRakutenLinkCapable(number)) {
            return true;
        }

        if (number.equals("tel:104")) {
            return true;
        }
        if (number.equals("tel:147")) {
            return true;
        }
        if (number.equals("tel:148")) {
            return true;
        }
        if (number.equals("tel:171")) {
            return true;
        }
        if (number.equals("tel:188")) {
            return true;
        }
        if (number.equals("tel:1417")) {
            return true;
        }

        // International numbers are charged unless a prefix below matches; those prefixes also
        // begin with tel:00, so tel:00661234 gives false and tel:0011234 gives true.
        if (number.startsWith("tel:00")) {
            // 国際
            if (number.startsWith("tel:00371")) {
                // ラトビア
                return false;
            }
            if (number.startsWith("tel:00376")) {
                // アンドラ
                return false;
            }
            if (number.startsWith("tel:00378")) {
                // サンマリノ
                return false;
            }
            if (number.startsWith("tel:0066")) {
                return false;
            }
            if (number.startsWith("tel:0077")) {
                return false;
            }
            if (number.startsWith("tel:0088")) {
                return false;
            }
            return true;
        }
        if (number.startsWith("tel:0180")) {
            // 情報サービス
            return true;
        }
        if (number.startsWith("tel:0570")) {
            // ナビダイヤル
            return true;
        }
        if (number.startsWith("tel:%23")) {
            return true;
        }
        return false;
    }

    private void launchRakutenLink(Context context, String number) {
        // Only the +81 and 000 rewrites are reapplied, so a 184 or 186 prefix on the dialed number
        // reaches the other app unchanged.
        number = number
                .replace("tel:%2B81", "tel:0")
                .replace("tel:000", "tel:00");
        Uri uri = Uri.parse(number);
        Intent i = new Intent(Intent.ACTION_DIAL, uri);
        // ACTION_DIAL only fills in the number without placing the call, hence the optional prompt
        // to press the call button; setPackage restricts resolution to that one app.
        i.setPackage("jp.co.rakuten.mobile.rcs");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A null result means that package has no activity for the intent, so the user is told to
        // install the latest version instead.
        if (i.resolveActivity(getPackageManager()) != null) {
            context.startActivity(i);
            if (MainActivity.getToastSwitch(context)) {
                Handler handler = new Handler();
                handler.postDelayed(() -> Toast.makeText(context, "発信ボタンを押して下さい。", Toast.LENGTH_LONG).show(), 1500);
            }
        } else {
            Toast.makeText(context, "最新版のRakuten Linkをインストールして下さい。", Toast.LENGTH_LONG).show();
        }
    }
}
