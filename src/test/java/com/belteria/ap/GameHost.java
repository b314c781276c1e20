package com.belteria.ap;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.galtevia.server.GalteviaServer;
import com.otakugames.songoftime.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.net.URL;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs the app as its users do, with Robolectric as the host, and makes the engine's calls into
 * SDKHelper as the engine makes them. The start (AppStart) and the tests share it.
 */
public class GameHost {
    /** The Galtevia server stand-in, when this process started it. */
    public static GalteviaServer server;
    /** Where what the engine and the user see is printed; null prints nothing. */
    public static PrintStream out;

    private static final Set<Dialog> seenDialogs = new HashSet<>();
    private static int seenMessages;

    /** Thrown in place of System.exit while the host runs a step. */
    public static class ExitCalled extends SecurityException {
        ExitCalled(int status) {
            super("System.exit(" + status + ")");
        }
    }

    /** Starts the Galtevia server stand-in at the configured address when none answers there. */
    public static void ensureServer() throws IOException {
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.galtevia_server_url));
        try (Socket socket = new Socket(url.getHost(), url.getPort())) {
            return;
        } catch (IOException e) {
            server = new GalteviaServer(url.getPort());
        }
    }

    /** Places the expansion file where the launch gate looks for it. */
    public static void placeExpansionFile() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
        obbDir.mkdirs();
        new File(obbDir, "main.15.com.otakugames.songoftime.obb").createNewFile();
    }

    /** Launches the launcher activity and presses its dialog's button. */
    public static QiDongActivity launchGate() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        QiDongActivity gate = Robolectric.buildActivity(QiDongActivity.class, launch).setup().get();
        show();
        step(new Runnable() {
            @Override
            public void run() {
                ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            }
        });
        return gate;
    }

    /** Answers the launch gate's permission request as the user does. */
    public static void answerPermission(QiDongActivity gate, boolean grant) {
        String[] asked = shadowOf(gate).getLastRequestedPermission().requestedPermissions;
        print("permission requested: " + String.join(", ", asked) + (grant ? " (granted)" : " (denied)"));
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        }
        gate.onRequestPermissionsResult(1, asked,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /**
     * The whole launch: the server, the expansion file, the launch gate with the permission
     * granted, then the game screen that the gate starts.
     */
    public static UnityPlayerNativeActivity launch() throws IOException {
        ensureServer();
        placeExpansionFile();
        QiDongActivity gate = launchGate();
        answerPermission(gate, true);
        Intent game = shadowOf(gate).peekNextStartedActivity();
        show();
        UnityPlayerNativeActivity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class, game).setup().get();
        print("game screen created: " + activity.getLocalClassName());
        return activity;
    }

    /**
     * Makes one engine call: "Name|arg|arg" calls that static method of SDKHelper, "Name=value"
     * sets that static field. Returns what the method returned, once its answers have arrived.
     */
    public static Object call(String line) throws Exception {
        print("> " + line);
        int equals = line.indexOf('=');
        if (equals > 0 && !line.substring(0, equals).contains("|")) {
            SDKHelper.class.getField(line.substring(0, equals)).set(null, line.substring(equals + 1));
            return null;
        }
        String[] parts = line.split("\\|", -1);
        final Object[] args = new Object[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        final Method method = find(parts[0], args.length);
        final Object[] result = new Object[1];
        step(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = method.invoke(null, args);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                }
            }
        });
        if (method.getReturnType() != void.class) {
            print("= " + result[0]);
        }
        return result[0];
    }

    private static Method find(String name, int count) throws NoSuchMethodException {
        for (Method method : SDKHelper.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count
                    && Modifier.isStatic(method.getModifiers())) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException("SDKHelper." + name + " with " + count + " arguments");
    }

    /**
     * Runs one step with System.exit turned into ExitCalled, which it prints and throws on, then
     * waits for the step's answers: until no loading dialog shows, 20 s at most.
     */
    public static void step(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }
        });
        try {
            action.run();
            boolean loadingShown = loading();
            if (loadingShown) {
                print("dialog shown: loading");
            }
            long end = System.currentTimeMillis() + 20000;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                show();
            } while (loading() && System.currentTimeMillis() < end && pause());
            if (loadingShown && !loading()) {
                print("dialog hidden: loading");
            }
        } catch (ExitCalled e) {
            show();
            print(e.getMessage() + ": the game ended");
            throw e;
        } finally {
            System.setSecurityManager(before);
        }
    }

    private static boolean pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    public static boolean loading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The bodies of the server's requests of this name, once there are count of them (5 s at most). */
    public static List<JSONObject> requests(String name, int count) throws JSONException {
        List<JSONObject> bodies = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 5000; bodies.size() < count && System.currentTimeMillis() < end; pause()) {
            shadowOf(Looper.getMainLooper()).idle();
            bodies.clear();
            for (String request : new ArrayList<>(server.received)) {
                if (request.startsWith(name + " ")) {
                    bodies.add(new JSONObject(request.substring(name.length() + 1)));
                }
            }
        }
        return bodies;
    }

    /** The engine's messages so far, as "object.method(text)". */
    public static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The text of the last message that the engine got for this method, or null. */
    public static String last(String method) {
        String text = null;
        for (String message : messages()) {
            if (message.startsWith("andriodObj." + method + "(")) {
                text = message.substring(method.length() + 12, message.length() - 1);
            }
        }
        return text;
    }

    /** Prints what is new: the engine's messages, the dialogs shown, the activities started. */
    private static void show() {
        List<String> messages = messages();
        if (messages.size() < seenMessages) {
            seenMessages = 0;
        }
        for (; seenMessages < messages.size(); seenMessages++) {
            print("UnitySendMessage " + messages.get(seenMessages));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (seenDialogs.add(dialog) && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                print("dialog shown: " + shadowOf((AlertDialog) dialog).getTitle() + ": "
                        + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        if (out != null) {
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                print("started: " + started.toUri(0));
            }
        }
    }

    private static void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }
}
