package com.selmeria.peiqiyi;
import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import b.a.a.n;

import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.ChannelReading;
import com.selmeria.peiqiyi.model.FileCache;
import com.selmeria.peiqiyi.model.HeaderStringRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

import pub.devrel.easypermissions.c_2;

/**
 * Activity that queues locally cached readings and posts them to endpoints supplied by the server.
 * Upload state is held in GasTable statics and in the lists below, shared between this thread and
 * the request callbacks.
 */
public class ZiYouPeiQiActivity extends Activity implements c_2.a_2 {

    private PendingWorkerThread pollThread = new PendingWorkerThread();
    public static int pendingCount = 0;

    /**
     * Queue of pending records; the head is posted to GasTable.label and, once the server
     * responds, its cached ".txt" file under GMX/Cache/<serial>/ZiYou is deleted and the head is
     * removed.
     */
    static List<JSONObject> alarmMessages = new ArrayList<>();
    /**
     * Queue of pending records for GasTable.note; on success the matching ".ERROR" file is deleted
     * and the head is removed.
     */
    public static List<JSONObject> jsonRecords = new ArrayList<>();

    static final String[] requiredPermissions2 = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};

    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static Long lastSendTime = 0L;

    public static ChannelReading channelA = new ChannelReading();

    private b.a.a.m requestQueue;
    public static boolean isRunning = false;

    private boolean busy = false;
    public static int cycleCounter = 0;

    public JSONObject cachedConfigA = null;
    public boolean currentSent = false;
    public JSONObject cachedConfigC = null;

    public boolean isPaused = false;

    /**
     * Polling loop driven by GasTable.selectedIndex. Every pass sleeps at least 2 s, and requests
     * are queued without waiting for replies, so the same head record can be posted again before
     * its callback removes it.
     */
    class ScanWorkerThread extends Thread {


        @Override
        public void run() {
            super.run();
            // Setting isPaused to false from outside stops the loop at the next check; the flag is
            // cleared again on exit.
            isPaused = true;
            while (isPaused) {
                try {
                    Thread.sleep(2000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // -1: wait, 0: request the upload endpoints, 1: upload pending records
                int state = GasTable.selectedIndex;
                if (state == -1) {
                    try {
                        Thread.sleep(10000L);
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                } else if (state == 0) {
                    Log.i("tag", "--------wwwee12e");
                    Map<String, String> params = new HashMap<>();
                    params.put("Model", "GMX");
                    params.put("SN", GasTable.serialCode);
                    params.put("FactCode", "99");
                    HeaderStringRequest stringRequest = new HeaderStringRequest(1, GasTable.ipUrl,
                            response -> {
                                Log.i("tag", "--------wwwee1e" + response);
                                try {
                                    JSONObject json = new JSONObject(response);
                                    // StartPath and PostPath are trimmed because they are used
                                    // directly as request URLs below.
                                    GasTable.title = json.getString("StartPath").trim();
                                    GasTable.label = json.getString("PostPath").trim();
                                    GasTable.tag = json.getString("ServCode");
                                    GasTable.note = json.getString("ErrorMsg");
                                    GasTable.selectedIndex = 1;
                                    // A fresh set of endpoints restarts both handshakes: the next
                                    // alarm upload first posts a start message, and the cached
                                    // record's start message is sent again.
                                    GasTable.hidden = false;
                                    currentSent = false;

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    GasTable.selectedIndex = 2;
                                    Log.i("tag", "--------wwwee21e" + response);
                                }
                            }, error -> {
                        Log.i("tag", "--------wwwee212e" + error);

                    }, params);
                    requestQueue.a(stringRequest);
                    // Waits 10 s so the reply can arrive before the loop asks again.
                    try {
                        Thread.sleep(10000L);
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }

                } else if (state == 1) {
                    if (alarmMessages.size() > 0) {
                        // GasTable.hidden is set only after a start message to GasTable.title
                        // succeeds. Until then each pass sends that start message instead of the
                        // queued record.
                        if (GasTable.hidden) {
                            try {
                                JSONObject json = alarmMessages.get(0);
                                json.put("ServCode", GasTable.tag);
                                Map<String, String> params = new HashMap<>();
                                params.put("BodyValue", json.toString());
                                HeaderStringRequest stringRequest = new HeaderStringRequest(1, GasTable.label,
                                        response -> {
                                            Log.i("tag", "--------wwwee177e" + response);
                                            try {
                                                // The size is checked again because the list may
                                                // have changed between the post and the callback.
                                                // The file name comes from the head's "time" field,
                                                // so two records with the same timestamp share one
                                                // file.
                                                if (alarmMessages.size() > 0) {
                                                    File sdCard = Environment.getExternalStorageDirectory();
                                                    File INFfile = new File(sdCard.getAbsolutePath() + "/GMX/Cache/" + GasTable.serialCode + "/ZiYou/" + alarmMessages.get(0).getString("time").trim() + ".txt");
                                                    FileCache.deleteFile(INFfile);
                                                    alarmMessages.remove(0);
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }, error -> {
                                    Log.i("tag", "--------wwwee177e" + error);

                                }, params);
                                requestQueue.a(stringRequest);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            try {
                                Thread.sleep(5000L);
                            } catch (Exception ex2) {
                                ex2.printStackTrace();
                            }

                        } else {
                            Map<String, String> params = new HashMap<>();
                            JSONObject json = new JSONObject();

                            try {
                                json.put("SN", GasTable.serialCode);
                                json.put("ServCode", GasTable.tag);
                                // "time" is when this start message is sent; "StartTime" comes
                                // from GasTable.lastTime, in epoch milliseconds, e.g. 0 formats as
                                // 1970-01-01 plus the device's UTC offset.
                                json.put("time", dateFormat.format(new Date()));
                                json.put("StartTime", dateFormat.format(new Date(GasTable.lastTime)));

                                json.put("gpsx", GasTable.scaleX);
                                json.put("gpsy", GasTable.scaleY);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            params.put("BodyValue", json.toString());


                            HeaderStringRequest stringRequest = new HeaderStringRequest(1, GasTable.title,
                                    response -> {
                                        Log.i("tag", "--------wwwee188155e" + response);

                                        GasTable.hidden = true;

                                    }, error -> {
                                Log.i("tag", "--------wwwee1882e" + error + GasTable.title);
                                Log.i("tag", "--------wwwee1881e" + error + json.toString());

                            }, params);
                            requestQueue.a(stringRequest);

                        }
                    }
                    // The second queue is posted on every state-1 pass, whatever the handshake
                    // state, with 5 s waits before and after the post.
                    if (jsonRecords.size() > 0) {
                        try {
                            Thread.sleep(5000L);
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                        }
                        Log.i("tag", "--------wwwHHee1666e  JSONerrorUrl" + GasTable.note);
                        try {
                            JSONObject json = jsonRecords.get(0);
                            json.put("ServCode", GasTable.tag);
                            Map<String, String> params = new HashMap<>();
                            params.put("BodyValue", json.toString());
                            HeaderStringRequest stringRequest = new HeaderStringRequest(1, GasTable.note,
                                    response -> {
                                        Log.i("tag", "--------wwwHHe5551e1e" + response + jsonRecords.size());
                                        try {
                                            if (jsonRecords.size() > 0) {
                                                Log.i("tag", "--------wwwHHe555e12e" + response);
                                                File sdCard = Environment.getExternalStorageDirectory();
                                                // This queue's files use the ".ERROR" extension
                                                // rather than ".txt".
                                                File INFfile = new File(sdCard.getAbsolutePath() + "/GMX/Cache/" + GasTable.serialCode + "/ZiYou/" + jsonRecords.get(0).getString("time").trim() + ".ERROR");
                                                Log.i("tag", "--------wwwHHe5552e1e" + response);

                                                FileCache.deleteFile(INFfile);
                                                Log.i("tag", "--------wwwHHe5553e1e" + response);

                                                jsonRecords.remove(0);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }, error -> {
                                Log.i("tag", "--------wwwHHee1e" + error);

                            }, params);
                            requestQueue.a(stringRequest);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        try {
                            Thread.sleep(5000L);
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                        }

                    }

                    // Single cached record uploaded in two steps. When currentSent is false a
                    // start message built from its fields goes to GasTable.title; after that
                    // succeeds, the full record goes to GasTable.label.
                    if (cachedConfigA != null) {
                        if (currentSent) {
                            try {
                                JSONObject json2 = cachedConfigA;
                                json2.put("ServCode", GasTable.tag);
                                Map<String, String> params = new HashMap<>();
                                params.put("BodyValue", json2.toString());
                                HeaderStringRequest stringRequest = new HeaderStringRequest(1, GasTable.label,
                                        response -> {
                                            Log.i("tag", "--------wwwee188e" + response);
                                            try {
                                                File sdCard = Environment.getExternalStorageDirectory();
                                                // The file name is read from cachedConfigA before it
                                                // is replaced by the next record from
                                                // FileCache.readCacheJson(). If that returns null,
                                                // this upload step stops.
                                                File INFfile = new File(sdCard.getAbsolutePath() + "/GMX/Cache/" + GasTable.serialCode + "/ZiYou/" + cachedConfigA.getString("time").trim() + ".txt");
                                                FileCache.deleteFile(INFfile);
                                                cachedConfigA = FileCache.readCacheJson();
                                                currentSent = false;
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }

                                        }, error -> {
                                    Log.i("tag", "--------wwwee1e" + error);

                                }, params);
                                requestQueue.a(stringRequest);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            try {
                                JSONObject json2 = new JSONObject();
                                json2.put("SN", GasTable.serialCode);
                                // Needs "time", "StartTime" and a "Param" array whose first
                                // element has GPSX and GPSY. If any is missing, the catch below
                                // skips the send, and the same record fails again on every pass.
                                json2.put("time", cachedConfigA.getString("time"));
                                json2.put("StartTime", cachedConfigA.getString("StartTime"));
                                json2.put("gpsx", cachedConfigA.getJSONArray("Param").getJSONObject(0).getDouble("GPSX"));
                                json2.put("gpsy", cachedConfigA.getJSONArray("Param").getJSONObject(0).getDouble("GPSY"));

                                json2.put("ServCode", GasTable.tag);
                                Map<String, String> params = new HashMap<>();
                                params.put("BodyValue", json2.toString());
                                HeaderStringRequest stringRequest = new HeaderStringRequest(1, GasTable.title,
                                        response -> {
                                            Log.i("tag", "--------wwwee199e" + response);
                                            currentSent = true;

                                        }, error -> {
                                    Log.i("tag", "--------wwwee1e" + error);

                                }, params);
                                requestQueue.a(stringRequest);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    }
                    // Unlike cachedConfigA, this record is posted without a start handshake and is
                    // replaced by FileCache.readErrorJson() once its ".ERROR" file is deleted.
                    if (cachedConfigC != null) {
                        try {
                            JSONObject json2 = cachedConfigC;
                            json2.put("ServCode", GasTable.tag);
                            Map<String, String> params = new HashMap<>();
                            params.put("BodyValue", json2.toString());
                            HeaderStringRequest stringRequest = new HeaderStringRequest(1, GasTable.note,
                                    response -> {
                                        Log.i("tag", "--------wwwQQee13e" + response);
                                        try {
                                            File sdCard = Environment.getExternalStorageDirectory();
                                            File INFfile = new File(sdCard.getAbsolutePath() + "/GMX/Cache/" + GasTable.serialCode + "/ZiYou/" + cachedConfigC.getString("time").trim() + ".ERROR");
                                            FileCache.deleteFile(INFfile);
                                            cachedConfigC = FileCache.readErrorJson();

                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                    }, error -> {
                                Log.i("tag", "--------wwwQQee14e" + error);

                            }, params);
                            requestQueue.a(stringRequest);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                }
            }
            isPaused = false;
        }
    }
}
