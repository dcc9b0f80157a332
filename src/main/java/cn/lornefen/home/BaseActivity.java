package cn.lornefen.home;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The page frame and view helpers that the screens share: each builds its views in code on the
 * dark page, with cards, bold titles and outlined buttons.
 */
abstract class BaseActivity extends Activity {
    /**
     * Makes a scrolling page the content view and returns its padded column.
     */
    LinearLayout page() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(getColor(R.color.space));
        LinearLayout content = column(); content.setPadding(dp(24), dp(16), dp(24), dp(36)); scroll.addView(content, new FrameLayout.LayoutParams(-1,-2));
        frame(scroll);
        return content;
    }
    /**
     * Sets root as the content view with the bars in the page colour.
     */
    void frame(View root) {
        getWindow().setStatusBarColor(getColor(R.color.space));
        getWindow().setNavigationBarColor(getColor(R.color.space));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        // From API 30 the window draws behind the system bars, so padding by bar and cutout insets
        // keeps content clear of them. Older versions keep the default fitting.
        root.setOnApplyWindowInsetsListener((v, insets) -> { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { Insets b = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()); root.setPadding(b.left, b.top, b.right, b.bottom); } return insets; });
        setContentView(root);
    }
    /**
     * Adds the top bar: a back button that closes the screen and the screen's own action on the
     * right, which is returned.
     */
    Button bar(LinearLayout content, String action) {
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); Button back = button("返回首页"); back.setOnClickListener(v -> finish()); bar.addView(back); View spacer = new View(this); bar.addView(spacer,new LinearLayout.LayoutParams(0,1,1)); Button right = button(action); bar.addView(right); content.addView(bar, new LinearLayout.LayoutParams(-1,-2));
        return right;
    }
    /**
     * A padded card column on the raised surface colour.
     */
    LinearLayout panel(){LinearLayout card=column(); card.setPadding(dp(22),dp(22),dp(22),dp(22)); GradientDrawable bg=new GradientDrawable(); bg.setColor(0xff132338); bg.setCornerRadius(dp(22)); bg.setStroke(dp(1),0xff34475f); card.setBackground(bg); return card;}
    LinearLayout column(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
    TextView text(String value,int sp,boolean bold){TextView t=new TextView(this);t.setText(value);t.setTextSize(sp);t.setTextColor(getColor(bold?R.color.text_primary:R.color.text_secondary));t.setLineSpacing(dp(4),1f);if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return t;}
    Button button(String label){Button b=new Button(this);b.setText(label);b.setTextSize(14);b.setAllCaps(false);b.setMinHeight(dp(48));b.setMinimumHeight(dp(48));b.setPadding(dp(14),dp(8),dp(14),dp(8));b.setTextColor(getColor(R.color.accent));GradientDrawable bg=new GradientDrawable();bg.setColor(0xff132338);bg.setCornerRadius(dp(14));bg.setStroke(dp(1),0xff34475f);b.setBackground(new RippleDrawable(ColorStateList.valueOf(getColor(R.color.ripple)),bg,null));return b;}
    void add(LinearLayout p,View c,int top){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=dp(top);p.addView(c,lp);}
    /**
     * Converts dp to pixels, rounding. At density 2.75, dp(24) gives 66.
     */
    int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
}
