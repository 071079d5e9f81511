/*
 * Keeps alarms and alarm instances inside the "alarmClock" object of the shared Options JSON and
 * runs every read and write on the main thread. Each public method wraps its work in a ResultTask
 * and hands it to runOnMainThread, then returns the task's result. runOnMainThread runs the task
 * inline when already on the main thread; otherwise it posts the task and blocks the caller until
 * the task completes. Writers take ids from the "nextAlarmId" and "nextAlarmInstanceId" counters
 * kept beside the maps, store each record under the decimal string of its id, and call invalidate
 * on the main-thread Options after each change.
 */
package yo.host.build.settings;

import android.os.ConditionVariable;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.App;
import rs.lib.json.JsonUtil;

public class AlarmStorage {
    /**
     * Returns the "alarm_instances" values as an array. When onMainThread is true, the task reads
     * through the main-thread Options and calls invalidate afterward; otherwise it reads through
     * getLoaded, which throws if the options are not loaded yet.
     */
    public static JSONArray getAlarmInstances(boolean onMainThread) {
        ResultTask<JSONArray> task = new ResultTask<JSONArray>() {
            @Override
            public void run() {
                this.result = JsonUtil.getValues(getAlarmClock(onMainThread), "alarm_instances", onMainThread);
                if (onMainThread) {
                    Options.getOnMainThread().invalidate();
                }
            }
        };
        runOnMainThread(task);
        return task.getResult();
    }

    /**
     * Same path as getAlarmInstances, but for the "alarms" map.
     */
    public static JSONArray getAlarms(boolean onMainThread) {
        ResultTask<JSONArray> task = new ResultTask<JSONArray>() {
            @Override
            public void run() {
                this.result = JsonUtil.getValues(getAlarmClock(onMainThread), "alarms", onMainThread);
                if (onMainThread) {
                    Options.getOnMainThread().invalidate();
                }
            }
        };
        runOnMainThread(task);
        return task.getResult();
    }

    /**
     * When this is called from inside another task, it is already on the main thread, so this
     * inner runOnMainThread runs inline instead of posting and blocking again.
     */
    private static JSONObject getAlarmClock(boolean onMainThread) {
        ResultTask<JSONObject> task = new ResultTask<JSONObject>() {
            @Override
            public void run() {
                this.result = JsonUtil.getJSONObject(Options.getInstance(onMainThread).getJson(), "alarmClock", onMainThread);
                if (onMainThread) {
                    Options.getOnMainThread().invalidate();
                }
            }
        };
        runOnMainThread(task);
        return task.getResult();
    }

    /**
     * Looks the record up by path: id 7 reads "alarms/7" from the alarm clock object, and the
     * value is cast to JSONObject.
     */
    public static JSONObject getAlarm(final long id) {
        ResultTask<JSONObject> task = new ResultTask<JSONObject>() {
            @Override
            public void run() {
                this.result = (JSONObject) JsonUtil.getValue(getAlarmClock(false), "alarms/" + Long.toString(id));
            }
        };
        runOnMainThread(task);
        return task.getResult();
    }

    public static JSONObject getAlarmInstance(final long id) {
        ResultTask<JSONObject> task = new ResultTask<JSONObject>() {
            @Override
            public void run() {
                this.result = (JSONObject) JsonUtil.getValue(getAlarmClock(false), "alarm_instances/" + Long.toString(id));
            }
        };
        runOnMainThread(task);
        return task.getResult();
    }

    /**
     * Allocates ids from a counter that defaults to 1: on an empty store the alarm is put under
     * key "1", the counter becomes 2, and 1 is returned. The read, put and increment happen in one
     * main-thread task, so callers going through this class on other threads cannot receive the
     * same id.
     */
    public static long addAlarm(final JSONObject alarm) {
        ResultTask<Long> task = new ResultTask<Long>() {
            @Override
            public void run() {
                long nextAlarmId = JsonUtil.getLong(getAlarmClock(true), "nextAlarmId", 1L);
                JSONObject alarms = JsonUtil.getJSONObject(getAlarmClock(true), "alarms", true);
                JsonUtil.putJSONObject(alarms, Long.toString(nextAlarmId), alarm);
                JsonUtil.putLong(getAlarmClock(true), "nextAlarmId", nextAlarmId + 1);
                Options.getOnMainThread().invalidate();
                this.result = nextAlarmId;
            }
        };
        runOnMainThread(task);
        return task.getResult();
    }

    /**
     * Overwrites or inserts the record under the id's key and returns 1 in every case.
     */
    public static int updateAlarm(final long id, final JSONObject alarm) {
        runOnMainThread(new ResultTask<JSONObject>() {
            @Override
            public void run() {
                JSONObject alarms = JsonUtil.getJSONObject(getAlarmClock(true), "alarms", true);
                JsonUtil.putJSONObject(alarms, Long.toString(id), alarm);
                Options.getOnMainThread().invalidate();
            }
        });
        return 1;
    }

    /**
     * Reports the id that the next addAlarm will use, without advancing the counter.
     */
    public static long getNextAlarmId() {
        ResultTask<Long> task = new ResultTask<Long>() {
            @Override
            public void run() {
                this.result = JsonUtil.getLong(getAlarmClock(true), "nextAlarmId", 1L);
            }
        };
        runOnMainThread(task);
        return task.getResult();
    }

    /**
     * Same counter scheme as addAlarm, using "nextAlarmInstanceId" and the "alarm_instances" map;
     * the clock object is read once and reused.
     */
    public static long addAlarmInstance(final JSONObject alarmInstance) {
        ResultTask<Long> task = new ResultTask<Long>() {
            @Override
            public void run() {
                JSONObject clock = getAlarmClock(true);
                long nextAlarmInstanceId = JsonUtil.getLong(clock, "nextAlarmInstanceId", 1L);
                JsonUtil.putJSONObject(JsonUtil.getJSONObject(clock, "alarm_instances", true), Long.toString(nextAlarmInstanceId), alarmInstance);
                JsonUtil.putLong(clock, "nextAlarmInstanceId", nextAlarmInstanceId + 1);
                Options.getOnMainThread().invalidate();
                this.result = nextAlarmInstanceId;
            }
        };
        runOnMainThread(task);
        return task.getResult();
    }

    public static int updateAlarmInstance(final long id, final JSONObject alarmInstance) {
        runOnMainThread(new ResultTask() {
            @Override
            public void run() {
                JsonUtil.putJSONObject(JsonUtil.getJSONObject(getAlarmClock(true), "alarm_instances", true), Long.toString(id), alarmInstance);
                Options.getOnMainThread().invalidate();
            }
        });
        return 1;
    }

    public static long getNextAlarmInstanceId() {
        ResultTask<Long> task = new ResultTask<Long>() {
            @Override
            public void run() {
                this.result = JsonUtil.getLong(getAlarmClock(true), "nextAlarmInstanceId", 1L);
            }
        };
        runOnMainThread(task);
        return task.getResult();
    }

    /**
     * Deletes the id's key from "alarms" and returns 1 in every case.
     */
    public static int removeAlarm(final long id) {
        runOnMainThread(new ResultTask() {
            @Override
            public void run() {
                JsonUtil.removeKey(JsonUtil.getJSONObject(getAlarmClock(true), "alarms", true), Long.toString(id));
                Options.getOnMainThread().invalidate();
            }
        });
        return 1;
    }

    public static int removeAlarmInstance(final long id) {
        runOnMainThread(new ResultTask() {
            @Override
            public void run() {
                JsonUtil.removeKey(JsonUtil.getJSONObject(getAlarmClock(true), "alarm_instances", true), Long.toString(id));
                Options.getOnMainThread().invalidate();
            }
        });
        return 1;
    }

    /**
     * Compares thread identity with the thread held by the app's main thread controller.
     */
    private static boolean isOnMainThread() {
        return App.getInstance().mainThreadController.getThread() == Thread.currentThread();
    }

    // Runs the task on the main thread and blocks the caller until it has finished.
    private static void runOnMainThread(final ResultTask task) {
        if (isOnMainThread()) {
            task.run();
            return;
        }
        // The caller waits on this until the posted runnable opens it after running the task, so
        // getResult is read only after the result has been set.
        final ConditionVariable done = new ConditionVariable();
        App.getInstance().mainThreadController.post(new Runnable() {
            @Override
            public void run() {
                task.run();
                done.open();
            }
        });
        done.block();
    }

    /**
     * Runnable that holds the value a task computes; tasks that only write leave result null.
     */
    private static abstract class ResultTask<T> implements Runnable {
        protected T result;

        public T getResult() {
            return this.result;
        }
    }
}
