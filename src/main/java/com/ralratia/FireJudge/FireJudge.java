package com.ralratia.FireJudge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralratia.util.SdkJniHelper;
import com.ralratia.util.SdkJniInterface;
import com.ralratia.util.ShineView;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's main activity: shows the logo, then starts the SDK, whose init success shows the
 * update view.
 */
public class FireJudge extends Cocos2dxActivity {
    /** Message 1 is the game's own exit, used when the SDK has no exit dialog. */
    public static Handler hander;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShineView shineView = new ShineView(this);
        setContentView(shineView);
        shineView.startShine();

        // This is null until onCreate runs. The main looper makes finish() run on the UI thread.
        hander = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message codes other than 1 are ignored.
                if (msg.what == 1) {
                    SdkJniInterface._exitCallBack(SdkJniInterface.SDK_EXIT_SUCCESS, "success");
                    finish();
                }
            }
        };
        // The SDK starts after the handler exists, so the exit message can be posted from then on.
        SdkJniHelper.initSDK(new NoSdkJniHelper(), "", false);
    }
}
