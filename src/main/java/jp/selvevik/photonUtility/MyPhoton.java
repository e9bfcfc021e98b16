/*
 * Wraps a native networking library in an Activity. Native methods start the session, join rooms,
 * send data to other peers and report state, and native code calls back the three
 * nativeResponseres_ methods, which forward to an optional Listner. init starts the native side
 * and sets a timer that every 100 ms posts a message to a Handler, which calls the native run
 * pump. _destroy leaves and destroys the native session after five seconds, stops the pump and
 * finishes the activity.
 */
package jp.selvevik.photonUtility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class MyPhoton extends Activity {

    public static final int PhotonNonInstance = 0;

    public static final int Disconnected = -1;

    public static final int Connecting = 1;

    public static final int WaitingInRoom = 2;

    public static final int Connected = 3;

    static {
        // Loads the native library when the class is initialized, before any native method can be
        // called.
        System.loadLibrary("photonLoadBalancing");
    }

    boolean isDestroy = false;

    /**
     * Listner is an inner, non-static class, so each implementation needs an enclosing MyPhoton
     * instance.
     */
    public abstract class Listner {

        public abstract void didReceiveData(byte[] data);

        public abstract void serverError(int code);

        public abstract void startGame();
    }

    public Listner mListner;


    public native void consoleOff();

    public native void run();

    public native void start();

    public native void destroy();

    public native void create(String publicIp, String secretIp, String room, String UtitID, String ward);

    public native void joinRandom();

    public native void sendReliableDataToOthers(byte[] data);

    public native void sendUnreliableDataToOthers(byte[] data);

    public native int getPlayerID(int i);

    public native int getConectedPeerNum();

    public native int getState();

    public native int getMyNo();

    public native void leave();

    //C++側から呼ばれるシグナル
    //データを受けた時
    public void nativeResponseres_didReceiveData(byte[] data) {

        // Callbacks that arrive while no listener is set are dropped.
        if (mListner != null) mListner.didReceiveData(data);

    }

    //サーバーエラーがあった時
    public void nativeResponseres_serverError(int errorCode) {

        if (mListner != null) mListner.serverError(errorCode);
    }

    //ゲームを開始するとき
    public void nativeResponseres_startGame() {

        if (mListner != null) mListner.startGame();
    }

    public void _destroy() {

        System.out.println("MainActivity destroy ");

        // The work runs once on a Timer thread after the delay. leave runs before destroy,
        // isDestroy stops the pump task, the pump timer and handler are released, and the one-shot
        // timer cancels itself.
        final Timer destroyTimer = new Timer();
        destroyTimer.schedule(new TimerTask() {

            public void run() {

                leave();//leaveしてから、destroy

                destroy();

                isDestroy = true;

                mTimer.cancel();
                mTimer = null;

                mHandler = null;
                finish();
                destroyTimer.cancel();

            }

        }, 5000);
    }

    /* called from User Interface Thread */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        System.out.println("MainActivity onCreate");

        super.onCreate(savedInstanceState);
        // Starts the native side with no listener; mListner is public and can be set afterwards.
        init(null);

    }

    private Handler mHandler;
    private Timer mTimer;

    /* the system may destroy the activity without _destroy: the run() pump stops with it */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling mTimer stops further pump messages.
        if (mTimer != null) mTimer.cancel();
    }

    public void init(Listner listner) {
        mListner = listner;
        start();

        // Message 1 runs the native pump on the thread that created this Handler, here the one
        // calling init; message 0 is ignored.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        break;
                    case 1:
                        run();
                        break;
                }
            }
        };
        mTimer = new Timer();
        // The first tick comes after 100 ms, then every 100 ms. The handler is copied to a local,
        // so a null set by _destroy between the check and the send cannot be dereferenced.
        mTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                if (isDestroy == true) {
                    return;
                }

                Handler handler = mHandler;
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(1));
                }

            }

        }, 100, 100);

        // When this activity was started for a result, it launches the caller's class again with
        // FLAG_ACTIVITY_SINGLE_TOP, which reuses that activity if it is already on top. An unknown
        // class name only prints the stack trace.
        if (getCallingActivity() != null) {
            String name = getCallingActivity().getClassName();
            try {
                System.out.println("intent " + name);
                Class c = Class.forName(name);
                Intent intent = new Intent(this, c);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(intent);
            } catch (ClassNotFoundException e) {

                e.printStackTrace();
            }
        }

    }
}
