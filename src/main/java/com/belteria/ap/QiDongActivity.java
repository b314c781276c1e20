/*
 * Gates game start behind the storage read permission. On creation it shows a dialog that cannot
 * be dismissed, and its confirm button asks for READ_EXTERNAL_STORAGE with request code 1. When
 * the result is granted, CheckObbExist looks for the expansion file and launches
 * UnityPlayerNativeActivity, or ends the game through SDKHelper.FinishGame. A denial leads either
 * to another explanation and request or to the app's settings page. While the activity is alive it
 * is listed in SDKHelper.AllActivityList.
 */
package com.belteria.ap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

public class QiDongActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("権限確認");
        dialog.setCancelable(false);
        dialog.setMessage("更新データのダウンロードと保存のため、端末のストレージ\n" +
                "へのアクセス権限を許可いただく必要があります。");
        dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RequestPermission(QiDongActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, 1);
            }
        });
        dialog.show();
        // Paired with the removal in onDestroy, so the shared list holds this activity only while
        // it exists.
        SDKHelper.AllActivityList.add(this);
    }

    /**
     * An already granted permission brings no new system prompt. The explanation dialog is shown
     * instead, and its button requests again. The system then reports the grant through
     * onRequestPermissionsResult, which moves on to CheckObbExist.
     */
    public void RequestPermission(final Activity context, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context, new String[]{permission}, requestCode);
        } else {
            DialogShowPermission(permission);
        }
    }

    /**
     * The dialog requests with code 1 whatever permission is passed, because
     * onRequestPermissionsResult handles only that code.
     */
    private void DialogShowPermission(final String permission) {
        new AlertDialog.Builder(this)
                .setTitle("権限確認")
                .setCancelable(false)
                .setMessage("「時の歌-終焉なきソナタ-」はゲーム更新データのダウンロード及び保存機能のため、端末のストレージ権限が必要です。\n" +
                        "ゲームを正常にプレイしていただくために必要な権限です、ご確認するようお願い致します。")
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(QiDongActivity.this, new String[]{permission}, 1);
                    }
                })
                .create()
                .show();
    }

    /**
     * Searches <external storage>/Android/obb/<package name> for a file whose name matches
     * exactly. The folder follows getPackageName(), but the file name is fixed, including the
     * number 15.
     */
    private void CheckObbExist() {
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        final String absolutePath = externalStorageDirectory.getAbsolutePath();
        final File file = new File(absolutePath + "/Android/obb/" + getPackageName());
        boolean exists = false;
        if (file.exists()) {
            for (File file2 : file.listFiles()) {
                if (file2.getName().equals("main.15.com.otakugames.songoftime.obb")) {
                    exists = true;
                    break;
                }
            }
        }
        Log.d("error", "isGoogle   " + file.getPath());
        if (exists) {

            Log.d("error", "obb exist");
            try {
                // If the game activity fails to start, the error is only logged and this screen
                // stays open with no dialog.
                Intent intent = new Intent(QiDongActivity.this, UnityPlayerNativeActivity.class);
                startActivity(intent);
            } catch (Exception e) {
                Log.e("error", "start game error"+e.fillInStackTrace());
            }

            Log.d("error", "init end");
        } else {
            Log.d("error", "obb not exist");
            AlertDialog.Builder dialog = new AlertDialog.Builder(QiDongActivity.this);
            Log.d("obb", "onCreate: 1");
            dialog.setTitle("データ不完全");
            dialog.setCancelable(false);
            dialog.setMessage("データが破損しています、再ダウンロードをお願い致します。");
            Log.d("obb", "onCreate: 2");
            dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("obb", "onCreate: 3");
                    // Ending the game is the only way out of this dialog, because it cannot be
                    // cancelled.
                    SDKHelper.FinishGame();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled; other codes are ignored.
        if (requestCode == 1) {
            // An empty grantResults, as when the request is interrupted, matches neither branch,
            // so no dialog is shown and the screen waits.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CheckObbExist();
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                // A rationale is offered after an ordinary denial, so the user is asked again.
                // When it is not offered, the system will no longer prompt, so the user is sent to
                // app settings or can cancel, which ends the game.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {//用户拒绝后的提示对话框
                    DialogShowPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                } else {//禁止后的提示窗口对话框,弹出设置框
                    new AlertDialog.Builder(this)
                            .setTitle("権限確認")
                            .setCancelable(false)
                            .setMessage("「時の歌-終焉なきソナタ-」をプレイするためには、端末のストレージ権限をONにする必要がございます。\n" +
                                    "端末のアプリ設定で「権限」をご確認ください。")
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The settings page is opened for a fixed package name
                                            // rather than getPackageName().
                                            Uri packageUri = Uri.parse("package:com.otakugames.songoftime");
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                                            startActivity(intent);
                                        }
                                    }
                            )
                            .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SDKHelper.FinishGame();
                                }
                            })
                            .create()
                            .show();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // All keys are swallowed on this screen
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SDKHelper.AllActivityList.remove(this);
    }
}
