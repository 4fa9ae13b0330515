package app.web.rironriron.link.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

/**
 * The three usage pages of the settings screen. MainActivity shows each page's settings block
 * by its index, so the order is fixed: 0 which calls are handed over (blind, safety and
 * whitelist settings), 1 the selector (selector settings), 2 the hand-over itself (toast
 * setting).
 */
public class UsageViewPagerAdapter extends PagerAdapter {

    private static final String[] PAGES = {
            "発信の振り分け\n\n発信した電話番号は、Rakuten Linkで発信できる番号ならRakuten Linkに引き継がれます。"
                    + "110・118・119などの緊急通報、0120・0800などのフリーダイヤル、Rakuten Linkで発信できない番号は"
                    + "標準の電話アプリでそのまま発信されます。\n下の設定で、画面ロック中の発信、通話料有料の番号、"
                    + "指定した番号の扱いを変えられます。",
            "アプリ選択画面\n\n発信の時に、Rakuten Linkと標準の電話アプリのどちらで発信するかを選ぶ画面を表示します。"
                    + "選ばないまま表示時間が過ぎると、Rakuten Linkで発信します。",
            "Rakuten Linkへの引き継ぎ\n\nRakuten Linkが電話番号を入力した状態で開きます。"
                    + "Rakuten Linkの発信ボタンを押して発信して下さい。"
    };

    @Override
    public int getCount() {
        return PAGES.length;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        TextView textView = new TextView(container.getContext());
        textView.setText(PAGES[position]);
        container.addView(textView);
        return textView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
