/*
 * Shows the consent screen for user log collection: a web page filling most of the screen, two
 * linked labels, and a checkbox beside an OK button. The checkbox listener copies its state into
 * isChecked, and the OK handler reads that field. Pressing OK always records through
 * PPLoggerCfgManager that the screen was shown. Only when the box is ticked does it also set
 * logger_enable and start the alarm through PPLoggerReceiverControl before closing.
 */
package jp.evvetro.android.logger.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.evvetro.android.logger.PPLoggerCfgManager;
import jp.evvetro.android.logger.PPLoggerReceiverControl;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;

public class PPLoggerOptinActivity extends Activity {

    /**
     * Mirrors the checkbox; it is set true next to setChecked(true) in onCreate so OK reads the
     * right value even if the box is never touched.
     */
    private boolean isChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since a window feature cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(mainLayout);

        WebView mWebView = new WebView(this);
        mWebView.loadUrl("https://docs.example/logger/policy-android-1.0.html");
        // Height 0 with weight 1 lets the web view take whatever height the links and the bottom
        // row leave.
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        mWebView.setLayoutParams(layoutParam);
        mainLayout.addView(mWebView);

        LinearLayout linksLayout = new LinearLayout(this);
        linksLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.addView(linksLayout);

        final TextView link1 = new TextView(this);
        LinearLayout.LayoutParams link1Param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        link1Param.setMargins(20, 50, 0, 20);
        link1.setLayoutParams(link1Param);
        linksLayout.addView(link1);
        link1.setText("ユーザログ取得に関する利用規約");
        // The pattern is the label text itself, so Linkify turns the whole label into one link.
        Pattern ptn1 = Pattern.compile(link1.getText().toString());
        Linkify.addLinks(link1, ptn1, "http://app.example/tutorial/kiyaku.html",
                null, new Linkify.TransformFilter() {
                    // Ignores the match and returns the fixed address, so the link target never
                    // depends on the label text.
                    @Override
                    public String transformUrl(Matcher match, String url) {
                        return "http://app.example/tutorial/kiyaku.html";
                    }
                });

        TextView link2 = new TextView(this);
        LinearLayout.LayoutParams link2Param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        link2Param.setMargins(20, 0, 0, 20);
        link2.setLayoutParams(link2Param);
        linksLayout.addView(link2);
        link2.setText("ユーザログ取得に関するプライバシーポリシー");
        Pattern ptn2 = Pattern.compile(link2.getText().toString());
        Linkify.addLinks(link2, ptn2, "http://app.example/tutorial/privacy.html",
                null, new Linkify.TransformFilter() {
                    @Override
                    public String transformUrl(Matcher match, String url) {
                        return "http://app.example/tutorial/privacy.html";
                    }
                });

        LinearLayout bottomLayout = new LinearLayout(this);
        bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.addView(bottomLayout);


        CheckBox checkBox = new CheckBox(this);
        // Ticked by default, so pressing OK without touching the box counts as agreeing.
        checkBox.setChecked(true);
        isChecked = true;
        LinearLayout.LayoutParams checkBoxParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        checkBoxParam.setMargins(50, 0, 0, 0);
        checkBox.setLayoutParams(checkBoxParam);
        bottomLayout.addView(checkBox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PPLoggerOptinActivity.this.isChecked = isChecked;
            }
        });

        Button okButton = new Button(this);
        okButton.setText("OK");
        LinearLayout.LayoutParams okButtonParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        okButtonParam.setMargins(0, 0, 50, 0);
        okButton.setLayoutParams(okButtonParam);
        bottomLayout.addView(okButton);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Written before the isChecked test, so the screen counts as shown whether or not
                // the user agreed.
                PPLoggerCfgManager.getManager(PPLoggerOptinActivity.this)
                        .setOptinDisplayFlag("optin_flag", true);

                if(isChecked){
                    // Errors from either call become an error log and are not rethrown.
                    // logger_enable may already be true if only startAllTask fails, and the screen
                    // finishes either way.
                    try{
                        PPLoggerCfgManager.getManager(PPLoggerOptinActivity.this)
                                .setSysValue("logger_enable", true);
                        // Schedules the ACTION_NAME broadcast for the current time, so it fires at
                        // once.
                        PPLoggerReceiverControl.startAllTask(PPLoggerOptinActivity.this);
                    }catch(IllegalArgumentException e){
                        Log.e("PPLOG", "Permission fraud", e);
                        PPLoggerErrorLogTask.generateErrorLog(getApplicationContext(), PPLoggerExceptionFactory.generateException(e));
                    }catch(Exception e){
                        PPLoggerErrorLogTask.generateErrorLog(getApplicationContext(), PPLoggerExceptionFactory.generateException(e));
                    }

                    // Both branches close the screen; an unticked box leaves logger_enable
                    // unchanged.
                    finish();
                }else{
                    finish();
                }
            }
        });
    }
}
