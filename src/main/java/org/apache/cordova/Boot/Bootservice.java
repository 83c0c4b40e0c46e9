/*
 * Exposes device functions to the web layer as a Cordova plugin. execute dispatches on the action
 * name to start the polling service, request a stop, add or remove status-bar notifications, check
 * or open the notification permission settings, and vibrate. The stop request reaches
 * LunxunServices only through the shared State.MESSAGE value, which the service reads when its
 * next poll response arrives. Most branches report success before doing the work, so a later
 * failure does not change what the caller already received.
 */
package org.apache.cordova.Boot;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.bellaro.www.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Bootservice extends CordovaPlugin {
    private CallbackContext mcallbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean b=false;
        mcallbackContext=callbackContext;

        if (action.equals("start")) {
            callbackContext.success("start");
            // Starting a running service only delivers another onStartCommand, which polls only if
            // the service's own timing gate allows it.
            cordova.getActivity().startService(new Intent(cordova.getActivity(), LunxunServices.class));
            b=true;
        }
        else if(action.equals("stop")){
            callbackContext.success("stop");
            // Nothing is stopped here: on its next poll response the service sees this value,
            // resets its count file to 1 and schedules no further start.
            State.MESSAGE="STOP";
            String path=cordova.getActivity().getFilesDir().getAbsolutePath();
            Log.e("path_stop", path+"/files/count");
            b=true;
        }
        else if(action.equals("qq")){
            callbackContext.success("qq");
            // args[0] is read outside the try, so a missing first argument throws JSONException
            // out of execute after "qq" was already sent.
            if(args.getString(0).equals("notifydel")){
                //删除客户端上的通知信息
                NotificationManager mnotificationManager=(NotificationManager)cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                try {
                    // args[1] selects what to cancel: empty does nothing, "all" cancels every
                    // notification, and anything else must be an integer id. The catch swallows a
                    // non-numeric id or a missing argument.
                    if (!args.getString(1).equals("")){
                        if(args.getString(1).equals("all")){
                            mnotificationManager.cancelAll();
                        }
                        else {
                            mnotificationManager.cancel(Integer.parseInt(args.getString(1)));
                        }

                    }
                }
                catch (Exception e){

                }
            }
            if(args.getString(0).equals("notifyadd")){
                //添加客户端上的通知信息
                String[] strarr=args.getString(1).split("_._");
                //strarr 0为标题,1为内容,2-7为通知标志开关,8为通知id
                NotificationManager mnotificationManager=(NotificationManager)cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                // The payload must split into exactly nine fields, or nothing is posted. For
                // example, "Hi_._Body_._1_._0_._0_._0_._0_._0_._7" gives title Hi, text Body,
                // auto-cancel only, and id 7.
                if (strarr.length==9) {
                    try {
                        // setDefaults(0) turns off default sound, vibration and lights. A click
                        // relaunches the activity with its current intent.
                        Notification notification = new Notification.Builder(cordova.getActivity())
                                .setTicker("New notification")
                                .setDefaults(0)
                                .setContentTitle(strarr[0])
                                .setContentText(strarr[1])
                                .setSmallIcon(R.drawable.icon)
                                .setLargeIcon(BitmapFactory.decodeResource(cordova.getActivity().getResources(),
                                        R.drawable.icon))
                                .setContentIntent(PendingIntent.getActivity(cordova.getActivity(), 0, cordova.getActivity().getIntent(),
                                        0))
                                .build();
                        // Fields 2 to 7 are switches ("1" means on) that are OR'ed into flags
                        // after build. Fields 4 and 7 both set FLAG_SHOW_LIGHTS, and fields 5 and
                        // 6 both set FLAG_ONGOING_EVENT.
                        if (strarr[2].equals("1")) {
                            notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        }
                        if (strarr[3].equals("1")) {
                            notification.flags |= Notification.FLAG_INSISTENT;
                        }
                        if (strarr[4].equals("1")) {
                            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                        }
                        if (strarr[5].equals("1")) {
                            notification.flags |= Notification.FLAG_ONGOING_EVENT;
                        }

                        if (strarr[6].equals("1")) {
                            notification.flags |= Notification.FLAG_ONGOING_EVENT;
                        }
                        if (strarr[7].equals("1")) {
                            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                        }

                        // A repeated id replaces the notification already shown under it, and
                        // notifydel with the same id removes it.
                        mnotificationManager.notify(Integer.parseInt(strarr[8]), notification);
                    } catch (Exception e) {
                        // Any failure, including a non-numeric id, only shows a toast, because the
                        // caller already received "qq".
                        Toast.makeText(cordova.getActivity(), "aapi qq err", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // qq counts as handled even when args[0] matches neither subcommand.
            b=true;
        }
        else if(action.equals("tz")){
            if(args.getString(0).equals("check")){
                AppOpsManager mAppOps = (AppOpsManager) cordova.getActivity().getSystemService(Context.APP_OPS_SERVICE);
                ApplicationInfo appInfo = cordova.getActivity().getApplicationInfo();
                String packageName = cordova.getActivity().getPackageName();
                int uid = appInfo.uid;
                Class appOpsClass = null;

                //通过反射调用AppOpsManager.checkOpNoThrow检查通知权限
                try {
                    appOpsClass = Class.forName(AppOpsManager.class.getName());
                    // The OP_POST_NOTIFICATION constant and checkOpNoThrow are found by reflection
                    // and called with this app's uid and package. The reply is "1" for
                    // MODE_ALLOWED, "-1" for any other mode, and "0" if any reflective step
                    // throws.
                    Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                    Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                    // The field is static, so the argument to get is ignored.
                    int value = (Integer) opPostNotificationValue.get(Integer.class);
                    if ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, packageName) == AppOpsManager.MODE_ALLOWED) {
                        callbackContext.success("1");
                    } else {
                        callbackContext.success("-1");
                    }


                }
                catch (Exception e){
                    callbackContext.success("0");
                }

            }
            else if(args.getString(0).equals("go")){

                // Opens this app's system details screen. This branch sends no callback result.
                Intent localIntent = new Intent();
                localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", cordova.getActivity().getPackageName(), null);
                localIntent.setData(uri);
                cordova.getActivity().startActivity(localIntent);
            }
            else{
                callbackContext.success("tz");

            }
            b=true;
        }


        else if(action.equals("vib")){
            callbackContext.success("vib");

            Vibrator vibrator=(Vibrator)cordova.getActivity().getSystemService(Context.VIBRATOR_SERVICE);

            // args[0] is the duration in milliseconds. A non-numeric value throws
            // NumberFormatException out of execute after "vib" was sent.
            vibrator.vibrate(Integer.parseInt(args.getString(0)));
            b=true;
        }

        // Unrecognised actions go to CordovaPlugin.execute, and its result is returned.
        return b?true:super.execute(action,args,callbackContext);
    }
}
