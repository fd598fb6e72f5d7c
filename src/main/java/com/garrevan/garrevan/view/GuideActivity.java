/*
 * Guide screen that cycles three images and captions to looping music until the user taps enter.
 * In each cycle the front image zooms and fades out to reveal the back image, while the current
 * caption fades in and then out. onAnimationEnd then swaps images and captions according to
 * animStep modulo 3 and starts the next cycle, so the sequence repeats without end. Music starts
 * in onStart, pauses in onStop and is released in onDestroy, and back stops the SDK service and
 * kills the app process.
 */
package com.garrevan.garrevan.view;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.ixritec.machtalk.MachtalkSDK;

/**
* @Description 引导页
*/
public class GuideActivity extends BaseActivity implements View.OnClickListener, Animation.AnimationListener {
    private Button enterButton;
    private ImageView frontImage;
    private ImageView backImage;
    private TextView currentText;
    private TextView guideText1;
    private TextView guideText2;
    private TextView guideText3;
    /**
     * Number of finished cycles; its value modulo 3 picks the next image pair and caption.
     */
    private int animStep=0;
    /**
     * Created in processLogic, stopped by enterMain, and released and set to null in onDestroy.
     */
    private MediaPlayer musicPlayer;

    @Override
    protected void dispatchMessage(Message msg) {
        // Replies 1007, 1008 and 1010 all close the dialog and finish the guide.
        switch (msg.what) {
            case 1007:
            case 1008:
            case 1010:
                closeDialog();
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_guide);
    }

    protected void findViewById() {
        enterButton =(Button)findViewById(R.id.btn_enter);
        frontImage=(ImageView)findViewById(R.id.img_guide_front);
        backImage=(ImageView)findViewById(R.id.img_guide_back);
        guideText1=(TextView)findViewById(R.id.txt_guide1);
        guideText2=(TextView)findViewById(R.id.txt_guide2);
        guideText3=(TextView)findViewById(R.id.txt_guide3);
        // The first cycle animates the first caption.
        currentText=guideText1;
    }

    protected void setListener() {
        enterButton.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        // The music loops until enterMain stops it or the activity is destroyed.
        musicPlayer =MediaPlayer.create(this, R.raw.guide);
        musicPlayer.setLooping(true);
        startGuideAnimation();
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (musicPlayer!=null){
            musicPlayer.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (musicPlayer!=null) {
            musicPlayer.pause();
        }
    }

    private void startGuideAnimation() {
       // Timeline of one cycle: the front image grows from 1x to 1.4x around its center over 3 s
       // and fades out from 2 s to 4 s. The set ends at about 4 s, and only this set has the
       // listener, so its end starts the next cycle. fillAfter keeps the image scaled and
       // transparent until the new backgrounds are set.
       ScaleAnimation scaleAnim=new ScaleAnimation(1, 1.4f, 1, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(3000);
        scaleAnim.setFillAfter(true);
        AlphaAnimation alphaOutAnim=new AlphaAnimation(1, 0);
        alphaOutAnim.setDuration(2000);
        alphaOutAnim.setStartOffset(2000);
        alphaOutAnim.setFillAfter(true);
        // Passing true makes both children share the linear interpolator set just below.
        AnimationSet animationSet=new AnimationSet(true);
        animationSet.setInterpolator(new LinearInterpolator());
        animationSet.addAnimation(scaleAnim);
        animationSet.addAnimation(alphaOutAnim);
        animationSet.setAnimationListener(this);
        frontImage.startAnimation(animationSet);

        // The caption fades in during the first second and fades out from 2 s to 3 s; fillAfter
        // keeps it hidden until it is switched off or animated again.
        AnimationSet animSet=new AnimationSet(true);
        AlphaAnimation imgInAnim=new AlphaAnimation(0f, 1f);
        imgInAnim.setDuration(1000);
        AlphaAnimation txtOutAnim=new AlphaAnimation(1, 0f);
        txtOutAnim.setDuration(1000);
        txtOutAnim.setStartOffset(2000);//动画开始的时间
        animSet.addAnimation(imgInAnim);
        animSet.addAnimation(txtOutAnim);
        animSet.setFillAfter(true);
        currentText.startAnimation(animSet);
    }

    @Override
    public void onClick(View v) {
        enterMain();
    }

    /**
     * Stops the music before finishing, and onDestroy then releases the player; musicPlayer is
     * assumed to be non-null here.
     */
    private void enterMain() {
        Intent intent = PageIntents.createIntent("app_main");
        startActivity(intent);
        //切换Activity时的动画
        //1.进入的Activity的动画，2.退出的Activity的动画。
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        musicPlayer.stop();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Stops the SDK message service, then asks the system to kill background processes for
        // this package and kills the current process.
        MachtalkSDK.getMessageManager().stopService();
        exitApp();
        finish();
    }

    public void exitApp(){
        String packageName = getPackageName();
        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        manager.killBackgroundProcesses(packageName);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Starting from step 0, the front image becomes image 2 over image 3 with caption 2; step
        // 1 gives image 3 over image 1 with caption 3; step 2 gives image 1 over image 2 with
        // caption 1. The back image is always the one that shows as the front image fades.
        if (animStep%3==0) {
            frontImage.setBackgroundResource(R.drawable.ic_guide_2);
            backImage.setBackgroundResource(R.drawable.ic_guide_3);
            guideText1.setVisibility(View.GONE);
            guideText3.setVisibility(View.GONE);
            guideText2.setVisibility(View.VISIBLE);
            currentText=guideText2;
            startGuideAnimation();
            animStep++;
            } else if (animStep%3==1) {
                frontImage.setBackgroundResource(R.drawable.ic_guide_3);
                backImage.setBackgroundResource(R.drawable.ic_guide_1);
                guideText1.setVisibility(View.GONE);
                guideText3.setVisibility(View.VISIBLE);
                guideText2.setVisibility(View.GONE);
                currentText=guideText3;
                startGuideAnimation();
                animStep++;
            }else if (animStep%3==2){
                frontImage.setBackgroundResource(R.drawable.ic_guide_1);
                backImage.setBackgroundResource(R.drawable.ic_guide_2);
                guideText1.setVisibility(View.VISIBLE);
                guideText3.setVisibility(View.GONE);
                guideText2.setVisibility(View.GONE);
                currentText=guideText1;
                startGuideAnimation();
                animStep++;
            }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (musicPlayer!=null){
            musicPlayer.stop();
            musicPlayer.release();
            musicPlayer=null;
        }

    }

    @Override
    protected boolean isSupportImmersion() {
        // Returning false keeps the base activity from applying its status bar immersion to this
        // screen.
        return false;
    }
}
