/*
 * Starts ZeroPayActivity once under Robolectric against a local PayServerStub and prints what
 * happened instead of asserting. System properties become intent extras, and the static SDK state
 * and a printing listener are filled in. AsyncTask work is held in a paused executor during
 * activity setup, then run, and the main looper is drained. Finally the requests, dialog, toast
 * and finish state are printed.
 */
package com.valnonor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valnonor.sdk.domain.DeviceInfo;
import com.valnonor.sdk.domain.PaymentCallbackInfo;
import com.valnonor.sdk.domain.PaymentErrorMsg;
import com.valnonor.sdk.domain.UserInfo;
import com.valnonor.sdk.ui.ChargeActivity;
import com.valnonor.sdk.ui.ZeroPayActivity;
import com.valnonor.sdk.util.PayApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServerStub;

/**
 * Starts ZeroPayActivity as a game does, with Robolectric as the host and the payment server
 * stand-in on this machine. Extras come from the command line, e.g.
 * mvn test -Dtest=ZeroPayStart -Did=3 -Dmoney=6 -Dsb=1 (-Dstub=off stops the stand-in first).
 */
@RunWith(RobolectricTestRunner.class)
public class ZeroPayStart {

    @Test
    public void start() throws Exception {
        PayServerStub stub = new PayServerStub();
        PayApi.serverUrl = stub.url();
        // With stub=off the server stops after its URL was taken. Every request then goes to a
        // closed port and PayApi returns null, which exercises the no-reply path.
        if ("off".equals(System.getProperty("stub"))) {
            stub.stop();
        }
        // what the SDK's init and login fill
        ValnonorSDKAppService.userInfo = new UserInfo();
        ValnonorSDKAppService.userInfo.username = "player1";
        ValnonorSDKAppService.userInfo.trumpetusername = "player1_alt";
        ValnonorSDKAppService.deviceInfo = new DeviceInfo();
        ValnonorSDKAppService.deviceInfo.imeil = "860000000000001";
        ValnonorSDKAppService.appId = "1001";
        ValnonorSDKAppService.gameId = "2001";
        ValnonorSDKAppService.agentId = "3001";
        ChargeActivity.paymentListener = new PaymentListener() {
            @Override
            public void paymentSuccess(PaymentCallbackInfo info) {
                System.out.println("listener: paymentSuccess money=" + info.money + " msg=" + info.msg);
            }

            @Override
            public void paymentError(PaymentErrorMsg msg) {
                System.out.println("listener: paymentError money=" + msg.money + " code=" + msg.code + " msg=" + msg.msg);
            }
        };

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZeroPayActivity.class);
        // Copies each property whose name matches an extra; absent ones are left out of the intent
        // rather than set empty.
        for (String key : new String[]{"roleid", "serverid", "cid", "productname", "productdesc", "fcallbackurl", "attach", "sb"}) {
            if (System.getProperty(key) != null) intent.putExtra(key, System.getProperty(key));
        }
        // Parsed as double, so -Dmoney=6 becomes 6.0; non-numeric text throws
        // NumberFormatException before the activity starts.
        for (String key : new String[]{"money", "discount", "paymoney"}) {
            if (System.getProperty(key) != null) intent.putExtra(key, Double.parseDouble(System.getProperty(key)));
        }
        // Parsed as int, so a value such as 3.5 fails here.
        for (String key : new String[]{"id", "flb"}) {
            if (System.getProperty(key) != null) intent.putExtra(key, Integer.parseInt(System.getProperty(key)));
        }
        System.out.println("starting ZeroPayActivity with " + intent.getExtras());

        // The paused executor queues AsyncTask background work. It must be installed before
        // buildActivity so that work started during setup waits for runAll.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ZeroPayActivity activity = Robolectric.buildActivity(ZeroPayActivity.class, intent).setup().get();
        // Runs the queued background work; idling the main looper then delivers whatever that work
        // posted to the main thread.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("payment server stand-in received " + stub.received.size() + " request(s): " + stub.received);
        // Shows whether any dialog was ever shown, not whether one is still showing.
        System.out.println("loading dialog shown: " + (ShadowDialog.getLatestDialog() != null));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("finished: " + activity.isFinishing() + ", result code: " + shadowOf(activity).getResultCode());
        stub.stop();
    }
}
