/*
 * Builds a fixed-size policy dialog. Its body text has two clickable ranges that open a web page,
 * and its two buttons close it either way. The sizes of the title and the scroll area are
 * fractions of GasTable.screenHeight and GasTable.screenWidth. buildPolicyText reads the context
 * field, so the constructor stores it before building the text.
 */
package com.selmeria.peiqiyi.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.PreferenceStore;

/**
 * Non-cancelable policy dialog; agreeing records "yinsixieyi" as true, exiting asks the handler
 * to close the screen with message 51.
 */
public class PrivacyPolicyDialog {

    private AlertDialog dialog;
    /**
     * Stored so that the ClickableSpan callbacks created in the instance method buildPolicyText
     * can start the viewer intent.
     */
    private Context context;

    private AlertDialog.Builder builder;

    public void dismiss() {
        dialog.dismiss();
    }
    public void show() {
        dialog = builder.show();
    }

    public PrivacyPolicyDialog(final Context context, final Handler handler, final PreferenceStore preferenceStore) {
        super();
        this.context = context;
        builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        View view = LayoutInflater.from(context).inflate(R.layout.yinsizhengce_dialog, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        ViewGroup.LayoutParams layoutParams = title.getLayoutParams();
        // Sizes come from GasTable values; for example, screenHeight 800 and screenWidth 1000 give a
        // title 80 high and 600 wide.
        layoutParams.height = GasTable.screenHeight/10;
        layoutParams.width  = GasTable.screenWidth * 6/10;
        title.setLayoutParams(layoutParams);

        ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
        ViewGroup.LayoutParams scrollParams = scrollView.getLayoutParams();
        // The scroll area takes half of screenHeight, so 800 gives a height of 400.
        scrollParams.height = GasTable.screenHeight * 5/10;
        scrollParams.width  = GasTable.screenWidth * 6/10;
        scrollView.setLayoutParams(scrollParams);

        TextView policyText = (TextView) view.findViewById(R.id.yinsi);
        policyText.setText(buildPolicyText());
        // LinkMovementMethod routes taps on the text to its ClickableSpans. Without it the two
        // ranges would be styled but would not react to taps.
        policyText.setMovementMethod(LinkMovementMethod.getInstance());


        // Both buttons close the dialog, but only tongyi writes the preference. Exiting therefore
        // leaves "yinsixieyi" as it was.
        Button tuichu = (Button) view.findViewById(R.id.tuichu);
        Button tongyi = (Button) view.findViewById(R.id.tongyi);

        tuichu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(51);
                dismiss();
            }
        });

        tongyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferenceStore.writeBoolean("yinsixieyi", true);
                dismiss();
            }
        });
        builder.setView(view);
    }


    /**
     * Returns the fixed body text with two ranges made underlined, green and clickable. Both
     * ranges open the same address through an ACTION_VIEW intent.
     */
    private SpannableString buildPolicyText() {
        SpannableString ss = new SpannableString("感谢您信任并使用AUTO650仪器，我们非常重视您的个人信息和隐私保护。依照最新法律要求，我们更新了用户协议、隐私政策，"
                + " 请您务必仔细阅读《隐私权政策》，并确认了解我们对您个人信息的处理规则，包括：\n"
                + "1、我们如何收集和使用个人信息\n"
                + "2、我们如何共享、转让个人信息\n"
                + "3、我们如何保护个人信息的安全\n"
                + "4、未成年人使用我们的服务\n"
                + "5、隐私政策的适用范围\n"
                + "6、隐私政策的变更\n"
                + "7、联系我们\n"
                + "如您同意《隐私权政策》，请点击“同意”开始使用我们的产品和服务，我们尽全力保护您的个人信息安全。");

        // Offsets are found by searching this plain copy of the text. If the wording changes so
        // that a marker disappears, indexOf returns -1 and setSpan rejects the range.
        String st = ss.toString();
        int start = st.indexOf("《");
        // The +1 moves the end past the closing 》 so both brackets fall inside the range. The
        // first bracketed title spans 7 characters.
        int end = st.indexOf("》")+1;
        UnderlineSpan underlineSpan = new UnderlineSpan();
        ss.setSpan(underlineSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // If no app can open the address, startActivity throws ActivityNotFoundException.
                Uri uri = Uri.parse("http://www.instrument-maker.example/Secret");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }
        }, start , end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan( Color.GREEN), start , end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);



        // The second range starts right after the 4-character search phrase. It covers a fixed 7
        // characters, the length of the bracketed title that follows, so it does not follow that
        // title if its length changes.
        start = st.indexOf("如您同意")+4;
        end = start + 7;
        underlineSpan = new UnderlineSpan();
        ss.setSpan(underlineSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Uri uri = Uri.parse("http://www.instrument-maker.example/Secret");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }
        }, start , end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan( Color.GREEN), start , end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }
}
