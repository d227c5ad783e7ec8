package app.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import rs.lib.event.CallbackList;
import rs.lib.mp.event.EventListener;

/**
 * Starts activities for a result and hands the results out. launch() results go to onResult with
 * the args given at launch; startActivityForResult() results go to the listeners of their request
 * code. The host forwards its onActivityResult here.
 */
public class ActivityResultController {
    public static final int LAUNCH_REQUEST_CODE = 1000;

    public static class Result {
        public final boolean ok;
        public final Intent data;
        public final Object[] args;

        public Result(boolean ok, Intent data, Object[] args) {
            this.ok = ok;
            this.data = data;
            this.args = args;
        }
    }

    public final CallbackList<Result> onResult = new CallbackList<>();

    private final Map<Integer, CallbackList<Result>> myListeners = new HashMap<>();
    private Object[] myLaunchArgs = new Object[0];

    public void launch(Fragment fragment, Intent intent, Object... args) {
        myLaunchArgs = args;
        fragment.startActivityForResult(intent, LAUNCH_REQUEST_CODE);
    }

    public void startActivityForResult(int requestCode, Fragment fragment, Intent intent) {
        fragment.startActivityForResult(intent, requestCode);
    }

    public void addListener(int requestCode, EventListener<Result> listener) {
        CallbackList<Result> list = myListeners.get(requestCode);
        if (list == null) myListeners.put(requestCode, list = new CallbackList<>());
        list.add(listener);
    }

    /** Returns false for a request code that was not started here. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean ok = resultCode == Activity.RESULT_OK;
        if (requestCode == LAUNCH_REQUEST_CODE) {
            Object[] args = myLaunchArgs;
            myLaunchArgs = new Object[0];
            onResult.dispatch(new Result(ok, data, args));
            return true;
        }
        CallbackList<Result> list = myListeners.get(requestCode);
        if (list == null) return false;
        list.dispatch(new Result(ok, data, new Object[0]));
        return true;
    }
}
