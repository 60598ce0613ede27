/*
 * Shows a settings screen with an ON/OFF toggle for user log collection and the same two linked
 * labels as the consent screen. The toggle starts from PPLogger's start flag, read once in
 * onCreate. Each later user flip calls PPLogger start or stop. Exceptions from those calls go to
 * PPLoggerErrorLogTask as an error log rather than reaching the user.
 */
package jp.evvetro.android.logger.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;

public class PPLoggerSettingActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede setContentView; features cannot be requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // Only the root layout is transparent; the framed switch row below carries its own
        // edit-box drawable.
        mainLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        setContentView(mainLayout);


        //Switch layout
        LinearLayout switchLayout = new LinearLayout(this);
        switchLayout.setOrientation(LinearLayout.HORIZONTAL);
        switchLayout.setGravity(Gravity.RIGHT);
        // The edit-box drawable frames the title and toggle as one row, and the 50-pixel margins
        // inset it from the screen edges.
        switchLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
        LinearLayout.LayoutParams switchLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        switchLayoutParam.setMargins(50, 50, 50, 50);
        switchLayout.setLayoutParams(switchLayoutParam);
        mainLayout.addView(switchLayout);

        TextView mainTitle = new TextView(this);
        // Weight 1 lets the title take the row's spare width, which keeps the toggle at the right
        // end.
        LinearLayout.LayoutParams mainTitleParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
        mainTitleParam.setMargins(20, 20, 20, 20);
        mainTitle.setLayoutParams(mainTitleParam);
        mainTitle.setTextSize(17);
        mainTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        switchLayout.addView(mainTitle);
        mainTitle.setText("ユーザログの取得");

        // Its ON/OFF texts are set here; setChecked below picks which one shows.
        ToggleButton mTogleButton = new ToggleButton(this);
        LinearLayout.LayoutParams togleButtonParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        togleButtonParam.setMargins(20, 20, 40, 20);
        mTogleButton.setLayoutParams(togleButtonParam);
        mTogleButton.setTextOn("ON");
        mTogleButton.setTextOff("OFF");
        switchLayout.addView(mTogleButton);
        // Stays false when reading the flag throws, so the toggle then shows OFF.
        boolean startFlag = false;
        try{
            startFlag = PPLogger.getLogger(this.getApplicationContext()).getStartFlag();
        }catch(IllegalStateException e){
            // An IllegalStateException also gets a logcat line. Both catches then hand the
            // exception to the error log and fall through with startFlag still false.
            Log.e("PPLogger", "Don't Enable EvveTroLogger", e);
            PPLoggerErrorLogTask.generateErrorLog(getApplicationContext(), PPLoggerExceptionFactory.generateException(e));
        }catch(Exception e){
            PPLoggerErrorLogTask.generateErrorLog(getApplicationContext(), PPLoggerExceptionFactory.generateException(e));
        }
        // Set before the listener is attached, so showing the stored state does not call start or
        // stop.
        mTogleButton.setChecked(startFlag);
        mTogleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every user flip calls start or stop at once. On failure the error is logged and
                // the toggle goes back (a change made inside this listener does not call it again).
                if(isChecked){
                    try{
                        // The activity is passed as context here, while the initial read above
                        // passes the application context.
                        PPLogger.getLogger(PPLoggerSettingActivity.this).start();
                    }catch(IllegalStateException e){
                        Log.e("PPLogger", "Don't Enable EvveTroLogger", e);
                        PPLoggerErrorLogTask.generateErrorLog(getApplicationContext(), PPLoggerExceptionFactory.generateException(e));
                        buttonView.setChecked(!isChecked);
                    }catch(Exception e){
                        PPLoggerErrorLogTask.generateErrorLog(getApplicationContext(), PPLoggerExceptionFactory.generateException(e));
                        buttonView.setChecked(!isChecked);
                    }
                }else{
                    try{
                        PPLogger.getLogger(PPLoggerSettingActivity.this).stop();
                    }catch(IllegalStateException e){
                        Log.e("PPLogger", "Don't Enable EvveTroLogger", e);
                        PPLoggerErrorLogTask.generateErrorLog(getApplicationContext(), PPLoggerExceptionFactory.generateException(e));
                        buttonView.setChecked(!isChecked);
                    }catch(Exception e){
                        PPLoggerErrorLogTask.generateErrorLog(getApplicationContext(), PPLoggerExceptionFactory.generateException(e));
                        buttonView.setChecked(!isChecked);
                    }
                }
            }
        });



        //First link
        TextView link1 = new TextView(this);
        LinearLayout.LayoutParams link1Param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        link1Param.setMargins(20, 0, 0, 20);
        link1.setLayoutParams(link1Param);
        // Added to mainLayout directly, so the links sit under the framed row with a 20-pixel left
        // margin.
        mainLayout.addView(link1);
        link1.setText("ユーザログ取得に関する利用規約");
        // The label text is the pattern, so the whole label becomes a single link.
        Pattern ptn1 = Pattern.compile(link1.getText().toString());
        Linkify.addLinks(link1, ptn1, "http://app.example/tutorial/kiyaku.html",
                null, new Linkify.TransformFilter() {
                    // The link always points at the fixed address, whatever text matched.
                    @Override
                    public String transformUrl(Matcher match, String url) {
                        return "http://app.example/tutorial/kiyaku.html";
                    }
                });

        //Second link
        TextView link2 = new TextView(this);
        // Built the same way as the first link, with its own fixed address.
        LinearLayout.LayoutParams link2Param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        link2Param.setMargins(20, 0, 0, 20);
        link2.setLayoutParams(link2Param);
        mainLayout.addView(link2);
        link2.setText("ユーザログ取得に関するプライバシーポリシー");
        Pattern ptn2 = Pattern.compile(link2.getText().toString());
        Linkify.addLinks(link2, ptn2, "http://app.example/tutorial/privacy.html",
                null, new Linkify.TransformFilter() {
                    @Override
                    public String transformUrl(Matcher match, String url) {
                        return "http://app.example/tutorial/privacy.html";
                    }
                });
    }
}
